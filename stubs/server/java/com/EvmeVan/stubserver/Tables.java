// Stand-in for the app backend's Tastypie list resources (/api/v1/<table>/): an in-memory table
// per resource with resource_uri ids, owners, modification times and deletions, and the list
// query rules the app's sync uses (offset/limit, user, modified_data__gte, <field>__in,
// <field>__iregex, include_deleted -> deleted_objects, plain field=value).
package com.EvmeVan.stubserver;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

final class Tables {
    /** Content: read-only, loaded from data files. User: rows owned by the user who wrote them. */
    enum Kind { CONTENT, USER }

    static final List<String> CONTENT_TABLES = Arrays.asList(
            "category", "section", "lesson", "flashcard", "questionset", "question", "choice", "xray",
            "concept", "passage", "tutor", "school", "pointsevent", "appgeneraldata", "questionoftheday",
            "event", "program", "programround", "questionmeta", "producenumberresponsequestion",
            // read by the newsfeed (blogpost) and the billing screen (api/v2/plan)
            "blogpost", "plan");

    static final List<String> USER_TABLES = Arrays.asList(
            "attempt", "theorylearned", "usertutorconnection", "bookmarkedflashcard", "userschool",
            "userextrainfo", "usernotification", "usercategoryinfo", "usersectionstatistics",
            "userconceptstatistics", "bookmarkedquestion", "pointsaudit", "email", "user",
            // newsfeed likes/bookmarks and the touchdown lead form
            "userpostactivity", "touchdown");

    /**
     * Per-user unique fields (the app's @DbUniqueIndex): a new row whose value in one of these
     * matches a row of the same user updates that row instead of adding a duplicate.
     */
    static final Map<String, String[]> UNIQUE = new HashMap<>();

    static {
        UNIQUE.put("theorylearned", new String[]{"lesson"});
        UNIQUE.put("bookmarkedflashcard", new String[]{"flashcard"});
        UNIQUE.put("userschool", new String[]{"school"});
        UNIQUE.put("userextrainfo", new String[]{"info_item"});
        UNIQUE.put("usernotification", new String[]{"type"});
        UNIQUE.put("usercategoryinfo", new String[]{"category"});
        UNIQUE.put("usersectionstatistics", new String[]{"section"});
        UNIQUE.put("userconceptstatistics", new String[]{"concept"});
        UNIQUE.put("bookmarkedquestion", new String[]{"question", "pnr_question"});
        UNIQUE.put("userpostactivity", new String[]{"blog_post"});
    }

    /** Query parameters that are not field filters. */
    private static final List<String> RESERVED = Arrays.asList(
            "offset", "limit", "format", "user", "include_deleted", "modified_data__gte", "order_by",
            "username", "api_key");

    static final class Row {
        JSONObject obj;
        long modified;
        /** Id of the owning user, 0 for content rows. */
        int owner;

        Row(JSONObject obj, long modified, int owner) {
            this.obj = obj;
            this.modified = modified;
            this.owner = owner;
        }

        String uri() {
            return Json.str(obj, "resource_uri");
        }
    }

    static final class Table {
        final String name;
        final Kind kind;
        final LinkedHashMap<String, Row> rows = new LinkedHashMap<>();
        /** resource_uri -> {deletion time, owner}. */
        final LinkedHashMap<String, long[]> deleted = new LinkedHashMap<>();
        int nextId = 1;

        Table(String name, Kind kind) {
            this.name = name;
            this.kind = kind;
        }

        String uriFor(int id) {
            return "/api/v1/" + name + "/" + id + "/";
        }

        /** Keeps nextId above any numeric id already used in this table. */
        void noteUri(String uri) {
            String last = Json.lastSegment(uri);
            if (last.matches("\\d{1,9}")) nextId = Math.max(nextId, Integer.parseInt(last) + 1);
        }

        Row put(JSONObject obj, long modified, int owner) {
            String uri = Json.str(obj, "resource_uri");
            if (uri == null) {
                uri = uriFor(nextId);
                Json.put(obj, "resource_uri", uri);
            }
            noteUri(uri);
            deleted.remove(uri);
            Row row = new Row(obj, modified, owner);
            rows.put(uri, row);
            return row;
        }

        Row find(String uriOrId) {
            Row row = rows.get(uriOrId);
            return row != null ? row : rows.get(uriFor(parseId(uriOrId)));
        }

        void delete(String uri, long when) {
            Row row = rows.remove(uri);
            if (row != null) deleted.put(uri, new long[]{when, row.owner});
        }

        /** A row of the same owner that shares one of the table's unique field values. */
        Row findUnique(JSONObject obj, int owner) {
            String[] fields = UNIQUE.get(name);
            if (fields == null) return null;
            for (String field : fields) {
                String value = Json.str(obj, field);
                if (value == null) continue;
                for (Row row : rows.values()) {
                    if (row.owner == owner && value.equals(Json.str(row.obj, field))) return row;
                }
            }
            return null;
        }
    }

