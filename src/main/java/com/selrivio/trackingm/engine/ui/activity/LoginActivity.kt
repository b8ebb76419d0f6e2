/*
 * Shows the sign-in screen as a two-page pager and acts as the view for LogInPresenterImpl.
 * Credentials go from a fragment's submitLogin into this activity's own intent extras. The
 * presenter later reads them back through getLogin and getPassword, together with the server
 * values held in MainPrefs. The settings icon asks the presenter for servers, showServers opens
 * ServerSettingsActivity for a result, and onActivityResult stores the choice in MainPrefs and
 * switches the page. A fresh or restored session opens MainActivity.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.widget.ImageView

import com.lorvizo.trackingm.core.mvp.model.data.Server
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenter
import com.lorvizo.trackingm.core.mvp.presenter.LogInPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.LogInView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.BaseAuthFragment
import com.selrivio.trackingm.engine.ui.fragment.WialonOAuthFragment
import com.tbruyelle.rxpermissions.RxPermissions

import kotlin.TypeCastException

import org.slf4j.LoggerFactory

class LoginActivity : BaseActivity<LogInPresenter>(), LogInView, BaseAuthFragment.OnLoginListener, WialonOAuthFragment.OnLoginListener{

    private val logger = LoggerFactory.getLogger(LoginActivity::class.java)
    /**
     * Request code that links the startActivityForResult call in showServers to the matching
     * branch in onActivityResult.
     */
    private var REQUEST_CODE_SERVER_SETTINGS:Int = 1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        // The presenter is created here, before the settings click handler below can call it, and
        // receives this activity for both constructor arguments.
        presenter = LogInPresenterImpl(this, this)

        val fm = supportFragmentManager
        val adapterViewPager = MyFragmentPagerAdapter(fm)
        // Page order matters: index 0 is BaseAuthFragment and index 1 is WialonOAuthFragment, and
        // the currentItem choices below rely on that.
        adapterViewPager.addPage(BaseAuthFragment.newInstance())
        adapterViewPager.addPage(WialonOAuthFragment.newInstance())
        findViewById<ViewPager>(R.id.pager).adapter = adapterViewPager
        findViewById<ImageView>(R.id.settings).setOnClickListener {
            presenter?.onLoadServers()
        }
        // A serverType of "wialon_hosting" selects the OAuth page (1), and any other value selects
        // page 0.
        if (MainPrefs.serverType == "wialon_hosting"){
            findViewById<ViewPager>(R.id.pager).currentItem = 1
        }else{
            findViewById<ViewPager>(R.id.pager).currentItem = 0
        }
    }

    override fun submitLogin(userName: String, password: String) {
        logger.debug("SAVE userName: $userName")
        // Credentials are kept in this activity's own intent so getLogin and getPassword can hand
        // them to the presenter later.
        intent.putExtra("login", userName)
        intent.putExtra("password", password)
        // RxPermissions emits true only when both permissions are granted; on refusal nothing
        // happens, so there is no progress dialog and no login attempt.
        RxPermissions.getInstance(this).request(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.ACCESS_FINE_LOCATION).subscribe({ granted->
            if (granted){
                showProgressDialog()
                presenter?.onLogInButtonClick()
            }
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_CODE_SERVER_SETTINGS){
            if (resultCode == RESULT_OK){
                // A missing extra throws TypeCastException; the three assignments run in order, so
                // any values read before the missing one are already stored in MainPrefs.
                MainPrefs.serverName = data?.getStringExtra("serverName") ?: throw  TypeCastException("null cannot be cast to non-null type kotlin.String")
                MainPrefs.serverType = data?.getStringExtra("serverType") ?: throw  TypeCastException("null cannot be cast to non-null type kotlin.String")
                MainPrefs.serverDns = data?.getStringExtra("serverDns") ?: throw  TypeCastException("null cannot be cast to non-null type kotlin.String")
                logger.debug("SAVE serverName: ${MainPrefs.serverName}  serverType: ${MainPrefs.serverType} serverDns: ${MainPrefs.serverDns}")
                // Same page choice as in onCreate, so the pager follows the newly chosen server
                // type.
                if (MainPrefs.serverType == "wialon_hosting"){
                    findViewById<ViewPager>(R.id.pager).currentItem = 1
                }else{
                    findViewById<ViewPager>(R.id.pager).currentItem = 0
                }
            }
        }
    }

    override fun getServerDns(): String {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String {
        return MainPrefs.serverType
    }

    /**
     * Reads back the extras written by submitLogin, so it carries the entered values only after
     * that method has run.
     */
    override fun getLogin(): String {
        return intent.getStringExtra("login")
    }
    override fun getPassword(): String {
        return intent.getStringExtra("password")
    }

    override fun showSession(session: Session?) {
        // Hides the dialog shown in submitLogin before leaving for MainActivity, which reads the
        // "session" extra to load its banner.
        hideProgressDialog()
        val intent = Intent(this, MainActivity::class.java)
        intent.putExtra("session", session)
        startActivity(intent)
    }

    override fun showServers(servers: List<Server>) {
        logger.debug("INIT serverName: ${MainPrefs.serverName}  serverType: ${MainPrefs.serverType} serverDns: ${MainPrefs.serverDns}")
        val intent = Intent(this@LoginActivity, ServerSettingsActivity::class.java)
        intent.putExtra("serverName", MainPrefs.serverName)
        intent.putExtra("serverType", MainPrefs.serverType)
        intent.putExtra("serverDns", MainPrefs.serverDns)
        // Copied into an ArrayList because putParcelableArrayListExtra takes that type.
        intent.putParcelableArrayListExtra("servers", ArrayList(servers.toList()))
        startActivityForResult(intent, REQUEST_CODE_SERVER_SETTINGS)
    }

    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    override fun showInvalidSession() {
        // An invalid session is not reported as an error; the presenter is asked to restore one
        // instead.
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        makeToast(getString(R.string.session_restore))
        // The restored session opens the main screen as a fresh one does, and hides the dialog.
        showSession(session)
    }

    /**
     * Holds pages in insertion order, and getItem indexes the list directly, so every page must be
     * added before the adapter is given to the pager.
     */
    private inner class MyFragmentPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {
        private val fragments: MutableList<Fragment> = ArrayList<Fragment>()
        fun addPage(fragment: Fragment) {
            fragments.add(fragment)
        }

        override fun getItem(position: Int): Fragment {
            return fragments[position]
        }

        override fun getCount(): Int {
            return fragments.size
        }
    }
}
