/*
 * Lists units from a Realm result set for picking which ones to show. Each row carries the unit's
 * name and icon, and its background is darker gray when the unit's id is in MainPrefs.showUnits.
 * The adapter only reads that set, so rows change colour only when getView runs again.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.selrivio.trackingm.engine.MainPrefs
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.utils.Utils
import com.squareup.picasso.Picasso
import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class SelectUnitsAdapter(context: Context, realmResults: RealmResults<Unit>) :
    RealmBaseAdapter<Unit>(context, realmResults), ListAdapter {

    /**
     * Holds the child views looked up once per inflated row.
     */
    private class ViewHolder {
        internal var imageView: ImageView? = null
        internal var name: TextView? = null
        internal var checkBox: CheckBox? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var row = convertView
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_view_item_select_units, parent, false)
            viewHolder = ViewHolder()
            viewHolder.imageView = row!!.findViewById<View>(R.id.icon) as ImageView
            viewHolder.name = row.findViewById<View>(R.id.name) as TextView
            viewHolder.checkBox = row.findViewById<View>(R.id.select) as CheckBox
            row.tag = viewHolder
        } else viewHolder = row!!.tag as ViewHolder

        val unit = getItem(position)

        viewHolder.name!!.text = unit.name
        // The icon URL goes through Utils.fixIconUrl before Picasso loads it into the row's image
        // view.
        Picasso.with(context)
            .load(Utils.fixIconUrl(unit.icon))
            .into(viewHolder.imageView)
        // The background is set on every bind, not only on inflate, so a recycled row does not
        // keep the colour of the unit it showed before.
        row.setBackgroundResource(if (MainPrefs.showUnits.contains(unit.id)) android.R.color.darker_gray else android.R.color.background_light)

        return row
    }
}
