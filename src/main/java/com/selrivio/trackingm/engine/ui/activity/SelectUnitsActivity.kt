/*
 * Lets the user choose which units to show, keeping the chosen ids in the shared
 * MainPrefs.showUnits set, then opens MapActivity with the incoming session. The presenter loads
 * units when the screen is created and again after every filter edit, and showData swaps in a new
 * list adapter. Row taps, select-all and unselect-all change the id set and then redraw the rows.
 * An invalid-session report asks the presenter to restore the session, and the restored one is
 * stored in this activity's intent so the show button passes it on.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.lorvizo.trackingm.core.mvp.presenter.SelectUnitsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.SelectUnitsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.SelectUnitsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.SelectUnitsAdapter
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_select_units.*
import org.slf4j.LoggerFactory

class SelectUnitsActivity : BaseActivity<SelectUnitsPresenter>(), SelectUnitsView {
    private val logger = LoggerFactory.getLogger(SelectUnitsActivity::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_units)

        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { onBackPressed() }

        presenter = SelectUnitsPresenterImpl(this, this)

        input_units.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable) {
                // Each edit reloads the list, and the presenter reads the new text through
                // getFilter.
                presenter?.onGetUnits()
            }

            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }
        })

        lv_objects.setOnItemClickListener { adapterView, _, i, _ ->
            val unit = adapterView.getItemAtPosition(i) as Unit
            // Tapping a row toggles its id: an absent id is added, a present id is removed.
            if (MainPrefs.showUnits.contains(unit.id)) MainPrefs.showUnits.remove(unit.id)
            else MainPrefs.showUnits.add(unit.id)
            lv_objects.invalidateViews()
        }

        select_all.setOnClickListener {
            // Clearing first means select-all keeps only the units the current filter lists, and
            // ids hidden by the filter are dropped.
            MainPrefs.showUnits.clear()
            val adapter = lv_objects.adapter as SelectUnitsAdapter
            for (i in 0 until adapter.count) {
                val unit = adapter.getItem(i)
                MainPrefs.showUnits.add(unit.id)
            }
            lv_objects.invalidateViews()
        }

        unselect_all.setOnClickListener {
            MainPrefs.showUnits.clear()
            lv_objects.invalidateViews()
        }

        show.setOnClickListener {
            startActivity(Intent(this, MapActivity::class.java).apply {
                // Here intent is the activity's own intent, which showRestoreSession may have
                // updated with a restored session.
                logger.debug("SESSION: ${intent.getParcelableExtra<Session>("session")}")
                putExtra("session", intent.getParcelableExtra<Session>("session"))
                putExtra("parentActivity","selectUnits")
            })
        }

        presenter?.onGetUnits()

        logger.debug("SESSION 2: ${intent.getParcelableExtra<Session>("session")}")
    }

    override fun getServerDns() = MainPrefs.serverDns
    override fun getServerType() = MainPrefs.serverType
    override fun getLogin() = MainPrefs.login
    override fun getPassword() = MainPrefs.password
    override fun getFilter(): String = input_units.text.toString()


    override fun showData(units: RealmResults<Unit>) {
        lv_objects.adapter = SelectUnitsAdapter(this, units)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        // Later show taps forward this restored session rather than the stale one.
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }
}
