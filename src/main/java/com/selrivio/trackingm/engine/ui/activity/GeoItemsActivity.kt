/*
 * Lists geozones with a live text filter and acts as the view of a presenter that loads them.
 * Every edit to the filter field asks the presenter to reload, and getFilter returns the current
 * text. Results arrive in showData as RealmResults and replace the list adapter. Tapping a row
 * opens MapActivity on that geozone. The create menu action opens GeoItemActivity at the device's
 * last known location. The session travels between screens in the "session" intent extra, which
 * showRestoreSession overwrites so that later launches pass on the restored one.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.text.Editable
import android.text.TextWatcher
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.EditText
import android.widget.ListView

import com.lorvizo.trackingm.core.mvp.model.data.GeoItem
import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.GeoItemsPresenter
import com.lorvizo.trackingm.core.mvp.presenter.GeoItemsPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.GeoItemsView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.GeoItemsAdapter
import com.tbruyelle.rxpermissions.RxPermissions

import io.realm.RealmResults

import pl.charmas.android.reactivelocation.ReactiveLocationProvider

class GeoItemsActivity : BaseActivity<GeoItemsPresenter>(), GeoItemsView {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_geoitems)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { view -> onBackPressed() }

        presenter = GeoItemsPresenterImpl(this, this)

        findViewById<EditText>(R.id.input_filter).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(charSequence: CharSequence, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(charSequence: CharSequence, start: Int, before: Int, count: Int) {

            }

            override fun afterTextChanged(editable: Editable) {
                // Reloads after every change, so each keystroke starts a new query with the
                // current filter text.
                presenter?.onGetGeoItems()
            }
        })

        findViewById<ListView>(R.id.lv_geoitems).onItemClickListener =
                AdapterView.OnItemClickListener { adapterView: AdapterView<*>, view: View, position: Int, id: Long ->
                    val geozone = findViewById<ListView>(R.id.lv_geoitems).adapter.getItem(position) as GeoItem
                    // This persisted flag is set on each row tap before MapActivity starts, and
                    // nothing in this screen resets it.
                    MainPrefs.showGeofencies = true
                    val intent = Intent(this, MapActivity::class.java)
                        intent.putExtra("session",
                            this.intent.getParcelableExtra<Session>("session"))
                        // Tells MapActivity which screen opened it, next to the id of the tapped
                        // geozone.
                        intent.putExtra("parentActivity", "geoItems")
                        intent.putExtra("geozoneId", geozone.id)
                        startActivity(intent)

                };

        // Loads the list once at start; later loads come only from the filter watcher.
        presenter?.onGetGeoItems()
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.geozones_list, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean = when (item.itemId) {
        R.id.action_create_geozone -> {
            // Location access is requested at run time, and nothing opens if it is denied. The
            // handler returns true at once because the permission and location results arrive
            // afterwards.
            RxPermissions.getInstance(this).request(Manifest.permission.ACCESS_FINE_LOCATION).subscribe {
                granted ->
                if (granted) {
                    val locationProvider = ReactiveLocationProvider(this)
                    locationProvider.lastKnownLocation.subscribe {
                        // Each emitted location opens the create screen with its coordinates,
                        // which getLatitude and getLongitude read there.
                        val newIntent = Intent(this, GeoItemActivity::class.java)
                        .putExtra("session", this.intent.getParcelableExtra<Session>("session"))
                        .putExtra("lat", it.latitude)
                        .putExtra("lon", it.longitude)
                        startActivity(newIntent)
                    }
                }
            }
            true
        }
        else -> super.onOptionsItemSelected(item)
    }

    override fun getServerDns(): String = MainPrefs.serverDns

    override fun getServerType(): String = MainPrefs.serverType

    override fun getLogin(): String = MainPrefs.login

    override fun getPassword(): String = MainPrefs.password

    override fun getFilter(): String = findViewById<EditText>(R.id.input_filter).text.toString()

    override fun showData(geoitems: RealmResults<GeoItem>) {
        // A fresh adapter is built for each result set rather than updating the old one.
        findViewById<ListView>(R.id.lv_geoitems).adapter = GeoItemsAdapter(this, geoitems)
    }

    override fun showError(error: String) {
        makeToast(error)
    }

    override fun showInvalidSession() {
        // An invalid session is not shown to the user; the presenter is asked to restore it
        // instead.
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }
}
