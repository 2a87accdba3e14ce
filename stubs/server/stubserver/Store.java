// Stand-in replacement of the app's server (not the original): the data it keeps in memory, seeded
// from stubs/server/seed.json, and the rules that derive what the app reads from that data.
package stubserver;

import static stubserver.Call.obj;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class Store {
    public static final String SEED_FILE = "stubs/server/seed.json";
    static final String TIME_FORMAT = "yyyy/MM/dd HH:mm:ss";

    /** Members by userID (the phone number they log in with). */
    public final Map<String, Member> members = new LinkedHashMap<>();
    /** The utility's electricity accounts by electricNumber: name, ID, address, bills... */
    public final Map<String, JSONObject> customers = new LinkedHashMap<>();
    /** Accounts of the older member system and of the rewards app, by phone. */
    public final Map<String, JSONObject> legacyMembers = new LinkedHashMap<>();
    public final List<String> tppipMembers = new ArrayList<>();
    /** E-bill (EBPPS) accounts that can be merged into a member at registration. */
    public final List<JSONObject> ebppsAccounts = new ArrayList<>();
    public final JSONObject defaultSettings;
    /** The names the settings screen shows for some settings, by param. */
    public final JSONObject settingNames;
    public final List<String> otsClients = new ArrayList<>();
    public final List<JSONObject> announcements = new ArrayList<>();
    public final JSONObject maintenance;
    public final List<JSONObject> imageCovers = new ArrayList<>();
    /** The home page's banners (HomeApi). */
    public final List<JSONObject> banners = new ArrayList<>();
    /** The notice shown before a credit-card payment (off unless "enabled"). */
    public final JSONObject creditCardNote;
    /** Cities with their towns and roads (each road with the coordinates of its No. 0). */
    public final List<JSONObject> addressBook = new ArrayList<>();
    /** Planned works and incidents, by feeder (a customer's outageId); times relative to now. */
    public final List<JSONObject> plannedOutages = new ArrayList<>();
    public final List<JSONObject> outageEvents = new ArrayList<>();
    /** The utility's service offices (where faults are reported and bills paid at the counter). */
    public final List<JSONObject> serviceLocations = new ArrayList<>();
    /** The e-invoice prize numbers of a two-month period, by periods ago (0: the current one). */
    public final List<JSONObject> invoicePrizes = new ArrayList<>();
    /** The home-appliance calculator's default appliances. */
    public final List<JSONObject> ehabAppliances = new ArrayList<>();

    /** Push message types, members' own messages (each with its userID), group pushes (MessageApi). */
    public final List<JSONObject> pushTypes = new ArrayList<>();
    public final List<JSONObject> pushes = new ArrayList<>();
    public final List<JSONObject> groupPushes = new ArrayList<>();
    /** Reward points (RewardApi): tasks, games, the point store, and "accounts" by userID, kept as they change. */
    public final JSONObject tppip;
    /** News, links, FAQ, questionnaires and their answers (InfoApi). */
    public final JSONObject info;
    /** The AMI page's notes by key ("power-info", "power-rate") and the NILM partners' offers (AmiApi). */
    public final JSONObject amiNotes;
    public final List<JSONObject> nilmDiscounts = new ArrayList<>();
    /** The application screens' notes, notice and web links (ApplyApi). */
    public final JSONObject apply;

    // what the server learns while it runs
    public final Map<String, Token> tokens = new LinkedHashMap<>();
    public final Map<String, Token> refreshTokens = new LinkedHashMap<>();
    /** The pending SMS code per phone, and every SMS sent. */
    public final Map<String, Sms> pendingSms = new LinkedHashMap<>();
    public final List<Sms> smsLog = new ArrayList<>();
    /** Integrity tokens this server issued, and verified devices, each to its expiry (ms). */
    public final Map<String, Long> integrityTokens = new LinkedHashMap<>();
    public final Map<String, Long> verifiedDevices = new LinkedHashMap<>();
    public final Map<String, JSONObject> exchangeCodes = new LinkedHashMap<>();
    /** tempLog entries the app sent. */
    public final List<JSONObject> logs = new ArrayList<>();
    /** Payment orders by orderNo (credit card, wallets, store barcodes), see PayApi. */
    public final Map<String, JSONObject> orders = new LinkedHashMap<>();
    /** Blackout and equipment reports, and settlement (move-out) trial cases, in order sent. */
    public final List<JSONObject> blackoutReports = new ArrayList<>();
    public final List<JSONObject> trialCases = new ArrayList<>();
    /** Each member's last home-appliance list, by userID. */
    public final Map<String, JSONArray> ehabLists = new LinkedHashMap<>();
    /** NILM and LLS subscriptions and questionnaire answers, by "userID/electricNumber" (AmiApi). */
    public final Map<String, JSONObject> amiServices = new LinkedHashMap<>();
    /** Cases by applNo: applications sent from the app, counter and web cases, with their steps (CaseApi). */
    public final Map<String, JSONObject> cases = new LinkedHashMap<>();
    /** Mobile-ID signing transactions by transactionId (ApplyApi). */
    public final Map<String, JSONObject> signings = new LinkedHashMap<>();

    public static final class Member {
        public String userID;
        String salt;
        String passwordHash;
        public String username = "";
        public String email = "";
        public String idNumber = "";
        public String createDatetime;
        /** Login reminds the member to change the password, until it is changed. */
        public boolean passwordReminder;
        public String invitationCode;
        public String invitedBy = "";
        public String ebppsStatus = "N";
        public final Map<String, String> settings = new LinkedHashMap<>();
        public JSONArray empIdList = new JSONArray();
        /** This member's electricity numbers, own and authorized to them, in the order added. */
        public final Map<String, Link> links = new LinkedHashMap<>();
        /** push/updateMachine records by deviceId. */
        public final Map<String, JSONObject> machines = new LinkedHashMap<>();
        /** Any other seeded member fields (tppipHintDate, tppipHintMessage...). */
        public JSONObject extra = new JSONObject();
        public JSONObject lastLogin;

        public void setPassword(String password) {
            salt = AppCrypto.randomHex(8);
            passwordHash = AppCrypto.sha256Upper(salt + password);
            passwordReminder = false;
        }

        public boolean passwordMatches(String password) {
            return password != null && AppCrypto.constantEquals(passwordHash, AppCrypto.sha256Upper(salt + password));
        }
    }

    public static final class Link {
        public final String electricNumber;
        public String nickname = "";
        /** The userID of the member who authorized this number to its holder; null for own. */
        public String authorizedBy;
        public String notifyLimit = "";
        public String notifyBillBudget = "";
        /** "1" while a verification application is pending, with its text. */
        public String applyStatus = "0";
        public String applyStatusText = "";

        public Link(String electricNumber) {
            this.electricNumber = electricNumber;
        }
    }

    public static final class Token {
        public String access;
        public String refresh;
        public String userID;
        public String client;
        public long expiresAt;
        public long refreshExpiresAt;
    }

    public static final class Sms {
        public String phone;
        public String code;
        /** register, password, transfer */
        public String purpose;
        public long sentAt;
        public boolean verified;
        int tries;
    }

    Store(JSONObject seed) throws Exception {
        defaultSettings = seed.optJSONObject("defaultSettings") != null ? seed.getJSONObject("defaultSettings") : new JSONObject();
        settingNames = seed.optJSONObject("settingNames") != null ? seed.getJSONObject("settingNames") : new JSONObject();
        maintenance = seed.optJSONObject("maintenance") != null ? seed.getJSONObject("maintenance") : new JSONObject();
        creditCardNote = seed.optJSONObject("creditCardNote") != null ? seed.getJSONObject("creditCardNote") : obj("enabled", false);
        tppip = seed.optJSONObject("tppip") != null ? seed.getJSONObject("tppip") : new JSONObject();
        info = seed.optJSONObject("info") != null ? seed.getJSONObject("info") : new JSONObject();
        amiNotes = seed.optJSONObject("amiNotes") != null ? seed.getJSONObject("amiNotes") : new JSONObject();
        for (JSONObject c : objects(seed.optJSONArray("customers"))) {
            customers.put(c.getString("electricNumber"), c);
        }
        for (JSONObject m : objects(seed.optJSONArray("members"))) {
            Member member = newMember(m.getString("userID"), m.getString("password"), m.optString("username"),
                    m.optString("email"), m.optString("idNumber"), m.optString("invitedBy"));
            member.createDatetime = m.optString("createDatetime", member.createDatetime);
            member.passwordReminder = m.optBoolean("passwordReminder");
            member.invitationCode = m.optString("invitationCode", member.invitationCode);
            member.ebppsStatus = m.optString("ebppsStatus", member.ebppsStatus);
            if (m.optJSONArray("empIdList") != null) {
                member.empIdList = m.getJSONArray("empIdList");
            }
            JSONObject s = m.optJSONObject("settings");
            for (Iterator<String> it = s == null ? new ArrayList<String>().iterator() : s.keys(); it.hasNext(); ) {
                String k = it.next();
                member.settings.put(k, s.getString(k));
            }
            member.settings.put("personal_invitation_code", member.invitationCode);
            for (JSONObject e : objects(m.optJSONArray("electric"))) {
                Link link = new Link(e.getString("electricNumber"));
                link.nickname = e.optString("nickname");
                link.authorizedBy = e.has("authorizedBy") ? e.getString("authorizedBy") : null;
                link.notifyLimit = e.optString("notifyLimit");
                link.notifyBillBudget = e.optString("notifyBillBudget");
                member.links.put(link.electricNumber, link);
            }
            if (m.optJSONObject("extra") != null) {
                member.extra = m.getJSONObject("extra");
            }
        }
        for (JSONObject l : objects(seed.optJSONArray("legacyMembers"))) {
            legacyMembers.put(l.getString("userID"), l);
        }
        strings(seed.optJSONArray("tppipMembers"), tppipMembers);
        ebppsAccounts.addAll(objects(seed.optJSONArray("ebppsAccounts")));
        strings(seed.optJSONArray("otsClients"), otsClients);
        announcements.addAll(objects(seed.optJSONArray("announcements")));
        imageCovers.addAll(objects(seed.optJSONArray("imageCovers")));
        banners.addAll(objects(seed.optJSONArray("banners")));
        pushTypes.addAll(objects(seed.optJSONArray("pushTypes")));
        pushes.addAll(objects(seed.optJSONArray("pushes")));
        groupPushes.addAll(objects(seed.optJSONArray("groupPushes")));
        addressBook.addAll(objects(seed.optJSONArray("addressBook")));
        plannedOutages.addAll(objects(seed.optJSONArray("plannedOutages")));
        outageEvents.addAll(objects(seed.optJSONArray("outageEvents")));
        ehabAppliances.addAll(objects(seed.optJSONArray("ehabAppliances")));
        serviceLocations.addAll(objects(seed.optJSONArray("serviceLocations")));
        nilmDiscounts.addAll(objects(seed.optJSONArray("nilmDiscounts")));
        invoicePrizes.addAll(objects(seed.optJSONArray("invoicePrizes")));
        for (JSONObject k : objects(seed.optJSONArray("cases"))) {
            cases.put(k.getString("applNo"), k);
        }
        apply = seed.optJSONObject("apply") != null ? seed.getJSONObject("apply") : new JSONObject();
    }

    /** Reads the given seed file, or the project's (-Dstubserver.seed overrides) when null. */
    public static Store load(Path seed) throws Exception {
        if (seed == null) {
            String override = System.getProperty("stubserver.seed");
            seed = override != null ? Path.of(override) : Settings.find(SEED_FILE);
        }
        return new Store(new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8)));
    }

    static List<JSONObject> objects(JSONArray a) {
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; a != null && i < a.length(); i++) {
            list.add(a.optJSONObject(i));
        }
        return list;
    }

    private static void strings(JSONArray a, List<String> into) {
        for (int i = 0; a != null && i < a.length(); i++) {
            into.add(a.optString(i));
        }
    }

    static String now() {
        return new SimpleDateFormat(TIME_FORMAT).format(new Date());
    }

    /** A new member with the default settings and an invitation code of their own. */
    public Member newMember(String userID, String password, String username, String email, String idNumber, String invitedBy) {
        Member m = new Member();
        m.userID = userID;
        m.setPassword(password);
        m.username = username;
        m.email = email;
        m.idNumber = idNumber.toUpperCase();
        m.invitedBy = invitedBy;
        m.createDatetime = now();
        m.invitationCode = AppCrypto.randomHex(3).toUpperCase();
        for (Iterator<String> it = defaultSettings.keys(); it.hasNext(); ) {
            String k = it.next();
            m.settings.put(k, defaultSettings.optString(k));
        }
        m.settings.put("personal_invitation_code", m.invitationCode);
        members.put(userID, m);
        return m;
    }

    public Member member(String userID) {
        return members.get(userID);
    }

    // ---- electricity numbers -------------------------------------------------------------

    /**
     * "9" authorized by another member; "1" verified: the account's name and ID number are the
     * member's; "0" not verified; "-1" the account is no longer in the utility's records.
     */
    public String verifiedLevel(Member m, Link link) {
        JSONObject c = customers.get(link.electricNumber);
        if (c == null) {
            return "-1";
        }
        if (link.authorizedBy != null) {
            return "9";
        }
        boolean sameName = c.optString("custName").equals(m.username);
        boolean sameId = !m.idNumber.isEmpty() && c.optString("idNumber").equalsIgnoreCase(m.idNumber);
        return sameName && sameId ? "1" : "0";
    }

    /** The member who holds this number verified ("1"), other than the given one, or null. */
    public Member verifiedHolder(String electricNumber, Member except) {
        for (Member other : members.values()) {
            Link l = other.links.get(electricNumber);
            if (other != except && l != null && "1".equals(verifiedLevel(other, l))) {
                return other;
            }
        }
        return null;
    }

    /** One electricList entry, as the list, edit, home and bill screens read it. */
    public JSONObject electricItem(Member m, Link link) {
        JSONObject c = customers.get(link.electricNumber);
        if (c == null) {
            c = new JSONObject();
        }
        String latestAmount = "";
        String latestYm = "";
        for (JSONObject bill : objects(c.optJSONArray("bills"))) {
            if (bill.optString("billYm").compareTo(latestYm) > 0) {
                latestYm = bill.optString("billYm");
                latestAmount = bill.optString("amount");
            }
        }
        return obj("electricNumber", link.electricNumber,
                "electricName", c.optString("custName"),
                "electricAddr", c.optString("address"),
                "electricAddr3", c.optString("addr3"),
                "electricAddr4", c.optString("addr4"),
                "nickname", link.nickname,
                "verifiedLevel", verifiedLevel(m, link),
                "idNumberSha", c.optString("idNumber").isEmpty() ? "" : AppCrypto.sha256Upper(c.optString("idNumber").toUpperCase()),
                "employerId", c.optString("employerId"),
                "outageId", c.optString("outageId"),
                "ami", c.optBoolean("ami"),
                "applyStatus", link.applyStatus,
                "applyStatusText", link.applyStatusText,
                "notifyLimit", link.notifyLimit,
                "notifyBillBudget", link.notifyBillBudget,
                "lastTotalAmount", latestAmount,
                // paper bill ("true") or e-bill ("false"), and whether it is an employee's number
                "billPrint", c.optString("billPrint", "true"),
                "empElectric", !c.optString("employerId").isEmpty(),
                "authorizedBy", link.authorizedBy == null ? "" : link.authorizedBy);
    }

    public JSONArray electricList(Member m) {
        JSONArray list = new JSONArray();
        for (Link link : m.links.values()) {
            list.put(electricItem(m, link));
        }
        return list;
    }

    /** Removes the member's link to a number, and the authorizations they gave for it. */
    public void unlink(Member m, String electricNumber) {
        m.links.remove(electricNumber);
        for (Member other : members.values()) {
            Link l = other.links.get(electricNumber);
            if (l != null && m.userID.equals(l.authorizedBy)) {
                other.links.remove(electricNumber);
            }
        }
    }

    // ---- member data ---------------------------------------------------------------------

    public int inviteCount(Member m) {
        int n = 0;
        for (Member other : members.values()) {
            if (m.invitationCode.equalsIgnoreCase(other.invitedBy)) {
                n++;
            }
        }
        return n;
    }

    /** member/getData's data: the member, their numbers and settings. */
    public JSONObject memberData(Member m) {
        JSONArray settings = new JSONArray();
        for (Map.Entry<String, String> e : m.settings.entrySet()) {
            settings.put(obj("param", e.getKey(), "value", e.getValue(), "name", settingNames.optString(e.getKey())));
        }
        JSONObject data = obj("userID", m.userID,
                "username", m.username,
                "email", m.email,
                "idNumber", m.idNumber,
                "createDatetime", m.createDatetime,
                "inviteCount", inviteCount(m),
                "ebppsStatus", m.ebppsStatus,
                "empIdList", m.empIdList,
                "electricList", electricList(m),
                "settings", settings,
                // a member without name or ID number is asked to complete them after login
                "goToUpdate", m.username.isEmpty() || m.idNumber.isEmpty());
        for (Iterator<String> it = m.extra.keys(); it.hasNext(); ) {
            String k = it.next();
            Call.set(data, k, m.extra.opt(k));
        }
        return data;
    }

    /** Changes a member's userID (account transfer), keeping the references to it. */
    public void rename(Member m, String newUserID) {
        members.remove(m.userID);
        for (Member other : members.values()) {
            for (Link l : other.links.values()) {
                if (m.userID.equals(l.authorizedBy)) {
                    l.authorizedBy = newUserID;
                }
            }
        }
        revokeTokens(m.userID);
        m.userID = newUserID;
        members.put(newUserID, m);
    }

    // ---- tokens --------------------------------------------------------------------------

    public Token issueToken(String userID, String client, Settings settings) {
        Token t = new Token();
        t.access = AppCrypto.randomHex(24);
        t.refresh = AppCrypto.randomHex(24);
        t.userID = userID;
        t.client = client;
        long now = System.currentTimeMillis();
        t.expiresAt = now + settings.accessTokenSeconds * 1000;
        t.refreshExpiresAt = now + settings.refreshTokenSeconds * 1000;
        tokens.put(t.access, t);
        refreshTokens.put(t.refresh, t);
        return t;
    }

    public void revoke(Token t) {
        tokens.remove(t.access);
        refreshTokens.remove(t.refresh);
    }

    public void revokeTokens(String userID) {
        for (Token t : new ArrayList<>(tokens.values())) {
            if (userID.equals(t.userID)) {
                revoke(t);
            }
        }
    }

    // ---- SMS codes -----------------------------------------------------------------------

    /** Makes and "sends" a new 6-digit code for the phone, replacing any pending one. */
    public Sms sendSms(String phone, String purpose) {
        Sms s = new Sms();
        s.phone = phone;
        s.purpose = purpose;
        s.code = AppCrypto.randomDigits(6);
        s.sentAt = System.currentTimeMillis();
        pendingSms.put(phone, s);
        smsLog.add(s);
        System.out.println("[stubserver] SMS to " + phone + ": 您的驗證碼為 " + s.code + " (" + purpose + ")");
        return s;
    }

    /** Why the code is refused for that phone and purpose, or null when it is right. */
    public String smsProblem(String phone, String purpose, String code, Settings settings) {
        Sms s = pendingSms.get(phone);
        if (s == null || !s.purpose.equals(purpose)) {
            return "請先取得驗證碼";
        }
        if (System.currentTimeMillis() - s.sentAt > settings.smsCodeSeconds * 1000) {
            return "驗證碼已逾期，請重新發送";
        }
        if (s.tries >= 5) {
            return "驗證碼錯誤次數過多，請重新發送";
        }
        if (!s.code.equals(code)) {
            s.tries++;
            return "驗證碼錯誤";
        }
        s.verified = true;
        return null;
    }

    /** The text the OTP screen shows: where the code went and for how long it holds. */
    public String smsHint(Sms s, Settings settings) {
        String p = s.phone;
        String masked = p.length() >= 10 ? p.substring(0, 4) + "***" + p.substring(7) : p;
        return "驗證碼已傳送至 " + masked + "，請於" + settings.smsCodeSeconds / 60 + "分鐘內輸入";
    }

    /** The last code sent to this phone (for tests), or null. */
    public String lastSmsCode(String phone) {
        for (int i = smsLog.size() - 1; i >= 0; i--) {
            if (smsLog.get(i).phone.equals(phone)) {
                return smsLog.get(i).code;
            }
        }
        return null;
    }

    // ---- announcements -------------------------------------------------------------------

    /** Whether an entry with optional "enabled", "start" and "end" (yyyy/MM/dd HH:mm:ss) is on. */
    static boolean active(JSONObject entry) {
        if (!entry.optBoolean("enabled", true)) {
            return false;
        }
        String now = now();
        String start = entry.optString("start");
        String end = entry.optString("end");
        return (start.isEmpty() || start.compareTo(now) <= 0) && (end.isEmpty() || end.compareTo(now) > 0);
    }

    /** The entry without its switches, as the app reads it. */
    static JSONObject shown(JSONObject entry) {
        JSONObject o = new JSONObject();
        for (Iterator<String> it = entry.keys(); it.hasNext(); ) {
            String k = it.next();
            if (!k.equals("enabled") && !k.equals("start") && !k.equals("end")) {
                Call.set(o, k, entry.opt(k));
            }
        }
        return o;
    }
}
