/*
 * Base activity holding two optional presenters and one shared progress dialog. Subclasses assign
 * presenterOne and presenterTwo after calling super.onCreate. onDestroy stops both presenters and
 * dismisses the dialog.
 */
package com.selrivio.trackingm.engine.ui.activity

import android.app.ProgressDialog
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.widget.Toast
import com.lorvizo.trackingm.core.mvp.presenter.Presenter
import com.lorvizo.trackingm.push.core.mvp.presenter.PushPresenter
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.ui.fragment.BaseFragment

open class PairPresenterActivity<P1 : Presenter, P2 : PushPresenter> : AppCompatActivity(), BaseFragment.ProgressDialogListener {

    protected var presenterOne: P1? = null
    protected var presenterTwo: P2? = null

    /**
     * Created in onCreate and null before it, so the progress methods below need onCreate to have
     * run.
     */
    var progressDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        progressDialog = ProgressDialog(this)
        progressDialog?.setMessage(getString(R.string.wait))
    }

    override fun onDestroy() {
        // Both presenters are stopped before the activity is torn down, and the dialog's window
        // is released with it.
        presenterOne?.onStop()
        presenterTwo?.onStop()
        progressDialog?.dismiss()
        super.onDestroy()
    }

    protected fun makeToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show()
    }

    override fun showProgressDialog() {
        // An already visible dialog is hidden and shown again, so repeated calls leave one visible
        // dialog.
        if (progressDialog!!.isShowing) {
            progressDialog?.hide()
        }
        progressDialog?.show()
    }

    override fun hideProgressDialog() {
        // hide keeps the dialog for reuse; only onDestroy dismisses it.
        if (progressDialog!!.isShowing) {
            progressDialog?.hide()
        }
    }
}
