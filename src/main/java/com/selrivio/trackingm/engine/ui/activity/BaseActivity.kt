/*
 * Base activity that owns one progress dialog. The dialog is created in onCreate with a waiting
 * message, and fragments show or hide it through ProgressDialogListener.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.widget.Toast
import com.lorvizo.trackingm.core.mvp.CoreActivity
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.BaseFragment

open class BaseActivity<P : Presenter> : CoreActivity<P>(), BaseFragment.ProgressDialogListener {

    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(R.string.wait))
    }

    override fun onDestroy() {
        // hide keeps the dialog's window, so it is released here with the activity.
        progressDialog?.dismiss()
        super.onDestroy()
    }

    protected fun makeToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    /**
     * Needs onCreate to have run, since the !! throws while the dialog is still null. A dialog
     * that is already showing is hidden and then shown again.
     */
    override fun showProgressDialog() {
        if (progressDialog!!.isShowing) {
            progressDialog?.hide()
        }
        progressDialog?.show()
    }

    override fun hideProgressDialog() {
        // Calling this when the dialog is not showing does nothing.
        if (progressDialog!!.isShowing) {
            progressDialog?.hide()
        }
    }
}
