/*
 * Builds a ten-tile main menu and routes each tap, by grid position, either straight to a screen
 * or to a presenter call. The tiles themselves come from abstract init methods that subclasses
 * supply. Tiles that need server data show the progress dialog and call MainPresenter or
 * PushManagerPresenter. The matching show* callbacks hide the dialog and, while submitMenu is set,
 * open a screen that receives the "session" parcelable from this activity's intent. The activity
 * also feeds the presenters: credentials and server settings from MainPrefs, the Firebase token,
 * and a one-week time window. Logout runs through showLogout and showRemoveToken, which finishes
 * the activity.
 */
package com.selrivio.trackingm.engine.ui.activity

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
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GridViewCustomAdapter.GridMenu
import com.google.firebase.iid.FirebaseInstanceId
import com.tbruyelle.rxpermissions.RxPermissions
import org.slf4j.LoggerFactory

abstract class MenuActivity : BaseMenuActivity<MainPresenter, PushManagerPresenter>(), MainView, PushManagerView {

    private val logger = LoggerFactory.getLogger(MainActivity::class.java)

    /**
     * Grid positions match the order in which setupGridMenu adds tiles, so reordering one without
     * the other sends taps to the wrong screen.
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
    /**
     * Time in milliseconds of the last back press that showed the toast; at 0 the first press can
     * only show the toast.
     */
    private var backPressed: Long = 0
    /**
     * Each show* callback clears this once it opens a screen, so a repeated callback opens nothing
     * more.
     */
    private var submitMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The activity is passed for both constructor arguments and implements MainView and
        // PushManagerView, whose show* methods below receive the results.
        presenterOne = MainPresenterImpl(this, this)
        presenterTwo = PushManagerPresenterImpl(this, this)
    }

    /**
     * Add order fixes positions: objects list is 0 and feedback is 9.
     */
    override fun setupGridMenu(): List<GridMenu> {
        val menus = ArrayList<GridMenu>()
        menus.add(initObjectsListMenu())
        menus.add(initTrackMenu())
        menus.add(initMapMenu())
        menus.add(initTrackerMenu())
        menus.add(initGeoZonesMenu())
        menus.add(initNotificationsMenu())
        menus.add(initDriverQualityMenu())
        menus.add(initReportsMenu())
        menus.add(initSettingsMenu())
        menus.add(initFeedBackMenu())

        return menus
    }

    override fun onClickMenu(gridMenu: GridMenu, position: Int) {

        logger.debug("GRID MENU INDEX: $position")

        // Set before the presenter call so the show* callbacks open a screen only in answer to a
        // tap. The tiles with no presenter call and positions outside 0..9 clear it again.
        submitMenu = true

        // Presenter-backed tiles leave submitMenu set until their show* callback answers.
        if (position == GRID_MENU_OBJECTS_LIST) {
            showProgressDialog()
            presenterOne?.onGroupsButtonClick()
        } else if (position == GRID_MENU_TRACK) {
            showProgressDialog()
            presenterOne?.onTrackButtonClick()
        } else if (position == GRID_MENU_MAP) {
            showProgressDialog()
            presenterOne?.onMapButtonClick()
        } else if (position == GRID_MENU_TRACKER) {
            submitMenu = false

            // The tracker needs fine location; TrackingActivity opens only when the permission is
            // granted, and no session extra is passed to it.
            val rxPermission = RxPermissions.getInstance(this)
            rxPermission.request(android.Manifest.permission.ACCESS_FINE_LOCATION)
                    .subscribe({ granted: Boolean? ->
                        if (granted!!) {
                            val newIntent = Intent(this, TrackingActivity::class.java)
                            startActivity(newIntent)
                        } else {
                            makeToast("Fine location permission denide")
                        }
                    })

        } else if (position == GRID_MENU_GEOZONES) {
            showProgressDialog()
            presenterOne?.onGeoItemsButtonCkick()
        } else if (position == GRID_MENU_NOTIFICATIONS) {
            showProgressDialog()
            // Notifications go through the push presenter, not presenterOne.
            presenterTwo?.onLoadNotifications()
        } else if (position == GRID_MENU_DRIVER_QUALITY) {
            showProgressDialog()
            presenterOne?.onDriverQualityButtonClick()
        } else if (position == GRID_MENU_REPORTS) {
            showProgressDialog()
            presenterOne?.onReportsButtonClick()
        } else if (position == GRID_MENU_SETTINGS) {
            submitMenu = false
            val newIntent = Intent(this, SettingsActivity::class.java)
            startActivity(newIntent)
        } else if (position == GRID_MENU_FEADBACK) {
            submitMenu = false
            // Opens a mail chooser for the message/rfc822 type, with address and subject from
            // string resources and an empty body.
            val feedbackAction = ShareCompat.IntentBuilder.from(this)
                    .setType("message/rfc822")
                    .addEmailTo(getString(R.string.feedback_email))
                    .setSubject(getString(R.string.feedback_subject))
                    .setText("")
                    .setChooserTitle(getString(R.string.send_email))

            feedbackAction.startChooser()
        } else {
            submitMenu = false
        }
    }

    // A second back press within two seconds logs out
    override fun onBackPressed() {
        // Example: a press at 10000 ms stores 10000. A press at 11500 gives 12000 > 11500 and logs
        // out. A press at 12500 shows the toast again and resets the time.
        if (backPressed + 2000 > System.currentTimeMillis()) {
            logger.error("Send request DelPushRequest")
            showProgressDialog()
            presenterOne?.onLogOutButtonClick()
        } else {
            Toast.makeText(baseContext, getString(R.string.back_pressed_msg), Toast.LENGTH_SHORT).show()
            backPressed = System.currentTimeMillis()
        }
    }

    /**
     * Read from MainPrefs on each call, so changes made in settings apply to the next presenter
     * request.
     */
    override fun getServerDns(): String {
        return MainPrefs.serverDns
    }

    override fun getServerType(): String {
        return MainPrefs.serverType
    }

    override fun getLogin(): String {
        return MainPrefs.login
    }

    override fun getPassword(): String {
        return MainPrefs.password
    }

    override fun getSession(): Session {
        // Reads the "session" extra, which showRestoreSession may have replaced.
        return intent.getParcelableExtra("session")
    }

    /**
     * Session id of the same intent extra that getSession returns.
     */
    override fun getSessionId(): String {
        return intent.getParcelableExtra<Session>("session").sid
    }

    /**
     * Null when Firebase has no token yet.
     */
    override fun getToken(): String? {
        return FirebaseInstanceId.getInstance().token
    }

    // One week ago, in seconds
    override fun getTimeFrom(): Long {
        // 7*24*60*60 = 604800 seconds; with getTimeTo the window is [now − 604800, now].
        return System.currentTimeMillis() / 1000 - 7 * 24 * 60 * 60
    }

    override fun getTimeTo(): Long {
        return System.currentTimeMillis() / 1000
    }

    override fun isShowPushNotify(): Boolean {
        return MainPrefs.showPushNotify
    }

    /**
     * The dialog is hidden even when submitMenu is clear, so a callback with no pending tap still
     * removes the spinner.
     */
    override fun showGroups() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, GroupsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showTracks() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            // The answer to the track tile opens TrackActivity.
            val newIntent = Intent(this, TrackActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showDriverQuality() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            // The answer to the driver-quality tile opens DriverQualityActivity.
            val newIntent = Intent(this, DriverQualityActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showGeoItems() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            // The answer to the geozones tile opens GeoItemsActivity.
            val newIntent = Intent(this, GeoItemsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showNotifications() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            // The answer to the notifications tile, via the push presenter, opens
            // NotificationsActivity.
            val newIntent = Intent(this, NotificationsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showReports() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            // The answer to the reports tile opens ReportActivity.
            val newIntent = Intent(this, ReportActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showMap() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            // The answer to the map tile opens SelectUnitsActivity.
            val newIntent = Intent(this, SelectUnitsActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            startActivity(newIntent)
        }
    }

    override fun showLogout() {
        // The push token is removed before the activity closes; the progress dialog from
        // onBackPressed stays up until showRemoveToken or showError hides it.
        presenterTwo?.onRemovePushToken()
    }

    override fun showRemoveToken() {
        hideProgressDialog()

        // Closing the menu is the last step of logout.
        finish()
    }

    override fun showError(error: String) {
        // submitMenu stays set here, so a later successful show* callback can still open its
        // screen.
        hideProgressDialog()
        makeToast(error)
    }

    override fun showInvalidSession() {
        // The progress dialog stays up while the session is restored.
        presenterOne?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // Overwriting the extra makes getSession, getSessionId and every forwarded intent use the
        // restored session; the tapped tile is not retried here.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

    /**
     * Each init method builds the tile for the position of the same name in setupGridMenu.
     */
    protected abstract fun initObjectsListMenu(): GridMenu

    protected abstract fun initTrackMenu(): GridMenu

    protected abstract fun initMapMenu(): GridMenu

    protected abstract fun initTrackerMenu(): GridMenu

    protected abstract fun initGeoZonesMenu(): GridMenu

    protected abstract fun initNotificationsMenu(): GridMenu

    protected abstract fun initDriverQualityMenu(): GridMenu

    protected abstract fun initReportsMenu(): GridMenu

    protected abstract fun initSettingsMenu(): GridMenu

    protected abstract fun initFeedBackMenu(): GridMenu
}
