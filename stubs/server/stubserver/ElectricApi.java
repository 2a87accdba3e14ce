// Stand-in replacement of the app's server (not the original): a member's electricity numbers -
// add (checked against the utility's accounts), list, delete, nickname, notices, and authorizing
// a verified number to other members.
package stubserver;

import static stubserver.Call.obj;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class ElectricApi {
    private ElectricApi() {
    }

    static void register(StubServer s) {
        s.on("member/electric/v2/add", Access.MEMBER, ElectricApi::add);
        s.on("member/electric/deleteList", Access.MEMBER, ElectricApi::deleteList);
        s.on("member/electric/v2/updateNickname", Access.MEMBER, ElectricApi::updateNickname);
        s.on("member/electric/v2/updateNotifyLimit", Access.MEMBER, c -> updateNotify(c, "notifyLimit"));
        s.on("member/electric/v2/updateNotifyBillBudge", Access.MEMBER, c -> updateNotify(c, "notifyBillBudget"));
        s.on("member/electric/authorizeTo", Access.MEMBER, ElectricApi::authorizeTo);
        s.on("member/electric/cancelAuthorizeTo", Access.MEMBER, ElectricApi::cancelAuthorizeTo);
        s.on("member/electric/getAuthorizeToList", Access.MEMBER, ElectricApi::authorizeToList);
    }

    private static Store.Link link(Call c) {
        Store.Link link = c.member().links.get(c.need("electricNumber", "電號"));
        if (link == null) {
            throw Reply.error(9999, "查無此電號");
        }
        return link;
    }

    /** A number the member holds verified ("1"), the only kind that can be authorized to others. */
    private static Store.Link ownVerified(Call c) {
        Store.Link link = link(c);
        if (!"1".equals(c.store.verifiedLevel(c.member(), link))) {
            throw Reply.error(9999, "僅已認證之電號可授權他人");
        }
        return link;
    }

    /**
     * Binds a number when the utility has it under the given account name. 1 with the new entry;
     * 2 with the entry and a notice when another member already holds it verified (the app
     * highlights "其他帳號認證完成" in that notice).
     */
    static Reply add(Call c) {
        Store.Member m = c.member();
        String no = c.need("electricNumber", "電號").replace("-", "");
        JSONObject cust = c.store.customers.get(no);
        if (cust == null) {
            return Reply.code(9999, "查無此電號，請確認電號是否正確", null);
        }
        if (!cust.optString("custName").equals(c.need("electricName", "戶名").replace(" ", ""))) {
            return Reply.code(9999, "電號與戶名不符，請確認後重新輸入", null);
        }
        if (m.links.containsKey(no)) {
            return Reply.code(9999, "此電號已在您的電號清單中", null);
        }
        Store.Link link = new Store.Link(no);
        link.nickname = c.str("nickname");
        m.links.put(no, link);
        JSONObject item = c.store.electricItem(m, link);
        if (!"1".equals(item.optString("verifiedLevel")) && c.store.verifiedHolder(no, m) != null) {
            return Reply.code(2, "此電號已由其他帳號認證完成，如需查詢用電歷史帳單與用電圖表，請向認證之會員申請電號共享。", item);
        }
        return Reply.ok("電號新增成功", item);
    }

    /** The body is a JSON array of numbers (or {"electricList": [...]}, {"electricNumber": ...}). */
    static Reply deleteList(Call c) {
        JSONArray numbers = c.array != null ? c.array : c.params.optJSONArray("electricList");
        if (numbers == null && c.has("electricNumber")) {
            numbers = new JSONArray().put(c.str("electricNumber"));
        }
        if (numbers == null || numbers.length() == 0) {
            return Reply.code(9999, "無待刪電號", null);
        }
        Store.Member m = c.member();
        for (int i = 0; i < numbers.length(); i++) {
            Object o = numbers.opt(i);
            String no = o instanceof JSONObject ? ((JSONObject) o).optString("electricNumber") : String.valueOf(o);
            if (!m.links.containsKey(no)) {
                return Reply.code(9999, "查無此電號: " + no, null);
            }
        }
        for (int i = 0; i < numbers.length(); i++) {
            Object o = numbers.opt(i);
            c.store.unlink(m, o instanceof JSONObject ? ((JSONObject) o).optString("electricNumber") : String.valueOf(o));
        }
        return Reply.ok("電號刪除成功", obj("electricList", c.store.electricList(m)));
    }

    static Reply updateNickname(Call c) {
        String nickname = c.str("nickname");
        if (nickname.length() > 20) {
            return Reply.code(9999, "暱稱長度不得超過20字", null);
        }
        link(c).nickname = nickname;
        return Reply.ok("暱稱更新成功", null);
    }

    static Reply updateNotify(Call c, String field) {
        Store.Link link = link(c);
        String value = c.str("value");
        if (!value.isEmpty() && !value.matches("\\d{1,7}")) {
            return Reply.code(9999, "請輸入正整數", null);
        }
        if (field.equals("notifyLimit")) {
            link.notifyLimit = value;
        } else {
            link.notifyBillBudget = value;
        }
        return Reply.ok("設定成功", obj("electricNumber", link.electricNumber, field, value,
                "electricList", c.store.electricList(c.member())));
    }

    static Reply authorizeTo(Call c) {
        Store.Link own = ownVerified(c);
        String to = MemberApi.phone(c, "authorizeTo");
        Store.Member other = c.store.member(to);
        if (other == null) {
            return Reply.code(9999, "被授權帳號尚未註冊會員", null);
        }
        if (other == c.member()) {
            return Reply.code(9999, "不可授權給自己", null);
        }
        if (other.links.containsKey(own.electricNumber)) {
            return Reply.code(9999, "該會員已有此電號", null);
        }
        Store.Link shared = new Store.Link(own.electricNumber);
        shared.authorizedBy = c.member().userID;
        shared.nickname = own.nickname;
        other.links.put(own.electricNumber, shared);
        return Reply.ok("授權成功", null);
    }

    static Reply cancelAuthorizeTo(Call c) {
        Store.Link own = link(c);
        Store.Member other = c.store.member(c.need("authorizeTo", "被授權帳號"));
        Store.Link shared = other == null ? null : other.links.get(own.electricNumber);
        if (shared == null || !c.member().userID.equals(shared.authorizedBy)) {
            return Reply.code(9999, "查無此授權", null);
        }
        other.links.remove(own.electricNumber);
        return Reply.ok("已取消授權", null);
    }

    /** The members this member authorized the number to: [{userId, userName, electricNumber}]. */
    static Reply authorizeToList(Call c) {
        Store.Link own = link(c);
        JSONArray list = new JSONArray();
        for (Store.Member other : c.store.members.values()) {
            Store.Link l = other.links.get(own.electricNumber);
            if (l != null && c.member().userID.equals(l.authorizedBy)) {
                list.put(obj("userId", other.userID, "userName", other.username, "electricNumber", own.electricNumber));
            }
        }
        return Reply.ok(list);
    }
}
