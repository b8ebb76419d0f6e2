/*
 * Base for presenter-backed fragments: it sends progress-dialog requests to the host activity and
 * stops the presenter when the view is destroyed.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Context
import android.support.v4.app.Fragment
import android.widget.Toast

import com.lorvizo.trackingm.core.mvp.presenter.Presenter

open class BaseFragment<P : Presenter> : Fragment() {

    protected var listener: BaseFragment.ProgressDialogListener? = null
    protected var presenter: P? = null

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        try {
            // This is a nullable cast, so a null context leaves listener null. A host of the wrong
            // type raises ClassCastException, which is rethrown with the host's name in the
            // message.
            listener = context as BaseFragment.ProgressDialogListener?
        } catch (classCastException: ClassCastException) {
            throw ClassCastException(context!!.toString() + " must implement ProgressDialogListener")
        }

    }

    override fun onDestroyView() {
        super.onDestroyView()
        // presenter stays null unless a subclass assigns it, and while it is null the safe call
        // skips onStop.
        presenter?.onStop()
    }

    protected fun makeToast(text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    protected fun showProgressDialog() {
        listener?.showProgressDialog()
    }

    protected fun hideProgressDialog() {
        listener?.hideProgressDialog()
    }

    interface ProgressDialogListener {
        fun showProgressDialog()

        fun hideProgressDialog()
    }
}
