/*
 * Wraps a platform DatePickerDialog in a dialog fragment. newInstance packs the initial year,
 * month and day into arguments. onAttach takes the host activity as the date-set listener, and
 * onCreateDialog builds the dialog from those arguments and forwards the picked date to that
 * listener.
 */
package com.selrivio.trackingm.engine.ui.fragment

import android.app.DatePickerDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Build
import android.os.Bundle

import com.selrivio.trackingm.engine.R

class DatePickerFragment : BaseDialogFragment() {
    private var onDateSetListener: DatePickerDialog.OnDateSetListener? = null

    companion object {

        /**
         * month is passed unchanged to DatePickerDialog, which counts months from zero, so January
         * is 0.
         */
        fun newInstance(year: Int, month: Int, day: Int): DatePickerFragment {
            val args = Bundle()
            args.putInt("year", year)
            args.putInt("month", month)
            args.putInt("day", day)
            val picker = DatePickerFragment()
            picker.arguments = args
            return picker
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        try {
            onDateSetListener = activity as DatePickerDialog.OnDateSetListener
        } catch (e: ClassCastException) {
            throw ClassCastException(activity.toString() + " must implement DatePickerDialog.OnDateSetListener")
        }

    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        // Each field falls back to 0 when its argument is missing, for example when the fragment
        // was not created through newInstance.
        val currentYear = arguments.getInt("year", 0)
        val currentMonth = arguments.getInt("month", 0)
        val currentDay = arguments.getInt("day", 0)
        // When isBrokenSamsungDevice holds, the stock Holo light dialog theme is used instead of
        // the app's dialog theme.
        val theme = if (isBrokenSamsungDevice)
            android.R.style.Theme_Holo_Light_Dialog
        else
            R.style.AppTheme_Dialog

        val dialog = DatePickerDialog(
                activity,
                theme,
                { view, year, monthOfYear, dayOfMonth ->
                    try {
                        onDateSetListener!!.onDateSet(view, year, monthOfYear, dayOfMonth)
                    } catch (npe: NullPointerException) {
                    }
                },
                currentYear,
                currentMonth,
                currentDay)
        // The window background is made transparent before Lollipop, and also whenever
        // isBrokenSamsungDevice holds.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP || isBrokenSamsungDevice) {
            dialog.window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        return dialog
    }
}
