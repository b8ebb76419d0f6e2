/*
 * Lists Notification records from a Realm result set and shows each one's message in a single-text
 * row. Rows are recycled by keeping a holder in the row tag.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView
import com.lorvizo.trackingm.push.core.mvp.model.data.Notification
import com.selrivio.trackingm.engine.R
import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class NotificationsAdapter(context: Context, realmResults: RealmResults<Notification>) :
    RealmBaseAdapter<Notification>(context, realmResults), ListAdapter {

    private class ViewHolder {
        internal var name: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var row = convertView
        // Only new rows are inflated and given a holder. A reused row's tag must already hold this
        // adapter's ViewHolder.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_view_item_geoitem, parent, false)
            viewHolder = ViewHolder()
            viewHolder.name = row!!.findViewById<View>(R.id.name) as TextView
            row.tag = viewHolder
        } else {
            viewHolder = row!!.tag as ViewHolder
        }
        val notification = getItem(position)
        // Writes each bound notification to the debug log under the NotificationsAdapter tag every
        // time a row is drawn.
        Log.d("NotificationsAdapter", notification.toString())
        viewHolder.name?.text = notification.message
        return row
    }
}
