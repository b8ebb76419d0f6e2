/*
 * Shows stored notifications and filters them by the text in input_filter. onCreate creates the
 * presenter and asks it for data once at start, then again after every edit of the filter. Each
 * request reads the filter through getFilter. Results come back through showData, which installs a
 * fresh adapter, or through showError.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.Toast
import com.lorvizo.trackingm.push.core.mvp.PushCoreActivity
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification
import com.lorvizo.trackingm.push.core.mvp.presenter.NotificationsPresenter
import com.lorvizo.trackingm.push.core.mvp.presenter.NotificationsPresenterImpl
import com.lorvizo.trackingm.push.core.mvp.view.NotificationsView
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.adapter.NotificationsAdapter
import io.realm.RealmResults
import kotlinx.android.synthetic.main.activity_notifications.*

class NotificationsActivity: PushCoreActivity<NotificationsPresenter>(), NotificationsView {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The layout must be set before the synthetic toolbar, input_filter and lv_notifications
        // views are used.
        setContentView(R.layout.activity_notifications)
        setSupportActionBar(toolbar)
        supportActionBar?.setHomeButtonEnabled(true)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        // The toolbar's navigation icon behaves like the Back button.
        toolbar.setNavigationOnClickListener { onBackPressed() }

        presenter = NotificationsPresenterImpl(this, this)

        input_filter.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {
            }

            // Every edit triggers a new load with the current filter text.
            override fun afterTextChanged(s: Editable) {
                presenter?.onGetNotifications()
            }
        })

        lv_notifications.setOnItemClickListener { adapterView, view, i, l ->

        }

        // First load, before any typing.
        presenter?.onGetNotifications()
    }

    override fun getFilter(): String {
        return input_filter.text.toString()
    }

    override fun showData(notifications: RealmResults<Notification>) {
        // A new adapter is created on each call, replacing the previous list.
        lv_notifications.adapter = NotificationsAdapter(this, notifications)
    }

    override fun showError(error: String) {
        // The previous list stays on screen.
        Toast.makeText(this, error, Toast.LENGTH_LONG).show()
    }
}
