package com.selrivio.trackingm.engine;

import android.graphics.Paint;
import android.graphics.Rect;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPaint;

/**
 * Robolectric's Paint leaves text bounds empty, so Utils.drawText (MapActivity's POI labels) would
 * make a bitmap of no size and throw. Here the bounds are measureText wide and the text size high.
 */
@Implements(Paint.class)
public class ShadowTextBoundsPaint extends ShadowPaint {

    @Implementation
    protected void getTextBounds(String text, int start, int end, Rect bounds) {
        bounds.set(0, -Math.round(getTextSize()), Math.round(measureText(text, start, end)), 0);
    }
}
