/*
 * Shows a login form prefilled with the stored credentials from MainPrefs, and hands whatever the
 * user typed to the host activity when the login button is pressed. The host must implement
 * OnLoginListener: onAttach stores it as mListener, the button handler calls its submitLogin, and
 * onDetach clears it, so a press after detach does nothing.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import org.slf4j.LoggerFactory

class BaseAuthFragment : Fragment() {
    var mListener: OnLoginListener? = null

    companion object {
        private val logger = LoggerFactory.getLogger(BaseAuthFragment::class.java)
        fun newInstance(): BaseAuthFragment {
            val fragment = BaseAuthFragment()
            val args = Bundle()
            // The arguments are an empty Bundle, and nothing in this fragment reads them.
            fragment.arguments = args
            return fragment
        }
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_base_auth, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        this.view.findViewById<EditText>(R.id.input_login).setText(MainPrefs.login)
        this.view.findViewById<EditText>(R.id.input_password).setText(MainPrefs.password)

        // Both fields are read when the button is clicked, so the text submitted is whatever the
        // user typed over the prefilled MainPrefs values.
        this.view.findViewById<Button>(R.id.btn_login).setOnClickListener {
            mListener?.submitLogin(
                    this.view.findViewById<EditText>(R.id.input_login).text.toString(),
                    this.view.findViewById<EditText>(R.id.input_password).text.toString()
            )
        }

    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        // A host that does not implement the listener makes attach fail at once with a
        // RuntimeException naming the host, instead of the failure showing up on a later click.
        if (context is OnLoginListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement BaseAuthFragment.OnLoginListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }


    /**
     * Implemented by the host activity to receive the entered login credentials.
     */
    interface OnLoginListener {
        fun submitLogin(userName: String, password: String)
    }


}
