package com.EvmeVan.ui.view;

import android.app.TimePickerDialog;
import android.content.Context;
import android.widget.TimePicker;

/**
 * A time picker whose minutes move in steps of minuteInterval: a minute picked between two steps
 * falls back to the step before it (with 30, 10:40 becomes 10:30), and the listener gets the
 * stepped time.
 */
public class IntervalTimePicker extends TimePickerDialog {

    private final int minuteInterval;
    private boolean isSnapping;

    public IntervalTimePicker(Context context, final OnTimeSetListener listener, final int minuteInterval,
                              int hourOfDay, int minute, boolean is24HourView) {
        super(context, new OnTimeSetListener() {
            @Override
            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                if (listener != null) {
                    listener.onTimeSet(view, hourOfDay, minute - minute % minuteInterval);
                }
            }
        }, hourOfDay, minute - minute % minuteInterval, is24HourView);
        this.minuteInterval = minuteInterval;
    }

    @Override
    public void onTimeChanged(TimePicker view, int hourOfDay, int minute) {
        super.onTimeChanged(view, hourOfDay, minute);
        if (minute % minuteInterval != 0 && !isSnapping) {
            // Setting the minute calls back here; the flag keeps that call from snapping again.
            isSnapping = true;
            view.setCurrentMinute(minute - minute % minuteInterval);
            isSnapping = false;
        }
    }
}
