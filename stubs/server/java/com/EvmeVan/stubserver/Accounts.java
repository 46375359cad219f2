// Stand-in for the app backend's accounts: sign-up (POST user/), utilities/login/,
// utilities/reset-password/ (with no key: forgot password), socialauthentication/ (Facebook /
// Google sign-in, where the access token given is the person's identity), the "ApiKey <email>:<key>" check, users' points
// (user/update-points) and the leaderboard.
package com.EvmeVan.stubserver;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class Accounts {
    static final class Account {
        final int id;
        String email;
        String password; // null: signed up through a social network, no password login
        final String apiKey;
        long points;

        Account(int id, String email, String password, String apiKey) {
            this.id = id;
            this.email = email;
            this.password = password;
            this.apiKey = apiKey;
        }

        String uri() {
            return "/api/v1/user/" + id + "/";
        }
    }

    static final String EMAIL_TAKEN = "User with this email already exists.";
    static final String EMAIL_INVALID = "Invalid email address. Enter a valid email address.";
    static final String REQUIRED = "This field is required.";

    private final Tables tables;
    private final Map<String, Account> byEmail = new LinkedHashMap<>(); // lower-cased email
    private final Map<Integer, Account> byId = new HashMap<>();
    /** "backend|access_token" -> account id, and -> the email that network knows for it. */
    private final Map<String, Integer> socialLinks = new HashMap<>();
    private final Map<String, String> socialEmails = new HashMap<>();

    Accounts(Tables tables) {
        this.tables = tables;
    }

    static boolean validEmail(String email) {
        return email != null && email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");
    }

    Account byEmail(String email) {
        return email == null ? null : byEmail.get(email.trim().toLowerCase());
    }

    Account byId(int id) {
        return byId.get(id);
    }

    List<Account> all() {
        return new ArrayList<>(byId.values());
    }

    /** The account named by a valid ApiKey header, or null. */
    Account authenticate(Request req) {
        String[] cred = req.apiKeyCredentials();
        if (cred == null) return null;
        Account a = byEmail(cred[0]);
        return a != null && a.apiKey.equals(cred[1]) ? a : null;
    }

    /** As authenticate, but a missing or wrong key ends the request with 401. */
    Account require(Request req) {
        Account a = authenticate(req);
        if (a == null) throw new Request.Fail(401, Request.error("Valid 'Authorization: ApiKey <email>:<key>' required."));
        return a;
    }

    /**
     * Creates an account and its user row. The row takes the profile fields given (minus
     * password / api_key) plus email, uuid, resource_uri and creation_date.
     */
    Account create(String email, String password, JSONObject profile) {
        Tables.Table users = tables.get("user");
        String cleanEmail = email.trim();
        Account a = new Account(users.nextId, cleanEmail, password, Json.randomHex(40));
        JSONObject row = profile == null ? new JSONObject() : Json.copy(profile);
        row.remove("password");
        row.remove("api_key");
        row.remove("resource_uri");
        Json.put(row, "email", cleanEmail);
        if (Json.isBlank(Json.str(row, "uuid"))) Json.put(row, "uuid", Json.randomHex(32));
        Json.put(row, "creation_date", Json.isoUtc(System.currentTimeMillis()));
        Json.put(row, "resource_uri", a.uri());
        users.put(row, System.currentTimeMillis(), a.id);
        byEmail.put(cleanEmail.toLowerCase(), a);
        byId.put(a.id, a);
        return a;
    }

    JSONObject userRow(Account a) {
        return tables.get("user").rows.get(a.uri()).obj;
    }

    /** POST user/ (and POST user): sign-up. Errors as EmailSignupFragment reads them. */
    JSONObject signUp(JSONObject body) {
        String email = Json.str(body, "email");
        if (Json.isBlank(email)) throw signUpError("email", REQUIRED);
        if (!validEmail(email.trim())) throw signUpError("email", EMAIL_INVALID);
        if (byEmail(email) != null) throw signUpError("email", EMAIL_TAKEN);
        String password = Json.str(body, "password");
        if (body.has("password") && Json.isBlank(password)) throw signUpError("password", REQUIRED);
        Account a = create(email, password, body);
        JSONObject reply = Json.copy(userRow(a));
        Json.put(reply, "api_key", a.apiKey);
        return reply;
    }

    private static Request.Fail signUpError(String field, String message) {
        JSONObject errors = Json.obj(field, new JSONArray().put(message));
        return new Request.Fail(400, Json.obj("user", errors).toString());
    }

    /** POST utilities/login/: {"user": <resource_uri>, "api_key"}; errors {"status": ...}. */
    JSONObject login(JSONObject body) {
        String email = Json.str(body, "email");
        String password = Json.str(body, "password");
        if (email == null || !validEmail(email.trim())) {
            throw new Request.Fail(400, Json.obj("status", "signInInvalidEmail").toString());
        }
        Account a = byEmail(email);
        if (a == null || a.password == null || !a.password.equals(password)) {
            throw new Request.Fail(401, Json.obj("status", "signInIncorrectEmailOrPassword").toString());
        }
        return Json.obj("status", "signInSuccess", "user", a.uri(), "api_key", a.apiKey);
    }

    /** POST utilities/reset-password/ (authenticated): sets the new password. */
    JSONObject resetPassword(Account a, JSONObject body) {
        String password = Json.str(body, "password");
        if (Json.isBlank(password)) {
            throw new Request.Fail(400, Json.obj("status", "resetPasswordInvalidPassword",
                    "password", new JSONArray().put(REQUIRED)).toString());
        }
        a.password = password;
        return Json.obj("status", "passwordChanged", "user", a.uri());
    }

    /** POST utilities/reset-password/ without a key: forgot password, accepted for a known email. */
    JSONObject forgotPassword(JSONObject body) {
        Account a = byEmail(Json.str(body, "email"));
        if (a == null) throw new Request.Fail(400, Json.obj("status", "resetPasswordInvalidEmail").toString());
        return Json.obj("status", "resetPasswordEmailSent");
    }

    void setSocialEmail(String backend, String accessToken, String email) {
        socialEmails.put(backend + "|" + accessToken, email);
    }

    /**
     * POST socialauthentication/ {backend, access_token, device_uuid[, email]}. The token is the
     * person's identity: a token seen before logs its account in; a new one signs up with the
     * email sent, else the email the network knows for it (setSocialEmail); with neither the reply
     * is the plain text "EmailMissing". An email that already has an account can't be taken.
     */
    Reply social(JSONObject body) {
        String backend = Json.str(body, "backend");
        if (!"facebook".equals(backend) && !"google-plus".equals(backend)) {
            throw new Request.Fail(400, Request.error("Unknown backend: " + backend));
        }
        String token = Json.str(body, "access_token");
        if (Json.isBlank(token)) throw new Request.Fail(400, Request.error("access_token is required."));
        String key = backend + "|" + token;

        Integer linked = socialLinks.get(key);
        if (linked != null) return new Reply(200, socialReply(byId.get(linked), false));

        String email = Json.str(body, "email");
        if (Json.isBlank(email)) email = socialEmails.get(key);
        if (Json.isBlank(email)) throw new Request.Fail(400, "EmailMissing");
        email = email.trim();
        if (!validEmail(email)) throw emailError(EMAIL_INVALID);
        if (byEmail(email) != null) throw emailError(EMAIL_TAKEN);

        JSONObject profile = new JSONObject();
        Json.put(profile, "device_uuid", Json.str(body, "device_uuid"));
        Account a = create(email, null, profile);
        socialLinks.put(key, a.id);
        return new Reply(201, socialReply(a, true));
    }

    private static Request.Fail emailError(String message) {
        return new Request.Fail(400, Json.obj("email", new JSONArray().put(message)).toString());
    }

    private JSONObject socialReply(Account a, boolean isNew) {
        return Json.obj("user", a.uri(), "username", a.email, "api_key", a.apiKey,
                "is_new", isNew, "uuid", Json.str(userRow(a), "uuid"));
    }

    /** PATCH user/<id>: a changed email moves the login too, unless another account has it. */
    void onUserPatched(Account a, JSONObject update) {
        String email = Json.str(update, "email");
        if (email == null || email.trim().equalsIgnoreCase(a.email)) return;
        if (!validEmail(email.trim())) throw signUpError("email", EMAIL_INVALID);
        if (byEmail(email) != null) throw signUpError("email", EMAIL_TAKEN);
        byEmail.remove(a.email.toLowerCase());
        a.email = email.trim();
        byEmail.put(a.email.toLowerCase(), a);
    }

    /**
     * POST user/update-points {"token": JWT}: the HS256 token (signed with the app's key) carries
     * {"user": <id>, "points": <total>}. The total is what PointsSystem computed from all the
     * user's audits, so it replaces the stored points.
     */
    JSONObject updatePoints(Account a, JSONObject body, byte[] key) {
        String token = Json.str(body, "token");
        if (Json.isBlank(token)) throw new Request.Fail(400, Request.error("token is required."));
        JSONObject payload;
        try {
            payload = PointsToken.verifyHs256(token, key);
        } catch (IllegalArgumentException e) {
            throw new Request.Fail(400, Request.error("Invalid token: " + e.getMessage()));
        }
        String user = Json.str(payload, "user");
        if (user == null || Tables.parseId(user) != a.id) {
            throw new Request.Fail(403, Request.error("The token is not for the authenticated user."));
        }
        Object points = payload.opt("points");
        if (!(points instanceof Number) || ((Number) points).longValue() < 0) {
            throw new Request.Fail(400, Request.error("points must be a non-negative number."));
        }
        a.points = ((Number) points).longValue();
        return Json.obj("user", a.uri(), "points", a.points);
    }

    /**
     * GET leaderboard: users ranked by points (then by id), optionally only those whose city
     * matches (case-insensitive) or who have a userschool row for one of schools__in (active only
     * with userschool__is_active=1). Positions count within the filtered list.
     */
    JSONObject leaderboard(Map<String, String> query) {
        String city = query.get("city");
        Set<Integer> schoolMembers = null;
        if (query.containsKey("schools__in")) {
            schoolMembers = new HashSet<>();
            String active = query.get("userschool__is_active");
            for (Tables.Row row : tables.get("userschool").rows.values()) {
                if (active != null && !Json.matches(row.obj.opt("is_active"), active)) continue;
                for (String id : query.get("schools__in").split(",")) {
                    if (!id.isEmpty() && Json.matches(row.obj.opt("school"), id.trim())) schoolMembers.add(row.owner);
                }
            }
        }
        List<Account> ranked = new ArrayList<>();
        for (Account a : byId.values()) {
            if (city != null && !city.trim().equalsIgnoreCase(String.valueOf(Json.str(userRow(a), "city")).trim())) continue;
            if (schoolMembers != null && !schoolMembers.contains(a.id)) continue;
            ranked.add(a);
        }
        Collections.sort(ranked, new Comparator<Account>() {
            @Override
            public int compare(Account x, Account y) {
                return x.points != y.points ? Long.compare(y.points, x.points) : Integer.compare(x.id, y.id);
            }
        });
        List<Tables.Row> rows = new ArrayList<>();
        for (int i = 0; i < ranked.size(); i++) {
            Account a = ranked.get(i);
            JSONObject u = userRow(a);
            JSONObject entry = Json.obj("id", a.id, "resource_uri", a.uri(), "position", i + 1,
                    "points", String.valueOf(a.points));
            for (String f : new String[]{"first_name", "last_name", "nickname", "avatar", "city"}) {
                Json.put(entry, f, Json.str(u, f));
            }
            rows.add(new Tables.Row(entry, 0, 0));
        }
        Map<String, String> paging = new HashMap<>();
        paging.put("offset", query.containsKey("offset") ? query.get("offset") : "0");
        paging.put("limit", query.containsKey("limit") ? query.get("limit") : "0");
        return Tables.page(rows, paging, "/api/v1/leaderboard/", null);
    }

    /** A status and body for handlers that answer more than one status. */
    static final class Reply {
        final int status;
        final JSONObject body;

        Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }
    }
}
