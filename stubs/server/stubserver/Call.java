// Stand-in replacement of the app's server (not the original): one request as the handlers see it
// (path, parameters, raw body, headers, caller), and the reply they give.
package stubserver;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class Call {
    public final String method;
    /** The path without query, leading or doubled slashes: "member/getData". */
    public final String path;
    /** The body as sent: JSON, form-encoded (oauth/token, oauth/check_token) or a raw JSON array. */
    public final String body;
    /** Query and body parameters (a JSON object body, or form fields). */
    public final JSONObject params = new JSONObject();
    /** The body when it is a JSON array (member/electric/deleteList), else null. */
    public final JSONArray array;
    /** Request headers, names case-insensitive. */
    public final Map<String, String> headers;
    public final String remote;
    public final Store store;
    public final Settings settings;
    public final AppCrypto crypto;
    /** Set from a valid "Authorization: Basic" client credential. */
    boolean client;
    /** The Bearer token sent, if any; its record when this server issued it. */
    String bearer;
    Store.Token token;
    /** The signed-in member, for endpoints that need one. */
    Store.Member member;

    Call(String method, String rawPath, String query, String body, Map<String, String> headers, String remote, StubServer server) {
        this.method = method;
        this.path = rawPath.replaceAll("/+", "/").replaceAll("^/", "");
        this.body = body == null ? "" : body;
        this.headers = headers;
        this.remote = remote;
        this.store = server.store;
        this.settings = server.settings;
        this.crypto = server.crypto;
        addForm(query);
        String b = this.body.trim();
        JSONArray arr = null;
        try {
            if (b.startsWith("{")) {
                JSONObject o = new JSONObject(b);
                for (Iterator<String> it = o.keys(); it.hasNext(); ) {
                    String k = it.next();
                    set(params, k, o.get(k));
                }
            } else if (b.startsWith("[")) {
                arr = new JSONArray(b);
            } else {
                addForm(b);
            }
        } catch (Exception e) {
            throw Reply.error(9999, "資料格式錯誤");
        }
        this.array = arr;
    }

    private void addForm(String form) {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                set(params, decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
            }
        }
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    /** A parameter as trimmed text, "" when absent or null. */
    public String str(String key) {
        Object v = params.opt(key);
        return v == null || v == JSONObject.NULL ? "" : v.toString().trim();
    }

    public boolean has(String key) {
        return !str(key).isEmpty();
    }

    /** A parameter that must be there, else a 9999 reply naming it. */
    public String need(String key, String label) {
        String v = str(key);
        if (v.isEmpty()) {
            throw Reply.error(9999, label + "不得為空白");
        }
        return v;
    }

    /** The plain text of an encrypted parameter (password fields), or a 9999 reply. */
    public String secret(String key) {
        String plain = crypto.decrypt(str(key));
        if (plain == null) {
            throw Reply.error(9999, "資料解密失敗");
        }
        return plain;
    }

    public String header(String name) {
        String v = headers.get(name);
        return v == null ? "" : v.trim();
    }

    /** The part of the path after the prefix: "PAY" for "homeAnnouncement/cdn/maintain/PAY". */
    public String tail(String prefix) {
        return path.substring(prefix.length());
    }

    public Store.Member member() {
        return member;
    }

    public String bearer() {
        return bearer;
    }

    /** A JSON object of key, value, key, value... (a null value is kept as JSON null). */
    public static JSONObject obj(Object... keyValues) {
        JSONObject o = new JSONObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            set(o, (String) keyValues[i], keyValues[i + 1]);
        }
        return o;
    }

    /** JSONObject.put without its checked exception; null becomes JSON null. */
    public static JSONObject set(JSONObject o, String key, Object value) {
        try {
            return o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** The reply a handler gives: an HTTP status and a JSON body (or raw bytes: a file, a page). */
    public static final class Reply {
        public final int status;
        public final JSONObject body;
        /** Set for replies outside JSON, sent as they are with their content type and header lines. */
        public byte[] raw;
        public String contentType;
        public String[] headerLines = new String[0];

        private Reply(int status, JSONObject body) {
            this.status = status;
            this.body = body;
        }

        /** A reply of raw bytes (a PDF, an HTML page, a redirect) with extra "Name: value" header lines. */
        public static Reply raw(int status, String contentType, byte[] bytes, String... headerLines) {
            Reply r = new Reply(status, new JSONObject());
            r.raw = bytes;
            r.contentType = contentType;
            r.headerLines = headerLines;
            return r;
        }

        /** The app's envelope {"code", "message", "data"} with HTTP 200. */
        public static Reply code(int code, String message, Object data) {
            return new Reply(200, obj("code", code, "message", message, "data", data));
        }

        public static Reply ok(String message, Object data) {
            return code(1, message, data);
        }

        public static Reply ok(Object data) {
            return code(1, "成功", data);
        }

        /** A body outside the envelope (OAuth answers), with its HTTP status. */
        public static Reply json(int status, JSONObject body) {
            return new Reply(status, body);
        }

        public static Reply oauthError(int status, String error, String description) {
            return json(status, obj("error", error, "error_description", description));
        }

        /** Thrown to end a handler with an envelope answer: Reply.error(9999, "...") */
        public static Failure error(int code, String message) {
            return new Failure(code(code, message, null));
        }
    }

    /** Carries a reply out of a handler. */
    public static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;
        public final Reply reply;

        Failure(Reply reply) {
            super(reply.body.toString(), null, false, false);
            this.reply = reply;
        }
    }
}
