/*
 * Shows a filterable list of groups as the view of a presenter and opens UnitsActivity for the
 * tapped group. Each change to the filter field asks the presenter to reload, with getFilter
 * returning the text, and every result set replaces the list adapter. The session is passed on as
 * the "session" extra together with the chosen group. A restored session is written back into this
 * screen's intent so that later taps pass it on.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView

import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.GroupsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.GroupsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.GroupsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GroupsAdapter

import io.realm.RealmResults

class GroupsActivity : BaseActivity<GroupsPresenter>(), GroupsView {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_groups)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { view -> onBackPressed() }

        presenter = GroupsPresenterImpl(this, this)

        findViewById<EditText>(R.id.input_groups).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Runs after each edit, so every keystroke starts a new group query.
                presenter?.onGetGroups()
            }
        })

        findViewById<ListView>(R.id.lv_objects).onItemClickListener =
            AdapterView.OnItemClickListener { adapterView: AdapterView<*>, view: View, position: Int, id: Long ->
                val newIntent = Intent(this, UnitsActivity::class.java)
                newIntent.putExtra("session", this.intent.getParcelableExtra<Session>("session"))
                // Takes the row object from the adapter view, so the group is whatever the current
                // adapter holds at that position.
                val group: Group = adapterView.getItemAtPosition(position) as Group
                newIntent.putExtra("group", group)
                startActivity(newIntent)
            }

        // First load at start-up; after that, only filter edits reload.
        presenter?.onGetGroups()
    }

    override fun getServerDns(): String = MainPrefs.serverDns

    override fun getServerType(): String = MainPrefs.serverType

    override fun getLogin(): String = MainPrefs.login

    override fun getPassword(): String = MainPrefs.password

    override fun getFilter(): String = findViewById<EditText>(R.id.input_groups).text.toString()

    override fun showData(groups: RealmResults<Group>) {
        findViewById<ListView>(R.id.lv_objects).adapter = GroupsAdapter(this, groups)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // Overwrites the extra that the row click reads, so units screens opened later receive the
        // restored session.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }
}
