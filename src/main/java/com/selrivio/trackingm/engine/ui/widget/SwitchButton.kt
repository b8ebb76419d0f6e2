/*
 * A toggle button that inflates its layout, uses the first child as an image, and shows one of two
 * drawables taken from XML attributes according to its boolean status. Assigning status from code
 * swaps the image at once, and a listener passed to setOnClickListener flips status before
 * forwarding the click.
 */
package com.selrivio.trackingm.engine.ui.widget

import android.content.Context
import android.graphics.drawable.Drawable
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import com.selrivio.trackingm.engine.R

class SwitchButton(context: Context, attrs: AttributeSet) : LinearLayout(context, attrs) {
    private val drawableOn: Drawable
    private val drawableOff: Drawable
    private val mImageButton: ImageView
    var status: Boolean = false
        set(value) {
            field = value
            mImageButton.setImageDrawable(if (value) drawableOn else drawableOff)
        }

    init {
        val typedArray = context.obtainStyledAttributes(attrs, R.styleable.SwitchButtonOption)
        // Both srcOn and srcOff must be set in XML, since a missing one makes getDrawable return
        // null and the !! throws during inflation.
        drawableOn = typedArray.getDrawable(R.styleable.SwitchButtonOption_srcOn)!!
        drawableOff = typedArray.getDrawable(R.styleable.SwitchButtonOption_srcOff)!!
        typedArray.recycle()

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        inflater.inflate(R.layout.button_switch, this, true)

        // Attaching to this layout puts the inflated root at child 0, and it must be an ImageView.
        mImageButton = getChildAt(0) as ImageView
        mImageButton.setImageDrawable(if (status) drawableOn else drawableOff)
    }

    override fun setOnClickListener(l: View.OnClickListener?) {
        // The click handler goes on the inner image, not on this layout. Status flips before l
        // runs, so the callback reads the new value, and a null l still toggles.
        mImageButton.setOnClickListener { v ->
            this.status = !this.status
            mImageButton.setImageDrawable(if (this.status) drawableOn else drawableOff)
            l?.onClick(v)
        }
    }
}
