package com.EvmeVan.analytics;

import com.EvmeVan.db.user.User;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Contract for one analytics provider. AnalyticsEvent calls every provider through these methods.
 */
public abstract class AbsAnalyticsEvent {

    public abstract void init();

    public abstract void identify(User user);

    public abstract void flush();

    public abstract Event newEvent(String eventName);

    public abstract void clear();

    /**
     * An inner class, so each Event is bound to the provider instance that created it. Subclasses
     * use the protected no-arg constructor and assign name themselves.
     */
    public abstract class Event {

        protected Map<String, String> properties = new HashMap<String, String>();
        protected String name;

        private Event(String name) {
            this.name = name;
        }

        protected Event() {
        }

        public abstract Event set(String key, Object propertyValue) ;
        public abstract Event set(String key, Object propertyValue, boolean sendToProfile) ;
        public abstract Event increment();
        public abstract Event increment(String name);
        public abstract Event increment(String name, int incrementBy);
        public abstract Event setProfileAttribute(Integer val);
        public abstract Event setProfileAttribute(String name, Integer val);
        public abstract Event setProfileAttribute(Date val);
        public abstract Event setProfileAttribute(String name, Date val);
        public abstract Event setProfileAttribute(String name, String val);
        public abstract void send();
    }
}
