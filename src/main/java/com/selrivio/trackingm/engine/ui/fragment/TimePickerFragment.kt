/*
 * Shows a time-picker dialog that opens at an hour and minute passed in through newInstance and
 * hands the chosen time to the host activity. onAttach binds the activity as the listener.
 * onCreateDialog reads the arguments and builds the dialog with a wrapper listener that relays to
 * the activity. The fragment must be created through newInstance and attached before the dialog is
 * built.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.app.Dialog
import android.app.TimePickerDialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle
import android.text.format.DateFormat
import android.widget.TimePicker

import com.selrivio.trackingm.engine.R

class TimePickerFragment : BaseDialogFragment() {

    /**
     * Fails early with a clearer message when the host activity does not implement
     * OnTimeSetListener, because the dialog has no other place to send the chosen time.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)

        try {
            onTimeSetListener = activity as TimePickerDialog.OnTimeSetListener
        } catch (e: ClassCastException) {
            throw ClassCastException("$activity must implement TimePickerDialog.OnTimeSetListener")
        }

    }

    /**
     * Holds the host activity as set in onAttach, and is read only when the user confirms a time.
     */
    private var onTimeSetListener: TimePickerDialog.OnTimeSetListener? = null

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Начальное время берётся из аргументов фрагмента
        val hour = this.arguments!!.getInt("hour", 0)
        val minute = this.arguments!!.getInt("minute", 0)

        // The 24-hour flag follows the device clock setting. When the base-class device check is
        // true, the theme is a platform Holo dialog theme; otherwise it is the app's dialog style.
        val dialog = TimePickerDialog(
            activity,
            if (isBrokenSamsungDevice()) android.R.style.Theme_Holo_Light_Dialog else R.style.AppTheme_Dialog,
            object : TimePickerDialog.OnTimeSetListener {
                override fun onTimeSet(view: TimePicker, hourOfDay: Int, minute: Int) {
                    try {
                        // If no activity was bound, the !! throws and the catch drops the
                        // selection instead of crashing.
                        onTimeSetListener!!.onTimeSet(view, hourOfDay, minute)
                    } catch (ignored: NullPointerException) {
                    }

                }
            },
            hour, minute, DateFormat.is24HourFormat(activity)
        )

        // Прозрачный фон диалога на Android до 5.0 и на проблемных Samsung-устройствах
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice())
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    companion object {
        /**
         * Use this factory rather than the constructor, because onCreateDialog dereferences
         * arguments and reads exactly these two keys.
         */
        fun newInstance(hour: Int, minute: Int): TimePickerFragment {
            val args = Bundle()
            args.putInt("hour", hour)
            args.putInt("minute", minute)

            val fragment = TimePickerFragment()
            fragment.arguments = args

            return fragment
        }
    }
}
