/*
 * Shows a login screen that pre-fills the saved credentials and asks LogInPresenterImpl to log in
 * once a button press gets the storage and fine-location permissions. The presenter reads its
 * inputs back through the LogInView getters: server address and type from MainPrefs, and login and
 * password from the text fields as they are at call time. On success showSession stores the
 * entered credentials and opens MainActivity with the session. On failure showError toasts the
 * message, and both outcomes close the progress dialog opened on the click.
 */
package com.selrivio.zain.bisalameh.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText

import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenter
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.LogInView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.ui.activity.BaseActivity
import com.selrivio.zain.bisalameh.R
import com.jakewharton.rxbinding.view.RxView
import com.tbruyelle.rxpermissions.RxPermissions

import org.slf4j.LoggerFactory

class LoginActivity : BaseActivity<LogInPresenter>(), LogInView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login_zain)
        // Assigned before the click subscription below, so a click always finds a presenter to
        // call.
        presenter = LogInPresenterImpl(this, this)

        findViewById<EditText>(R.id.input_login).setText(MainPrefs.login)
        findViewById<EditText>(R.id.input_password).setText(MainPrefs.password)

        RxView.clicks(findViewById<Button>(R.id.btn_login)).compose(RxPermissions.getInstance(this)
                .ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION))
                .subscribe {
                    // True only when every permission passed to ensure was granted; on any denial
                    // nothing happens and no dialog is shown.
                    if (it) {
                        showProgressDialog()
                        presenter?.onLogInButtonClick()
                    }
                }
    }

    override fun getServerDns(): String = MainPrefs.serverDns

    override fun getServerType(): String = MainPrefs.serverType

    override fun getLogin(): String = findViewById<EditText>(R.id.input_login).text.toString()

    override fun getPassword(): String = findViewById<EditText>(R.id.input_password).text.toString()

    override fun showServers(servers: MutableList<Server>) {

    }

    override fun showSession(session: Session) {
        // Saved only after a successful login, so the next launch pre-fills credentials that
        // worked.
        MainPrefs.login = login
        MainPrefs.password = password

        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("session", session)
        startActivity(intent)
        hideProgressDialog()
    }

    override fun showInvalidSession() {

    }

    override fun showRestoreSession(session: Session?) {

    }

    override fun showError(error: String) {
        makeToast(error)
        hideProgressDialog()
    }

    companion object {
        private val logger = LoggerFactory.getLogger(LoginActivity::class.java)
    }
}
