/*
 * Stateless helpers for a tracking screen that format speeds, timestamps and elapsed durations
 * with localized unit strings, parse colors and local date-times, and render labels, direction
 * icons and text into bitmaps. dateFormat and timeAgoFormat take seconds and multiply by 1000
 * before handing off to Android's DateFormat or timeDiffFormat. The bitmap helpers build views or
 * canvases off-screen and each returns a newly allocated ARGB_8888 bitmap.
 */
package com.selrivio.trackingm.engine.utils

import android.app.Activity
import android.app.ProgressDialog
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.text.format.DateFormat
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.selrivio.trackingm.engine.R
import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Date

object Utils {
    /**
     * The dialog is already showing when returned, and back cannot cancel it, so the caller must
     * dismiss it.
     */
    fun createProgressDialog(activity: Activity, message: String) : ProgressDialog {
        val progressDialog = ProgressDialog(activity)
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER)
        progressDialog.setMessage(message);
        progressDialog.setCancelable(false)
        progressDialog.show();
        return progressDialog
    }

    /**
     * Java callers also get a two-argument overload that uses colorAccent as the text color.
     */
    @JvmOverloads
    fun createDrawableText(context: Context, label:  String, color: Int = context.resources.getColor(R.color.colorAccent)): Bitmap {
        val labelText = TextView(context)
        labelText.setLayoutParams(ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT))
        val paddingTxt = 5
        labelText.setPadding(paddingTxt, paddingTxt, paddingTxt, paddingTxt)
        labelText.setBackgroundResource(R.drawable.background_label)
        labelText.setText(label)
        labelText.setTextColor(color)

        val viewLabel = FrameLayout(context)
        val padding = 5
        viewLabel.setPadding(padding, padding, padding, padding)
        viewLabel.addView(labelText)

        val screenSize = context.getResources().getDisplayMetrics()
        viewLabel.setLayoutParams(FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Raw pixel counts carry no MeasureSpec mode bits, so they act as UNSPECIFIED and the
        // label measures to its wrapped content.
        viewLabel.measure(screenSize.widthPixels, screenSize.heightPixels)
        viewLabel.layout(0, 0, screenSize.widthPixels, screenSize.heightPixels)
        viewLabel.buildDrawingCache()
        // The bitmap takes the measured label size rather than the screen size passed to layout.
        val rasterBmp = Bitmap.createBitmap(viewLabel.measuredWidth, viewLabel.measuredHeight, Bitmap.Config.ARGB_8888)
        val viewBmpCanvas = Canvas(rasterBmp)
        viewLabel.draw(viewBmpCanvas)
        return rasterBmp
    }

    fun speedFormat(context: Context, speed: Int) : String {
        return String.format("%d %s", speed, context.getString(R.string.kph));
    }

    fun dateFormat(timeSeconds: Long) : String {
        // Pattern letter kk is hour of day from 1 to 24, and the time is shown in the device time
        // zone.
        return DateFormat.format("yyyy-MM-dd kk:mm:ss", timeSeconds * 1000).toString()
    }

    fun timeAgoFormat(context: Context, timeSeconds: Long) : String {
        // A future timestamp gives a negative difference, which timeDiffFormat turns into an empty
        // string, so only the word for ago remains.
        return String.format("%s %s", timeDiffFormat(context, timeSeconds * 1000, System.currentTimeMillis()), context.getString(R.string.ago))
    }

    fun timeDiffFormat(context: Context, timeMillisFirst: Long, timeMillisLast: Long) : String {
        // Units before the first nonzero one are skipped, but once a larger unit prints every
        // smaller one prints, even at zero. For example, 90,061,000 ms gives 1 day, 1 hour, 1
        // minute and 1 second, while 3,600,000 ms gives 1 hour, 0 minutes and 0 seconds. Anything
        // under one second returns an empty string.
        val timeDiff: Long = timeMillisLast - timeMillisFirst
        var timeDiffString: String = ""
        // The constant is computed in Int as 86,400,000, which fits, and is then divided into a
        // Long.
        val day: Long = timeDiff / (24 * 60 * 60 * 1000)
        if (day > 0) {
            timeDiffString += String.format("%d%s", day, context.getString(R.string.d))
        }
        val hours: Long = (timeDiff - (day * (24 * 60 * 60 * 1000))) / (60 * 60 * 1000)
        if (day > 0 || hours > 0) {
            timeDiffString += (if (day > 0) " " else "") + String.format("%d%s", hours, context.getString(R.string.h))
        }
        val min: Long = (timeDiff - (day * (24 * 60 * 60 * 1000)) - (hours * (60 * 60 * 1000))) / (60 * 1000)
        if (day > 0 || hours > 0 || min > 0) {
            timeDiffString += (if (day > 0 || hours > 0) " " else "") + String.format("%d%s", min, context.getString(R.string.min))
        }
        val sec: Long = (timeDiff - (day * (24 * 60 * 60 * 1000)) - (hours * (60 * 60 * 1000)) - (min * (60 * 1000))) / 1000
        if (day > 0 || hours > 0 || min > 0 || sec > 0) {
            timeDiffString += (if (day > 0 || hours > 0 || min > 0) " " else "") + String.format("%d%s", sec, context.getString(R.string.sec))
        }
        return timeDiffString
    }

    /**
     * The rules match the two-time overload, but this one takes an already computed duration in
     * milliseconds.
     */
    fun timeDiffFormat(context: Context, timeDiff: Long) : String {
        var timeDiffString: String = ""
        val day: Long = timeDiff / (24 * 60 * 60 * 1000)
        if (day > 0) {
            timeDiffString += String.format("%d%s", day, context.getString(R.string.d))
        }
        val hours: Long = (timeDiff - (day * (24 * 60 * 60 * 1000))) / (60 * 60 * 1000)
        if (day > 0 || hours > 0) {
            timeDiffString += (if (day > 0) " " else "") + String.format("%d%s", hours, context.getString(R.string.h))
        }
        val min: Long = (timeDiff - (day * (24 * 60 * 60 * 1000)) - (hours * (60 * 60 * 1000))) / (60 * 1000)
        if (day > 0 || hours > 0 || min > 0) {
            timeDiffString += (if (day > 0 || hours > 0) " " else "") + String.format("%d%s", min, context.getString(R.string.min))
        }
        val sec: Long = (timeDiff - (day * (24 * 60 * 60 * 1000)) - (hours * (60 * 60 * 1000)) - (min * (60 * 1000))) / 1000
        if (day > 0 || hours > 0 || min > 0 || sec > 0) {
            timeDiffString += (if (day > 0 || hours > 0 || min > 0) " " else "") + String.format("%d%s", sec, context.getString(R.string.sec))
        }
        return timeDiffString
    }

    @Throws(ParseException::class)
    fun convertDateTimeStringToUTC (date: String, time: String) : Long {
        val parser = SimpleDateFormat("dd/MM/yyyy HH:mm")
        val localDate: Date = parser.parse(date + " " + time)
        return localDate.getTime()
    }

    fun parseColor(color: String): Int {
        // Red is the fallback when Color.parseColor rejects the string with
        // IllegalArgumentException.
        var colorValue = Color.RED
        try {
            colorValue = Color.parseColor(color)
        } catch (ex: IllegalArgumentException) {
        }
        return colorValue
    }

    fun createIcon(context: Context, bitmap: Bitmap, size: Int, course: Float, speed: Float) : Bitmap {
        // Worked sizes for size 40: the cursor is 80 and the holder is 88. The icon sits at offset
        // 24 and the cursor bitmap at offset 4, so both are centred.
        val padding = 8
        val cursorIconSize = size * 2
        val holderSize = cursorIconSize + padding
        val iconScaled: Bitmap = Bitmap.createScaledBitmap(bitmap, size, size, true)
        val holder : Bitmap =  Bitmap.createBitmap(holderSize, holderSize, Bitmap.Config.ARGB_8888)
        val paint = Paint()
        val canvas = Canvas(holder)
        canvas.drawBitmap(iconScaled, ((holderSize - size) / 2).toFloat(), ((holderSize - size) / 2).toFloat(), paint)
        if (speed > 0) {
            val cursor = BitmapFactory.decodeResource(context.resources, R.drawable.ic_cursor_small);
            val cursorScaled = Bitmap.createScaledBitmap(cursor, cursorIconSize, cursorIconSize, true)
            // The rotation is drawn into its own holder-sized bitmap and then composited onto the
            // icon, so the rotated cursor never moves the icon.
            val cursorViewBitmap = Bitmap.createBitmap(holderSize, holderSize, Bitmap.Config.ARGB_8888)
            val canvasCursor = Canvas(cursorViewBitmap)
            val matrix = Matrix()
            // Pivot is the cursor's centre, so it turns in place by course degrees. The cursor is
            // only drawn when speed is positive.
            matrix.postRotate(course, (cursorIconSize / 2).toFloat(), (cursorIconSize / 2).toFloat())
            canvasCursor.drawBitmap(cursorScaled, matrix, paint)
            canvas.drawBitmap(cursorViewBitmap, ((holderSize - cursorIconSize) / 2).toFloat(), ((holderSize - cursorIconSize) / 2).toFloat(), paint)
        }
        return holder
    }

    fun isTablet(context: Context): Boolean {
        return false
    }


    fun drawText(text: String, textSize: Float, textColor: Int, x: Int, y: Int): Bitmap {
        val mPaint = Paint()
        mPaint.setColor(textColor)
        mPaint.setTextSize(textSize)
        mPaint.setAntiAlias(true)
        mPaint.setFakeBoldText(true)
        mPaint.setStyle(Paint.Style.FILL)
        mPaint.setTextAlign(Paint.Align.LEFT)

        val bounds = Rect()
        // getTextBounds returns the tight glyph box relative to the baseline, with top negative,
        // so drawing at minus left and minus top puts the glyphs flush at the bitmap's top-left
        // corner. Empty or blank text gives a zero-sized box, and createBitmap throws on zero
        // width or height.
        mPaint.getTextBounds(text, 0, text.length, bounds)

        val conf = Bitmap.Config.ARGB_8888
        val bmpText = Bitmap.createBitmap(bounds.width(), bounds.height(), conf) // this creates a MUTABLE bitmap

        val canvasText = Canvas(bmpText)
        canvasText.drawText(text, (-bounds.left).toFloat(), (-bounds.top).toFloat(), mPaint)

        return bmpText
    }

    fun fixIconUrl(url: String?): String {
        // A null or empty url is replaced with a fixed default icon address.
        return if (url == null || url.length <= 0) "http://icons.example/storage/munit.png" else url;
    }
}
