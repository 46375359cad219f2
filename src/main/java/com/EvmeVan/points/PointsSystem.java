package com.EvmeVan.points;

import android.database.Cursor;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.EvmeVan.R;
import com.EvmeVan.analytics.AnalyticsEvent;
import com.EvmeVan.app.LtgApp;
import com.EvmeVan.comm.ServerRequest;
import com.EvmeVan.db.LtgDatabase;
import com.EvmeVan.db.content.PointsEvent;
import com.EvmeVan.db.user.PointsAudit;
import com.EvmeVan.db.user.User;

import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.ArrayList;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class PointsSystem {

    private static PointsSystem pointsSystem;
    private Integer userPoints;

    private PointsSystem() {}

    public static PointsSystem getInstance() {
        if (pointsSystem == null) {
            pointsSystem = new PointsSystem();
        }
        return pointsSystem;
    }

    /**
     * Returns the total of all the points of the user
     * @return An integer representing the overall points of the user
     */
    public int getTotalPoints() {
        return userPoints == null ? 0 : userPoints;
    }

    /**
     * Adds points to the user's account.
     * @param eventType The type of points event to track
     * @param eventUuid The uuid of the object that triggered the request
     */
    public void addPointsEvent(PointsEvent.PointsEvents eventType, String eventUuid) {
        addPointsEvents(new PointsEvent.PointsEvents[]{eventType}, new String[]{eventUuid});
    }

    /**
     * Adds points to the user's account.
     * @param eventsTypes The types of points events to track
     * @param eventsUuidArray The uuids of the objects that triggered the request
     */
    public void addPointsEvents(PointsEvent.PointsEvents[] eventsTypes, String[] eventsUuidArray) {
        PointsEvent[] pointsEventArray = new PointsEvent[eventsTypes.length];

        for(int i=0; i< eventsTypes.length; ++i) {
            PointsEvent pointsEvent = PointsEvent.table.getBy(PointsEvent.table.getFields().event, eventsTypes[i].ordinal()).get(0);
            pointsEventArray[i] = pointsEvent;
        }

        addPointsEvents(pointsEventArray, eventsUuidArray);
    }

    /**
     * Adds points to the user's account.
     * @param pointsEventArray The points event to track
     * @param eventsUuidArray The uuids of the objects that triggered the request
     */
    public void addPointsEvents(PointsEvent[] pointsEventArray, String[] eventsUuidArray) {

        final String regex = Base64.encodeToString(LtgApp.getInstance().getResources().getString(R.string.ltg_property_regex).getBytes(), Base64.DEFAULT);
        ArrayList<PointsAudit> pointsAudits = new ArrayList<PointsAudit>();

        // Creating points audit elements
        for (int i = 0; i < pointsEventArray.length; i++) {
            PointsAudit pointsAudit = new PointsAudit(pointsEventArray[i]);

            String payload = "{ \"transaction_uuid\": \"" + UUID.randomUUID().toString().replace("-", "").substring(0, 32) + "\" }";
            String token = Jwts.builder()
                    .setPayload(payload)
                    .signWith(SignatureAlgorithm.HS256, regex)
                    .compact();

            pointsAudit.token.set(token);

            if(eventsUuidArray != null && eventsUuidArray[i] != null && !eventsUuidArray[i].isEmpty()) {
                pointsAudit.event_uuid.set(eventsUuidArray[i]);
            } else {
                pointsAudit.event_uuid.set(UUID.randomUUID().toString().replace("-", "").substring(0, 30));
            }

            pointsAudit.device_uuid.set(LtgApp.ANDROID_UID);
            pointsAudits.add(pointsAudit);
        }

        // Adding the points to the local DB
        PointsAudit.table.addAll(pointsAudits);
        update();

        // Updating the user's points on the server
        PointsAudit.table.flush(new Runnable() {
            @Override
            public void run() {
                String[] userUriArray = User.singleton.get().resource_uri.getValue().split("/");
                String userId = userUriArray[userUriArray.length - 1];

                String payload = "{ \"user\": " + userId + ", \"points\": " + getTotalPoints() + " }";
                String token = Jwts.builder()
                        .setPayload(payload)
                        .signWith(SignatureAlgorithm.HS256, regex)
                        .compact();

                JSONObject objectToSend = new JSONObject();
                try {
                    objectToSend.put("token", token);
                    final ServerRequest serverRequest = new ServerRequest.Builder("user/update-points", ServerRequest.RequestName.ADD_ELEMENT)
                            .setObjectToUpload(objectToSend).build();

                    serverRequest.execute(new Runnable() {
                        @Override
                        public void run() {
                            if (!serverRequest.isExecutionSuccess()) {
                                Log.e("LTG", "update points request failed: " + serverRequest.getResponseMessage());
                            }
                        }
                    });

                } catch (JSONException e) {
                    Log.e("LTG", "can't create update points request: " + e.getMessage());
                }

            }
        }, new Runnable() {
            @Override
            public void run() {

            }
        });
    }



    /**
     * Recomputes the user's points total from the local DB
     */
    public void update() {
        String query = "SELECT SUM(pointsevent.points) FROM pointsaudit " +
                "LEFT JOIN pointsevent ON pointsaudit.event = pointsevent.resource_uri";
        Cursor cursor = LtgDatabase.getInstance().getReadableDatabase().rawQuery(query, null);
        if (cursor != null && cursor.moveToFirst()) {
            userPoints = cursor.getInt(0);
            if (userPoints == 0) {
                PointsSystem.getInstance().addPointsEvent(PointsEvent.PointsEvents.NEW_USER_EVENT, User.singleton.get().uuid.getValue());
            } else
                new AnalyticsEvent("Points").setProfileAttribute(userPoints);
        }
        if (cursor != null) {
            cursor.close();
        }
    }

    public void saveToBundle(Bundle outState) {
        if(userPoints != null) {
            outState.putInt("userPoints", userPoints);
        }
    }

    public void restoreFromBundle(Bundle savedInstanceState) {
        userPoints = savedInstanceState.getInt("userPoints");
    }
}
