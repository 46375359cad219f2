/*
 * Edits the reminder notification settings. onCreate loads the single Reminder record into
 * userNotifications, and each day, time and email/local toggle changes that in-memory record and
 * enables the save button. Nothing is written until save stores and flushes the record, disables
 * the button again and asks LtgLocalNotification to reschedule reminders. The reminder hour and
 * minute are kept in GMT, but they are shown and picked in the device's time zone.
 */
package com.EvmeVan.ui.studyreminders;

import android.app.TimePickerDialog;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TimePicker;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgActivity;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.user.UserNotification;
import com.EvmeVan.notifications.LtgLocalNotification;
import com.EvmeVan.ui.view.IntervalTimePicker;
import com.EvmeVan.util.LtgUtilities;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

public class StudyRemindersActivity extends LtgActivity
{
    /**
     * Shared by every listener on this screen; changes stay in memory until save writes them.
     */
    private UserNotification userNotifications;
    private final int TIME_PICKER_INTERVAL = 30;

    /**
     * The action bar's up arrow closes the screen; any other item goes to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                ret = true;
                finish();
                break;
            default:
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_notifications);
        setTitle(getResources().getString(R.string.notifications));

        // Must run before the init methods below, because each of them reads fields of this
        // record.
        userNotifications = UserNotification.table.getBy(UserNotification.NotificationType.Reminder);

        getActionBar().setDisplayHomeAsUpEnabled(true);

        initDaysSection();
        initTimeSection();
        initEnableDisableButtons();
    }

    private void initDaysSection() {
        initDay(findViewById(R.id.sunday), userNotifications.sunday);
        initDay(findViewById(R.id.monday), userNotifications.monday);
        initDay(findViewById(R.id.tuesday), userNotifications.tuesday);
        initDay(findViewById(R.id.wednesday), userNotifications.wednesday);
        initDay(findViewById(R.id.thursday), userNotifications.thursday);
        initDay(findViewById(R.id.friday), userNotifications.friday);
        initDay(findViewById(R.id.saturday), userNotifications.saturday);
    }

    /**
     * The view's selected state mirrors the stored flag. Each click flips the flag on the record
     * and then restyles the view from the new value.
     */
    private void initDay(View dayView, final DbElement.DbBoolean day) {
        dayView.setSelected(day.getValue());
        dayView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                day.set(! day.getValue());
                dayView.setSelected(day.getValue());
                // Any change enables save; save disables it again after writing.
                findViewById(R.id.save_button).setEnabled(true);
            }
        });
    }

    private void initTimeSection() {
        // The stored hour and minute are applied as GMT wall-clock time on today's GMT date. The
        // zone is then switched, so later reads and the formatted hint show local time: a stored
        // 14:00 on a device at UTC+2 is shown as 04:00 PM.
        final Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
        calendar.set(Calendar.HOUR_OF_DAY, userNotifications.hour.getValue());
        calendar.set(Calendar.MINUTE, userNotifications.minute.getValue());
        // forces the time to be computed in GMT before switching to the local time zone
        calendar.get(Calendar.HOUR_OF_DAY);
        calendar.setTimeZone(TimeZone.getDefault());

        ((EditText) findViewById(R.id.notifications_time)).setHint(
                new SimpleDateFormat("hh:mm aa").format(calendar.getTime()));

        findViewById(R.id.notifications_time).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker opens at the local hour and minute the calendar currently holds, in
                // 12-hour mode, with TIME_PICKER_INTERVAL passed through.
                IntervalTimePicker timePicker = new IntervalTimePicker(StudyRemindersActivity.this, new TimePickerDialog.OnTimeSetListener(){
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
                        calendar.set(Calendar.MINUTE, minute);
                        ((EditText) findViewById(R.id.notifications_time)).setHint(
                                new SimpleDateFormat("hh:mm aa").format(calendar.getTime()));

                        // The picked time was set as local wall-clock time, so switching to GMT
                        // before reading converts it for storage: picking 09:30 at UTC+2 stores
                        // hour 7, minute 30. The zone is switched back so the next pick starts
                        // from local time.
                        calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
                        userNotifications.hour.set(calendar.get(Calendar.HOUR_OF_DAY));
                        userNotifications.minute.set(calendar.get(Calendar.MINUTE));
                        calendar.setTimeZone(TimeZone.getDefault());
                        findViewById(R.id.save_button).setEnabled(true);
                    }
                }, TIME_PICKER_INTERVAL, calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE), false);
                timePicker.show();
            }
        });
    }

    /**
     * The email button maps to the email flag and the text button to the local flag; both follow
     * the same flip-and-restyle pattern as the day buttons.
     */
    private void initEnableDisableButtons() {
        findViewById(R.id.email_button).setSelected(userNotifications.email.getValue());
        findViewById(R.id.text_button).setSelected(userNotifications.local.getValue());

        findViewById(R.id.email_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNotifications.email.set(!userNotifications.email.getValue());
                findViewById(R.id.email_button).setSelected(userNotifications.email.getValue());
                findViewById(R.id.save_button).setEnabled(true);
            }
        });

        findViewById(R.id.text_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                userNotifications.local.set(!userNotifications.local.getValue());
                findViewById(R.id.text_button).setSelected(userNotifications.local.getValue());
                findViewById(R.id.save_button).setEnabled(true);
            }
        });
    }

    public void save(View view)
    {
        // Stamps the record with the current UTC date and this device's id before storing it.
        userNotifications.client_creation_date.set(LtgUtilities.getUtcDate());
        userNotifications.device_uuid.set(LtgApp.ANDROID_UID);
        UserNotification.table.save(userNotifications);
        UserNotification.table.flush();
        findViewById(R.id.save_button).setEnabled(false);
        // Rescheduling is requested only after the record has been saved and flushed.
        LtgLocalNotification.getInstance().schedule(UserNotification.NotificationType.Reminder);
    }
}
