// Stand-in replacement of the app's server (not the original): push messages - a member's own
// messages (list, read, delete), the group pushes sent to every member, and their types.
package stubserver;

import static stubserver.Call.obj;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class MessageApi {
    /** The type code that stands for every type (the first entry of push/type). */
    static final String ALL = "全部";
    static final String GROUP_CDN = "homeAnnouncement/cdn/groupPush/get/";

    private MessageApi() {
    }

    static void register(StubServer s) {
        s.on("push/type", Access.MEMBER, c -> Reply.ok(new JSONArray(c.store.pushTypes)));
        s.on("push/list", Access.MEMBER, MessageApi::list);
        s.on("push/unreadCount", Access.MEMBER, MessageApi::unreadCount);
        s.on("push/updateReadStatus", Access.MEMBER, MessageApi::updateReadStatus);
        s.on("push/updateAllReadStatus", Access.MEMBER, MessageApi::updateAllReadStatus);
        s.on("push/deleteAll", Access.MEMBER, MessageApi::deleteAll);
        s.on("push/deleteList", Access.MEMBER, MessageApi::deleteList);
        s.on("push/msg", Access.CLIENT, MessageApi::msg);
        s.onPrefix(GROUP_CDN, Access.OPEN, MessageApi::groupPush);
    }

    /** The member's own messages, newest first. */
    private static List<JSONObject> own(Call c) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject p : c.store.pushes) {
            if (c.member().userID.equals(p.optString("userID"))) {
                list.add(p);
            }
        }
        list.sort((a, b) -> b.optString("pushDate").compareTo(a.optString("pushDate")));
        return list;
    }

    private static boolean ofType(JSONObject p, String typeCode) {
        return typeCode.isEmpty() || ALL.equals(typeCode) || typeCode.equals(p.optString("typeCode"));
    }

    private static String typeName(Call c, String typeCode) {
        for (JSONObject t : c.store.pushTypes) {
            if (typeCode.equals(t.optString("typeCode"))) {
                return t.optString("typeName");
            }
        }
        return "";
    }

    /** One list entry: a member's message, or a group push (its groupPushID set; read state kept by the app). */
    private static JSONObject item(Call c, JSONObject p, boolean group) {
        JSONObject o = obj("pushID", p.optString("pushID"),
                "groupPushID", group ? p.optString("groupPushID") : "",
                "typeCode", p.optString("typeCode"),
                "typeName", typeName(c, p.optString("typeCode")),
                "title", p.optString("title"),
                "pushTitle", p.optString("pushTitle"),
                "pushContent", p.optString("pushContent"),
                "pushDate", p.optString("pushDate"),
                "readStatus", group ? "0" : p.optString("readStatus", "0"),
                "payFlag", p.optString("payFlag", "0"),
                "applyNo", p.optString("applyNo"),
                "custNo", p.optString("custNo"),
                "showCheck", p.optString("showCheck"),
                "image", p.optString("image"));
        Call.set(o, "pid", o.optString("pushID"));
        return o;
    }

    /**
     * One page of the member's messages of a type, with the group pushes sent since the member
     * joined (createDatetime), newest first.
     */
    static Reply list(Call c) {
        String type = c.str("typeCode");
        String since = c.has("createDatetime") ? c.str("createDatetime") : c.member().createDatetime;
        List<JSONObject> all = new ArrayList<>();
        for (JSONObject p : own(c)) {
            if (ofType(p, type)) {
                all.add(item(c, p, false));
            }
        }
        for (JSONObject g : c.store.groupPushes) {
            if (ofType(g, type) && g.optString("pushDate").compareTo(since) >= 0) {
                all.add(item(c, g, true));
            }
        }
        all.sort((a, b) -> b.optString("pushDate").compareTo(a.optString("pushDate")));
        int page = Math.max(1, parse(c.str("page"), 1));
        int per = Math.max(1, parse(c.str("perPage"), 100));
        JSONArray data = new JSONArray();
        for (int i = (page - 1) * per; i < Math.min(all.size(), page * per); i++) {
            data.put(all.get(i));
        }
        return Reply.ok(data);
    }

    static Reply unreadCount(Call c) {
        int n = 0;
        for (JSONObject p : own(c)) {
            if (!"1".equals(p.optString("readStatus"))) {
                n++;
            }
        }
        return Reply.ok(n);
    }

    private static JSONObject ownMessage(Call c, String pushID) {
        for (JSONObject p : own(c)) {
            if (pushID.equals(p.optString("pushID"))) {
                return p;
            }
        }
        return null;
    }

    static Reply updateReadStatus(Call c) {
        String id = c.need("pushID", "訊息編號");
        JSONObject p = ownMessage(c, id);
        if (p == null) {
            // group pushes are read on the device only
            for (JSONObject g : c.store.groupPushes) {
                if (id.equals(g.optString("pushID"))) {
                    return Reply.ok(obj("pushID", id));
                }
            }
            return Reply.code(9999, "查無此訊息", null);
        }
        Call.set(p, "readStatus", "1");
        return Reply.ok(obj("pushID", id));
    }

    static Reply updateAllReadStatus(Call c) {
        for (JSONObject p : own(c)) {
            if (ofType(p, c.str("typeCode"))) {
                Call.set(p, "readStatus", "1");
            }
        }
        return Reply.ok(null);
    }

    static Reply deleteAll(Call c) {
        String type = c.str("typeCode");
        for (Iterator<JSONObject> it = c.store.pushes.iterator(); it.hasNext(); ) {
            JSONObject p = it.next();
            if (c.member().userID.equals(p.optString("userID")) && ofType(p, type)) {
                it.remove();
            }
        }
        return Reply.ok(null);
    }

    /** pushIDList: the ids of the member's own messages to delete. */
    static Reply deleteList(Call c) {
        JSONArray ids = c.params.optJSONArray("pushIDList");
        if (ids == null || ids.length() == 0) {
            return Reply.code(9999, "請至少勾選一筆訊息", null);
        }
        List<String> remove = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            remove.add(ids.optString(i));
        }
        c.store.pushes.removeIf(p -> c.member().userID.equals(p.optString("userID")) && remove.contains(p.optString("pushID")));
        return Reply.ok(null);
    }

    private static JSONObject group(Call c, String id) {
        for (JSONObject g : c.store.groupPushes) {
            if (id.equals(g.optString("groupPushID"))) {
                return g;
            }
        }
        return null;
    }

    private static JSONObject detail(JSONObject p) {
        return obj("pushTitle", p.optString("pushTitle"), "pushDate", p.optString("pushDate"),
                "pushContent", p.optString("pushContent"), "image", p.optString("image"));
    }

    /** A group push as the CDN serves it (path: its id); 9999 when there is none such. */
    static Reply groupPush(Call c) {
        JSONObject g = group(c, c.tail(GROUP_CDN).replaceAll("[/?].*$", ""));
        return g == null ? Reply.code(9999, "查無此訊息", null) : Reply.ok(detail(g));
    }

    /** One message by the pid of a notification: a group push ("g12") or a member's message. */
    static Reply msg(Call c) {
        String id = c.need("pushID", "訊息編號");
        JSONObject p = id.startsWith("g") ? group(c, id.substring(1)) : null;
        for (int i = 0; p == null && i < c.store.pushes.size(); i++) {
            if (id.equals(c.store.pushes.get(i).optString("pushID"))) {
                p = c.store.pushes.get(i);
            }
        }
        return p == null ? Reply.code(9999, "查無此訊息", null) : Reply.ok(detail(p));
    }

    static int parse(String s, int orElse) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return orElse;
        }
    }
}
