/*
 * Shows one tracked unit received as the "unit" intent extra, and lets the user run a command on
 * it or open the map, track, report and driver-quality screens for it. The activity is the view
 * for UnitPresenterImpl. The presenter reads server settings and credentials from MainPrefs, and
 * the session, unit id and selected command through the getters here, then answers through
 * showData, showExecCommand and the other show callbacks. Each screen button shows a progress
 * dialog and sets submitMenu before calling the presenter; the matching callback hides the dialog
 * and opens the next activity only while that flag is set. A restored session overwrites the
 * intent's "session" extra, so later getters and forwarded intents carry it.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.Toolbar
import android.util.Log
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.api.ApiModule
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.model.data.result.CommandResult
import com.lorvizo.trackingm.core.mvp.presenter.UnitPresenter
import com.lorvizo.trackingm.core.mvp.presenter.UnitPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.UnitView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.utils.Utils
import org.slf4j.LoggerFactory

class UnitInfoActivity : BaseActivity<UnitPresenter>(), UnitView {
    /**
     * Set to true by the four screen buttons and cleared by the next show callback or by
     * showError, so at most one navigation follows each press; a callback that arrives while it is
     * false only hides the progress dialog.
     */
    private var submitMenu = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_unit_info)

        setSupportActionBar(findViewById(R.id.toolbar))

        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        (findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
            logger.warn("TOOLBAR setNavigationOnClickListener")
            onBackPressed()
        }

        // The presenter is created before any listener can fire and before onGetUnitInfo is called
        // at the end of onCreate.
        presenter = UnitPresenterImpl(this, this)

        findViewById<TextView>(R.id.command_execute).setOnClickListener({

            presenter?.onExecCommand()
        })

        findViewById<Button>(R.id.show_on_map).setOnClickListener({
            showProgressDialog()

            submitMenu = true

            presenter?.onMapButtonClick()
        })

        findViewById<Button>(R.id.create_track).setOnClickListener {
            showProgressDialog()

            submitMenu = true

            presenter?.onTrackButtonClick()
        }

        findViewById<Button>(R.id.create_report).setOnClickListener {
            showProgressDialog()

            submitMenu = true

            presenter?.onReportsButtonClick()
        }

        findViewById<Button>(R.id.driver_quality).setOnClickListener {
            showProgressDialog()

            submitMenu = true

            presenter?.onDriverQualityButtonClick()
        }

        val layoutParams = findViewById<LinearLayout>(R.id.layout_params);

        // The raw parameter block is shown or hidden once per creation from the preference;
        // changing the preference takes effect only when the activity is created again.
        layoutParams.visibility = if (MainPrefs.showParams) View.VISIBLE else View.GONE

        // The copy of the unit carried by the intent is drawn at once, before the presenter is
        // asked for unit info.
        val unit = intent.getParcelableExtra<Unit>("unit")

        showData(unit)

        presenter?.onGetUnitInfo()
    }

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
        return intent.getParcelableExtra("session")
    }

    override fun getUnitId(): String {
        // The id always comes from the unit that started the activity, not from data passed to
        // showData later; the cast fails if the extra is missing.
        return (intent.getParcelableExtra("unit") as Unit).id
    }

    /**
     * Returns null when the spinner has no selection, for example when the unit's command list was
     * empty.
     */
    override fun getCommand(): String? {
        val commandSpinner = findViewById<Spinner>(R.id.command_spinner)
        val item = commandSpinner.selectedItem

        return item?.toString()
    }

    override fun getCommandData(): String? {
        val commandParams = findViewById<EditText>(R.id.command_params)

        return commandParams.text?.toString()
    }

    override fun isAutoRefresh(): Boolean {
        return MainPrefs.automaticUpdate
    }

    override fun getTimeOut(): Int {
        return MainPrefs.refreshInterval
    }

    override fun showData(unit: Unit?) {
        try {

            Log.w("UnitInfo", "UNIT: " + unit)


            // A null unit makes the !! throw here; the catch below logs it and leaves every view
            // with its previous content.
            findViewById<TextView>(R.id.name).text = unit!!.name
            findViewById<TextView>(R.id.location).text = unit.address
            findViewById<TextView>(R.id.speed).text = Utils.speedFormat(this, unit.speed.toInt())
            // Joins the absolute date and the relative "time ago" text for the same timestamp,
            // separated by one space.
            findViewById<TextView>(R.id.time).text = String.format("%s %s", Utils.dateFormat(unit.time.toLong()), Utils.timeAgoFormat(this, unit.time.toLong()))
            findViewById<TextView>(R.id.phone).text = unit.phone
            findViewById<TextView>(R.id.driver_name).text = unit.driverName;
            findViewById<TextView>(R.id.driver_phone).text = unit.driverPhone;

            // Semicolon-separated sensor and parameter text is shown one entry per line, so
            // "a=1;b=2" becomes two lines; a null string clears the view.
            findViewById<TextView>(R.id.sensors_table).text = unit.sensors?.replace(";", "\n")
            findViewById<TextView>(R.id.params_table).text = unit.params?.replace(";", "\n")

            logger.debug("CMD => " + unit.cmd)

            // unit.cmd is parsed as a JSON array of strings, and each element becomes one spinner
            // entry; for example, a two-element array gives two commands to choose from.
            val cmds = ApiModule.getInstance().getGson().fromJson(unit.cmd, Array<String>::class.java)

            logger.debug("CMDS => " + cmds)

            val commandAdapter = ArrayAdapter(this, android.R.layout.simple_spinner_item, cmds)
            commandAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            findViewById<Spinner>(R.id.command_spinner).adapter = commandAdapter


        } catch (e: NullPointerException) {
            logger.error(Log.getStackTraceString(e))
        }
    }

    override fun showExecCommand(result: CommandResult) {
        makeToast(result.execCmd);
    }

    override fun showTracks() {
        hideProgressDialog()

        // The navigation callbacks forward the session and unit extras exactly as they are held in
        // this activity's intent.
        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, TrackActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            newIntent.putExtra("unit", intent.getParcelableExtra<Parcelable>("unit"))
            startActivity(newIntent)
        }
    }

    override fun showDriverQuality() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, DriverQualityActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            newIntent.putExtra("unit", intent.getParcelableExtra<Parcelable>("unit"))
            startActivity(newIntent)
        }
    }

    override fun showReports() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false
            val newIntent = Intent(this, ReportActivity::class.java)
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            newIntent.putExtra("unit", intent.getParcelableExtra<Parcelable>("unit"))
            startActivity(newIntent)
        }
    }

    override fun showMap() {
        hideProgressDialog()

        if (submitMenu) {
            submitMenu = false

            val unit = intent.getParcelableExtra<Unit>("unit")
            // Adds the unit to the shared set of units shown on the map; UnitsActivity hands the
            // same MainPrefs set to its presenter through getUnitsIds.
            if (!MainPrefs.showUnits.contains(unit.id)) {
                MainPrefs.showUnits.add(unit.id)
            }

            val newIntent = Intent(this, MapActivity::class.java)

            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"))
            newIntent.putExtra("parentActivity", "unitInfo")
            newIntent.putExtra("unit", intent.getParcelableExtra<Parcelable>("unit"))

            startActivity(newIntent)
        }
    }

    /**
     * Clears the flag so that a later callback does not navigate on behalf of the failed request.
     */
    override fun showError(error: String) {
        hideProgressDialog()

        makeToast(error);

        submitMenu = false
    }

    override fun showInvalidSession() {
        // An expired session is not reported to the user here; recovery is handed to the
        // presenter.
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // Replace the intent's session so the buttons on UnitInfo keep working.
        intent.putExtra("session", session);

        makeToast(getString(R.string.session_restore));
    }

    private val logger = LoggerFactory.getLogger(UnitPresenterImpl::class.java)
}
