/*
 * Lets the user pick a unit and a time range, then opens MapActivity to show that unit's track.
 * onCreate wires the four pickers and asks the presenter for units, which come back through
 * showData into the sp_objects spinner. Submit shows a progress dialog and asks the presenter for
 * messages. The TrackView getters give the presenter the server settings, credentials, session,
 * selected unit id and range in seconds. showTrackData or showError ends the request. An invalid
 * session goes to the presenter for restoring, and the restored session replaces the one in the
 * intent.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.DatePicker
import android.widget.TimePicker

import com.lorvizo.trackingm.core.mvp.model.data.Message
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.TrackPresenter
import com.lorvizo.trackingm.core.mvp.presenter.TrackPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.TrackView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.SpinnerAdapter
import com.selrivio.trackingm.engine.ui.fragment.DatePickerFragment
import com.selrivio.trackingm.engine.ui.fragment.TimePickerFragment

import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_track.*

import org.slf4j.LoggerFactory

class TrackActivity : BaseActivity<TrackPresenter>(), TrackView,
        DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private val logger = LoggerFactory.getLogger(TrackActivity::class.java)

    /**
     * Shared by both date and both time pickers. The last tap sets it, so onDateSet and onTimeSet
     * update the field whose dialog was opened most recently. It is kept across a configuration
     * change.
     */
    private var dialogTag = ""

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dialogTag", dialogTag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        dialogTag = savedInstanceState?.getString("dialogTag") ?: ""

        setContentView(R.layout.activity_track)

        // Must be assigned before the click listeners fire and before onGetUnits below, because
        // every call goes through the nullable presenter and is skipped while it is null.
        presenter = TrackPresenterImpl(this, this)

        // toolbar
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener(View.OnClickListener {
            onBackPressed()
        })
        // Starting at 00:00:00 while time_to starts at 23:59:59 makes the default range span whole
        // days.
        time_from.setTime(0, 0, 0)
        time_from.setOnClickDate {
            // The tag is set before show so that onDateSet writes into time_from. The same string
            // is also the fragment's tag.
            dialogTag = "date_picker_from"

            DatePickerFragment.newInstance(time_from.year, time_from.month, time_from.day)
                    .show(supportFragmentManager, dialogTag)
        }

        time_from.setOnClickTime {
            dialogTag = "time_picker_from"

            TimePickerFragment.newInstance(time_from.hours, time_from.minutes)
                    .show(supportFragmentManager, dialogTag)

        }

        time_to.setTime(23, 59, 59)
        time_to.setOnClickDate {
            dialogTag = "date_picker_to"

            DatePickerFragment.newInstance(time_to.year, time_to.month, time_to.day)
                    .show(supportFragmentManager, dialogTag)
        }

        time_to.setOnClickTime {
            dialogTag = "time_picker_to"

            TimePickerFragment.newInstance(time_to.hours, time_to.minutes)
                    .show(supportFragmentManager, dialogTag)
        }

        submit.setOnClickListener {
            showProgressDialog()
            presenter?.onGetMessages()
        }

        presenter?.onGetUnits()
    }

    /**
     * A tag matching neither case, such as a time picker tag or the initial value, leaves both
     * fields unchanged.
     */
    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        when (dialogTag) {
            "date_picker_to" -> time_to.setDate(year, monthOfYear, dayOfMonth)
            "date_picker_from" -> time_from.setDate(year, monthOfYear, dayOfMonth)
        }; }

    /**
     * Seconds are fixed per side, so picking 10:15 for both gives 10:15:00 to 10:15:59, which
     * includes the whole end minute.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        when (dialogTag) {
            "time_picker_to" -> time_to.setTime(hourOfDay, minute, 59)
            "time_picker_from" -> time_from.setTime(hourOfDay, minute, 0)
        }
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

        // Reads the launching intent each time, so after showRestoreSession it returns the
        // restored session.
        return intent.getParcelableExtra("session")

    }

    override fun getUnitId(): String {

        // Assumes the spinner has a selected Unit. With no adapter or no selection the cast fails.
        return (sp_objects.selectedItem as Unit).id

    }

    override fun getTimeFrom(): Long {

        // getUtcTimestamp is divided by 1000 to turn milliseconds into whole seconds, truncating.
        // For example, 1700000000999 becomes 1700000000.
        return time_from.getUtcTimestamp() / 1000

    }

    override fun getTimeTo(): Long {

        return time_to.getUtcTimestamp() / 1000

    }

    override fun showTrackData(results: List<Message>) {

        hideProgressDialog()

        val trackWidthValuesList = resources.getStringArray(R.array.track_width_values)

        val trackColorValuesList = resources.getStringArray(R.array.track_color_values)

        val mapIntent = Intent(this, MapActivity::class.java)

        mapIntent.putExtra("session", intent.getParcelableExtra<Session>("session"))

        mapIntent.putExtra("parentActivity", "track")

        mapIntent.putExtra("unit", sp_objects.selectedItem as Unit)

        mapIntent.putExtra("timeFrom", getTimeFrom())

        mapIntent.putExtra("timeTo", getTimeTo())

        // Spinner positions index parallel string arrays. Position 2 picks the third color string,
        // which parseColor must accept, and the third width string, which must parse as an Int.
        mapIntent.putExtra("trackColor", Color.parseColor(trackColorValuesList[track_color.selectedItemPosition]))

        mapIntent.putExtra("trackWidth", trackWidthValuesList[track_width.selectedItemPosition].toInt())

        startActivity(mapIntent)

    }

    override fun showData(results: RealmResults<Unit>) {

        try {

            Log.d("TrackActivity", "results: $results")

            // The anonymous adapter labels each spinner row with the unit's name.
            val spAdapter = object : SpinnerAdapter<Unit>(this, android.R.layout.simple_spinner_item, android.R.id.text1, results.toList()) {
                override fun getText(item: Unit): String {

                    return item.name

                }
            }

            spAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)

            sp_objects.adapter = spAdapter

            // Preselect the unit passed in the intent
            if (results.size > 0 && intent.getParcelableExtra<Unit>("unit") != null) {

                // first throws if no loaded unit has the passed unit's id. The catch below logs
                // it, and the spinner stays on its default first item.
                val item = results.first { it.id == (intent.getParcelableExtra<Unit>("unit").id) }

                val index = results.indexOf(item)

                // The selection is applied 500 ms later on the spinner's handler rather than right
                // after the adapter is set.
                sp_objects.postDelayed({
                                           logger.debug("INDEX: $index")
                                           sp_objects.setSelection(if (index >= 0) index else 0 )
                                       }, 500)

            }

        } catch (e: Exception) {

            // Any failure while filling the spinner is only logged. The user sees no error.
            logger.error(Log.getStackTraceString(e))

        }

    }

    override fun showError(error: String) {

        // Hiding the progress dialog here ends the wait started by submit when a request fails.
        hideProgressDialog()
        makeToast(error)

    }

    override fun showInvalidSession() {

        // The presenter handles the restore, and a restored session comes back through
        // showRestoreSession.
        presenter?.onRestoreSession()

    }

    override fun showRestoreSession(session: Session) {

        // Overwrites the intent extra, so getSession and the session extra in showTrackData use
        // the new session from now on.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))

    }

}
