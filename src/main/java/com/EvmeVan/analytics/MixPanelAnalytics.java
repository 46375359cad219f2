package com.EvmeVan.analytics;

import com.EvmeVan.R;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.db.user.User;
import com.EvmeVan.user.UserProfileProgress;
import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Mixpanel provider. The token is read from resources when the instance is created.
 */
public class MixPanelAnalytics extends AbsAnalyticsEvent {

    final MixpanelAPI api = MixpanelAPI.getInstance(LtgApp.getInstance(), LtgApp.getInstance().getString(R.string.mixpanel_token));

    /**
     * Ties both events and the people profile to the device id. "Device" is registered as a super
     * property, so it is attached to every tracked event.
     */
    @Override
    public void init() {
        api.identify(LtgApp.ANDROID_UID);
        api.getPeople().identify(LtgApp.ANDROID_UID);
        api.getPeople().setOnce("Device", "Android");
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Device", "Android");
        api.registerSuperPropertiesMap(props);
    }

    /**
     * Registering these super properties adds the school-matcher flags and keeps "Device". Their
     * values are read once here and do not update until identify is called again.
     */
    @Override
    public void identify(User user) {
        api.getPeople().initPushHandling(LtgApp.getInstance().getString(R.string.google_sender_id));
        api.getPeople().set("$first_name", user.first_name.getValue());
        api.getPeople().set("$last_name", user.last_name.getValue());
        api.getPeople().set("$email", user.email.getValue());
        Map<String, Object> props = new HashMap<String, Object>();
        props.put("Start School Matcher",  UserProfileProgress.getInstance().isStartedSchoolMatcher());
        props.put("Done School Matcher", UserProfileProgress.getInstance().isCompletedSchoolMatcher());
        props.put("Device", "Android");
        api.registerSuperPropertiesMap(props);
    }

    @Override
    public void flush() {
        api.flush();
    }

    @Override
    public Event newEvent(String eventName) {
        return new MixPanelEvent(eventName);
    }

    @Override
    public void clear() {
        api.reset();
    }

    /**
     * props belongs to each MixPanelEvent and is not shared with other events from this provider.
     * Constructing a new event starts it as an empty object.
     */
    class MixPanelEvent extends Event {
        private JSONObject props;
        public MixPanelEvent(String eventName) {
            super();
            name = eventName;
            props = new JSONObject();
        }

        @Override
        public Event set(String key, Object propertyValue) {
            return set(key, propertyValue, true);
        }

        /**
         * JSON errors are only printed. The profile attribute is still written afterwards.
         */
        @Override
        public Event set(String key, Object propertyValue, boolean sendToProfile) {
            try {
                props.put(key, propertyValue);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (sendToProfile) {
                setProfileAttribute(name + "_" + key, propertyValue.toString());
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
            api.getPeople().increment(name, incrementBy);
            return this;
        }

        @Override
        public Event setProfileAttribute(Integer val) {
            return setProfileAttribute(name, val);
        }

        @Override
        public Event setProfileAttribute(String name, Integer val) {
            api.getPeople().set(name, val);
            return this;
        }

        @Override
        public Event setProfileAttribute(Date val) {
            return setProfileAttribute(name, val);
        }

        @Override
        public Event setProfileAttribute(String name, Date val) {
            api.getPeople().set(name, val);
            return this;
        }

        @Override
        public Event setProfileAttribute(String name, String val) {
            api.getPeople().set(name, val);
            return this;
        }

        /**
         * With no properties set, the event is tracked by name alone.
         */
        @Override
        public void send() {
            if (props != null && props.length() > 0) {
                api.track(name, props);
            } else {
                api.track(name);
            }
        }
    }


}
