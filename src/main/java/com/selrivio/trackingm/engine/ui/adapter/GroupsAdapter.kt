/*
 * Lists Group records from a Realm result set, one row per group, each labelled with its unit
 * count and name. Rows are recycled through a ViewHolder stored in the row tag.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.selrivio.trackingm.engine.R
import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class GroupsAdapter(context: Context, realmResults: RealmResults<Group>) :
    RealmBaseAdapter<Group>(context, realmResults), ListAdapter {

    private class ViewHolder {
        internal var name: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var row = convertView
        // Fresh rows get a new holder, and recycled rows reuse the one already set in their tag.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_view_item_group, parent, false)
            viewHolder = ViewHolder()
            viewHolder.name = row!!.findViewById<View>(R.id.name) as TextView
            row.tag = viewHolder
        } else {
            viewHolder = row!!.tag as ViewHolder
        }
        val group = getItem(position)
        // A group with three units named North shows as "(3) North". If units is null, the count
        // position prints null.
        viewHolder.name!!.text = String.format("(%d) %s", group?.units?.size, group.name)
        return row
    }
}
