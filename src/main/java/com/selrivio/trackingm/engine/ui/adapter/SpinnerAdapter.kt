/*
 * Base ArrayAdapter for spinners that show one text per item. Subclasses supply getText. The
 * closed spinner view and each drop-down entry are built from the same layout and text view id
 * given to the constructor. Row views are recycled by caching the TextView in a ViewHolder stored
 * as the view's tag.
 */
package com.selrivio.trackingm.engine.ui.adapter

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

abstract class SpinnerAdapter<T>(
    context: Context, internal var resource: Int, internal var textViewResourceId: Int,
    objects: List<T>
) : ArrayAdapter<T>(context, resource, textViewResourceId, objects) {

    /**
     * Turns an item into the string shown in its row and is called on every bind.
     */
    abstract fun getText(item: T): String

    class ViewHolder {
        var textView: TextView? = null
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val viewHolder: ViewHolder
        var rowView = convertView
        if (rowView == null) {
            val inflater = LayoutInflater.from(context)
            // With a null parent the attach flag has no effect, and the inflated row is returned
            // unattached.
            rowView = inflater.inflate(resource, null, true)
            viewHolder = ViewHolder()
            viewHolder.textView = rowView.findViewById<View>(textViewResourceId) as TextView
            rowView.tag = viewHolder
        } else {
            viewHolder = rowView.tag as ViewHolder
        }
        val item = getItem(position)
        viewHolder.textView?.text = getText(item)
        return rowView
    }

    /**
     * Uses the same binding as getView, so drop-down entries look like the selected item.
     */
    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup?): View? {
        val viewHolder: ViewHolder
        var rowView = convertView
        if (rowView == null) {
            val inflater = LayoutInflater.from(context)
            rowView = inflater.inflate(resource, null, true)
            viewHolder = ViewHolder()
            viewHolder.textView = rowView.findViewById<View>(textViewResourceId) as TextView
            rowView.tag = viewHolder
        } else {
            viewHolder = rowView.tag as ViewHolder
        }
        val item = getItem(position)
        viewHolder.textView?.text = getText(item)
        return rowView
    }
}
