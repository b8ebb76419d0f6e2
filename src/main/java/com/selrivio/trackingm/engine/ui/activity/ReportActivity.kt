/*
 * Collects the parameters for a report (a unit or group, a report template, an output format and a
 * time range) and starts a service in the app's own package with them as intent extras. The
 * presenter is created in onCreate and asked to load data there and whenever the report type
 * changes. showReportData and showReportGroupData fill the template and object spinners with unit
 * or group data. Four picker dialogs share one dialogTag field that routes their results to the
 * from or to field. showReport opens the resulting file in a viewer chosen by the selected format.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.DatePicker
import android.widget.TimePicker

import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Report
import com.lorvizo.trackingm.core.mvp.model.data.ReportGroup
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.ReportPresenter
import com.lorvizo.trackingm.core.mvp.presenter.ReportPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.ReportView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.SpinnerAdapter
import com.selrivio.trackingm.engine.ui.fragment.DatePickerFragment
import com.selrivio.trackingm.engine.ui.fragment.TimePickerFragment
import com.jakewharton.rxbinding.view.RxView
import com.tbruyelle.rxpermissions.RxPermissions

import io.realm.RealmResults

import kotlinx.android.synthetic.main.activity_report.*

import org.slf4j.LoggerFactory

class ReportActivity : BaseActivity<ReportPresenter>(), ReportView,
    DatePickerDialog.OnDateSetListener, TimePickerDialog.OnTimeSetListener {

    private val logger = LoggerFactory.getLogger(ReportActivity::class.java)

    /**
     * Shared by all four pickers: onDateSet and onTimeSet route the result by the tag set when the
     * dialog was opened, and kept across a configuration change. An empty tag matches no branch,
     * so a callback arriving with it changes neither field.
     */
    private var dialogTag: String = ""

    /**
     * Saving the tag lets a picker that is shown again after a configuration change still deliver
     * its result to the right field.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString("dialogTag", dialogTag)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // With no saved state the tag starts empty, so a stray date or time callback changes
        // nothing.
        dialogTag = savedInstanceState?.getString("dialogTag") ?: ""
        setContentView(R.layout.activity_report)
        presenter = ReportPresenterImpl(this, this)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        // The start time defaults to 00:00:00 and the end time below to 23:59:59, so the default
        // range covers whole days.
        time_from.setTime(0, 0, 0)
        time_from.setOnClickDate {
            // The tag is set before show and doubles as the fragment tag, so onDateSet and
            // onTimeSet know which field the result belongs to.
            dialogTag = "date_picker_from"
            val datePickerFragment = DatePickerFragment.newInstance(time_from.year, time_from.month, time_from.day)
            datePickerFragment.show(supportFragmentManager, dialogTag)
        }
        time_from.setOnClickTime {
            dialogTag = "time_picker_from"
            val timePickerFragment = TimePickerFragment.newInstance(time_from.hours, time_from.minutes)
            timePickerFragment.show(supportFragmentManager, dialogTag)
        }

        time_to.setTime(23, 59, 59)
        time_to.setOnClickDate {
            dialogTag = "date_picker_to"
            val datePickerFragment = DatePickerFragment.newInstance(time_to.year, time_to.month, time_to.day)
            datePickerFragment.show(supportFragmentManager, dialogTag)
        }
        time_to.setOnClickTime {
            dialogTag = "time_picker_to"
            val timePickerFragment = TimePickerFragment.newInstance(time_to.hours, time_to.minutes)
            timePickerFragment.show(supportFragmentManager, dialogTag)
        }

        // Each change of report type reloads data, which switches the spinners between unit and
        // group content.
        report_type.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                presenter?.onLoadData()
            }

            override fun onNothingSelected(parent: AdapterView<*>) {}
        }

        // Clicks pass through the storage permission request; the subscriber gets true only when
        // the permission is granted.
        RxView.clicks(submit)
            .compose(RxPermissions.getInstance(this).ensure(Manifest.permission.WRITE_EXTERNAL_STORAGE))
            .subscribe {
                if (it) {
                    val packageName = applicationInfo.packageName
                    // The action is built from the package name and the intent is limited to that
                    // package, so the request goes to this app's own service.
                    val intent = Intent("$packageName.LOAD_REPORT")
                    intent.`package` = packageName

                    // report type 0 means units, otherwise groups
                    val isUnit = reportType == 0
                    // Report type 0 reads the selection as a Report and sends unit data; any other
                    // position reads it as a ReportGroup and sends group data.
                    val templateId = if (isUnit) report?.id else reportGroup?.id
                    val resourceId: String? = if (isUnit) report?.resourceId else reportGroup?.resourceId
                    intent.putExtra("id", if (isUnit) unitId else groupId)
                    intent.putExtra("name", if (isUnit) unitName else groupName)
                    intent.putExtra("t_id", templateId)
                    intent.putExtra("res_id", resourceId)
                    // Both bounds are sent in seconds, as produced by getTimeFrom and getTimeTo.
                    intent.putExtra("from", timeFrom)
                    intent.putExtra("to", timeTo)
                    intent.putExtra("isUnit", isUnit)
                    intent.putExtra("format", reportFormat)
                    // The session comes from the launching intent, or from the one stored by
                    // showRestoreSession after a restore.
                    intent.putExtra("sid", session.sid)
                    startService(intent)
                }
            }

        presenter?.onLoadData()
    }

    override fun onDateSet(view: DatePicker?, year: Int, monthOfYear: Int, dayOfMonth: Int) {
        when (dialogTag) {
            "date_picker_from" -> time_from.setDate(year, monthOfYear, dayOfMonth)
            "date_picker_to" -> time_to.setDate(year, monthOfYear, dayOfMonth)
        }
    }

    /**
     * The start time gets second 0 and the end time second 59, so a chosen end of 14:30 includes
     * the whole minute up to 14:30:59.
     */
    override fun onTimeSet(view: TimePicker?, hourOfDay: Int, minute: Int) {
        when (dialogTag) {
            "time_picker_from" -> time_from.setTime(hourOfDay, minute, 0)
            "time_picker_to" -> time_to.setTime(hourOfDay, minute, 59)
        }
    }

    override fun getServerDns(): String = MainPrefs.serverDns

    override fun getServerType(): String = MainPrefs.serverType

    override fun getLogin(): String = MainPrefs.login

    override fun getPassword(): String = MainPrefs.password

    /**
     * showRestoreSession replaces this extra, so later calls return the restored session.
     */
    override fun getSession(): Session = intent.getParcelableExtra<Session>("session")

    override fun getReport(): Report? = report_template.selectedItem as Report?

    override fun getReportGroup(): ReportGroup? = report_template.selectedItem as ReportGroup?

    override fun getReportType(): Int = report_type.selectedItemPosition

    override fun getReportFormat(): String = report_format.selectedItem as String

    override fun getUnitId(): String = (sp_objects.selectedItem as Unit).id

    override fun getGroupId(): String = (sp_objects.selectedItem as Group).id

    /**
     * Returns an empty string when nothing is selected instead of failing the cast.
     */
    val unitName: String
        get() = if (sp_objects.selectedItem != null) (sp_objects.selectedItem as Unit).name else ""

    val groupName: String
        get() = if (sp_objects.selectedItem != null) (sp_objects.selectedItem as Group).name else ""

    /**
     * The widget's timestamp is divided by 1000, truncating to whole seconds; for example, 1500
     * becomes 1.
     */
    override fun getTimeFrom(): Long = (time_from.utcTimestamp / 1000)

    override fun getTimeTo(): Long = (time_to.utcTimestamp / 1000)

    @Suppress("UNCHECKED_CAST")
    override fun showReportData(units: RealmResults<Unit>, reports: RealmResults<Report>) {
        // Each adapter is set in its own try block, so a failure with the templates still lets the
        // object list load.
        try {
            val reportsAdapter = object : SpinnerAdapter<Report>(this, R.layout.simple_spinner_item, R.id.text1, reports.toList()) {
                override fun getText(item: Report): String = item.name
            }
            report_template.adapter = reportsAdapter
        } catch (e: Exception) {
            logger.error(Log.getStackTraceString(e))
        }
        try {
            val unitsAdapter = object : SpinnerAdapter<Unit>(this, R.layout.simple_spinner_item, R.id.text1, units.toList()) {
                override fun getText(item: Unit): String = item.name
            }
            sp_objects.adapter = unitsAdapter
            // preselect the unit passed in the intent
            if (units.size > 0 && intent.getParcelableExtra<Unit>("unit") != null) {
                // first throws when no unit matches the intent's id; the catch below then logs the
                // exception and no preselection happens.
                val index = units.indexOf(units.first { it.id == intent.getParcelableExtra<Unit>("unit").id })
                // The selection is posted to run 500 ms after the new adapter is set, and falls
                // back to position 0 for a negative index.
                sp_objects.postDelayed({
                    logger.debug("INDEX: $index")
                    sp_objects.setSelection(if (index >= 0) index else 0)
                }, 500)
            }
        } catch (e: Exception) {
            logger.error(Log.getStackTraceString(e))
        }
    }

    @Suppress("UNCHECKED_CAST")
    override fun showReportGroupData(groups: RealmResults<Group>, reportGroups: RealmResults<ReportGroup>) {
        try {
            val reportsAdapter = object : SpinnerAdapter<ReportGroup>(this, R.layout.simple_spinner_item, R.id.text1, reportGroups.toList()) {
                override fun getText(item: ReportGroup): String = item.name
            }
            report_template.adapter = reportsAdapter
        } catch (e: Exception) {
            logger.error(Log.getStackTraceString(e))
        }
        try {
            val groupsAdapter = object : SpinnerAdapter<Group>(this, R.layout.simple_spinner_item, R.id.text1, groups.toList()) {
                override fun getText(item: Group): String = item.name
            }
            // Unlike the unit path, groups get no preselection from the intent.
            sp_objects.adapter = groupsAdapter
        } catch (e: Exception) {
            logger.error(Log.getStackTraceString(e))
        }
    }

    override fun showReport(uri: Uri) {
        val intent = Intent(Intent.ACTION_VIEW)
        // Only pdf, xls and html get a MIME type; any other format leaves the intent with no data
        // or type.
        when (report_format.selectedItem as String) {
            "pdf" -> intent.setDataAndType(uri, "application/pdf")
            "xls" -> intent.setDataAndType(uri, "application/vnd.ms-excel")
            "html" -> intent.setDataAndType(uri, "text/html")
        }
        intent.flags = Intent.FLAG_ACTIVITY_CLEAR_TOP
        startActivity(intent)
        // The progress dialog is hidden only after the viewer has been started.
        hideProgressDialog()
    }

    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    /**
     * An invalid session is not shown to the user; the presenter is asked to restore it instead.
     */
    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // The restored session is written back into this activity's intent, so getSession returns
        // it for the next submit.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }

}
