/*
 * Lists the units of the group received as the "group" intent extra, filtered by the text in the
 * input field, and opens UnitInfoActivity for the unit the user taps. It is the view for
 * UnitsGroupPresenterImpl, which reads the group, filter, session, MainPrefs settings and
 * shown-unit ids through the getters and delivers the matching units to showData as RealmResults.
 * Each change to the filter text asks the presenter again, so the list is rebuilt as the user
 * types.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ListView
import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.UnitsGroupPresenter
import com.lorvizo.trackingm.core.mvp.presenter.UnitsGroupPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.UnitsGroupView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.UnitsAdapter
import io.realm.RealmResults

class UnitsActivity : BaseActivity<UnitsGroupPresenter>(), UnitsGroupView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_units)
        setSupportActionBar(findViewById(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true);
        supportActionBar?.setDisplayHomeAsUpEnabled(true);

        (findViewById(R.id.toolbar) as Toolbar).setNavigationOnClickListener {
            onBackPressed();
        }

        presenter = UnitsGroupPresenterImpl(this, this)

        (findViewById(R.id.input_units) as EditText).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable) {
                // Every edit, including deleting characters, triggers a new query that reads the
                // current text through getFilter.
                presenter?.onGetGroups()
            }
        })

        (findViewById(R.id.lv_objects) as ListView).setOnItemClickListener { adapterView, _, position, _ ->
            val newIntent = Intent(this, UnitInfoActivity::class.java)

            // Forwards the session held in this intent, which is the restored one after
            // showRestoreSession has run.
            newIntent.putExtra("session", intent.getParcelableExtra<Parcelable>("session"));

            // The list item is the Unit that UnitsAdapter holds at that position, and it is passed
            // on as the parcelable "unit" extra.
            newIntent.putExtra("unit", adapterView.getItemAtPosition(position) as Unit);

            startActivity(newIntent);
        }

        presenter?.onGetGroups()
    }

    override fun getFilter(): String {
        return (findViewById(R.id.input_units) as EditText).text.toString()
    }

    override fun getGroup(): Group {
        return intent.getParcelableExtra("group")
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
        return intent.getParcelableExtra("session");
    }

    /**
     * Returns the live MainPrefs set itself, the same set that UnitInfoActivity.showMap adds unit
     * ids to.
     */
    override fun getUnitsIds(): MutableSet<String> {
        return MainPrefs.showUnits
    }

    override fun getTimeOut(): Int {
        return MainPrefs.refreshInterval
    }

    override fun isAutoRefresh(): Boolean {
        return MainPrefs.automaticUpdate
    }

    /**
     * Each result set replaces the list's adapter with a new one instead of updating the existing
     * adapter.
     */
    override fun showData(units: RealmResults<Unit>) {
        (findViewById(R.id.lv_objects) as ListView).adapter = UnitsAdapter(this, units);
    }

    override fun showError(error: String) {
        makeToast(error);
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    /**
     * Later getSession calls and item taps pick up the restored session from this replaced extra.
     */
    override fun showRestoreSession(session: Session) {
        intent.putExtra("session", session);

        makeToast(getString(R.string.session_restore));
    }
}
