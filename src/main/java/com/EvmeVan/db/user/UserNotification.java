/*
 * Keeps one reminder-schedule row per notification type, with a flag per weekday, an hour and
 * minute stored in GMT, and local and email switches. The table's getBy returns the stored row for
 * a type, or creates and adds a default one from the per-type default times;
 * createAllNotifications adds defaults for every type and flushes. getNotificationDays turns the
 * weekday flags into Calendar day numbers.
 */
package com.EvmeVan.db.user;

import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.DbElement;
import com.EvmeVan.db.DbParcelable;
import com.EvmeVan.db.DbTable;
import com.EvmeVan.util.LtgUtilities;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.TimeZone;

public class UserNotification extends DbElement {
    public static final DbParcelable<UserNotification> CREATOR = new DbParcelable<>(UserNotification.class);
    public static UserNotificationTable table = new UserNotificationTable();

    /**
     * Default local times per type are Reminder 16:00, QOD 08:00 and Webinar 12:00. Every
     * NotificationType needs an entry in both maps; otherwise unboxing the null lookup throws a
     * NullPointerException.
     */
    private static HashMap<NotificationType, Integer> notificationHours = new HashMap<>();
    private static HashMap<NotificationType, Integer> notificationMinutes = new HashMap<>();

    static {
        notificationHours.put(NotificationType.Reminder, 16);
        notificationHours.put(NotificationType.QOD, 8);
        notificationHours.put(NotificationType.Webinar, 12);
        notificationMinutes.put(NotificationType.Reminder, 0);
        notificationMinutes.put(NotificationType.QOD, 0);
        notificationMinutes.put(NotificationType.Webinar, 0);
    }

    public static class UserNotificationTable extends DbTable<UserNotification> {
        public UserNotificationTable() {
            super(UserNotification.class);
        }
    
        public UserNotification getBy(NotificationType type) {
            // Rows are matched on the type ordinal, so NotificationType constants must keep their
            // order; with several matches, the first is returned.
            ArrayList<UserNotification> elements = super.getBy(getFields().type, type.ordinal());
            UserNotification notification;
            if (elements != null && elements.size() > 0) {
                notification = elements.get(0);
            } else {
                // With no stored row, a default is built and added to the table, but it is not
                // flushed here.
                int defaultHour = notificationHours.get(type);
                int defaultMinute = notificationMinutes.get(type);
                notification = new UserNotification(type, defaultHour, defaultMinute);
                notification.client_creation_date.set(LtgUtilities.getUtcDate());
                notification.device_uuid.set(LtgApp.ANDROID_UID);
                table.add(notification);
            }
            
            return notification;
        }
        
        public void createAllNotifications(final Runnable callback) {
            // Adds a default for each type without checking for existing rows; the callback runs
            // whether the flush succeeds or fails.
            for (NotificationType type : NotificationType.values()) {
                int defaultHour = notificationHours.get(type);
                int defaultMinute = notificationMinutes.get(type);
                UserNotification notification = new UserNotification(type, defaultHour, defaultMinute);
                notification.client_creation_date.set(LtgUtilities.getUtcDate());
                notification.device_uuid.set(LtgApp.ANDROID_UID);
                table.add(notification);
            }
            
            table.flush(new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            }, new Runnable() {
                @Override
                public void run() {
                    callback.run();
                }
            });
        }
    }

    public UserNotification() {
    }

    public UserNotification(NotificationType type, int defaultHour, int minute) {
        sunday.set(true);
        monday.set(true);
        tuesday.set(true);
        wednesday.set(true);
        thursday.set(true);
        friday.set(true);
        saturday.set(true);

        // All seven days start enabled. The local default time is converted to GMT for storage: in
        // a UTC+2 zone, 16:00 is stored as hour 14, and in a UTC+5:30 zone, 08:00 becomes 02:30,
        // so the minute need not stay 0. The offset used is the one for today's date in the local
        // zone.
        Calendar cal = new GregorianCalendar();
        cal.set(Calendar.HOUR_OF_DAY, defaultHour);
        cal.set(Calendar.MINUTE, minute);
        // forces the calendar to compute its time in the local zone before switching to GMT
        cal.get(Calendar.HOUR_OF_DAY);
        cal.setTimeZone(TimeZone.getTimeZone("GMT"));
        this.hour.set(cal.get(Calendar.HOUR_OF_DAY));   // 24 hour format
        this.minute.set(cal.get(Calendar.MINUTE));

        email.set(false);
        local.set(true);
        this.type.set(type.ordinal());
    }

    /**
     * Stored by ordinal in type and looked up that way by getBy, so new constants belong at the
     * end.
     */
    public enum NotificationType {
        Reminder, QOD, Webinar
    }

    @DbId
    @DbVersion(version = "7004")
    public DbString resource_uri;
    public DbBoolean local;
    public DbBoolean sunday;
    public DbBoolean monday;
    public DbBoolean tuesday;
    public DbBoolean wednesday;
    public DbBoolean thursday;
    public DbBoolean friday;
    public DbBoolean saturday;
    public DbInteger hour;
    public DbInteger minute;
    public DbBoolean email;
    @DbUniqueIndex
    @DbVersion(version = "7009", value = "0")
    public DbInteger type;
    @DbVersion(version = "7004")
    public DbString device_uuid;
    @DbCreationDate
    public DbString client_creation_date;

    /**
     * Returns the enabled days as Calendar day-of-week numbers, Sunday 1 through Saturday 7, in
     * that order; with every flag off, the list is empty.
     */
    public ArrayList<Integer> getNotificationDays() {
        ArrayList<Integer> days = new ArrayList<Integer>();

        if (sunday.getValue())
            days.add(1);
        if (monday.getValue())
            days.add(2);
        if (tuesday.getValue())
            days.add(3);
        if (wednesday.getValue())
            days.add(4);
        if (thursday.getValue())
            days.add(5);
        if (friday.getValue())
            days.add(6);
        if (saturday.getValue())
            days.add(7);

        return days;
    }
}
