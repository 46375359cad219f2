// Stand-in for the app backend's smaller endpoints: versionstatus, utilities/send-email,
// tutor/contact, utilities/get-s3signature with the S3-style upload target it signs,
// utilities/generate-token, api/v2/plan, and the newsfeed's blogpost / userpostactivity with the
// bundled posts' intro images (media/<name>, from stubs/server/media).
package com.EvmeVan.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Extras {
    private final Tables tables;
    private final Accounts accounts;
    /** version -> supported; versions not listed are supported. */
    final Map<String, Boolean> versions = new LinkedHashMap<>();
    final List<JSONObject> sentEmails = new ArrayList<>();
    final List<JSONObject> tutorContacts = new ArrayList<>();
    /** purchase token -> user id (utilities/generate-token). */
    final Map<String, Integer> purchaseTokens = new HashMap<>();
    /** file name -> {signature, content type} signed for upload; uploaded bytes and types. */
    private final Map<String, String[]> signedUploads = new HashMap<>();
    final Map<String, byte[]> files = new HashMap<>();
    private final Map<String, String> fileTypes = new HashMap<>();
    /**
     * This server's address: uploads are signed on it, and a post's intro_image given as a path is
     * resolved against it.
     */
    String host;

    Extras(Tables tables, Accounts accounts) {
        this.tables = tables;
        this.accounts = accounts;
    }

    /** GET versionstatus?version=&platform=: [{version, platform, is_supported}]. */
    JSONObject versionStatus(Map<String, String> query) {
        List<Tables.Row> rows = new ArrayList<>();
        String version = query.get("version");
        Object platform = query.containsKey("platform") ? platformValue(query.get("platform")) : JSONObject.NULL;
        if (version != null) {
            Boolean supported = versions.get(version);
            rows.add(versionRow(version, platform, supported == null || supported));
        } else {
            for (Map.Entry<String, Boolean> e : versions.entrySet()) rows.add(versionRow(e.getKey(), platform, e.getValue()));
        }
        return Tables.page(rows, query, "/api/v1/versionstatus/", null);
    }

    private static Object platformValue(String p) {
        return p.matches("\\d{1,9}") ? (Object) Integer.parseInt(p) : p;
    }

    private static Tables.Row versionRow(String version, Object platform, boolean supported) {
        JSONObject o = Json.obj("version", version, "is_supported", supported);
        Json.put(o, "platform", platform);
        return new Tables.Row(o, 0, 0);
    }

    /** POST utilities/send-email {to_email, from_email, html, subject}: kept for tests to read. */
    JSONObject sendEmail(Accounts.Account sender, JSONObject body) {
        String to = Json.str(body, "to_email");
        if (!Accounts.validEmail(to == null ? null : to.trim())) {
            throw new Request.Fail(400, Json.obj("to_email", new JSONArray().put(Accounts.EMAIL_INVALID)).toString());
        }
        JSONObject email = Json.obj("to_email", to.trim(), "sent_by", sender.uri(),
                "sent_at", Json.isoUtc(System.currentTimeMillis()));
        for (String f : new String[]{"from_email", "subject", "html"}) Json.put(email, f, Json.str(body, f));
        sentEmails.add(email);
        return Json.obj("status", "sent");
    }

    /** POST tutor/contact {"tutor_id": "<id>"}: the tutor must exist; the contact is kept. */
    JSONObject contactTutor(Accounts.Account user, JSONObject body) {
        String id = Json.str(body, "tutor_id");
        Tables.Row tutor = id == null ? null : tables.get("tutor").find(id);
        if (tutor == null) throw new Request.Fail(404, Request.error("No tutor with id " + id));
        tutorContacts.add(Json.obj("user", user.uri(), "tutor", tutor.uri(),
                "date", Json.isoUtc(System.currentTimeMillis())));
        return Json.obj("status", "contacted", "tutor", tutor.uri());
    }

    /** POST utilities/generate-token: a token the purchase web page would be opened with. */
    JSONObject generateToken(Accounts.Account user) {
        String token = Json.randomHex(40);
        purchaseTokens.put(token, user.id);
        return Json.obj("token", token);
    }

    /** GET api/v2/plan: {"count", "results": [plan rows]} from the plan content table. */
    JSONObject plans() {
        JSONArray results = new JSONArray();
        for (Tables.Row row : tables.get("plan").rows.values()) {
            JSONObject plan = Json.copy(row.obj);
            plan.remove("resource_uri"); // plans are keyed by "id"
            results.put(plan);
        }
        JSONObject reply = Json.obj("count", results.length(), "results", results);
        Json.put(reply, "next", null);
        Json.put(reply, "previous", null);
        return reply;
    }

    // ---- S3-style upload ----

    /**
     * GET utilities/get-s3signature?file_name=&file_type=: signed_request is a URL on this server
     * that accepts the PUT of that file; url is where it can then be fetched.
     */
    JSONObject s3Signature(Map<String, String> query) {
        String name = query.get("file_name");
        String type = query.get("file_type");
        if (name == null || !name.matches("[A-Za-z0-9._-]{1,200}") || name.startsWith(".")) {
            throw new Request.Fail(400, Request.error("file_name must be a plain file name."));
        }
        if (Json.isBlank(type)) throw new Request.Fail(400, Request.error("file_type is required."));
        String signature = Json.randomHex(32);
        signedUploads.put(name, new String[]{signature, type.trim().replace(' ', '+')});
        String url = host + "/uploads/" + name;
        return Json.obj("signed_request", url + "?signature=" + signature, "url", url);
    }

    /** PUT /uploads/<name>?signature=... stores the file; GET /uploads/<name> returns it. */
    void upload(Request req) {
        String name = req.path.substring("/uploads/".length());
        if ("PUT".equals(req.method)) {
            String[] signed = signedUploads.get(name);
            if (signed == null || !signed[0].equals(req.param("signature"))) {
                req.reply(403, "<Error><Code>SignatureDoesNotMatch</Code></Error>", "application/xml");
                return;
            }
            String type = req.exchange.getRequestHeaders().getFirst("Content-Type");
            files.put(name, req.body);
            fileTypes.put(name, Json.isBlank(type) ? signed[1] : type);
            req.reply(200, new byte[0], "text/plain");
        } else if ("GET".equals(req.method)) {
            byte[] data = files.get(name);
            if (data == null) req.reply(404, "<Error><Code>NoSuchKey</Code></Error>", "application/xml");
            else req.reply(200, data, fileTypes.get(name));
        } else {
            req.reply(405, Request.error("Use PUT or GET."), "application/json");
        }
    }

    // ---- newsfeed ----

    /** GET /media/<name>: a bundled post's intro image, from stubs/server/media. */
    void media(Request req) throws IOException {
        File file = new File(StubServer.projectFile("stubs/server/media"), req.path.substring("/media/".length()));
        if (!file.getName().matches("[A-Za-z0-9._-]{1,200}") || !file.isFile()) {
            throw new Request.Fail(404, Request.error("No such file: " + req.path));
        }
        req.reply(200, Files.readAllBytes(file.toPath()), "image/png");
    }

    /**
     * GET blogpost?limit=&offset=: posts, newest publication_date first, each with "likes"
     * (its own count plus users' likes) and the viewer's "user_post_activity" (null if none).
     */
    JSONObject blogPosts(Map<String, String> query, Accounts.Account viewer) {
        List<Tables.Row> posts = new ArrayList<>(tables.select(tables.get("blogpost"), query, 0));
        Collections.sort(posts, new Comparator<Tables.Row>() {
            @Override
            public int compare(Tables.Row a, Tables.Row b) {
                Long x = Json.parseDate(Json.str(a.obj, "publication_date"));
                Long y = Json.parseDate(Json.str(b.obj, "publication_date"));
                return Long.compare(y == null ? Long.MIN_VALUE : y, x == null ? Long.MIN_VALUE : x);
            }
        });
        List<Tables.Row> shaped = new ArrayList<>();
        for (Tables.Row post : posts) shaped.add(new Tables.Row(postShape(post, viewer), 0, 0));
        return Tables.page(shaped, query, "/api/v1/blogpost/", null);
    }

    JSONObject postShape(Tables.Row post, Accounts.Account viewer) {
        JSONObject out = Json.copy(post.obj);
        int likes = post.obj.optInt("likes", 0);
        JSONObject mine = null;
        for (Tables.Row activity : tables.get("userpostactivity").rows.values()) {
            if (!post.uri().equals(Json.str(activity.obj, "blog_post"))) continue;
            if (activity.obj.optBoolean("is_liked", false)) likes++;
            if (viewer != null && activity.owner == viewer.id) mine = activityShape(activity.obj);
        }
        String image = Json.str(out, "intro_image");
        if (image != null && image.startsWith("/")) Json.put(out, "intro_image", host + image);
        Json.put(out, "likes", likes);
        Json.put(out, "user_post_activity", mine);
        return out;
    }

    static JSONObject activityShape(JSONObject activity) {
        return Json.obj("resource_uri", Json.str(activity, "resource_uri"),
                "blog_post", Json.str(activity, "blog_post"),
                "is_liked", activity.optBoolean("is_liked", false),
                "is_bookmarked", activity.optBoolean("is_bookmarked", false));
    }

    /** GET userpostactivity?is_bookmarked=1: the viewer's matching activities, as posts. */
    JSONObject activityFeed(Map<String, String> query, Accounts.Account viewer) {
        Map<String, String> filters = new LinkedHashMap<>(query);
        filters.remove("offset");
        filters.remove("limit");
        List<Tables.Row> shaped = new ArrayList<>();
        for (Tables.Row activity : tables.select(tables.get("userpostactivity"), filters, viewer.id)) {
            Tables.Row post = tables.get("blogpost").rows.get(Json.str(activity.obj, "blog_post"));
            if (post != null) shaped.add(new Tables.Row(postShape(post, viewer), 0, 0));
        }
        return Tables.page(shaped, query, "/api/v1/userpostactivity/", null);
    }

    /**
     * POST userpostactivity {is_liked, is_bookmarked, blog_post}: creates the viewer's activity
     * for that post (or updates it when one exists); PATCH userpostactivity/<id> updates it.
     */
    JSONObject saveActivity(Accounts.Account viewer, JSONObject body, String uri) {
        String post = Json.str(body, "blog_post");
        if (post != null && !tables.get("blogpost").rows.containsKey(post)) {
            throw new Request.Fail(400, Json.obj("blog_post", new JSONArray().put("No post " + post)).toString());
        }
        JSONObject obj = new JSONObject();
        for (String f : new String[]{"blog_post", "is_liked", "is_bookmarked"}) {
            if (body.has(f)) Json.put(obj, f, body.opt(f));
        }
        if (uri != null) {
            Json.put(obj, "resource_uri", uri);
        } else if (post == null) {
            throw new Request.Fail(400, Json.obj("blog_post", new JSONArray().put(Accounts.REQUIRED)).toString());
        }
        List<JSONObject> one = new ArrayList<>();
        one.add(obj);
        return activityShape(tables.write(tables.get("userpostactivity"), one, viewer.id, viewer.uri()).get(0));
    }
}
