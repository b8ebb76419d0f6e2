package com.selrivio.trackingm.engine.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * A date and a time shown side by side. Starts at the current moment in the device's time zone;
 * taps on the date or the time go to the listeners set with setOnClickDate / setOnClickTime.
 */
public class DateTimeView extends LinearLayout {

    private final Calendar calendar = Calendar.getInstance();
    private final TextView dateView;
    private final TextView timeView;

    public DateTimeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        calendar.set(Calendar.MILLISECOND, 0);

        dateView = new TextView(context);
        timeView = new TextView(context);
        int padding = (int) (8 * getResources().getDisplayMetrics().density);
        dateView.setPadding(padding, padding, padding, padding);
        timeView.setPadding(padding, padding, padding, padding);
        addView(dateView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(timeView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        update();
    }

    /**
     * The month is zero-based, as DatePicker gives it.
     */
    public void setDate(int year, int month, int day) {
        calendar.set(year, month, day);
        update();
    }

    public void setTime(int hours, int minutes, int seconds) {
        calendar.set(Calendar.HOUR_OF_DAY, hours);
        calendar.set(Calendar.MINUTE, minutes);
        calendar.set(Calendar.SECOND, seconds);
        update();
    }

    public void setOnClickDate(OnClickListener listener) {
        dateView.setOnClickListener(listener);
    }

    public void setOnClickTime(OnClickListener listener) {
        timeView.setOnClickListener(listener);
    }

    public int getYear() {
        return calendar.get(Calendar.YEAR);
    }

    /**
     * Zero-based, as DatePickerDialog expects it.
     */
    public int getMonth() {
        return calendar.get(Calendar.MONTH);
    }

    public int getDay() {
        return calendar.get(Calendar.DAY_OF_MONTH);
    }

    public int getHours() {
        return calendar.get(Calendar.HOUR_OF_DAY);
    }

    public int getMinutes() {
        return calendar.get(Calendar.MINUTE);
    }

    /**
     * The chosen moment in milliseconds since the epoch (UTC).
     */
    public long getUtcTimestamp() {
        return calendar.getTimeInMillis();
    }

    private void update() {
        dateView.setText(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(calendar.getTime()));
        timeView.setText(new SimpleDateFormat("HH:mm", Locale.getDefault()).format(calendar.getTime()));
    }
}
