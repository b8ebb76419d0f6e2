/*
 * Draws a car marker by scaling four bitmaps to the current bounds on every draw and painting them
 * as background, main image, top icon, then bottom icon, so each later layer covers the earlier
 * ones. All layers share one anti-aliased Paint, so setAlpha and setColorFilter affect all four.
 * Sizes are integer percentages of the bounds and truncate.
 */
package com.lorvizo.trackingm.core.ui.widget;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

public class CarDrawable extends Drawable {

    private Paint paint = new Paint();
    Bitmap background;
    Bitmap image;
    Bitmap topIcon;
    Bitmap bottomIcon;

    public CarDrawable(Bitmap background, Bitmap image, Bitmap topIcon, Bitmap bottomIcon) {
        paint.setAntiAlias(true);
        this.background = background;
        this.image = image;
        this.topIcon = topIcon;
        this.bottomIcon = bottomIcon;
    }

    @Override
    public void draw(@NonNull Canvas canvas) {
        // Bounds are read here only for the debug log; each helper reads them again for itself.
        int height = getBounds().height();
        int width = getBounds().width();

        Log.d("CarDrawable", "Height: " + height + " width: " + width);

        drawBackground(canvas);
        drawImage(canvas);
        drawTopIcon(canvas);
        drawBottomIcon(canvas);

    }

    private void drawBackground(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        //10 percent
        int imageHeightOffset = height * 10 / 100;
        int imageWidthOffset = width * 10 / 100;
        // With 100x100 bounds this draws a 90x90 background at (5, 5), leaving a 5 pixel margin on
        // each side; empty bounds make Bitmap.createScaledBitmap throw.
        canvas.drawBitmap(Bitmap.createScaledBitmap(background, width - imageWidthOffset, height - imageHeightOffset, false),
                imageWidthOffset / 2,
                imageHeightOffset / 2, paint);
    }

    private void drawImage(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        int imageHeight;
        int imageWidth;
        imageHeight = height * 85 / 100;
        imageWidth = width * 85 / 100;
        // Centred 85 percent layer: with 100x100 bounds it is 85x85 at 50 - 42 = 8 on both axes,
        // because the integer halves truncate.
        canvas.drawBitmap(Bitmap.createScaledBitmap(image, imageWidth, imageHeight, false),
                width / 2 - imageWidth / 2,
                height / 2 - imageHeight / 2, paint);
    }

    private void drawTopIcon(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        int imageHeight;
        int imageWidth;
        imageHeight = height * 23 / 100;
        imageWidth = width * 36 / 100;

        //10 percent
        int imageHeightOffset = height * 10 / 100;
        int imageWidthOffset = width * 10 / 100;
        // Placed near the top-left: with 100x100 bounds this is a 36x23 icon at x = 5 and y = 5 +
        // 11 = 16, moved down by half its own height.
        canvas.drawBitmap(Bitmap.createScaledBitmap(topIcon, imageWidth, imageHeight, false),
                imageWidthOffset / 2,
                imageHeightOffset / 2 + imageHeight / 2, paint);
    }

    private void drawBottomIcon(Canvas canvas) {
        int height = getBounds().height();
        int width = getBounds().width();
        int imageHeight;
        int imageWidth;
        imageHeight = height * 33 / 100;
        imageWidth = width * 33 / 100;
        // Anchored flush to the bottom-right corner: with 100x100 bounds this is a 33x33 icon at
        // (67, 67).
        canvas.drawBitmap(Bitmap.createScaledBitmap(bottomIcon, imageWidth, imageHeight, false),
                width - imageWidth,
                height - imageHeight, paint);
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(@Nullable ColorFilter cf) {
        paint.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Reported as translucent because the background leaves a transparent margin and the
        // bitmaps or the alpha can add more.
        return PixelFormat.TRANSLUCENT;
    }
}
