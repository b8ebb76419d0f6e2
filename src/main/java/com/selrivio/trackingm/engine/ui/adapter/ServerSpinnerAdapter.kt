package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import com.lorvizo.trackingm.core.mvp.model.data.Server

/**
 * Spinner adapter of the server list; each row shows the server's name.
 */
class ServerSpinnerAdapter(context: Context, resource: Int, textViewResourceId: Int, objects: List<Server>) :
    SpinnerAdapter<Server>(context, resource, textViewResourceId, objects) {

    override fun getText(item: Server): String = item.name
}
