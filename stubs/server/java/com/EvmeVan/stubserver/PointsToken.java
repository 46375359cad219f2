// Stand-in for the backend's check of the app's points tokens: HS256 JWTs that PointsSystem signs
// with jjwt 0.9 using Base64(R.string.ltg_property_regex) as the base64 key, so the HMAC key is
// the raw bytes of that string resource, which is read here from the app's res/values*/*.xml.
package com.EvmeVan.stubserver;

import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.parsers.DocumentBuilderFactory;

public final class PointsToken {
    private PointsToken() {
    }

    static final String KEY_RESOURCE = "ltg_property_regex";

    /** Signs a JSON payload as the app does (HS256, base64url without padding); for tests. */
    public static String signHs256(String payloadJson, byte[] key) {
        String header = b64(("{\"alg\":\"HS256\"}").getBytes(StandardCharsets.UTF_8));
        String body = b64(payloadJson.getBytes(StandardCharsets.UTF_8));
        return header + "." + body + "." + b64(hmac(key, header + "." + body));
    }

    /** The payload of a valid HS256 token; IllegalArgumentException says what is wrong. */
    static JSONObject verifyHs256(String token, byte[] key) {
        String[] parts = token.trim().split("\\.", -1);
        if (parts.length != 3) throw new IllegalArgumentException("not a JWS compact token");
        try {
            JSONObject header = new JSONObject(new String(unb64(parts[0]), StandardCharsets.UTF_8));
            if (!"HS256".equals(Json.str(header, "alg"))) {
                throw new IllegalArgumentException("alg must be HS256, not " + Json.str(header, "alg"));
            }
            byte[] expected = hmac(key, parts[0] + "." + parts[1]);
            if (!MessageDigest.isEqual(expected, unb64(parts[2]))) {
                throw new IllegalArgumentException("bad signature");
            }
            return new JSONObject(new String(unb64(parts[1]), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IllegalArgumentException("malformed JSON in token");
        }
    }

    private static byte[] hmac(byte[] key, String data) {
        if (key == null || key.length == 0) throw new IllegalArgumentException("no signing key");
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.US_ASCII));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static byte[] unb64(String text) {
        return Base64.getUrlDecoder().decode(text); // throws IllegalArgumentException when bad
    }

    /**
     * The value of the string resource ltg_property_regex as the app sees it, from
     * <resDir>/values/*.xml first, then the other values-* folders; null when none defines it.
     */
    static String readKeyResource(File resDir) {
        File[] dirs = resDir.listFiles();
        if (dirs == null) return null;
        Arrays.sort(dirs);
        for (File dir : dirs) {
            if (!dir.isDirectory() || !dir.getName().startsWith("values")) continue;
            File[] files = dir.listFiles();
            if (files == null) continue;
            Arrays.sort(files);
            for (File file : files) {
                if (!file.getName().endsWith(".xml")) continue;
                String value = findString(file, KEY_RESOURCE);
                if (value != null) return value;
            }
        }
        return null;
    }

    private static String findString(File xml, String name) {
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            NodeList strings = f.newDocumentBuilder().parse(xml).getElementsByTagName("string");
            for (int i = 0; i < strings.getLength(); i++) {
                Element e = (Element) strings.item(i);
                if (name.equals(e.getAttribute("name"))) return androidString(e.getTextContent());
            }
        } catch (Exception e) {
            // a file being written or not a resources file: skip it
        }
        return null;
    }

    /**
     * Applies aapt's rules for string resources: backslash escapes (\n, \t, backslash-u with 4 hex digits, \' \" \\ \@
     * \?), double quotes removed and keeping the whitespace they enclose, other whitespace runs
     * collapsed to one space and trimmed at both ends.
     */
    static String androidString(String raw) {
        StringBuilder sb = new StringBuilder();
        boolean quoted = false;
        boolean pendingSpace = false; // an unquoted whitespace run, written only if text follows
        for (int i = 0; i < raw.length(); i++) {
            char c = raw.charAt(i);
            if (c == '"') {
                quoted = !quoted;
                continue;
            }
            if (!quoted && Character.isWhitespace(c)) {
                pendingSpace = sb.length() > 0;
                continue;
            }
            if (pendingSpace) sb.append(' ');
            pendingSpace = false;
            if (c == '\\' && i + 1 < raw.length()) {
                char n = raw.charAt(++i);
                if (n == 'n') sb.append('\n');
                else if (n == 't') sb.append('\t');
                else if (n == 'u' && i + 4 < raw.length()) {
                    sb.append((char) Integer.parseInt(raw.substring(i + 1, i + 5), 16));
                    i += 4;
                } else sb.append(n);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
