/*
 * Collects the inputs for a new geozone and asks a presenter to create it, acting as that
 * presenter's view. The name comes from a text field, the radius from a spinner, and the centre
 * and session from the launching intent; server details and credentials come from MainPrefs.
 * Submit shows a progress dialog, and both the success and error callbacks hide it again.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.support.v7.widget.Toolbar

import com.lorvizo.trackingm.core.mvp.model.data.Session
import com.lorvizo.trackingm.core.mvp.presenter.CreateGeoItemPresenter
import com.lorvizo.trackingm.core.mvp.presenter.CreateGeoItemPresenterImpl
import com.lorvizo.trackingm.core.mvp.view.CreateGeoItemView
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

class GeoItemActivity : BaseActivity<CreateGeoItemPresenter>(), CreateGeoItemView {

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_geoitem)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        findViewById<Toolbar>(R.id.toolbar).setNavigationOnClickListener { view -> onBackPressed() }

        presenter = CreateGeoItemPresenterImpl(this, this)

        findViewById<Button>(R.id.submit).setOnClickListener {
            showProgressDialog()
            presenter?.onCreateGeoItem()
        }
    }

    override fun getServerDns(): String = MainPrefs.serverDns

    override fun getServerType(): String = MainPrefs.serverType

    override fun getLogin(): String = MainPrefs.login

    override fun getPassword(): String = MainPrefs.password

    /**
     * Reads the "session" extra on every call, so once showRestoreSession has stored a restored
     * session, later calls return that one.
     */
    override fun getSession(): Session = intent.getParcelableExtra<Session>("session")

    override fun getGeoZoneName(): String = findViewById<EditText>(R.id.geozone_name).text.toString()

    override fun getDistanceInMeters(): Int {
        val sizeValues = resources.getStringArray(R.array.geozone_size_values)
        val selectedIndex = findViewById<Spinner>(R.id.geozone_size).selectedItemPosition
        // The spinner position indexes a parallel string array of sizes. For example, if entry 2
        // were "500", choosing the third item would return 500 metres.
        return sizeValues[selectedIndex].toInt()
    }

    /**
     * Falls back to 0.0 when there is no "lat" extra; GeoItemsActivity fills it from the last
     * known location.
     */
    override fun getLatitude(): Double = intent.getDoubleExtra("lat", 0.0)

    override fun getLongitude(): Double = intent.getDoubleExtra("lon", 0.0)

    override fun showData() {
        hideProgressDialog()
        // Leaves the screen once creation has succeeded.
        onBackPressed()
    }

    override fun showError(error: String) {
        hideProgressDialog()
        makeToast(error)
    }

    override fun showInvalidSession() {
        presenter?.onRestoreSession()
    }

    override fun showRestoreSession(session: Session) {
        intent.putExtra("session", session)
        makeToast(getString(R.string.session_restore))
    }
}
