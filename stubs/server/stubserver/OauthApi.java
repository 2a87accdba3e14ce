// Stand-in replacement of the app's server (not the original): the OAuth calls - login with the
// member's phone and encrypted password, refresh, token check, logout, token for another client.
// Errors come as OAuth answers {"error", "error_description"} with HTTP 400/401, which the login
// screen shows.
package stubserver;

import static stubserver.Call.obj;

import org.json.JSONArray;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class OauthApi {
    private OauthApi() {
    }

    static void register(StubServer s) {
        s.on("oauth/token", Access.OPEN, OauthApi::token);
        s.on("oauth/check_token", Access.OPEN, OauthApi::checkToken);
        s.on("oauth/revoke-token", Access.OPEN, OauthApi::revoke);
        s.on("oauth/other-client-token", Access.OPEN, OauthApi::otherClientToken);
    }

    private static Reply badClient() {
        return Reply.oauthError(401, "unauthorized", "用戶端認證失敗");
    }

    /** grant_type=password (username, encrypted password, device_id, appVersion) or refresh_token. */
    static Reply token(Call c) {
        if (!c.client) {
            return badClient();
        }
        String grant = c.str("grant_type");
        Store.Member m;
        if ("password".equals(grant)) {
            m = c.store.member(c.str("username"));
            String password = c.crypto.decrypt(c.str("password"));
            if (m == null || !m.passwordMatches(password)) {
                return Reply.oauthError(400, "invalid_grant", "帳號或密碼錯誤");
            }
            m.lastLogin = obj("time", Store.now(), "device_id", c.str("device_id"), "appVersion", c.str("appVersion"));
        } else if ("refresh_token".equals(grant)) {
            Store.Token old = c.store.refreshTokens.get(c.str("refresh_token"));
            if (old == null || old.refreshExpiresAt < System.currentTimeMillis()) {
                return Reply.oauthError(400, "invalid_grant", "Invalid refresh token");
            }
            c.store.revoke(old);
            m = c.store.member(old.userID);
        } else {
            return Reply.oauthError(400, "unsupported_grant_type", "Unsupported grant type: " + grant);
        }
        Reply reply = tokenReply(c, c.store.issueToken(m.userID, c.settings.clientId(), c.settings), m);
        if ("password".equals(grant) && m.passwordReminder) {
            Call.set(reply.body, "alert", "為保障帳戶安全，建議您修改密碼。");
        }
        return reply;
    }

    private static Reply tokenReply(Call c, Store.Token t, Store.Member m) {
        return Reply.json(200, obj("access_token", t.access,
                "token_type", "bearer",
                "refresh_token", t.refresh,
                "expires_in", c.settings.accessTokenSeconds,
                "scope", "tpec",
                "username", m.userID));
    }

    /** token=<access token>: its expiry (exp, epoch seconds), or an error. */
    static Reply checkToken(Call c) {
        if (!c.client && c.token == null) {
            return badClient();
        }
        Store.Token t = c.store.tokens.get(c.str("token"));
        if (t == null) {
            return Reply.oauthError(400, "invalid_token", "Token was not recognised");
        }
        if (t.expiresAt < System.currentTimeMillis()) {
            return Reply.oauthError(400, "invalid_token", "Token has expired");
        }
        return Reply.json(200, obj("active", true,
                "exp", t.expiresAt / 1000,
                "user_name", t.userID,
                "client_id", t.client,
                "scope", new JSONArray().put("tpec")));
    }

    /** Logout: the Bearer token and its refresh token stop working. */
    static Reply revoke(Call c) {
        if (c.token == null) {
            return Reply.json(401, obj("error", "invalid_token", "rtnMsg", "token失效"));
        }
        c.store.revoke(c.token);
        return Reply.ok("登出成功", null);
    }

    /** A token for another client (targetClient) for the member of the Bearer token. */
    static Reply otherClientToken(Call c) {
        if (c.token == null || c.token.expiresAt < System.currentTimeMillis()) {
            return Reply.oauthError(401, "invalid_token", "token失效");
        }
        String target = c.str("targetClient");
        if (target.isEmpty()) {
            return Reply.oauthError(400, "invalid_request", "targetClient不得為空白");
        }
        Store.Member m = c.store.member(c.token.userID);
        return tokenReply(c, c.store.issueToken(m.userID, target, c.settings), m);
    }
}
