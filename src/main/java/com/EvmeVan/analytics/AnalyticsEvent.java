package com.EvmeVan.analytics;

import com.EvmeVan.db.user.User;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Fans every call out to all registered providers, always in list order: Localytics first, then
 * Mixpanel.
 */
public class AnalyticsEvent {

    private static List<AbsAnalyticsEvent> analyticsEventsList = new ArrayList<AbsAnalyticsEvent>();

    static {
        analyticsEventsList.add(new LocalyticsAnalytics());
        // MixPanelAnalytics reads LtgApp.getInstance() in its field initializer, so the
        // application instance must exist before this class is first loaded.
        analyticsEventsList.add(new MixPanelAnalytics());
    }

    public static void init() {
        for (AbsAnalyticsEvent analyticsEvent : analyticsEventsList) {
            analyticsEvent.init();
        }
    }

    private List<AbsAnalyticsEvent.Event> events;
    protected String name;

    /**
     * Creates one provider event per provider, at construction. Providers in the list at that
     * moment are the only ones that receive this event.
     */
    public AnalyticsEvent(String name) {
        this.name = name;
        events = new ArrayList<AbsAnalyticsEvent.Event>();
        for (AbsAnalyticsEvent analyticsEvent : analyticsEventsList) {
            events.add(analyticsEvent.newEvent(name));
        }
    }

    public static void identify(User user) {
        for (AbsAnalyticsEvent analyticsEvent : analyticsEventsList) {
            analyticsEvent.identify(user);
        }
    }

    public static void flush() {
        for (AbsAnalyticsEvent analyticsEvent : analyticsEventsList) {
            analyticsEvent.flush();
        }
    }

    public static void clear() {
        for (AbsAnalyticsEvent analyticsEvent : analyticsEventsList) {
            analyticsEvent.clear();
        }
    }

    /**
     * Defaults sendToProfile to true. Each provider then also writes a profile attribute named
     * event_key, e.g. event "Quiz" with key "score" gives "Quiz_score".
     */
    public AnalyticsEvent set(String key, Object propertyValue) {
        return set(key, propertyValue, true);
    }

    public AnalyticsEvent set(String key, Object propertyValue, boolean sendToProfile) {
        for (AbsAnalyticsEvent.Event event : events) {
            event.set(key, propertyValue, sendToProfile);
        }
        return this;
    }

    /**
     * Uses the event name as the counter name and adds 1.
     */
    public AnalyticsEvent increment() {
        return increment(name, 1);
    }

    public AnalyticsEvent increment(String name) {
        return increment(name, 1);
    }

    public AnalyticsEvent increment(String name, int incrementBy) {
        for (AbsAnalyticsEvent.Event event : events) {
            event.increment(name, incrementBy);
        }
        return this;
    }

    /**
     * Uses the event name as the attribute name.
     */
    public AnalyticsEvent setProfileAttribute(Integer val) {
        return setProfileAttribute(name, val);
    }

    public AnalyticsEvent setProfileAttribute(String name, Integer val) {
        for (AbsAnalyticsEvent.Event event : events) {
            event.setProfileAttribute(name, val);
        }
        return this;
    }

    public AnalyticsEvent setProfileAttribute(Date val) {
        return setProfileAttribute(name, val);
    }

    public AnalyticsEvent setProfileAttribute(String name, Date val) {
        for (AbsAnalyticsEvent.Event event : events) {
            event.setProfileAttribute(name, val);
        }
        return this;
    }

    public AnalyticsEvent setProfileAttribute(String name, String val) {
        for (AbsAnalyticsEvent.Event event : events) {
            event.setProfileAttribute(name, val);
        }
        return this;
    }

    public void send() {
        for (AbsAnalyticsEvent.Event event : events) {
            event.send();
        }
    }
}
