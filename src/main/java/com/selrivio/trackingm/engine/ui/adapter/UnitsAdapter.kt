/*
 * Shows unit status in a list, turning each Realm Unit into a row with its icon, name, speed and
 * time. getView recycles rows through a ViewHolder in the tag and loads the icon with Picasso.
 * formatTimeInfo builds the time text from two Utils helpers.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.TextView
import com.lorvizo.trackingm.core.mvp.model.data.Unit
import com.selrivio.trackingm.engine.R
import com.selrivio.trackingm.engine.utils.Utils
import com.squareup.picasso.Callback
import com.squareup.picasso.Picasso
import io.realm.RealmBaseAdapter
import io.realm.RealmResults

class UnitsAdapter(context: Context, realmResults: RealmResults<Unit>) :
    RealmBaseAdapter<Unit>(context, realmResults), ListAdapter {

    private class ViewHolder {
        internal var icon: ImageView? = null
        internal var name: TextView? = null
        internal var speed: TextView? = null
        internal var time: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val viewHolder: ViewHolder
        var row = convertView
        // New rows are inflated and their four child views cached. Recycled rows must carry this
        // adapter's holder in their tag.
        if (convertView == null) {
            row = inflater.inflate(R.layout.list_view_item_unit_info, parent, false)
            viewHolder = ViewHolder()
            viewHolder.icon = row!!.findViewById<View>(R.id.icon) as ImageView
            viewHolder.name = row.findViewById<View>(R.id.name) as TextView
            viewHolder.speed = row.findViewById<View>(R.id.speed) as TextView
            viewHolder.time = row.findViewById<View>(R.id.time) as TextView
            row.tag = viewHolder
        } else viewHolder = row!!.tag as ViewHolder

        // Получаем объект который нужно отобразить для текущей позиции
        val unit = getItem(position)
        viewHolder.name?.text = unit.name
        // Spaces in the fixed icon URL are encoded as %20, so "my car.png" becomes "my%20car.png".
        // default_car shows until the load ends, and the image is scaled to the icon dimensions
        // and center-cropped.
        Picasso.with(context)
            .load(Utils.fixIconUrl(unit.icon).replace(" ", "%20"))
            .placeholder(R.drawable.default_car)
            .resizeDimen(R.dimen.icon_width, R.dimen.icon_height)
            .centerCrop()
            .into(viewHolder.icon, Callback.EmptyCallback())
        // A speed of 60 renders as 60, then a space, then the kph string.
        viewHolder.speed?.text = String.format("%d %s", unit.speed, context.getString(R.string.kph))
        viewHolder.time?.text = formatTimeInfo(unit.time)

        return row
    }

    /**
     * Puts Utils.dateFormat in parentheses right after Utils.timeAgoFormat, with no space between,
     * and builds both from the same time value.
     */
    private fun formatTimeInfo(timeSeconds: Long): String {
        return String.format("%s(%s)", Utils.timeAgoFormat(context, timeSeconds), Utils.dateFormat(timeSeconds))
    }
}
