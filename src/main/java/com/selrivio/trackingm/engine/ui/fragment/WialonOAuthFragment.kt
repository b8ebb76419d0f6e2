/*
 * Loads a hosted login page in a WebView and passes the access token to the host through
 * OnLoginListener when a loaded URL carries one. onAttach requires the host context to implement
 * the listener, and onDetach clears it, so a token URL that arrives while detached is dropped.
 * onViewCreated enables JavaScript, installs the URL-watching client and loads the page for the
 * configured server host.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient

import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R

import java.util.regex.Pattern

import org.slf4j.LoggerFactory

class WialonOAuthFragment : Fragment() {

    var mListener: OnLoginListener? = null
    /**
     * The pattern matches the whole URL. Group 1 is exactly 72 hex digits after access_token=,
     * followed in order by user_name and a single-digit svc_error.
     */
    private val pattern = Pattern.compile(".*access_token=([0-9a-fA-F]{72})&user_name=(.*)&svc_error=(\\d).*")

    interface OnLoginListener {
        fun submitLogin(userName: String, password: String)
    }

    override fun onCreateView(inflater: LayoutInflater?, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater!!.inflate(R.layout.fragment_wialon_oauth, container, false)
    }

    override fun onViewCreated(view: View?, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view!!.findViewById<WebView>(R.id.webview).settings.javaScriptEnabled = true
        view!!.findViewById<WebView>(R.id.webview).webViewClient = RedirectWebViewClient()

        // An empty setting or the API host is replaced by the default hosting host; any other
        // value is used as given.
        var host: String = if (MainPrefs.serverDns == "hst-api.wialon.com" || MainPrefs.serverDns == "") {
            "hosting.wialon.com"
        } else {
            MainPrefs.serverDns
        }

        val url = "https://$host/login_simple.html?access_type=-1&css_url=https://admin.testing.example/trackingm/main.css"
        logger.debug("URL: $url")
        view.findViewById<WebView>(R.id.webview).loadUrl(url)
    }

    override fun onAttach(context: Context?) {
        super.onAttach(context)
        if (context is OnLoginListener) {
            mListener = context
        } else {
            throw RuntimeException(context!!.toString() + " must implement WialonOAuthFragment.OnLoginListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        mListener = null
    }

    private inner class RedirectWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
            val matcher = pattern.matcher(url)
            if (matcher.matches()) {
                // The token goes into the password argument, and the user name is the literal
                // "token". Groups 2 and 3 must match but are not read.
                mListener?.submitLogin("token", matcher.group(1))
            } else {
                // Any other URL is loaded in the same WebView. Returning true keeps the system
                // from handling the navigation itself.
                view.loadUrl(url)
            }
            return true
        }
    }

    companion object {
        private val logger = LoggerFactory.getLogger(BaseAuthFragment::class.java)

        /**
         * The fragment takes no parameters, so the bundle is empty.
         */
        fun newInstance(): WialonOAuthFragment {
            val fragment = WialonOAuthFragment()
            val args = Bundle()
            fragment.arguments = args
            return fragment
        }
    }
}
