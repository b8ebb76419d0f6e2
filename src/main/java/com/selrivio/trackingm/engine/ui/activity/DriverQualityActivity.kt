/*
 * Lets the user pick a unit and a from/to date-time range, asks the presenter for a driver quality
 * report, and opens DriverQualityViewActivity with the result. The activity is the presenter's
 * view: the presenter reads credentials, session, unit id and range through the getters, and sends
 * units, results, errors and session events back through the show methods. Both date-time widgets
 * share one set of picker callbacks, which dialogTag routes to the right widget. A progress dialog
 * appears on submit and is hidden when either a result or an error arrives.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.widget.DatePicker
import android.widget.TimePicker

import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.model.data.result.DriverQualityResult
import com.lorvizo.trackingm.core.mvp.presenter.DriverQualityPresenter
import com.lorvizo.trackingm.core.mvp.presenter.DriverQualityPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.DriverQualityView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.SpinnerAdapter
import com.selrivio.trackingm.engine.ui.fragment.DatePickerFragment
import com.selrivio.trackingm.engine.ui.fragment.TimePickerFragment

import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_driver_quality.*

import org.slf4j.LoggerFactory

class DriverQualityActivity : BaseActivity<DriverQualityPresenter>(), DriverQualityView, DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private val logger = LoggerFactory.getLogger(DriverQualityActivity::class.java)
    /**
     * The date and time callbacks below are shared by both pickers, so this records which one was
     * opened last and decides which field gets updated. It is kept across a configuration change.
     */
    private var dialogTag = ""

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dialogTag", dialogTag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the picker tag so that a dialog reopened after rotation still updates the right
        // field; the fallback is empty, which both callbacks ignore.
        dialogTag = savedInstanceState?.getString("dialogTag") ?: ""
        setContentView(R.layout.activity_driver_quality)
        // The presenter must exist before the click listeners below can fire and before onGetUnits
        // runs at the end of onCreate.
        presenter = DriverQualityPresenterImpl(this, this)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        toolbar.setNavigationOnClickListener({
            onBackPressed()
        })

        // The default range covers a whole day, from 00:00:00 on the start field to 23:59:59 on
        // the end field.
        time_from.setTime(0, 0, 0)
        time_from.setOnClickDate({
            // The tag is set before the dialog is shown because onDateSet fires later and uses it
            // to find the field that opened the picker.
            dialogTag = "date_picker_from"
            DatePickerFragment.newInstance(time_from.year, time_from.month, time_from.day).show(supportFragmentManager, dialogTag)
        })
        time_from.setOnClickTime({
            dialogTag = "time_picker_from"
            TimePickerFragment.newInstance(time_from.hours, time_from.minutes).show(supportFragmentManager, dialogTag)
        })

        time_to.setTime(23, 59, 59)
        time_to.setOnClickDate({
            dialogTag = "date_picker_to"
            DatePickerFragment.newInstance(time_to.year, time_to.month, time_to.day).show(supportFragmentManager, dialogTag)
        })
        time_to.setOnClickTime({
            dialogTag = "time_picker_to"
            TimePickerFragment.newInstance(time_to.hours, time_to.minutes).show(supportFragmentManager, dialogTag)
        })

        submit.setOnClickListener({
            // The dialog stays up until showDriverQualityData or showError hides it.
            showProgressDialog()
            presenter?.onExecDriverQuality()
        })

        // Starts loading the units, which come back through showData to fill the spinner.
        presenter?.onGetUnits()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        when (dialogTag) {
            "date_picker_to" -> time_to.setDate(year, monthOfYear, dayOfMonth)
            "date_picker_from" -> time_from.setDate(year, monthOfYear, dayOfMonth)
            else -> { /* Do nothing */
            }
        }
    }

    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        // The end field gets second 59 and the start field second 0, so a picked minute is
        // included in full: choosing 14:30 as the end gives 14:30:59.
        when (dialogTag) {
            "time_picker_to" -> time_to.setTime(hourOfDay, minute, 59)
            "time_picker_from" -> time_from.setTime(hourOfDay, minute, 0)
            else -> { /* Do nothing */
            }
        }
    }

    override fun getServerDns(): String = MainPrefs.serverDns
    override fun getServerType(): String = MainPrefs.serverType
    override fun getLogin(): String = MainPrefs.login
    override fun getPassword(): String = MainPrefs.password
    /**
     * Reads the session from the intent, which showRestoreSession overwrites, so requests after a
     * restore use the new session.
     */
    override fun getSession(): Session = intent.getParcelableExtra("session")

    /**
     * Casts the spinner's selected item to Unit, so a unit must be selected by the time the
     * presenter asks for the id.
     */
    override fun getUnitId(): String = (sp_objects.selectedItem as Unit).id

    /**
     * Converts the millisecond timestamp to whole seconds by integer division, e.g. 90500 ms
     * becomes 90.
     */
    override fun getTimeFrom(): Long = time_from.getUtcTimestamp() / 1000
    override fun getTimeTo(): Long = time_to.getUtcTimestamp() / 1000

    override fun showDriverQualityData(results: DriverQualityResult) {
        hideProgressDialog()
        // The result goes under the key that DriverQualityViewActivity reads in its onCreate.
        val intent = Intent(this, DriverQualityViewActivity::class.java).putExtra("driverQuality", results)
        startActivity(intent)
    }

    override fun showData(results: RealmResults<Unit>) {
        try {
            val unitsAdapter = object : SpinnerAdapter<Unit>(this, android.R.layout.simple_spinner_item, android.R.id.text1, results.toList()) {
                override fun getText(item: Unit) = item.name
            }
            unitsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            sp_objects.adapter = unitsAdapter

            // Preselects the unit passed in the intent's "unit" extra, matched by id. If no listed
            // unit has that id, first throws, and the catch below logs the error while the default
            // selection stays.
            if (results.isNotEmpty() && intent.getParcelableExtra<Unit>("unit") != null) {
                val unit: Unit = results.first { it.id == (intent.getParcelableExtra("unit") as Unit).id }
                val index = results.indexOf(unit)
                // The selection is applied 500 ms later on the spinner's message queue instead of
                // right away.
                sp_objects.postDelayed(object : Runnable {
                    override fun run() {
                        logger.debug("INDEX: $index")
                        sp_objects.setSelection(if (index >= 0) index else 0)
                    }
                }, 500)
            }
        } catch (e: Exception) {
            logger.error(Log.getStackTraceString(e))
        }
    }

    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    override fun showInvalidSession() {
        // Hands session recovery to the presenter; the recovered session is delivered to
        // showRestoreSession.
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }
}
