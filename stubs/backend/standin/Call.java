/*
 * Part of the stand-in backend (see Backend.java): one parsed request and what goes back with its
 * reply. Reads the query string and a body sent as JSON, urlencoded form or multipart/form-data
 * (text fields and file parts).
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Call {
    final String method;
    final String path;
    final byte[] body;
    final Map<String, String> query = new HashMap<>();
    final Map<String, String> fields = new HashMap<>();        // urlencoded or multipart text parts
    final Map<String, Store.Upload> files = new HashMap<>();   // multipart file parts, by part name
    JSONObject json = new JSONObject();                        // JSON body, empty if none
    String sessionId;                                          // PHPSESSID sent, or null
    Store.Account account;                                     // signed-in account, or null

    int status = 200;
    final List<String> setCookies = new ArrayList<>();

    private Call(String method, String path, byte[] body) {
        this.method = method;
        this.path = path;
        this.body = body;
    }

    /** A parameter from the JSON body, the form fields or the query string, in that order. */
    String str(String name) {
        if (json.has(name) && !json.isNull(name)) return json.optString(name);
        if (fields.containsKey(name)) return fields.get(name);
        return query.get(name);
    }

    /** Same as str, trimmed, with "" for missing. */
    String text(String name) {
        String v = str(name);
        return v == null ? "" : v.trim();
    }

    String bodyText() {
        return new String(body, StandardCharsets.UTF_8);
    }

    static Call parse(HttpExchange ex) throws IOException {
        byte[] body;
        try (InputStream in = ex.getRequestBody()) {
            body = in.readAllBytes();
        }
        Call c = new Call(ex.getRequestMethod(), ex.getRequestURI().getPath(), body);
        parseForm(ex.getRequestURI().getRawQuery(), c.query);

        String cookies = ex.getRequestHeaders().getFirst("Cookie");
        if (cookies != null) {
            for (String part : cookies.split(";")) {
                String[] kv = part.trim().split("=", 2);
                // The cookie value is kept exactly as sent. PHP would url-decode it when filling
                // $_COOKIE.
                if (kv.length == 2 && kv[0].equals("PHPSESSID")) c.sessionId = kv[1];
            }
        }

        String type = ex.getRequestHeaders().getFirst("Content-Type");
        type = type == null ? "" : type;
        String lower = type.toLowerCase();
        if (lower.startsWith("application/json")) {
            String text = c.bodyText().trim();
            if (!text.isEmpty()) {
                try {
                    c.json = new JSONObject(text);
                } catch (JSONException e) {
                    throw new IllegalArgumentException("The body is not a JSON object.");
                }
            }
        } else if (lower.startsWith("application/x-www-form-urlencoded")) {
            parseForm(c.bodyText(), c.fields);
        } else if (lower.startsWith("multipart/form-data")) {
            Matcher m = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(type);
            if (!m.find()) throw new IllegalArgumentException("Multipart body without a boundary.");
            parseMultipart(body, m.group(1), c.fields, c.files);
        }
        return c;
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            String[] kv = pair.split("=", 2);
            // A name such as ids[] stays a plain key here, and a name sent twice keeps only its
            // last value. PHP's own form parsing would build an array from bracketed names.
            into.put(decode(kv[0]), kv.length > 1 ? decode(kv[1]) : "");
        }
    }

    private static String decode(String s) {
        // A malformed escape, such as a lone % or %zz, makes URLDecoder throw
        // IllegalArgumentException here. PHP's urldecode leaves such characters as they are.
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static final Pattern NAME = Pattern.compile("\\bname=\"([^\"]*)\"");
    private static final Pattern FILENAME = Pattern.compile("\\bfilename=\"([^\"]*)\"");
    private static final Pattern PART_TYPE = Pattern.compile("(?im)^content-type:\\s*(\\S+)");

    private static void parseMultipart(byte[] body, String boundary,
                                       Map<String, String> fields, Map<String, Store.Upload> files) {
        byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
            start += 2;                                   // CRLF after the delimiter
            int next = indexOf(body, delim, start);
            if (next < 0) break;
            int end = next - 2;                           // CRLF before the next delimiter
            int headersEnd = indexOf(body, blank, start);
            if (headersEnd >= 0 && headersEnd + 4 <= end) {
                String headers = new String(body, start, headersEnd - start, StandardCharsets.UTF_8);
                byte[] content = Arrays.copyOfRange(body, headersEnd + 4, end);
                Matcher name = NAME.matcher(headers);
                if (name.find()) {
                    Matcher file = FILENAME.matcher(headers);
                    if (file.find()) {
                        Matcher t = PART_TYPE.matcher(headers);
                        String type = t.find() ? t.group(1) : "application/octet-stream";
                        files.put(name.group(1), new Store.Upload(file.group(1), type, content));
                    } else {
                        fields.put(name.group(1), new String(content, StandardCharsets.UTF_8));
                    }
                }
            }
            pos = next;
        }
    }

    private static int indexOf(byte[] hay, byte[] needle, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= hay.length - needle.length; i++) {
            for (int j = 0; j < needle.length; j++) {
                if (hay[i + j] != needle[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