    private final Map<String, Table> tables = new LinkedHashMap<>();

    Tables() {
        for (String name : CONTENT_TABLES) tables.put(name, new Table(name, Kind.CONTENT));
        for (String name : USER_TABLES) tables.put(name, new Table(name, Kind.USER));
    }

    Table get(String name) {
        return tables.get(name);
    }

    Iterable<String> names() {
        return tables.keySet();
    }

    static int parseId(String uriOrId) {
        String last = Json.lastSegment(uriOrId == null ? "" : uriOrId);
        return last.matches("\\d{1,9}") ? Integer.parseInt(last) : -1;
    }

    /**
     * Loads "<dir>/<table>.json" ({"objects":[...]} or a bare array) for every content table; a
     * missing file leaves the table empty. A row's modification time is its own "modified_data"
     * (or "modified_date") when it has one, else the epoch: the files are the content the app
     * bundles, so it is older than any date the app syncs from.
     */
    void loadContent(File dir) {
        for (Table table : tables.values()) {
            if (table.kind != Kind.CONTENT) continue;
            File file = new File(dir, table.name + ".json");
            if (!file.isFile()) continue;
            JSONArray objects;
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
                objects = text.startsWith("[") ? new JSONArray(text) : new JSONObject(text).getJSONArray("objects");
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("Can't read content file " + file + ": " + e.getMessage(), e);
            }
            for (int i = 0; i < objects.length(); i++) {
                JSONObject obj = objects.optJSONObject(i);
                if (obj == null) throw new IllegalStateException(file + ": objects[" + i + "] is not an object");
                Long modified = Json.parseDate(Json.str(obj, "modified_data"));
                if (modified == null) modified = Json.parseDate(Json.str(obj, "modified_date"));
                table.put(obj, modified == null ? 0L : modified, 0);
            }
        }
    }

    /**
     * Rows of a table that pass the request's filters, in insertion order. For user tables the
     * caller passes the authenticated user's id (rows of others are never listed).
     */
    List<Row> select(Table table, Map<String, String> query, int viewer) {
        List<Row> out = new ArrayList<>();
        Long since = modifiedSince(query);
        Integer userFilter = null;
        if (table.kind == Kind.USER && query.containsKey("user")) userFilter = parseId(query.get("user"));

        List<String[]> filters = new ArrayList<>();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!RESERVED.contains(e.getKey())) filters.add(new String[]{e.getKey(), e.getValue()});
        }
        List<Pattern> patterns = new ArrayList<>();
        for (String[] f : filters) patterns.add(compileRegex(f[0], f[1]));

        rows:
        for (Row row : table.rows.values()) {
            if (table.kind == Kind.USER && row.owner != viewer) continue;
            if (userFilter != null && row.owner != userFilter) continue;
            if (since != null && row.modified < since) continue;
            for (int i = 0; i < filters.size(); i++) {
                if (!passes(row.obj, filters.get(i)[0], filters.get(i)[1], patterns.get(i))) continue rows;
            }
            out.add(row);
        }
        return out;
    }

    /** resource_uris deleted at/after modified_data__gte (all deletions without it). */
    List<String> deletedSince(Table table, Map<String, String> query, int viewer) {
        Long since = modifiedSince(query);
        List<String> out = new ArrayList<>();
        for (Map.Entry<String, long[]> e : table.deleted.entrySet()) {
            if (table.kind == Kind.USER && e.getValue()[1] != viewer) continue;
            if (since == null || e.getValue()[0] >= since) out.add(e.getKey());
        }
        return out;
    }

    private static Long modifiedSince(Map<String, String> query) {
        String text = query.get("modified_data__gte");
        if (Json.isBlank(text)) return null;
        Long since = Json.parseDate(text);
        if (since == null) throw new Request.Fail(400, Request.error("Bad date in modified_data__gte: " + text));
        return since;
    }

    private static Pattern compileRegex(String key, String value) {
        boolean iregex = key.endsWith("__iregex");
        if (!iregex && !key.endsWith("__regex")) return null;
        try {
            return Pattern.compile(value, iregex ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
        } catch (PatternSyntaxException e) {
            throw new Request.Fail(400, Request.error("Bad regular expression in " + key + ": " + e.getDescription()));
        }
    }

    /** One filter: <f>__in=a,b, <f>__iregex / __regex (search, null never matches), or f=value. */
    private static boolean passes(JSONObject obj, String key, String value, Pattern regex) {
        if (regex != null) {
            String field = key.substring(0, key.lastIndexOf("__"));
            String stored = Json.str(obj, field);
            return stored != null && regex.matcher(stored).find();
        }
        if (key.endsWith("__in")) {
            Object stored = obj.opt(key.substring(0, key.length() - 4));
            for (String wanted : value.split(",")) {
                if (!wanted.isEmpty() && Json.matches(stored, wanted.trim())) return true;
            }
            return false;
        }
        return Json.matches(obj.opt(key), value);
    }

    /** The Tastypie list reply for one page of rows. */
    static JSONObject page(List<Row> rows, Map<String, String> query, String listPath, List<String> deleted) {
        int offset = intParam(query, "offset", 0);
        int limit = intParam(query, "limit", 20);
        int total = rows.size();
        int end = limit == 0 ? total : Math.min(total, offset + limit);
        JSONArray objects = new JSONArray();
        for (int i = Math.min(offset, total); i < end; i++) objects.put(Json.copy(rows.get(i).obj));

        JSONObject meta = Json.obj("limit", limit, "offset", offset, "total_count", total,
                "current_time", Json.isoUtc(System.currentTimeMillis()));
        Json.put(meta, "next", end < total ? pageLink(listPath, query, end, limit) : null);
        Json.put(meta, "previous", offset > 0 && limit > 0
                ? pageLink(listPath, query, Math.max(0, offset - limit), limit) : null);
        JSONObject reply = Json.obj("meta", meta, "objects", objects);
        if (deleted != null) Json.put(reply, "deleted_objects", new JSONArray(deleted));
        return reply;
    }

    static int intParam(Map<String, String> query, String name, int dflt) {
        String v = query.get(name);
        if (Json.isBlank(v)) return dflt;
        try {
            int n = Integer.parseInt(v.trim());
            if (n < 0) throw new NumberFormatException();
            return n;
        } catch (NumberFormatException e) {
            throw new Request.Fail(400, Request.error("Bad " + name + ": " + v));
        }
    }

    private static String pageLink(String listPath, Map<String, String> query, int offset, int limit) {
        StringBuilder sb = new StringBuilder(listPath).append('?');
        Map<String, String> q = new LinkedHashMap<>(query);
        q.put("offset", String.valueOf(offset));
        q.put("limit", String.valueOf(limit));
        for (Map.Entry<String, String> e : q.entrySet()) {
            if (sb.charAt(sb.length() - 1) != '?') sb.append('&');
            sb.append(e.getKey());
            if (!e.getValue().isEmpty()) {
                try {
                    sb.append('=').append(java.net.URLEncoder.encode(e.getValue(), "UTF-8"));
                } catch (java.io.UnsupportedEncodingException ex) {
                    throw new IllegalStateException(ex);
                }
            }
        }
        return sb.toString();
    }

    /**
     * Writes objects sent by a user (bulk PATCH or POST): an object with a resource_uri updates
     * that row (or creates it under that uri, as Tastypie does), one without creates a row, or
     * updates the same user's row with the same unique field value. Rows of other users can't be
     * touched. Everything is checked before anything is written.
     */
    List<JSONObject> write(Table table, List<JSONObject> objects, int owner, String ownerUri) {
        long now = System.currentTimeMillis();
        for (JSONObject obj : objects) {
            String uri = Json.str(obj, "resource_uri");
            if (uri == null) continue;
            if (!uri.startsWith("/api/v1/" + table.name + "/") || parseId(uri) < 0) {
                throw new Request.Fail(400, Request.error("resource_uri " + uri + " is not a " + table.name));
            }
            Row existing = table.rows.get(uri);
            if (existing != null && existing.owner != owner) {
                throw new Request.Fail(401, Request.error("Not allowed to change " + uri));
            }
        }
        List<JSONObject> saved = new ArrayList<>();
        for (JSONObject obj : objects) {
            obj = Json.copy(obj);
            String uri = Json.str(obj, "resource_uri");
            Row row = uri != null ? table.rows.get(uri) : table.findUnique(obj, owner);
            if (row != null) {
                merge(row.obj, obj);
                row.modified = now;
            } else {
                if (ownerUri != null && !"user".equals(table.name)) Json.put(obj, "user", ownerUri);
                row = table.put(obj, now, owner);
            }
            saved.add(Json.copy(row.obj));
        }
        return saved;
    }

    /** Copies the fields of update into target; resource_uri and the owner field stay. */
    static void merge(JSONObject target, JSONObject update) {
        Iterator<String> keys = update.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.equals("resource_uri") || key.equals("user")) continue;
            Json.put(target, key, update.opt(key));
        }
    }

    static List<JSONObject> objectsOf(List<Row> rows) {
        List<JSONObject> out = new ArrayList<>();
        for (Row row : rows) out.add(Json.copy(row.obj));
        return Collections.unmodifiableList(out);
    }
}
