// Stand-in helpers for the app's Tastypie backend: the small JSON, date and resource-URI rules
// that backend follows (ISO UTC dates, "/api/v1/<resource>/<id>/" ids, filter value matching).
package com.EvmeVan.stubserver;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Json {
    private Json() {
    }

    private static final SecureRandom RANDOM = new SecureRandom();

    /** Builds {k1: v1, k2: v2, ...}; a null value leaves the key out. */
    static JSONObject obj(Object... keysAndValues) {
        JSONObject o = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                o.put((String) keysAndValues[i], keysAndValues[i + 1]);
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return o;
    }

    static void put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    static JSONObject copy(JSONObject o) {
        try {
            return new JSONObject(o.toString());
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The string value of a key, or null when it is missing or JSON null. */
    static String str(JSONObject o, String key) {
        if (o == null || !o.has(key) || o.isNull(key)) return null;
        return String.valueOf(o.opt(key));
    }

    static boolean isBlank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** "/api/v1/school/12/" -> "12"; a value without '/' is returned as it is. */
    static String lastSegment(String uri) {
        String t = Request.trimSlashes(uri);
        int slash = t.lastIndexOf('/');
        return slash < 0 ? t : t.substring(slash + 1);
    }

    /**
     * Whether a stored field value equals a filter value from a query string: references
     * ("/api/..." URIs) compare by their last path segment (or whole), booleans accept 1/0 and
     * true/false, everything else compares as text.
     */
    static boolean matches(Object stored, String wanted) {
        if (stored == null || stored == JSONObject.NULL) return false;
        if (stored instanceof Boolean) {
            boolean w = "1".equals(wanted) || "true".equalsIgnoreCase(wanted);
            boolean known = w || "0".equals(wanted) || "false".equalsIgnoreCase(wanted);
            return known && (Boolean) stored == w;
        }
        String s = String.valueOf(stored);
        if (s.startsWith("/api/")) return s.equals(wanted) || lastSegment(s).equals(lastSegment(wanted));
        if (stored instanceof Number && wanted.matches("-?\\d+(\\.\\d+)?")) {
            return Double.parseDouble(s) == Double.parseDouble(wanted);
        }
        return s.equals(wanted);
    }

    static String randomHex(int chars) {
        StringBuilder sb = new StringBuilder(chars);
        while (sb.length() < chars) sb.append(Integer.toHexString(RANDOM.nextInt(16)));
        return sb.toString();
    }

    // ---- dates ----

    /** Now (or the given instant) as the backend writes it: yyyy-MM-dd'T'HH:mm:ss.SSS'Z', UTC. */
    static String isoUtc(long millis) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date(millis));
    }

    private static final Pattern ISO = Pattern.compile(
            "(\\d{4})-(\\d{2})-(\\d{2})(?:[T ](\\d{2}):(\\d{2})(?::(\\d{2})(?:[.,](\\d{1,9}))?)?)?"
                    + "\\s*(Z|z|[+\\- ]\\d{2}:?\\d{2})?");

    /**
     * Parses the date forms the app sends and stores: a date alone, date and time with optional
     * seconds, fraction and zone ("Z", "+02:00", "+0200"). No zone means UTC. A '+' turned into a
     * space by URL decoding is read as '+'. Returns null when the text is not such a date.
     */
    static Long parseDate(String text) {
        if (text == null) return null;
        Matcher m = ISO.matcher(text.trim());
        if (!m.matches()) return null;
        java.util.Calendar c = java.util.Calendar.getInstance(TimeZone.getTimeZone("UTC"), Locale.US);
        c.clear();
        c.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                m.group(4) == null ? 0 : Integer.parseInt(m.group(4)),
                m.group(5) == null ? 0 : Integer.parseInt(m.group(5)),
                m.group(6) == null ? 0 : Integer.parseInt(m.group(6)));
        long millis = c.getTimeInMillis();
        if (m.group(7) != null) millis += Integer.parseInt((m.group(7) + "00").substring(0, 3));
        String zone = m.group(8);
        if (zone != null && !zone.equalsIgnoreCase("Z")) {
            String digits = zone.substring(1).replace(":", "");
            int offset = Integer.parseInt(digits.substring(0, 2)) * 60 + Integer.parseInt(digits.substring(2));
            millis -= (zone.charAt(0) == '-' ? -1 : 1) * offset * 60_000L;
        }
        return millis;
    }
}
