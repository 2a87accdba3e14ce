// Stand-in replacement of the app's server (not the original): the calls of the app's start -
// hello and its device integrity gate, the version check, announcements, maintenance notices,
// Play Integrity / App Check verification and the app's error logs.
package stubserver;

import static stubserver.Call.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class StartApi {
    static final String VERSION_CDN = "homeAnnouncement/cdn/checking/android/version/";
    static final String MAINTAIN = "homeAnnouncement/cdn/maintain/";

    private StartApi() {
    }

    static void register(StubServer s) {
        s.on("common/hello", Access.CLIENT, StartApi::hello);
        s.on("checking/android/version", Access.CLIENT, c -> version(c, c.str("version")));
        s.onPrefix(VERSION_CDN, Access.OPEN, c -> version(c, c.tail(VERSION_CDN)));
        s.on("announcement/home/v2", Access.CLIENT, StartApi::announcement);
        s.on("homeAnnouncement/cdn/bulletin", Access.OPEN, StartApi::announcement);
        s.on("homeAnnouncement/bulletin", Access.OPEN, StartApi::announcement);
        s.on("homeAnnouncement/cdn/imageCover", Access.OPEN, StartApi::imageCover);
        s.onPrefix(MAINTAIN, Access.OPEN, StartApi::maintain);
        s.on("homeAnnouncement/integrity/verify", Access.OPEN, StartApi::verifyIntegrity);
        s.on("homeAnnouncement/integrity/android/play-integrity/verify", Access.OPEN, StartApi::verifyIntegrity);
        s.on("common/tempLog", Access.CLIENT, c -> tempLog(c, 1));
        s.on("homeAnnouncement/tempLog", Access.OPEN, c -> tempLog(c, 10000));
    }

    /**
     * 1 when the device has passed the integrity check (its X-API-Key carries an integrity token
     * this server issued, or the device was verified), 4001 when it never was, 4002 when that
     * has run out. The app then verifies and says hello again.
     */
    static Reply hello(Call c) {
        long now = System.currentTimeMillis();
        Long until = c.store.integrityTokens.get(apiKeySubject(c));
        Long device = c.store.verifiedDevices.get(deviceKey(c));
        if (until == null && device == null) {
            return Reply.code(4001, "裝置尚未通過安全驗證，請稍後再試", null);
        }
        if (Math.max(until == null ? 0 : until, device == null ? 0 : device) < now) {
            return Reply.code(4002, "裝置安全驗證已逾期，請稍後再試", null);
        }
        return Reply.ok("hello", null);
    }

    /** data true when the app's versionCode is the current one or newer. */
    static Reply version(Call c, String versionCode) {
        String v = versionCode.replaceAll("[/?].*$", "");
        if (!v.matches("\\d{1,9}")) {
            return Reply.code(9999, "版本資訊錯誤", null);
        }
        boolean current = Integer.parseInt(v) >= c.settings.currentVersion;
        return Reply.ok(current ? "已是最新版本" : "請更新至最新版本", current);
    }

    /** The bulletin shown at login: the first announcement on now, or null when none is. */
    static Reply announcement(Call c) {
        for (JSONObject a : c.store.announcements) {
            if (Store.active(a)) {
                return Reply.ok(Store.shown(a));
            }
        }
        return Reply.ok(null);
    }

    static Reply imageCover(Call c) {
        JSONArray covers = new JSONArray();
        for (JSONObject cover : c.store.imageCovers) {
            if (Store.active(cover)) {
                covers.put(Store.shown(cover));
            }
        }
        return Reply.ok(covers);
    }

    /** A function's maintenance notice (type, content, interrupt...), or null when it is open. */
    static Reply maintain(Call c) {
        JSONObject m = c.store.maintenance.optJSONObject(c.tail(MAINTAIN));
        if (m == null || !Store.active(m)) {
            return Reply.ok(null);
        }
        JSONObject shown = Store.shown(m);
        if (!shown.has("interrupt")) {
            Call.set(shown, "interrupt", "N");
        }
        return Reply.ok(shown);
    }

    /**
     * Checks the Play Integrity (or App Check) stand-in token and answers 10000 with an integrity
     * token of this server, which the app then sends in X-API-Key; the device counts as verified.
     */
    static Reply verifyIntegrity(Call c) {
        boolean appCheck = "FIREBASE_APP_CHECK".equalsIgnoreCase(c.header("X-Integrity-Type"))
                || (c.header("X-Play-Integrity").isEmpty() && !c.header("X-Firebase-AppCheck").isEmpty());
        String token = signed(c, appCheck ? "X-Firebase-AppCheck" : "X-Play-Integrity");
        if (token.isEmpty()) {
            token = c.has("integrityToken") ? c.str("integrityToken") : c.str("token");
        }
        if (token.isEmpty() && c.bearer() != null && c.token == null) {
            token = c.bearer();   // the app passes the token where an access token would go
        }
        if (token.isEmpty()) {
            return Reply.code(10001, "未提供完整性權杖", null);
        }
        String problem = c.crypto.integrityProblem(token, appCheck, System.currentTimeMillis());
        if (problem != null) {
            return Reply.code(10002, problem, null);
        }
        long until = System.currentTimeMillis() + c.settings.integritySeconds * 1000;
        String issued = "it" + AppCrypto.randomHex(24);
        c.store.integrityTokens.put(issued, until);
        c.store.verifiedDevices.put(deviceKey(c), until);
        return Reply.code(10000, "驗證成功", obj("integrityToken", issued));
    }

    static Reply tempLog(Call c, int code) {
        JSONObject entry = obj("time", Store.now(), "path", c.path, "device", deviceKey(c), "log", c.params);
        c.store.logs.add(entry);
        System.out.println("[stubserver] app log " + c.str("phoneNo") + ": " + c.str("logContent"));
        return Reply.code(code, "成功", null);
    }

    /**
     * The value of a signed header "<value>@<epoch seconds>" (encrypted like the app's fields,
     * or plain), without the seconds; "" when absent.
     */
    static String signed(Call c, String header) {
        String v = c.header(header);
        if (v.isEmpty()) {
            return "";
        }
        String plain = c.crypto.decrypt(v);
        if (plain == null) {
            plain = v;
        }
        int at = plain.lastIndexOf('@');
        return at > 0 && plain.substring(at + 1).matches("\\d+") ? plain.substring(0, at) : plain;
    }

    /** What X-API-Key signs: the integrity token this server issued, or else the install id. */
    static String apiKeySubject(Call c) {
        return signed(c, "X-API-Key");
    }

    /** The device: its install id (X-Install-Id, or what X-API-Key signs), else its address. */
    static String deviceKey(Call c) {
        String id = c.header("X-Install-Id");
        if (id.isEmpty() && !c.store.integrityTokens.containsKey(apiKeySubject(c))) {
            id = apiKeySubject(c);
        }
        return id.isEmpty() ? "addr:" + c.remote : "install:" + id;
    }
}
