// Stand-in for the app's Tastypie REST backend (<server>/api/v1/), which can't be had here: a
// small in-memory HTTP server on 127.0.0.1 that serves the endpoints the app calls, with the
// content tables loaded from the app's src/main/assets/content/<table>.json files.
package com.EvmeVan.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Start with {@link #start(int)} (0 = a free port), point the app at {@link #getBaseUrl()}, and
 * {@link #stop()} it. The other public methods are admin helpers for tests. State is in memory.
 */
public final class StubServer {
    private static volatile boolean maintenance;

    private final HttpServer http;
    private final File contentDir;
    private final File resDir;
    private final Tables tables = new Tables();
    private final Accounts accounts = new Accounts(tables);
    private final Extras extras = new Extras(tables, accounts);
    private byte[] pointsKey;

    private StubServer(int port, File contentDir, File resDir) throws IOException {
        this.contentDir = contentDir;
        this.resDir = resDir;
        tables.loadContent(contentDir);
        loadPointsKey();
        http = listen(port, "stub-server", 8, new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        extras.host = "http://127.0.0.1:" + getPort();
    }

    /** An HttpServer on 127.0.0.1:port (0 = a free port) that hands every request to handler on daemon threads. */
    static HttpServer listen(int port, final String threadName, int threads, HttpHandler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setExecutor(Executors.newFixedThreadPool(threads, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, threadName);
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /** Stops a server made by listen, and its threads. */
    static void close(HttpServer server) {
        server.stop(0);
        ((ExecutorService) server.getExecutor()).shutdownNow();
    }

    /** Starts on 127.0.0.1:port (0 = a free port) with the project's src/main/assets/content. */
    public static StubServer start(int port) {
        return start(port, projectFile("src/main/assets/content"));
    }

    /** Starts with content from the given folder (one <table>.json per table). */
    public static StubServer start(int port, File contentDir) {
        return start(port, contentDir, projectFile("src/main/res"));
    }

    /** Starts with content from contentDir and the points key read from resDir/values*. */
    public static StubServer start(int port, File contentDir, File resDir) {
        try {
            return new StubServer(port, contentDir, resDir);
        } catch (IOException e) {
            throw new IllegalStateException("Can't start the stub server on port " + port + ": " + e, e);
        }
    }

    /** A project path relative to the working directory, or to the nearest parent that has it. */
    static File projectFile(String relative) {
        File dir = new File(System.getProperty("user.dir")).getAbsoluteFile();
        for (File d = dir; d != null; d = d.getParentFile()) {
            if (new File(d, relative).exists()) return new File(d, relative);
        }
        return new File(dir, relative);
    }

    /** Arguments: [port (default 8080)] [content folder]; prints the base URL. */
    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StubServer server = args.length > 1 ? start(port, new File(args[1])) : start(port);
        System.out.println(server.getBaseUrl());
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getPort() + "/api/v1/";
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        close(http);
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
            boolean json = f.body.startsWith("{");
            req.reply(f.status, f.body, json ? "application/json; charset=utf-8" : "text/plain; charset=utf-8");
        } catch (Exception e) {
            if (req != null) req.reply(500, Request.error("Server error: " + e), "application/json; charset=utf-8");
            else exchange.close();
        }
    }

    private void route(Request req) throws IOException {
        if (req.path.startsWith("/uploads/")) {
            extras.upload(req);
            return;
        }
        if (req.path.startsWith("/media/")) {
            allow(req, "GET");
            extras.media(req);
            return;
        }
        if (maintenance) throw new Request.Fail(503, Request.error("The server is down for maintenance."));
        if (req.path.matches("/api/v2/plan/?")) {
            allow(req, "GET");
            req.reply(200, extras.plans());
            return;
        }
        if (!req.path.startsWith("/api/v1/") && !req.path.equals("/api/v1")) {
            throw new Request.Fail(404, Request.error("No such endpoint: " + req.path));
        }
        String r = req.route;
        if (r.isEmpty()) {
            allow(req, "GET");
            req.reply(200, index());
        } else if (r.equals("utilities/login")) {
            allow(req, "POST");
            req.reply(200, accounts.login(req.json()));
        } else if (r.equals("utilities/reset-password")) {
            allow(req, "POST");
            Accounts.Account me = accounts.authenticate(req);
            req.reply(200, me == null ? accounts.forgotPassword(req.json()) : accounts.resetPassword(me, req.json()));
        } else if (r.equals("utilities/send-email")) {
            allow(req, "POST");
            req.reply(200, extras.sendEmail(accounts.require(req), req.json()));
        } else if (r.equals("utilities/get-s3signature")) {
            allow(req, "GET");
            accounts.require(req);
            req.reply(200, extras.s3Signature(req.query));
        } else if (r.equals("utilities/generate-token")) {
            allow(req, "POST");
            req.reply(200, extras.generateToken(accounts.require(req)));
        } else if (r.equals("socialauthentication")) {
            allow(req, "POST");
            Accounts.Reply reply = accounts.social(req.json());
            req.reply(reply.status, reply.body);
        } else if (r.equals("user/update-points")) {
            allow(req, "POST");
            Accounts.Account a = accounts.require(req);
            req.reply(200, accounts.updatePoints(a, req.json(), pointsKey()));
        } else if (r.equals("versionstatus")) {
            allow(req, "GET");
            req.reply(200, extras.versionStatus(req.query));
        } else if (r.equals("leaderboard")) {
            allow(req, "GET");
            req.reply(200, accounts.leaderboard(req.query));
        } else if (r.equals("tutor/contact")) {
            allow(req, "POST");
            req.reply(200, extras.contactTutor(accounts.require(req), req.json()));
        } else if (r.equals("blogpost")) {
            allow(req, "GET");
            req.reply(200, extras.blogPosts(req.query, accounts.authenticate(req)));
        } else if (r.startsWith("userpostactivity")) {
            postActivity(req);
        } else {
            table(req);
        }
    }

    private static void allow(Request req, String... methods) {
        if (!Arrays.asList(methods).contains(req.method)) {
            throw new Request.Fail(405, Request.error(req.method + " not allowed here; use " + Arrays.toString(methods)));
        }
    }

    /** GET /api/v1/: the Tastypie index of list endpoints. */
    private JSONObject index() {
        JSONObject out = new JSONObject();
        for (String name : tables.names()) {
            Json.put(out, name, Json.obj("list_endpoint", "/api/v1/" + name + "/",
                    "schema", "/api/v1/" + name + "/schema/"));
        }
        return out;
    }

    private void postActivity(Request req) {
        Accounts.Account viewer = accounts.require(req);
        String[] parts = req.route.split("/");
        if (parts.length == 1) {
            allow(req, "GET", "POST");
            if (req.method.equals("GET")) req.reply(200, extras.activityFeed(req.query, viewer));
            else req.reply(201, extras.saveActivity(viewer, req.json(), null));
            return;
        }
        allow(req, "GET", "PATCH");
        Tables.Row row = ownRow(tables.get("userpostactivity"), parts[1], viewer);
        if (req.method.equals("GET")) req.reply(200, Extras.activityShape(row.obj));
        else req.reply(202, extras.saveActivity(viewer, req.json(), row.uri()));
    }

    /** <table>, <table>/<id>, and user / user/<id>. */
    private void table(Request req) {
        String[] parts = req.route.split("/");
        Tables.Table table = tables.get(parts[0]);
        if (table == null || parts.length > 2) throw new Request.Fail(404, Request.error("No such endpoint: " + req.path));
        boolean isUser = table.name.equals("user");
        boolean isLeads = table.name.equals("touchdown");

        if (table.kind == Tables.Kind.CONTENT) {
            allow(req, "GET");
            if (parts.length == 2) {
                Tables.Row row = table.find(parts[1]);
                if (row == null) throw new Request.Fail(404, Request.error("No " + table.name + " " + parts[1]));
                req.reply(200, Json.copy(row.obj));
            } else {
                List<Tables.Row> rows = tables.select(table, req.query, 0);
                List<String> deleted = req.query.containsKey("include_deleted") ? tables.deletedSince(table, req.query, 0) : null;
                req.reply(200, Tables.page(rows, req.query, "/api/v1/" + table.name + "/", deleted));
            }
            return;
        }
        if (isLeads) {
            // the touchdown lead form: anyone may send, nobody lists
            allow(req, "PATCH", "POST");
            Accounts.Account sender = accounts.authenticate(req);
            List<JSONObject> saved = tables.write(table, objects(req), sender == null ? 0 : sender.id,
                    sender == null ? null : sender.uri());
            req.reply(req.method.equals("POST") ? 201 : 202, req.method.equals("POST")
                    ? saved.get(0) : Json.obj("objects", new JSONArray(saved)));
            return;
        }
        if (isUser && parts.length == 1 && req.method.equals("POST")) {
            req.reply(201, accounts.signUp(req.json()));
            return;
        }
        Accounts.Account me = accounts.require(req);
        if (parts.length == 2) {
            allow(req, "GET", "PATCH");
            Tables.Row row = ownRow(table, parts[1], me);
            if (req.method.equals("PATCH")) {
                JSONObject update = req.json();
                if (isUser) accounts.onUserPatched(me, update);
                Tables.merge(row.obj, update);
                row.modified = System.currentTimeMillis();
            }
            req.reply(req.method.equals("PATCH") ? 202 : 200, Json.copy(row.obj));
            return;
        }
        allow(req, isUser ? new String[]{"GET"} : new String[]{"GET", "PATCH", "POST"});
        if (req.method.equals("GET")) {
            List<Tables.Row> rows = tables.select(table, req.query, me.id);
            List<String> deleted = req.query.containsKey("include_deleted") ? tables.deletedSince(table, req.query, me.id) : null;
            req.reply(200, Tables.page(rows, req.query, "/api/v1/" + table.name + "/", deleted));
        } else {
            List<JSONObject> saved = tables.write(table, objects(req), me.id, me.uri());
            if (req.method.equals("POST")) req.reply(201, saved.get(0));
            else req.reply(202, Json.obj("objects", new JSONArray(saved)));
        }
    }

    /** The objects of a bulk PATCH ({"objects": [...]}) or the one object of a POST. */
    private static List<JSONObject> objects(Request req) {
        JSONObject body = req.json();
        List<JSONObject> out = new ArrayList<>();
        if (req.method.equals("POST")) {
            out.add(body);
            return out;
        }
        JSONArray array = body.optJSONArray("objects");
        if (array == null) throw new Request.Fail(400, Request.error("A bulk PATCH needs {\"objects\": [...]}."));
        for (int i = 0; i < array.length(); i++) {
            JSONObject o = array.optJSONObject(i);
            if (o == null) throw new Request.Fail(400, Request.error("objects[" + i + "] is not an object."));
            out.add(o);
        }
        return out;
    }

    /** The row <table>/<id> of this user: 404 when missing, 401 when it is someone else's. */
    private static Tables.Row ownRow(Tables.Table table, String id, Accounts.Account me) {
        Tables.Row row = table.find(id);
        if (row == null) throw new Request.Fail(404, Request.error("No " + table.name + " " + id));
        if (row.owner != me.id) throw new Request.Fail(401, Request.error("Not allowed to access " + row.uri()));
        return row;
    }

    private byte[] pointsKey() {
        if (pointsKey == null) loadPointsKey(); // the resource may have been written since start
        if (pointsKey == null) {
            throw new Request.Fail(500, Request.error("No string resource " + PointsToken.KEY_RESOURCE + " under " + resDir));
        }
        return pointsKey;
    }

    private void loadPointsKey() {
        String key = PointsToken.readKeyResource(resDir);
        if (key != null) pointsKey = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    // ---- admin helpers for tests ----

    /** While on, every /api/ request answers 503 (the app's maintenance check). */
    public static void setMaintenance(boolean on) {
        maintenance = on;
    }

    public static boolean isMaintenance() {
        return maintenance;
    }

    /** Marks an app version (versionName) supported or not; unknown versions are supported. */
    public synchronized void setVersionSupported(String version, boolean supported) {
        extras.versions.put(version, supported);
    }

    /** Emails received by utilities/send-email: to_email, from_email, subject, html, sent_by, sent_at. */
    public synchronized List<JSONObject> getSentEmails() {
        return copies(extras.sentEmails);
    }

    /** Contacts received by tutor/contact: user, tutor (resource_uris), date. */
    public synchronized List<JSONObject> getTutorContacts() {
        return copies(extras.tutorContacts);
    }

    /** Leads received by PATCH/POST touchdown. */
    public synchronized List<JSONObject> getTouchdownLeads() {
        return getRows("touchdown");
    }

    /** Every row of a table (content or user), in order. */
    public synchronized List<JSONObject> getRows(String table) {
        return Tables.objectsOf(new ArrayList<>(tableNamed(table).rows.values()));
    }

    /** The rows of a user table written by the given user. */
    public synchronized List<JSONObject> getRows(String table, int userId) {
        List<Tables.Row> rows = new ArrayList<>();
        for (Tables.Row row : tableNamed(table).rows.values()) if (row.owner == userId) rows.add(row);
        return Tables.objectsOf(rows);
    }

    /**
     * Adds or replaces a row (by its resource_uri; one is assigned when missing) with modification
     * time now, so the next sync downloads it. In a user table it belongs to userId.
     */
    public synchronized JSONObject putRow(String table, JSONObject row, int userId) {
        Tables.Table t = tableNamed(table);
        return Json.copy(t.put(Json.copy(row), System.currentTimeMillis(), t.kind == Tables.Kind.USER ? userId : 0).obj);
    }

    public synchronized JSONObject putRow(String table, JSONObject row) {
        return putRow(table, row, 0);
    }

    /** Deletes a row now; include_deleted lists report it in deleted_objects. */
    public synchronized boolean deleteRow(String table, String resourceUri) {
        Tables.Table t = tableNamed(table);
        boolean had = t.rows.containsKey(resourceUri);
        t.delete(resourceUri, System.currentTimeMillis());
        return had;
    }

    /** Creates an account as sign-up does; returns the sign-up reply (resource_uri, api_key, uuid...). */
    public synchronized JSONObject createUser(String email, String password, String firstName, String lastName) {
        return accounts.signUp(Json.obj("email", email, "password", password,
                "first_name", firstName, "last_name", lastName));
    }

    /** The api key of an account, or null. */
    public synchronized String getApiKey(String email) {
        Accounts.Account a = accounts.byEmail(email);
        return a == null ? null : a.apiKey;
    }

    /** The user id (last segment of the user's resource_uri) of an account, or -1. */
    public synchronized int getUserId(String email) {
        Accounts.Account a = accounts.byEmail(email);
        return a == null ? -1 : a.id;
    }

    /** The password an account has now (null for social-only accounts or unknown emails). */
    public synchronized String getPassword(String email) {
        Accounts.Account a = accounts.byEmail(email);
        return a == null ? null : a.password;
    }

    /** A user's points as last set by user/update-points (0 before), or -1 for unknown emails. */
    public synchronized long getPoints(String email) {
        Accounts.Account a = accounts.byEmail(email);
        return a == null ? -1 : a.points;
    }

    public synchronized void setPoints(String email, long points) {
        Accounts.Account a = accounts.byEmail(email);
        if (a == null) throw new IllegalArgumentException("No account " + email);
        a.points = points;
    }

    /** The email the social network "knows" for an access token (what Facebook would report). */
    public synchronized void setSocialEmail(String backend, String accessToken, String email) {
        accounts.setSocialEmail(backend, accessToken, email);
    }

    /** Bytes PUT to a signed upload URL, by file name, or null. */
    public synchronized byte[] getUploadedFile(String fileName) {
        return extras.files.get(fileName);
    }

    /** The user id a purchase token (utilities/generate-token) was issued to, or -1. */
    public synchronized int getPurchaseTokenUser(String token) {
        Integer id = extras.purchaseTokens.get(token);
        return id == null ? -1 : id;
    }

    /** The HMAC key points tokens are checked with (raw bytes of ltg_property_regex), or null. */
    public synchronized byte[] getPointsKey() {
        if (pointsKey == null) loadPointsKey();
        return pointsKey == null ? null : pointsKey.clone();
    }

    /** Replaces the points key (by default read from the app's resources). */
    public synchronized void setPointsKey(String key) {
        pointsKey = key.getBytes(java.nio.charset.StandardCharsets.UTF_8);
    }

    public File getContentDir() {
        return contentDir;
    }

    private Tables.Table tableNamed(String name) {
        Tables.Table t = tables.get(name);
        if (t == null) throw new IllegalArgumentException("No table " + name);
        return t;
    }

    private static List<JSONObject> copies(List<JSONObject> list) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject o : list) out.add(Json.copy(o));
        return out;
    }
}
