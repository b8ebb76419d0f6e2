/*
 * Turns Realm query results of groups into list rows, inflating a single-text row layout and
 * reusing recycled rows through a holder kept in each row's tag.
 */
package com.selrivio.zain.bisalameh.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ListAdapter
import android.widget.TextView

import com.lorvizo.trackingm.core.mvp.model.data.Group
import com.selrivio.zain.bisalameh.R

import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class GroupsAdapter(context: Context, realmResults: RealmResults<Group>) :
    RealmBaseAdapter<Group>(context, realmResults), ListAdapter {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        val row: View
        // A null convertView means there is no recycled row to reuse, so a new row is inflated and
        // its holder is attached as the tag; otherwise that tag is read back.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_view_item_group, parent, false)
            viewHolder = ViewHolder()
            viewHolder.name = row.findViewById<View>(R.id.name) as TextView
            row.tag = viewHolder
        } else {
            row = convertView
            viewHolder = row.tag as ViewHolder
        }

        // A group named Team with three units shows as "(3) Team".
        val item = getItem(position)
        // Shows the group as "(unit count) name"
        viewHolder.name!!.text =
            String.format("(%d) %s", item?.units?.size, item!!.name)

        return row
    }

    /**
     * Caches the name view so recycled rows skip findViewById.
     */
    private class ViewHolder {
        var name: TextView? = null
    }
}
