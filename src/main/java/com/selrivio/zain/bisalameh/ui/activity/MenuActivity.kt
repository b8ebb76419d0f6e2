/*
 * Shows the app's main grid menu and sends each tapped entry either straight to a screen or
 * through one of two presenters, whose view callbacks then open the screen. presenterOne handles
 * data requests, logout and session restore, while presenterTwo handles the push token and
 * notifications. The submitMenu flag links a tap to its later callback: a tap sets it, and the
 * first matching show method clears it before navigating. The "session" extra on this activity's
 * intent is passed on to each screen opened from a callback and is replaced when a session is
 * restored. Logout needs two back presses, then runs logout, push token removal and finish in that
 * order.
 */
package com.selrivio.zain.bisalameh.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v4.app.ShareCompat
import android.widget.Toast
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.MainPresenter
import com.lorvizo.trackingm.core.mvp.presenter.MainPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.MainView
import com.lorvizo.trackingm.push.core.mvp.presenter.PushManagerPresenter
import com.lorvizo.trackingm.push.core.mvp.presenter.PushManagerPresenterImpl
import com.lorvizo.trackingm.push.core.mvp.view.PushManagerView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.ui.activity.BaseMenuActivity
import com.selrivio.trackingm.engine.ui.activity.DriverQualityActivity
import com.selrivio.trackingm.engine.ui.activity.GeoItemsActivity
import com.selrivio.trackingm.engine.ui.activity.GroupsActivity
import com.selrivio.trackingm.engine.ui.activity.MainActivity
import com.selrivio.trackingm.engine.ui.activity.NotificationsActivity
import com.selrivio.trackingm.engine.ui.activity.ReportActivity
import com.selrivio.trackingm.engine.ui.activity.SelectUnitsActivity
import com.selrivio.trackingm.engine.ui.activity.SettingsActivity
import com.selrivio.trackingm.engine.ui.activity.TrackActivity
import com.selrivio.trackingm.engine.ui.activity.TrackingActivity
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter.GridMenu
import com.selrivio.zain.bisalameh.R
import com.tbruyelle.rxpermissions.RxPermissions
import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class MenuActivity : BaseMenuActivity<MainPresenter, PushManagerPresenter>(), MainView, PushManagerView {

    /**
     * Time in milliseconds of the last back press that showed the hint toast. It starts at 0, so
     * the first press always shows the toast.
     */
    private var backPressed = 0L

    /**
     * True from a tap that waits for a presenter reply until the matching show callback consumes
     * it. Entries that navigate at once reset it straight away.
     */
    private var submitMenu = false

    /**
     * Grid positions match the order in which setupGridMenu adds items. For example, position 2 is
     * the item from initMapMenu.
     */
    private var GRID_MENU_OBJECTS_LIST = 0
    private val GRID_MENU_TRACK = 1
    private val GRID_MENU_MAP = 2
    private val GRID_MENU_TRACKER = 3
    private val GRID_MENU_GEOZONES = 4
    private val GRID_MENU_NOTIFICATIONS = 5
    private val GRID_MENU_DRIVER_QUALITY = 6
    private val GRID_MENU_REPORTS = 7
    private val GRID_MENU_SETTINGS = 8
    private val GRID_MENU_FEADBACK = 9

    private val logger: Logger = LoggerFactory.getLogger(MainActivity::class.java)

    /**
     * Each abstract method supplies one grid item, so subclasses decide how the ten entries look.
     */
    protected abstract fun initTrackMenu():GridMenu
    protected abstract fun initObjectsListMenu():GridMenu
    protected abstract fun initMapMenu():GridMenu
    protected abstract fun initTrackerMenu():GridMenu
    protected abstract fun initGeoZonesMenu():GridMenu
    protected abstract fun initNotificationsMenu():GridMenu
    protected abstract fun initDriverQualityMenu():GridMenu
    protected abstract fun initReportsMenu():GridMenu
    protected abstract fun initSettingsMenu():GridMenu
    protected abstract fun initFeedBackMenu():GridMenu


    /**
     * The nullable overload unwraps both arguments with !! and forwards them, so a null menu or
     * position throws NullPointerException.
     */
    override fun onClickMenu(menu: GridMenu?, position: Int?) {
        onClickMenu(menu!!, position!!)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // передаем вью и контекст в презентер
        presenterOne = MainPresenterImpl(this, this)
        // Both presenters must exist before the token request below, because the request goes
        // through presenterTwo.
        presenterTwo = PushManagerPresenterImpl(this, this)

        // добываем токен, для дальнейшей работы с пушами
        presenterTwo?.onAddPushToken()
    }

    /**
     * The add order fixes each item's position, so reordering it changes which action a tap runs.
     */
    override fun setupGridMenu(): MutableList<GridMenu> {
       val list: MutableList<GridMenu> = mutableListOf()
        list.add(initObjectsListMenu())
        list.add(initTrackMenu())
        list.add(initMapMenu())
        list.add(initTrackerMenu())
        list.add(initGeoZonesMenu())
        list.add(initNotificationsMenu())
        list.add(initDriverQualityMenu())
        list.add(initReportsMenu())
        list.add(initSettingsMenu())
        list.add(initFeedBackMenu())

       return list
    }

    override fun onClickMenu(gridMenu: GridMenu, position: Int) {
        logger.debug("GRID MENU INDEX: $position")

        // говорим что выКликали по меню
        submitMenu = true

        // Positions outside 0 to 9 fall to the else branch, which only clears the flag.
        when(position) {
            GRID_MENU_OBJECTS_LIST -> {
                // показываем прогрессбар
                showProgressDialog()
                presenterOne?.onGroupsButtonClick()
            }

            GRID_MENU_TRACK -> {
                showProgressDialog()
                presenterOne?.onTrackButtonClick()
            }

            GRID_MENU_MAP -> {
                showProgressDialog()
                presenterOne?.onMapButtonClick()
            }
            GRID_MENU_TRACKER -> {
                // This entry does not wait on a presenter, so the flag is cleared at once. The
                // permission result arrives asynchronously, and TrackingActivity is started
                // without the session extra.
                submitMenu = false
                // запрос на геолокацию, чтоб перейти дальше
                RxPermissions.getInstance(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe { granted ->
                    if (granted) {
                        startActivity(Intent(this, TrackingActivity::class.java))
                    } else {
                        makeToast("Fine location permission denide")
                    }
                }
            }

            GRID_MENU_GEOZONES -> {
                showProgressDialog()
                presenterOne?.onGeoItemsButtonCkick()
            }

            // Notifications go through presenterTwo rather than presenterOne.
            GRID_MENU_NOTIFICATIONS -> {
                showProgressDialog()
                presenterTwo?.onLoadNotifications()
            }

            GRID_MENU_DRIVER_QUALITY -> {
                showProgressDialog()
                presenterOne?.onDriverQualityButtonClick()
            }

            GRID_MENU_REPORTS -> {
                showProgressDialog()
                presenterOne?.onReportsButtonClick()
            }

            GRID_MENU_SETTINGS -> {
                submitMenu = false
                startActivity(Intent(this, SettingsActivity::class.java))
            }

            // Opens an email chooser addressed from string resources, with an empty body.
            GRID_MENU_FEADBACK -> {
                submitMenu = false
                ShareCompat.IntentBuilder.from(this)
                        .setType("message/rfc822")
                        .addEmailTo(getString(R.string.feedback_email))
                        .setSubject(getString(R.string.feedback_subject))
                        .setText("")
                        .setChooserTitle(getString(R.string.send_email))
                        .startChooser()
            }

            else -> submitMenu = false
        }
    }

    override fun onBackPressed() {
        // Worked example: a hint at 10000 ms stores 10000. A press at 11500 passes because 12000 >
        // 11500, so logout starts. A press at 12500 shows the hint again and restarts the window.
        if (backPressed + 2000 > System.currentTimeMillis()) {

            // удялем токен по которому нам пушители пушишь
            logger.error("Send request DelPushRequest")
            showProgressDialog()
            // The chain continues in the callbacks below: showLogout removes the push token, and
            // showRemoveToken hides the dialog and finishes.
            presenterOne?.onLogOutButtonClick()


        } else {
            Toast.makeText(baseContext, getString(R.string.back_pressed_msg), Toast.LENGTH_SHORT).show()
            backPressed = System.currentTimeMillis()
        }
    }

    // методы которые нужно имплементить и которые аднастояще!!!
    override fun getServerDns(): String = MainPrefs.serverDns
    /**
     * These values are read from MainPrefs on every call rather than cached.
     */
    override fun getServerType(): String = MainPrefs.serverType
    override fun getLogin(): String = MainPrefs.login
    override fun getPassword(): String = MainPrefs.password
    /**
     * The session is read from the intent each time, so it picks up a session stored by
     * showRestoreSession.
     */
    override fun getSession(): Session = intent.getParcelableExtra<Session>("session")
    override fun getSessionId(): String = getSession().sid
    override fun getToken(): String = MainPrefs.firebaseToken
    /**
     * The time window is in Unix seconds and ends 604800 seconds before it starts. For example, at
     * 1,000,000,000 ms the window runs from 395,200 to 1,000,000. The two ends read the clock
     * separately.
     */
    override fun getTimeFrom(): Long = System.currentTimeMillis() / 1000 - 604800
    override fun getTimeTo(): Long = System.currentTimeMillis() / 1000
    override fun isShowPushNotify(): Boolean = MainPrefs.showPushNotify

    // менто которые имплементятся от презентера и вью MainView
    override fun showGroups() {
        // The dialog is hidden even without a pending tap, so a reply that arrives late still ends
        // the progress display.
        hideProgressDialog()
        if (submitMenu) {
            // The flag is cleared before starting the screen, so a repeated callback does not open
            // it twice.
            submitMenu = false
            val newIntent = Intent(this, GroupsActivity::class.java)
            // Forwards whatever Parcelable is stored under "session", including one put there by a
            // restore.
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showTracks() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, TrackActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showDriverQuality() {
        // Follows the same pending-tap check as showGroups.
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, DriverQualityActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showGeoItems() {
        // Follows the same pending-tap check as showGroups.
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, GeoItemsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showNotifications() {
        // The reply to presenterTwo's notification load arrives here.
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, NotificationsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showReports() {
        // Follows the same pending-tap check as showGroups.
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, ReportActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showMap() {
        hideProgressDialog()
        if (submitMenu) {
            submitMenu = false
            // The map entry opens unit selection, not a map screen directly.
            val newIntent = Intent(this, SelectUnitsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    /**
     * This is the step after the logout request; token removal finishes in showRemoveToken.
     */
    override fun showLogout() {
        // удялем токен по которому нам пушители пушишь
        presenterTwo?.onRemovePushToken()
    }

    // методы которые имплементятся от презентера и вью PushManagerView
    override fun showRemoveToken() {
        // Finishing here closes the menu only after the push token removal reports back.
        hideProgressDialog()
        finish()
    }

    override fun showError(error: String) {
        // Any reported error ends the progress display and is shown as a toast.
        hideProgressDialog()
        makeToast(error)
    }


    // нужно для рестоора сессии
    override fun showInvalidSession() {
        // The restored session comes back through showRestoreSession.
        presenterOne?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // Overwrites the extra on this activity's own intent, so later getSession calls and
        // forwarded extras use the new session. The tapped action is not repeated here.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }
}
