/*
 * Feeds a GridView with menu tiles, each a vertical LinearLayout built in code that holds an
 * ImageView followed by a TextView. getView reuses a tile handed back as convertView and only
 * refreshes its icon and title from the GridMenu at that position. Item ids are simply the
 * positions.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Adapter of the menu grid. Each tile is built in code: the icon above the title.
 */
class GridViewCustomAdapter(private val context: Context, private val menus: List<GridMenu>) : BaseAdapter() {

    class GridMenu(val title: String, val iconRes: Int)

    interface OnClickMenuListener {
        fun onClickMenu(gridMenu: GridMenu, position: Int)

        /**
         * A second overload with nullable arguments and an empty default body; implementers still
         * have to write the non-null one.
         */
        fun onClickMenu(menu: GridMenu?, position: Int?) {
        }
    }

    override fun getCount(): Int = menus.size

    override fun getItem(position: Int): GridMenu = menus[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        // Child order matters: getChildAt(0) is read as the image and getChildAt(1) as the text,
        // so any recycled view must have been built by this method.
        val view = convertView as LinearLayout? ?: LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER
            addView(ImageView(context))
            addView(TextView(context).apply { gravity = Gravity.CENTER })
        }
        val menu = menus[position]
        (view.getChildAt(0) as ImageView).setImageResource(menu.iconRes)
        (view.getChildAt(1) as TextView).text = menu.title
        return view
    }
}
