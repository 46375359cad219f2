package com.EvmeVan.analytics;

import android.util.Log;

import com.EvmeVan.db.user.User;
import com.localytics.android.Localytics;

import java.util.Date;

/**
 * Localytics provider. The email saved by identify is attached to every later set call.
 */
public class LocalyticsAnalytics extends AbsAnalyticsEvent {

    private String email;

    @Override
    public void init() {
        // do nothing
    }

    /**
     * Any failure, such as a user field being null, is logged and swallowed. Identification then
     * stops at the failing call, and any earlier calls remain applied.
     */
    @Override
    public void identify(User user) {
        try {
            email = user.email.getValue();
            Localytics.setIdentifier("Email", email);
            Localytics.setCustomerId(email);
            Localytics.setCustomerFirstName(user.first_name.getValue());
            Localytics.setCustomerLastName(user.last_name.getValue());
            Localytics.setCustomerEmail(email);
            Localytics.upload();
        } catch (Exception e) {
            Log.e("LTG", "Analytics can't set identity: " + e.getMessage());
        }
    }

    @Override
    public void flush() {
        Localytics.upload();
    }

    @Override
    public Event newEvent(String eventName) {
        return new LocalyticsEvent(eventName);
    }

    /**
     * Uploads first, so pending data leaves while the customer id is still set. The id is cleared
     * only after that.
     */
    @Override
    public void clear() {
        flush();
        Localytics.setCustomerId(null);
        email = null;
    }

    class LocalyticsEvent extends Event {
        LocalyticsEvent(String name) {
            super();
            this.name = name;
        }

        @Override
        public Event set(String key, Object propertyValue) {
            return set(key, propertyValue, true);
        }

        /**
         * A null propertyValue throws on toString(). The catch logs it and skips the rest, so
         * neither the property nor the profile attributes are written.
         */
        @Override
        public Event set(String key, Object propertyValue, boolean sendToProfile) {
            try {
                properties.put(key, propertyValue.toString());
                if (sendToProfile) {
                    setProfileAttribute(name + "_" + key, propertyValue.toString());
                }
                // Runs on every set, including when sendToProfile is false. The email is null
                // until identify has succeeded.
                setProfileAttribute("Email", email);
            } catch (Exception e) {
                Log.e("LTG", "can't set property to the analytics event", e);
            }
            return this;
        }

        @Override
        public Event increment() {
            return increment(name, 1);
        }

        @Override
        public Event increment(String name) {
            return increment(name, 1);
        }

        @Override
        public Event increment(String name, int incrementBy) {
            Localytics.incrementProfileAttribute(name, incrementBy);
            return this;
        }

        @Override
        public Event setProfileAttribute(Integer val) {
            return setProfileAttribute(name, val);
        }

        @Override
        public Event setProfileAttribute(String name, Integer val) {
            // A null value is ignored rather than sent.
            if (val != null) {
                Localytics.setProfileAttribute(name, val.intValue());
            }
            return this;
        }

        @Override
        public Event setProfileAttribute(Date val) {
            return setProfileAttribute(name, val);
        }

        @Override
        public Event setProfileAttribute(String name, Date val) {
            Localytics.setProfileAttribute(name, val, Localytics.ProfileScope.APPLICATION);
            return this;
        }

        @Override
        public Event setProfileAttribute(String name, String val) {
            Localytics.setProfileAttribute(name, val, Localytics.ProfileScope.APPLICATION);
            return this;
        }

        /**
         * Every send uploads immediately instead of waiting for a batch.
         */
        @Override
        public void send() {
            Localytics.tagEvent(name, properties);
            flush();
        }
    }
}
