// Stand-in replacement of the app's server (not the original): member accounts - registration
// with an SMS code, e-bill account merge, member data and its updates, password change and reset,
// account transfer, settings, one-time exchange codes and the push device record.
package stubserver;

import static stubserver.Call.obj;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class MemberApi {
    static final Pattern PHONE = Pattern.compile("09\\d{8}");
    /** The app's own password rule: 8-12 letters and digits, both present. */
    static final Pattern PASSWORD = Pattern.compile("^(?!.*[^\\x21-\\x7e])(?!.*[\\W])(?=.*[a-zA-Z])(?=.*\\d).{8,12}$");
    static final Pattern ID_NUMBER = Pattern.compile("[A-Z][12]\\d{8}");
    static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");

    private MemberApi() {
    }

    static void register(StubServer s) {
        s.on("member/register/checkUserExists", Access.CLIENT, MemberApi::checkUserExists);
        s.on("member/register/v2/sendRegisterCode", Access.CLIENT, MemberApi::sendRegisterCode);
        s.on("member/register/resendCode", Access.CLIENT, MemberApi::resendCode);
        s.on("member/register/v2/checkRegisterCode", Access.CLIENT, MemberApi::checkRegisterCode);
        s.on("member/register/v2/create", Access.CLIENT, MemberApi::create);
        s.on("member/register/v2/verifyEbpps", Access.CLIENT, MemberApi::verifyEbpps);
        s.on("member/register/v2/mergeEbpps", Access.CLIENT, MemberApi::mergeEbpps);
        s.on("member/register/resetPassword", Access.CLIENT, c -> resetPassword(c, phoneOf(c)));
        s.on("member/resetPassword", Access.MEMBER, c -> resetPassword(c, c.member()));
        s.on("member/transferMember", Access.MEMBER, MemberApi::transfer);
        s.on("member/getData", Access.MEMBER, c -> Reply.ok(c.store.memberData(c.member())));
        s.on("member/update", Access.MEMBER, MemberApi::update);
        s.on("member/updateUserSetting", Access.MEMBER, MemberApi::updateUserSetting);
        s.on("member/updateEinvoiceCode", Access.MEMBER, MemberApi::updateEinvoiceCode);
        s.on("member/v2/updateEmail", Access.MEMBER, MemberApi::updateEmail);
        s.on("member/v2/deleteEmpId", Access.MEMBER, MemberApi::deleteEmpId);
        s.on("member/delete", Access.MEMBER, MemberApi::delete);
        s.on("member/ots/getExchangeCode", Access.MEMBER, MemberApi::exchangeCode);
        s.on("push/updateMachine", Access.MEMBER, MemberApi::updateMachine);
    }

    static String phone(Call c, String key) {
        String p = c.need(key, "手機號碼");
        if (!PHONE.matcher(p).matches()) {
            throw Reply.error(9999, "行動電話格式錯誤");
        }
        return p;
    }

    private static Store.Member phoneOf(Call c) {
        Store.Member m = c.store.member(phone(c, "userID"));
        if (m == null) {
            throw Reply.error(9999, "查無此會員帳號");
        }
        return m;
    }

    /** The two encrypted password fields, equal and following the rule. */
    private static String newPassword(Call c) {
        String password = c.secret("password");
        if (!password.equals(c.secret("checkPassword"))) {
            throw Reply.error(9999, "兩次輸入的密碼不一致");
        }
        if (!PASSWORD.matcher(password).matches()) {
            throw Reply.error(9999, "密碼長度限8-12位數字及英文組合");
        }
        return password;
    }

    private static void checkCode(Call c, String phone, String purpose, String code) {
        String problem = c.store.smsProblem(phone, purpose, code, c.settings);
        if (problem != null) {
            throw Reply.error(9999, problem);
        }
    }

    private static Reply codeSent(Call c, Store.Sms s) {
        return Reply.ok("驗證碼已發送", obj("hint", c.store.smsHint(s, c.settings)));
    }

    static Reply checkUserExists(Call c) {
        String phone = c.need("userID", "手機號碼");
        JSONObject legacy = c.store.legacyMembers.get(phone);
        return Reply.ok(obj("isNewMember", c.store.member(phone) != null,
                "isOldMember", legacy != null,
                "isTppipMember", c.store.tppipMembers.contains(phone),
                "oldMemberData", legacy == null ? null
                        : obj("username", legacy.optString("username"), "email", legacy.optString("email"),
                        "idNumber", legacy.optString("idNumber"))));
    }

    static Reply sendRegisterCode(Call c) {
        String phone = phone(c, "userID");
        if (c.store.member(phone) != null) {
            return Reply.code(9999, "會員已存在", null);
        }
        Store.Sms s = c.store.sendSms(phone, "register");
        JSONObject data = obj("hint", c.store.smsHint(s, c.settings));
        JSONObject legacy = c.store.legacyMembers.get(phone);
        if (legacy != null) {
            Call.set(data, "username", legacy.optString("username"));
            Call.set(data, "email", legacy.optString("email"));
            Call.set(data, "idNumber", legacy.optString("idNumber"));
        }
        return Reply.ok("驗證碼已發送", data);
    }

    /** A new code for the phone's pending request (func: register, password, transfer). */
    static Reply resendCode(Call c) {
        String phone = phone(c, "userID");
        Store.Sms pending = c.store.pendingSms.get(phone);
        if (pending == null || (c.has("func") && !c.str("func").equals(pending.purpose))) {
            return Reply.code(9999, "請先取得驗證碼", null);
        }
        return codeSent(c, c.store.sendSms(phone, pending.purpose));
    }

    static Reply checkRegisterCode(Call c) {
        String phone = phone(c, "userID");
        checkCode(c, phone, "register", c.need("code", "驗證碼"));
        return Reply.ok("驗證成功", obj("userID", phone));
    }

    static Reply create(Call c) {
        String phone = phone(c, "userID");
        String code = c.need("code", "驗證碼");
        Store.Sms s = c.store.pendingSms.get(phone);
        // a code checked by checkRegisterCode holds until the member is created
        if (s == null || !"register".equals(s.purpose) || !s.verified || !s.code.equals(code)) {
            checkCode(c, phone, "register", code);
        }
        if (c.store.member(phone) != null) {
            return Reply.code(9999, "會員已存在", null);
        }
        String password = newPassword(c);
        String idNumber = c.str("idNumber").toUpperCase();
        if (!idNumber.isEmpty() && !ID_NUMBER.matcher(idNumber).matches()) {
            return Reply.code(9999, "身分證字號格式錯誤", null);
        }
        if (c.has("email") && !EMAIL.matcher(c.str("email")).matches()) {
            return Reply.code(9999, "Email格式錯誤", null);
        }
        String invitedBy = c.str("invitedCode");
        if (!invitedBy.isEmpty() && inviter(c, invitedBy) == null) {
            return Reply.code(9999, "查無此邀請碼", null);
        }
        c.store.newMember(phone, password, c.str("username"), c.str("email"), idNumber, invitedBy);
        c.store.pendingSms.remove(phone);
        return Reply.ok("註冊成功", obj("userID", phone));
    }

    private static Store.Member inviter(Call c, String code) {
        for (Store.Member m : c.store.members.values()) {
            if (m.invitationCode.equalsIgnoreCase(code)) {
                return m;
            }
        }
        return null;
    }

    private static JSONObject ebppsAccount(Call c) {
        String user = c.need("ebppsUserId", "帳號");
        String password = c.secret("password");
        for (JSONObject a : c.store.ebppsAccounts) {
            if (a.optString("ebppsUserId").equals(user) && a.optString("password").equals(password)) {
                return a;
            }
        }
        throw Reply.error(9999, "電子帳單帳號或密碼錯誤");
    }

    /** The e-bill account's numbers, shown before they are merged into the new member. */
    static Reply verifyEbpps(Call c) {
        JSONObject account = ebppsAccount(c);
        JSONArray list = new JSONArray();
        JSONArray numbers = account.optJSONArray("electricNumbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject cust = c.store.customers.get(numbers.optString(i));
            if (cust != null) {
                list.put(obj("electricNumber", cust.optString("electricNumber"), "electricName", cust.optString("custName"),
                        "electricAddr", cust.optString("address"), "ebppsNickname", cust.optString("ebppsNickname")));
            }
        }
        return Reply.ok(obj("userID", c.str("userId"), "ebppsUserId", c.str("ebppsUserId"), "electricList", list));
    }

    static Reply mergeEbpps(Call c) {
        Store.Member m = c.store.member(c.need("userId", "會員帳號"));
        if (m == null) {
            return Reply.code(9999, "查無此會員帳號", null);
        }
        JSONArray numbers = ebppsAccount(c).optJSONArray("electricNumbers");
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            String no = numbers.optString(i);
            if (c.store.customers.containsKey(no) && !m.links.containsKey(no)) {
                m.links.put(no, new Store.Link(no));
            }
        }
        m.ebppsStatus = "Y";
        return Reply.ok("電子帳單帳號合併成功", obj("userID", m.userID));
    }

    /**
     * Password reset (forgot, or change while signed in): without checkCode it sends a code to the
     * member's phone; with it, it sets the new password and ends the member's sessions.
     */
    static Reply resetPassword(Call c, Store.Member m) {
        if (c.has("userID") && !c.str("userID").equals(m.userID)) {
            return Reply.code(9999, "帳號與登入會員不符", null);
        }
        String password = newPassword(c);
        if (!c.has("checkCode")) {
            return codeSent(c, c.store.sendSms(m.userID, "password"));
        }
        checkCode(c, m.userID, "password", c.str("checkCode"));
        m.setPassword(password);
        c.store.pendingSms.remove(m.userID);
        c.store.revokeTokens(m.userID);
        return Reply.ok("密碼重設成功", null);
    }

    /** Moves the account to a new phone: a code to the new phone first, then the move. */
    static Reply transfer(Call c) {
        Store.Member m = c.member();
        if (!m.userID.equals(c.str("userID"))) {
            return Reply.code(9999, "原帳號與登入會員不符", null);
        }
        if (!m.passwordMatches(c.secret("password"))) {
            return Reply.code(9999, "密碼錯誤", null);
        }
        String newPhone = phone(c, "newUserID");
        if (c.store.member(newPhone) != null) {
            return Reply.code(9999, "新帳號已是會員", null);
        }
        if (!c.has("checkCode")) {
            return codeSent(c, c.store.sendSms(newPhone, "transfer"));
        }
        checkCode(c, newPhone, "transfer", c.str("checkCode"));
        c.store.pendingSms.remove(newPhone);
        c.store.rename(m, newPhone);
        return Reply.ok("帳號轉移成功", null);
    }

    static Reply update(Call c) {
        Store.Member m = c.member();
        String idNumber = c.str("idNumber").toUpperCase();
        if (!idNumber.isEmpty() && !ID_NUMBER.matcher(idNumber).matches()) {
            return Reply.code(9999, "身分證字號格式錯誤", null);
        }
        if (c.has("email") && !EMAIL.matcher(c.str("email")).matches()) {
            return Reply.code(9999, "Email格式錯誤", null);
        }
        m.username = c.need("username", "姓名");
        m.email = c.str("email");
        m.idNumber = idNumber;
        return Reply.ok("會員資料更新成功", null);
    }

    static Reply updateUserSetting(Call c) {
        Store.Member m = c.member();
        String param = c.need("settingParam", "設定項目");
        if (!m.settings.containsKey(param) || "personal_invitation_code".equals(param)) {
            return Reply.code(9999, "無此設定項目", null);
        }
        m.settings.put(param, c.str("settingValue"));
        return Reply.ok("設定成功", obj("settingParam", param, "settingValue", c.str("settingValue")));
    }

    static Reply updateEinvoiceCode(Call c) {
        String code = c.str("einvoiceCode").toUpperCase();
        if (!code.isEmpty() && !code.matches("/[0-9A-Z.+\\-]{7}")) {
            return Reply.code(9999, "手機條碼格式錯誤", null);
        }
        c.member().settings.put("personal_einvoice_code", code);
        return Reply.ok("手機條碼設定成功", null);
    }

    static Reply updateEmail(Call c) {
        String email = c.need("email", "Email");
        if (!EMAIL.matcher(email).matches()) {
            return Reply.code(9999, "Email格式錯誤", null);
        }
        c.member().email = email;
        return Reply.ok("Email更新成功", obj("hintMessage", "電子帳單將寄送至 " + email));
    }

    static Reply deleteEmpId(Call c) {
        JSONArray list = c.member().empIdList;
        for (int i = 0; i < list.length(); i++) {
            JSONObject e = list.optJSONObject(i);
            if (e != null && e.optString("employerId").equals(c.str("employerId"))
                    && e.optString("electricNumber").equals(c.str("electricNumber"))) {
                list.remove(i);
                return Reply.ok("刪除成功", null);
            }
        }
        return Reply.code(9999, "查無此用戶號", null);
    }

    /** Ends the membership: the member, their sessions and their number links (and what they authorized). */
    static Reply delete(Call c) {
        Store.Member m = c.member();
        for (String no : new ArrayList<>(m.links.keySet())) {
            c.store.unlink(m, no);
        }
        c.store.revokeTokens(m.userID);
        c.store.members.remove(m.userID);
        return Reply.ok("會員已刪除", null);
    }

    /** A one-time code the member's session can be exchanged for at another client's site. */
    static Reply exchangeCode(Call c) {
        String target = c.need("targetClient", "targetClient");
        if (!c.store.otsClients.contains(target)) {
            return Reply.code(9999, "不支援的服務", null);
        }
        String code = AppCrypto.randomHex(16);
        c.store.exchangeCodes.put(code, obj("userID", c.member().userID, "targetClient", target,
                "expiresAt", System.currentTimeMillis() + 5 * 60 * 1000L));
        return Reply.ok(obj("exchangeCode", code));
    }

    /** Records the device the member uses for push messages. */
    static Reply updateMachine(Call c) {
        String device = c.has("deviceId") ? c.str("deviceId") : c.str("pushToken");
        JSONObject record = obj("time", Store.now());
        for (String k : new String[]{"phoneNo", "deviceType", "pushToken", "isJb", "appVersion", "osVersion", "device", "deviceId"}) {
            Call.set(record, k, c.str(k));
        }
        c.member().machines.put(device, record);
        return Reply.ok(null);
    }
}
