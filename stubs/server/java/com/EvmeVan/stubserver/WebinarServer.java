// Stand-in for the webinar provider's REST API (GoToWebinar, <host>/G2W/rest/), which can't be had
// here: a small in-memory HTTP server on 127.0.0.1 with the upcoming webinars of a data file
// (stubs/server/webinars.json) and their registrants, listed, created and deleted.
package com.EvmeVan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Start with {@link #start(int)} (0 = a free port), point the app's "ltg.webinar.server" property
 * at {@link #getBaseUrl()}, and {@link #stop()} it. Every request needs the header
 * "Authorization: OAuth oauth_token=<token>" (any token):
 * <ul>
 * <li>GET organizers/{o}/upcomingWebinars: [{webinarID, subject, description, times: [{startTime, endTime}]}],
 * the webinars that have not ended, times as yyyy-MM-dd'T'HH:mm:ss'Z' (UTC);</li>
 * <li>GET organizers/{o}/webinars/{id}/registrants: [{registrantKey, firstName, lastName, email, joinUrl, status}];</li>
 * <li>POST the same with {firstName, lastName, email, phone, source}: 201 {registrantKey, joinUrl, status};
 * 409 when the email is registered already, 400 when a name or the email is missing;</li>
 * <li>DELETE organizers/{o}/webinars/{id}/registrants/{registrantKey}: 204.</li>
 * </ul>
 * An unknown webinar or registrant is a 404.
 */
public final class WebinarServer {
    private static final String ROOT = "G2W/rest/";

    private final HttpServer http;
    /** webinarID -> {webinarID, subject, description, times}, in the data file's order. */
    private final Map<String, JSONObject> webinars = new LinkedHashMap<>();
    private final Map<String, List<JSONObject>> registrants = new LinkedHashMap<>();
    private long nextRegistrantKey = 3000000000000000001L;

    private WebinarServer(int port, File dataFile) throws IOException {
        loadWebinars(dataFile);
        http = StubServer.listen(port, "webinar-server", 4, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the webinars of stubs/server/webinars.json. */
    public static WebinarServer start(int port) {
        return start(port, StubServer.projectFile("stubs/server/webinars.json"));
    }

    public static WebinarServer start(int port, File dataFile) {
        try {
            return new WebinarServer(port, dataFile);
        } catch (IOException e) {
            throw new IllegalStateException("Can't start the webinar server on port " + port + ": " + e, e);
        }
    }

    /** Arguments: [port (default 8081)] [data file]; prints the base URL. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        WebinarServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println(server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/" + ROOT;
    }

    public void stop() {
        StubServer.close(http);
    }

    /**
     * The data file: {"webinars": [{webinarID, subject, description, times: [{inDays, at, minutes}]}]}:
     * each session starts inDays days from today at "HH:mm" UTC and lasts minutes.
     */
    private void loadWebinars(File dataFile) throws IOException {
        try {
            JSONArray list = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8))
                    .getJSONArray("webinars");
            for (int i = 0; i < list.length(); i++) {
                JSONObject w = list.getJSONObject(i);
                JSONArray sessions = w.getJSONArray("times");
                List<long[]> times = new ArrayList<>();
                for (int j = 0; j < sessions.length(); j++) {
                    JSONObject s = sessions.getJSONObject(j);
                    String[] at = s.getString("at").split(":");
                    Calendar c = Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
                    c.add(Calendar.DAY_OF_MONTH, s.getInt("inDays"));
                    c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(at[0]));
                    c.set(Calendar.MINUTE, Integer.parseInt(at[1]));
                    c.set(Calendar.SECOND, 0);
                    c.set(Calendar.MILLISECOND, 0);
                    times.add(new long[]{c.getTimeInMillis(), c.getTimeInMillis() + s.getInt("minutes") * 60_000L});
                }
                addWebinar(w.getString("webinarID"), w.getString("subject"), w.getString("description"), times);
            }
        } catch (JSONException e) {
            throw new IOException("Bad webinar data file " + dataFile + ": " + e.getMessage(), e);
        }
    }

    // ---- request handling ----

    private void serve(HttpExchange exchange) {
        Request req = null;
        try {
            req = new Request(exchange);
            synchronized (this) {
                route(req);
            }
        } catch (Request.Fail f) {
            req.reply(f.status, f.body, "application/json; charset=utf-8");
        } catch (Exception e) {
            if (req != null) req.reply(500, error("InternalError", "Server error: " + e), "application/json; charset=utf-8");
            else exchange.close();
        }
    }

    private void route(Request req) {
        String auth = req.exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("OAuth oauth_token=") || auth.length() == "OAuth oauth_token=".length()) {
            throw new Request.Fail(403, Json.obj("int_err_code", "InvalidToken", "msg", "Invalid token passed").toString());
        }
        String[] p = req.route.startsWith(ROOT) ? req.route.substring(ROOT.length()).split("/") : new String[0];
        if (p.length == 3 && p[0].equals("organizers") && p[2].equals("upcomingWebinars")) {
            allow(req, "GET");
            req.reply(200, upcoming().toString(), "application/json; charset=utf-8");
        } else if ((p.length == 5 || p.length == 6) && p[0].equals("organizers") && p[2].equals("webinars")
                && p[4].equals("registrants")) {
            List<JSONObject> list = registrants.get(p[3]);
            if (list == null) throw new Request.Fail(404, error("NotFound", "No webinar " + p[3]));
            if (p.length == 5) {
                allow(req, "GET", "POST");
                if (req.method.equals("GET")) req.reply(200, new JSONArray(list).toString(), "application/json; charset=utf-8");
                else req.reply(201, register(p[3], req.json()));
            } else {
                allow(req, "GET", "DELETE");
                JSONObject registrant = find(list, p[5]);
                if (registrant == null) throw new Request.Fail(404, error("NotFound", "No registrant " + p[5]));
                if (req.method.equals("GET")) {
                    req.reply(200, registrant);
                } else {
                    list.remove(registrant);
                    req.reply(204, new byte[0], "application/json; charset=utf-8");
                }
            }
        } else {
            throw new Request.Fail(404, error("NotFound", "No such endpoint: " + req.path));
        }
    }

    private static void allow(Request req, String... methods) {
        for (String m : methods) if (m.equals(req.method)) return;
        throw new Request.Fail(405, error("MethodNotAllowed", req.method + " not allowed here"));
    }

    private static String error(String code, String description) {
        return Json.obj("errorCode", code, "description", description).toString();
    }

    /** The webinars whose last session has not ended. */
    private JSONArray upcoming() {
        JSONArray out = new JSONArray();
        long now = System.currentTimeMillis();
        for (JSONObject w : webinars.values()) {
            JSONArray times = w.optJSONArray("times");
            String lastEnd = times.optJSONObject(times.length() - 1).optString("endTime");
            if (Json.parseDate(lastEnd) > now) out.put(Json.copy(w));
        }
        return out;
    }

    private JSONObject register(String webinarId, JSONObject body) {
        for (String key : new String[]{"firstName", "lastName", "email"}) {
            if (Json.isBlank(Json.str(body, key))) throw new Request.Fail(400, error("InvalidRequest", key + " is required"));
        }
        List<JSONObject> list = registrants.get(webinarId);
        for (JSONObject r : list) {
            if (Json.str(r, "email").equalsIgnoreCase(Json.str(body, "email"))) {
                throw new Request.Fail(409, error("Conflict", "The email is already registered for this webinar"));
            }
        }
        long key = nextRegistrantKey++;
        JSONObject registrant = Json.obj("registrantKey", key,
                "firstName", Json.str(body, "firstName"), "lastName", Json.str(body, "lastName"),
                "email", Json.str(body, "email"), "phone", Json.str(body, "phone"), "source", Json.str(body, "source"),
                "joinUrl", "http://127.0.0.1:" + http.getAddress().getPort() + "/join/" + webinarId + "/" + key,
                "status", "APPROVED", "registrationDate", format(System.currentTimeMillis()));
        list.add(registrant);
        return Json.obj("registrantKey", key, "joinUrl", registrant.optString("joinUrl"), "status", "APPROVED");
    }

    private static JSONObject find(List<JSONObject> list, String registrantKey) {
        for (JSONObject r : list) if (String.valueOf(r.optLong("registrantKey")).equals(registrantKey)) return r;
        return null;
    }

    private static String format(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    // ---- admin helpers for tests ----

    /** Adds (or replaces) a webinar with sessions of {start, end} in epoch milliseconds. */
    public synchronized void addWebinar(String webinarId, String subject, String description, List<long[]> times) {
        JSONArray sessions = new JSONArray();
        for (long[] t : times) sessions.put(Json.obj("startTime", format(t[0]), "endTime", format(t[1])));
        webinars.put(webinarId, Json.obj("webinarID", webinarId, "subject", subject, "description", description,
                "times", sessions));
        if (!registrants.containsKey(webinarId)) registrants.put(webinarId, new ArrayList<>());
    }

    /** Removes every webinar and its registrants. */
    public synchronized void clearWebinars() {
        webinars.clear();
        registrants.clear();
    }

    /** Registers someone as the POST does; returns {registrantKey, joinUrl, status}. */
    public synchronized JSONObject register(String webinarId, String firstName, String lastName, String email) {
        return register(webinarId, Json.obj("firstName", firstName, "lastName", lastName, "email", email));
    }

    /** The registrants of a webinar (copies), or an empty list for an unknown one. */
    public synchronized List<JSONObject> getRegistrants(String webinarId) {
        List<JSONObject> out = new ArrayList<>();
        List<JSONObject> list = registrants.get(webinarId);
        if (list != null) for (JSONObject r : list) out.add(Json.copy(r));
        return out;
    }
}
