/*
 * Shows each GeoItem from a Realm result set as a list row with only its name. The row layout is
 * inflated once per row and reused through a holder kept in the view's tag.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.GeoItem
import com.selrivio.trackingm.engine.R
import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class GeoItemsAdapter(context: Context, realmResults: RealmResults<GeoItem>) :
    RealmBaseAdapter<GeoItem>(context, realmResults), ListAdapter {

    /**
     * Caches the name view so recycled rows skip the findViewById lookup.
     */
    private class ViewHolder {
        internal var name: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var row = convertView
        // A null convertView means there is no row to recycle. A reused row's tag must hold this
        // class's ViewHolder, or the cast fails.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_view_item_geoitem, parent, false)
            viewHolder = ViewHolder()
            viewHolder.name = row!!.findViewById<View>(R.id.name) as TextView
            row.tag = viewHolder
        } else viewHolder = row!!.tag as ViewHolder

        val geoItem = getItem(position)
        viewHolder.name?.text = geoItem.name
        return row
    }
}
