/*
 * Draws each item's marker icon through the osmdroid icon overlay, then paints the item's title on
 * top of it. The title is centered horizontally on the item's screen point and sits half the
 * marker bitmap's height below it. Text color and size come from the setters and are read on every
 * draw, so a change shows from the next redraw.
 */
package com.selrivio.trackingm.engine.map;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;

import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.OverlayItem;

public class MarkerOverlay<Item extends  OverlayItem> extends ItemizedIconOverlay<Item> {

    /**
     * Stays 0 until setTextColor is called.
     */
    private int textColor;
    /**
     * Stays 0 until setTextSize is called.
     */
    private float textSize;
    public MarkerOverlay(Context pContext, List<Item> pList, ItemizedIconOverlay.OnItemGestureListener<Item> pOnItemGestureListener) {
        super(pContext, pList, pOnItemGestureListener);
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    public float getTextSize() {
        return textSize;
    }

    public void setTextSize(float textSize) {
        this.textSize = textSize;
    }

    @Override
    protected void onDrawItem(Canvas canvas, Item item, Point curScreenCoords, float aMapOrientation) {
        // The icon is drawn first, so the title is painted over it.
        super.onDrawItem(canvas, item, curScreenCoords, aMapOrientation);

        int state = 0;
        // The focused marker is used only when focus drawing is on and this item holds focus;
        // otherwise state 0 asks for the normal marker.
        if (mDrawFocusedItem && getFocus() == item) {
            state = OverlayItem.ITEM_STATE_FOCUSED_MASK;
        }
        Drawable markerDrawable = item.getMarker(state);
        // Items without their own marker fall back to the overlay's default marker for the same
        // state.
        if (markerDrawable == null) {
            markerDrawable = getDefaultMarker(state);
        }

        // title is drawn centered, half the marker height below the anchor point
        Bitmap bitmap = ((BitmapDrawable)markerDrawable).getBitmap();
        Paint paint = new Paint();
        paint.setColor(getTextColor());
        paint.setTextSize(getTextSize());
        paint.setAntiAlias(true);
        paint.setFakeBoldText(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setTextAlign(Paint.Align.CENTER);

        // Example: a 40-pixel-high bitmap at screen point (100, 200) puts the text baseline at
        // (100, 220); integer division drops the half pixel for odd heights.
        canvas.drawText(item.getTitle(), curScreenCoords.x, curScreenCoords.y + bitmap.getHeight()/2, paint);
    }



}
