package com.selrivio.trackingm.engine.ui.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogoPresenter
import com.lorvizo.trackingm.core.mvp.view.LogoView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.ServerSpinnerAdapter
import kotlinx.android.synthetic.main.activity_server_settings.*
import org.slf4j.LoggerFactory

class ServerSettingsActivity : BaseActivity<LogoPresenter>(),LogoView {
    private val logger = LoggerFactory.getLogger(ServerSettingsActivity::class.java)
    // The spinner's first selection callback comes from showServers, not from the user.
    private var keepPassedDns = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_server_settings)
        sp_server.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View,
                                        position: Int, id: Long) {
                val server = parent.getItemAtPosition(position) as Server
                // Picking a server replaces the DNS field with that server's own DNS, discarding
                // any manual edit. The first callback keeps the passed-in DNS instead.
                if (keepPassedDns) keepPassedDns = false else input_dns.setText(server.dns)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        }
        btn_save.setOnClickListener {
            // The name and type come from the selected server, but the DNS is the field's text as
            // typed, so a custom address is kept.
            val server = sp_server.selectedItem as Server
            val resIntent = Intent(this, LoginActivity::class.java)
                    .putExtra("serverName", server?.name)
                    .putExtra("serverType", server?.type)
                    .putExtra("serverDns", input_dns.text.toString())
            logger.debug("SAVE serverName: ${server?.name}  serverType: ${server?.type} serverDns: ${input_dns.text}")
            setResult(Activity.RESULT_OK, resIntent)
            finish()
        }
        logger.debug("onCreated serverName: ${intent.getStringExtra("serverName")}  serverType: ${intent.getStringExtra("serverType")} serverDns: ${intent.getStringExtra("serverDns")}")
        val servers = intent.getParcelableArrayListExtra<Server>("servers")
        showServers(servers)
    }

    override fun showServers(servers: List<Server>) {
        logger.debug("SERVERS: $servers")
        val adapter = ServerSpinnerAdapter(this, android.R.layout.simple_spinner_item, android.R.id.text1, servers.toList())
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        sp_server.adapter = adapter
        // Selects the last server whose name equals the "serverName" extra, or the first server
        // when none matches.
        sp_server.setSelection(maxOf(0, servers.indexOfLast { it.name == intent.getStringExtra("serverName") }))
        // The passed-in DNS is shown whether this runs before or after the spinner's first
        // selection callback, which leaves the field alone.
        input_dns.postDelayed({
            input_dns.setText(intent.getStringExtra("serverDns"))
        },200)

    }

    override fun getServerDns() = MainPrefs.serverDns
    override fun getServerType() = MainPrefs.serverType
    override fun getLogin() = MainPrefs.login
    override fun getPassword() = MainPrefs.password

    override fun showError(error: String) {
        makeToast(error)
    }

    /**
     * Показать сообщение об успешном восстановлении авторизации
     */
    override fun showRestoreSession(session: Session) {
        // The restored session is kept in this activity's intent extras.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

}
