// Stand-in replacement of the app's server (not the original): reward points - each member's silver
// and gold points and history, the bound number, the tasks (daily game, saving challenges, reading),
// and the point store (gifts, registrations, lottery tickets, bill discounts), which spend points.
package stubserver;

import static stubserver.Call.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class RewardApi {
    /** Success of the tppip APIs and of the point-store lists. */
    static final int OK = 10000;
    static final String FINISH = "member/tppip/dailyGame/finish/";
    private static final Random RANDOM = new Random();

    private RewardApi() {
    }

    static void register(StubServer s) {
        s.on("tppip/mainArea", Access.MEMBER, RewardApi::mainArea);
        s.on("tppip/member/point", Access.MEMBER, c -> Reply.code(OK, "成功", points(account(c))));
        s.on("tppip/pointList", Access.MEMBER, RewardApi::pointList);
        s.on("tppip/elec/info", Access.MEMBER, RewardApi::elecInfo);
        s.on("tppip/bindElectric", Access.MEMBER, RewardApi::bind);
        s.on("tppip/unBindElectric", Access.MEMBER, RewardApi::unbind);
        s.on("member/tppip/dailyGame/enter", Access.MEMBER, RewardApi::enterGame);
        s.onPrefix(FINISH, Access.MEMBER, RewardApi::finishGame);
        s.on("member/tppip/read", Access.MEMBER, c -> webTask(c, "2006"));
        s.on("member/tppip/video", Access.MEMBER, c -> webTask(c, "2007"));
        s.on("tppip/dailysavepower/query", Access.MEMBER, RewardApi::dailySaveQuery);
        s.on("tppip/dailysavepower/join", Access.MEMBER, RewardApi::dailySaveJoin);
        s.on("tppip/savepower/query", Access.MEMBER, RewardApi::savePowerQuery);
        s.on("tppip/savepower/join", Access.MEMBER, RewardApi::savePowerJoin);
        s.on("tppip/oneOfThree/query", Access.MEMBER, RewardApi::oneOfThreeQuery);
        s.on("tppip/oneOfThree/join", Access.MEMBER, RewardApi::oneOfThreeJoin);
        s.on("tppip/dailysavepower/pointList", Access.MEMBER, c -> challengeList(c, "savingDays"));
        s.on("tppip/savepower/pointList", Access.MEMBER, c -> challengeList(c, "forecasts"));
        s.on("tppip/oneOfThree/pointList", Access.MEMBER, c -> challengeList(c, "plans"));
        s.on("tppip/holderKey", Access.MEMBER, RewardApi::holderKey);
        s.on("homeAnnouncement/imgUrl/list", Access.OPEN, c -> Reply.code(OK, "成功", list(c, "images")));
        s.on("homeAnnouncement/proExchange/list", Access.OPEN, RewardApi::products);
        s.on("tppip/proExchange/redeem", Access.MEMBER, RewardApi::redeemProduct);
        s.on("tppip/proExchangeRecord", Access.MEMBER, c -> records(c, "productRecords"));
        s.on("homeAnnouncement/proRegist/list", Access.OPEN, c -> Reply.code(OK, "成功", list(c, "proRegists")));
        s.on("tppip/proRegist/redeem", Access.MEMBER, RewardApi::redeemRegist);
        s.on("tppip/proRegistRecord", Access.MEMBER, c -> records(c, "registRecords"));
        s.on("homeAnnouncement/lottery/list", Access.OPEN, RewardApi::lotteries);
        s.on("tppip/lottery/redeem", Access.MEMBER, RewardApi::redeemLottery);
        s.on("tppip/lotteryRecord", Access.MEMBER, c -> records(c, "lotteryRecords"));
        s.on("tppip/billDiscount", Access.MEMBER, RewardApi::billDiscount);
        s.on("tppip/billDiscount/apply", Access.MEMBER, RewardApi::applyDiscount);
        s.on("tppip/bill/billDiscountRecord", Access.MEMBER, c -> records(c, "discountRecords"));
    }

    // ---- the member's account -------------------------------------------------------------

    private static JSONArray list(Call c, String key) {
        JSONArray a = c.store.tppip.optJSONArray(key);
        return a == null ? new JSONArray() : a;
    }

    private static JSONObject objectIn(JSONObject o, String key) {
        if (o.optJSONObject(key) == null) {
            Call.set(o, key, new JSONObject());
        }
        return o.optJSONObject(key);
    }

    private static JSONArray arrayIn(JSONObject o, String key) {
        if (o.optJSONArray(key) == null) {
            Call.set(o, key, new JSONArray());
        }
        return o.optJSONArray(key);
    }

    /** The member's reward account (seeded, or opened empty on first use). */
    static JSONObject account(Store store, String userID) {
        JSONObject a = objectIn(objectIn(store.tppip, "accounts"), userID);
        if (!a.has("token")) {
            Call.set(a, "token", AppCrypto.randomHex(16));
        }
        for (String k : new String[]{"silverPoint", "goldPoint", "exp"}) {
            if (!a.has(k)) {
                Call.set(a, k, 0);
            }
        }
        for (String k : new String[]{"bindElectricNumber", "bindPeriod"}) {
            if (!a.has(k)) {
                Call.set(a, k, "");
            }
        }
        return a;
    }

    private static JSONObject account(Call c) {
        return account(c.store, c.member().userID);
    }

    private static JSONObject points(JSONObject a) {
        return obj("silverPoint", a.optInt("silverPoint"), "goldPoint", a.optInt("goldPoint"));
    }

    static String today() {
        return Store.now().substring(0, 10);
    }

    /** Adds (or with a negative amount spends) points, with a line in the history. */
    static void credit(JSONObject a, String pointType, int amount, String reason, String desc) {
        String key = "G".equals(pointType) ? "goldPoint" : "silverPoint";
        Call.set(a, key, a.optInt(key) + amount);
        arrayIn(a, "history").put(obj("pointType", pointType, "reason", reason, "rewardPoint", String.valueOf(amount),
                "rewardDatetime", Store.now(), "rewardDesc", desc));
    }

    /** Spends both kinds, or throws a reply naming what is short. */
    private static void spend(JSONObject a, int silver, int gold, String reason) {
        if (a.optInt("silverPoint") < silver || a.optInt("goldPoint") < gold) {
            throw Reply.error(9999, "您的點數不足，無法兌換");
        }
        if (silver > 0) {
            credit(a, "S", -silver, reason, "兌換使用銀點");
        }
        if (gold > 0) {
            credit(a, "G", -gold, reason, "兌換使用金點");
        }
    }

    /** The task ids done today (game, reading) or for good (one-time tasks). */
    private static boolean done(JSONObject a, String taskId) {
        String on = objectIn(a, "done").optString(taskId);
        return !on.isEmpty() && (on.equals(today()) || "once".equals(on));
    }

    // ---- main area, history ---------------------------------------------------------------

    private static JSONObject task(Call c, JSONObject a, JSONObject t) {
        JSONObject o = Store.shown(t);
        o.remove("kind");
        Call.set(o, "rewardPoint", t.optInt("rewardPoint"));
        Call.set(o, "complete", done(a, t.optString("id")));
        Call.set(o, "overdue", !t.optString("end").isEmpty() && t.optString("end").compareTo(Store.now()) < 0);
        for (String k : new String[]{"subTitle", "shortDesc", "rewardDesc", "link", "errorMsg"}) {
            if (!o.has(k)) {
                Call.set(o, k, "");
            }
        }
        return o;
    }

    private static JSONObject boundCustomer(Call c, JSONObject a) {
        return c.store.customers.get(a.optString("bindElectricNumber"));
    }

    /** The home of the reward area: points, the bound number, the silver and gold tasks. */
    static Reply mainArea(Call c) {
        JSONObject a = account(c);
        JSONObject cust = boundCustomer(c, a);
        JSONArray silver = new JSONArray();
        JSONArray gold = new JSONArray();
        for (JSONObject t : Store.objects(list(c, "tasks"))) {
            if (Store.active(t) || !t.optString("end").isEmpty()) {
                ("G".equals(t.optString("kind")) ? gold : silver).put(task(c, a, t));
            }
        }
        JSONObject data = obj("tppipToken", a.optString("token"),
                "hasJoinWebLogin", a.optBoolean("hasJoinWebLogin"),
                "ami", cust != null && cust.optBoolean("ami"),
                "silverPoint", a.optInt("silverPoint"),
                "goldPoint", a.optInt("goldPoint"),
                "silverTaskList", silver,
                "goldTaskList", gold,
                "bindElectricNumber", a.optString("bindElectricNumber"),
                "bindPeriod", a.optString("bindPeriod"));
        return Reply.code(OK, "成功", data);
    }

    /** One page of a list of the account's records (newest first): {items, page, totalPages}. */
    private static Reply page(Call c, List<JSONObject> all) {
        int size = Math.max(1, MessageApi.parse(c.str("pageSize"), 10));
        int page = Math.max(1, MessageApi.parse(c.str("page"), 1));
        JSONArray items = new JSONArray();
        for (int i = all.size() - 1 - (page - 1) * size; i >= 0 && i > all.size() - 1 - page * size; i--) {
            items.put(all.get(i));
        }
        int pages = Math.max(1, (all.size() + size - 1) / size);
        return Reply.code(OK, "成功", obj("items", items, "page", page, "totalPages", String.valueOf(pages)));
    }

    /** The points history of one kind (pointType S or G). */
    static Reply pointList(Call c) {
        String type = c.has("pointType") ? c.str("pointType") : "S";
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject h : Store.objects(arrayIn(account(c), "history"))) {
            if (type.equals(h.optString("pointType"))) {
                rows.add(h);
            }
        }
        return page(c, rows);
    }

    private static Reply records(Call c, String key) {
        return page(c, Store.objects(arrayIn(account(c), key)));
    }

    // ---- binding a number -----------------------------------------------------------------

    private static JSONObject latestBill(JSONObject cust) {
        JSONObject latest = null;
        for (JSONObject b : Store.objects(cust.optJSONArray("bills"))) {
            if (latest == null || b.optString("billYm").compareTo(latest.optString("billYm")) > 0) {
                latest = b;
            }
        }
        return latest;
    }

    private static JSONObject bill(JSONObject cust, String billYm) {
        for (JSONObject b : Store.objects(cust.optJSONArray("bills"))) {
            if (billYm.equals(b.optString("billYm"))) {
                return b;
            }
        }
        return null;
    }

    /** "202505" as the app shows it: "114年05月". */
    static String rocMonth(String ym) {
        return ym.length() < 6 ? ym : (Integer.parseInt(ym.substring(0, 4)) - 1911) + "年" + ym.substring(4, 6) + "月";
    }

    /** One of the member's own numbers the utility knows, by the given parameter. */
    private static JSONObject ownCustomer(Call c, String key) {
        String no = c.need(key, "電號");
        JSONObject cust = c.store.customers.get(no);
        if (!c.member().links.containsKey(no) || cust == null) {
            throw Reply.error(9999, "查無此電號");
        }
        return cust;
    }

    /** The latest billed period of a number, for checking the bill amount at binding. */
    static Reply elecInfo(Call c) {
        JSONObject latest = latestBill(ownCustomer(c, "electricNumber"));
        if (latest == null) {
            return Reply.code(9999, "此電號尚無帳單資料，無法綁定", null);
        }
        return Reply.code(OK, "成功", obj("theLastPeriod", latest.optString("billYm"),
                "theLastPeriodText", rocMonth(latest.optString("billYm"))));
    }

    /**
     * Binds one of the member's numbers to the reward account: directly when the member holds it
     * verified, else by proving the bill: type 2 the amount of the given period's bill, type 1 the
     * last 5 digits of its receipt number, type 3 the last 5 digits of the debit account.
     */
    static Reply bind(Call c) {
        JSONObject a = account(c);
        JSONObject cust = ownCustomer(c, "electricNumber");
        String no = cust.optString("electricNumber");
        if (!a.optString("bindElectricNumber").isEmpty()) {
            return Reply.code(9999, "您已綁定電號，請先解除綁定", null);
        }
        for (Iterator<String> it = objectIn(c.store.tppip, "accounts").keys(); it.hasNext(); ) {
            String other = it.next();
            if (!other.equals(c.member().userID) && no.equals(account(c.store, other).optString("bindElectricNumber"))) {
                return Reply.code(9999, "此電號已由其他會員綁定", null);
            }
        }
        if (!c.has("type")) {
            if (!"1".equals(c.store.verifiedLevel(c.member(), c.member().links.get(no)))) {
                return Reply.code(9999, "此電號尚未完成認證，請以帳單資料綁定", null);
            }
        } else {
            JSONObject b = bill(cust, c.str("period"));
            String given = c.str("typeData");
            String expected;
            switch (c.str("type")) {
                case "2":
                    expected = b == null ? null : b.optString("amount");
                    break;
                case "1":
                    expected = b == null || b.optString("receiptNo").length() < 5 ? null : last5(b.optString("receiptNo"));
                    break;
                case "3":
                    expected = cust.optString("debitAccount").length() < 5 ? null : last5(cust.optString("debitAccount"));
                    break;
                default:
                    expected = null;
            }
            if (expected == null || !expected.equals(given.replace(",", ""))) {
                return Reply.code(9999, "驗證資料不符，請確認後重新輸入", null);
            }
        }
        JSONObject latest = latestBill(cust);
        Call.set(a, "bindElectricNumber", no);
        Call.set(a, "bindPeriod", latest == null ? "" : latest.optString("billYm"));
        return Reply.code(OK, "綁定成功", null);
    }

    private static String last5(String s) {
        return s.substring(s.length() - 5);
    }

    static Reply unbind(Call c) {
        JSONObject a = account(c);
        if (!a.optString("token").equals(c.str("token"))) {
            return Reply.code(9999, "驗證失敗，請重新進入節電挑戰活動", null);
        }
        if (a.optString("bindElectricNumber").isEmpty()) {
            return Reply.code(9999, "尚未綁定電號", null);
        }
        Call.set(a, "bindElectricNumber", "");
        Call.set(a, "bindPeriod", "");
        return Reply.code(OK, "解除綁定成功", null);
    }

    // ---- tasks: the daily game and web pages ----------------------------------------------

    /**
     * Today's game (the type of the day, or the one set as "gameType"), with the silver points it
     * gives drawn now; once a day.
     */
    static Reply enterGame(Call c) {
        JSONObject a = account(c);
        if (done(a, "2001")) {
            return Reply.code(9999, "今日已完成小遊戲，歡迎明天再來玩！", null);
        }
        JSONObject game = a.optJSONObject("game");
        if (game == null || !today().equals(game.optString("date"))) {
            String[] types = {"mnp", "rlt", "lba"};
            String type = c.store.tppip.optString("gameType",
                    types[Calendar.getInstance().get(Calendar.DAY_OF_YEAR) % types.length]);
            String[] rewards = {"10", "30", "50"};
            game = obj("id", String.valueOf(100000 + RANDOM.nextInt(900000)), "gameType", type,
                    "rewardPoint", rewards[RANDOM.nextInt(rewards.length)], "date", today());
            Call.set(a, "game", game);
        }
        return Reply.ok(obj("id", game.optString("id"), "gameType", game.optString("gameType"),
                "rewardPoint", game.optString("rewardPoint")));
    }

    static Reply finishGame(Call c) {
        JSONObject a = account(c);
        JSONObject game = a.optJSONObject("game");
        if (game == null || !game.optString("id").equals(c.tail(FINISH)) || !today().equals(game.optString("date"))) {
            return Reply.code(9999, "查無此遊戲，請重新進入", null);
        }
        if (done(a, "2001")) {
            return Reply.code(9999, "今日已完成小遊戲，歡迎明天再來玩！", null);
        }
        credit(a, "S", game.optInt("rewardPoint"), "每日小遊戲", "小遊戲獲得銀點");
        Call.set(objectIn(a, "done"), "2001", today());
        return Reply.ok("銀點已匯入您的帳號", obj("rewardPoint", game.optString("rewardPoint")));
    }

    /** A reading or video task finished in the web page: its silver points, once a day. */
    static Reply webTask(Call c, String taskId) {
        JSONObject a = account(c);
        JSONObject t = null;
        for (JSONObject x : Store.objects(list(c, "tasks"))) {
            if (taskId.equals(x.optString("id"))) {
                t = x;
            }
        }
        if (t == null || done(a, taskId)) {
            return Reply.code(9999, "今日已完成此任務", null);
        }
        credit(a, "S", t.optInt("rewardPoint"), t.optString("title"), "完成任務獲得銀點");
        Call.set(objectIn(a, "done"), taskId, today());
        return Reply.ok(obj("rewardPoint", t.optInt("rewardPoint")));
    }

    /** A questionnaire answered: the silver points of the task that asks for it, once. */
    static void questionnaireAnswered(Store store, String userID, String questionnaireId) {
        for (JSONObject t : Store.objects(store.tppip.optJSONArray("tasks"))) {
            if (questionnaireId.equals(t.optString("questionnaireId")) && !done(account(store, userID), t.optString("id"))) {
                JSONObject a = account(store, userID);
                credit(a, "S", t.optInt("rewardPoint"), t.optString("title"), "完成問卷獲得銀點");
                Call.set(objectIn(a, "done"), t.optString("id"), "once");
            }
        }
    }

    // ---- tasks: saving challenges ---------------------------------------------------------

    /** The bound number's customer, checked against what the app sends; or a reply why not. */
    private static JSONObject challengeCustomer(Call c, JSONObject a) {
        if (a.optString("bindElectricNumber").isEmpty()) {
            throw Reply.error(9999, "請先綁定電號");
        }
        if (!a.optString("token").equals(c.str("token")) || !a.optString("bindElectricNumber").equals(c.str("electricNumber"))) {
            throw Reply.error(9999, "驗證失敗，請重新進入節電挑戰活動");
        }
        return boundCustomer(c, a);
    }

    private static String day(int plusDays) {
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, plusDays);
        return new SimpleDateFormat("yyyy/MM/dd").format(cal.getTime());
    }

    /** The next saving day (tomorrow, 18:00-20:00) and whether the member has signed up for it. */
    static Reply dailySaveQuery(Call c) {
        JSONObject a = account(c);
        JSONObject cust = challengeCustomer(c, a);
        if (!cust.optBoolean("ami")) {
            return Reply.code(9999, "節電日挑戰僅限屬換裝智慧電表之住家用電參加", null);
        }
        String actDate = day(1);
        boolean joined = signedUp(a, actDate);
        return Reply.code(OK, "成功", obj("electricNumber", cust.optString("electricNumber"),
                "status", joined ? "1" : "0",
                "statusText", joined ? "已報名" : "尚未報名",
                "actDate", actDate, "actDateText", actDate.substring(5),
                "baseDateText", day(0).substring(5),
                "basePower", "-", "actullyPower", "-", "reducePower", "-", "pointText", "-"));
    }

    private static boolean signedUp(JSONObject a, String actDate) {
        for (JSONObject d : Store.objects(arrayIn(a, "savingDays"))) {
            if (actDate.equals(d.optString("actDate"))) {
                return true;
            }
        }
        return false;
    }

    static Reply dailySaveJoin(Call c) {
        JSONObject a = account(c);
        challengeCustomer(c, a);
        String actDate = c.need("actDate", "活動日期");
        if (!actDate.equals(day(1))) {
            return Reply.code(9999, "此節電日已截止報名", null);
        }
        JSONArray days = arrayIn(a, "savingDays");
        if (signedUp(a, actDate)) {
            return Reply.code(9999, "您已報名此節電日", null);
        }
        days.put(obj("actDate", actDate, "period", a.optString("bindPeriod"), "electricNumber", a.optString("bindElectricNumber")));
        return Reply.code(OK, "報名成功！請於" + actDate + " 18:00-20:00 節約用電。", null);
    }

    private static String lastYearKwh(JSONObject cust, String period) {
        if (period.length() < 6) {
            return "";
        }
        JSONObject b = bill(cust, (Integer.parseInt(period.substring(0, 4)) - 1) + period.substring(4));
        return b == null ? "" : b.optString("kwh");
    }

    /** The bill period before "202505" (bills every two months): "202503". */
    private static String previousPeriod(String ym) {
        int y = Integer.parseInt(ym.substring(0, 4));
        int m = Integer.parseInt(ym.substring(4, 6)) - 2;
        if (m < 1) {
            m += 12;
            y--;
        }
        return String.format("%04d%02d", y, m);
    }

    /**
     * A challenge's results over the last three bill periods, oldest first: [{period, pointList}]
     * (saving days signed up, forecasts, plans joined; results not settled yet).
     */
    static Reply challengeList(Call c, String kind) {
        JSONObject a = account(c);
        if (a.optString("bindPeriod").isEmpty()) {
            return Reply.code(9999, "請先綁定電號", null);
        }
        String[] periods = new String[3];
        periods[2] = a.optString("bindPeriod");
        periods[1] = previousPeriod(periods[2]);
        periods[0] = previousPeriod(periods[1]);
        JSONArray groups = new JSONArray();
        for (String period : periods) {
            JSONArray points = new JSONArray();
            if ("savingDays".equals(kind)) {
                for (JSONObject d : Store.objects(arrayIn(a, kind))) {
                    if (period.equals(d.optString("period"))) {
                        points.put(obj("title", d.optString("actDate") + " 節電日挑戰", "electricNumber", d.optString("electricNumber"),
                                "pointText", "結算中", "basePower", "-", "actullyPower", "-", "reducePower", "-", "goldPoint", "0"));
                    }
                }
            } else {
                JSONObject joined = objectIn(a, kind).optJSONObject(period);
                if (joined != null) {
                    points.put(obj("title", rocMonth(period) + ("forecasts".equals(kind) ? "居家節電預測" : "節電集金點"),
                            "electricNumber", a.optString("bindElectricNumber"), "prizeText", "結算中", "pointText", "結算中",
                            "predictPower", joined.optString("predictPower"), "basePower", "-", "actullyPower", "-",
                            "reducePower", "-", "goldPoint", "0"));
                }
            }
            groups.put(obj("period", rocMonth(period), "pointList", points));
        }
        return Reply.code(OK, "成功", groups);
    }

    /** The home saving forecast for the bound period: the member predicts the period's usage. */
    static Reply savePowerQuery(Call c) {
        JSONObject a = account(c);
        JSONObject cust = challengeCustomer(c, a);
        String period = a.optString("bindPeriod");
        JSONObject joined = objectIn(a, "forecasts").optJSONObject(period);
        JSONObject b = bill(cust, period);
        return Reply.code(OK, "成功", obj("electricNumber", cust.optString("electricNumber"),
                "title", rocMonth(period) + "居家節電預測",
                "predictPower", joined == null ? "" : joined.optString("predictPower"),
                "billDate", b == null ? "" : b.optString("dueDate"),
                "join", joined != null, "deal", false, "canJoin", joined == null,
                "message", "", "lastYearKwh", lastYearKwh(cust, period),
                "actullyPower", "", "prizeText", "", "goldPoint", "0",
                "timeLeft", "7天", "dealDateText", b == null ? "" : b.optString("dueDate")));
    }

    /** A prediction between 20 kWh and 95% of last year's usage of the same period (rounded up). */
    static Reply savePowerJoin(Call c) {
        JSONObject a = account(c);
        JSONObject cust = challengeCustomer(c, a);
        String period = a.optString("bindPeriod");
        if (objectIn(a, "forecasts").has(period)) {
            return Reply.code(9999, "您已參加本期預測", null);
        }
        String last = lastYearKwh(cust, period);
        if (last.isEmpty()) {
            return Reply.code(9999, "因尚無去年同期度數，無法參加本次任務。", null);
        }
        int max = (int) Math.ceil(Double.parseDouble(last) * 95 / 100);
        double predict;
        try {
            predict = Double.parseDouble(c.str("predictPower"));
        } catch (NumberFormatException e) {
            predict = -1;
        }
        if (predict < 20 || predict > max) {
            return Reply.code(9999, "本期用電量不正確，請輸入介於20-" + max + "之間的值", null);
        }
        Call.set(objectIn(a, "forecasts"), period, obj("predictPower", c.str("predictPower"), "time", Store.now()));
        return Reply.code(OK, "參加成功！結果將於帳單出帳後公布。", null);
    }

    /** Save on one of three ways in the coming bill period: the plan chosen, last year's use a day. */
    static Reply oneOfThreeQuery(Call c) {
        JSONObject a = account(c);
        JSONObject cust = challengeCustomer(c, a);
        String period = a.optString("bindPeriod");
        JSONObject joined = objectIn(a, "plans").optJSONObject(period);
        String last = lastYearKwh(cust, period);
        String perDay = last.isEmpty() ? "0" : String.format("%.1f", Double.parseDouble(last) / 60);
        return Reply.code(OK, "成功", obj("title", "節電集金點", "electricNumber", cust.optString("electricNumber"),
                "billDateText", rocMonth(period), "lastYearKwhPerDay", perDay,
                "join", joined != null, "canJoin", joined == null && !last.isEmpty(),
                "hasJoinWebLogin", a.optBoolean("hasJoinWebLogin"),
                "status", joined == null ? "0" : "1",
                "goldPoint", "0", "silverPoint", "0", "exp", "0",
                "lastYearAvgUsage", perDay, "realAvgUsage", "-", "currentPowerSaving", "-",
                "nextBillReadText", rocMonth(period)));
    }

    static Reply oneOfThreeJoin(Call c) {
        JSONObject a = account(c);
        JSONObject cust = challengeCustomer(c, a);
        String period = a.optString("bindPeriod");
        if (objectIn(a, "plans").has(period)) {
            return Reply.code(9999, "您已參加本期節電集金點", null);
        }
        if (lastYearKwh(cust, period).isEmpty()) {
            return Reply.code(9999, "因尚無去年同期度數，無法參加本次任務。", null);
        }
        Call.set(objectIn(a, "plans"), period, obj("planType", c.str("planType"), "time", Store.now()));
        return Reply.code(OK, "參加成功！", null);
    }

    // ---- the point store ------------------------------------------------------------------

    /** A key for the point-store lists (served by the announcement host, which takes no token). */
    static Reply holderKey(Call c) {
        String key = AppCrypto.randomHex(16);
        Call.set(objectIn(c.store.tppip, "holders"), key, c.member().userID);
        JSONObject data = points(account(c));
        Call.set(data, "holderKey", key);
        return Reply.code(OK, "成功", data);
    }

    /** The account of a holderKey, or null. */
    private static JSONObject holder(Call c) {
        String userID = objectIn(c.store.tppip, "holders").optString(c.str("holderKey"));
        return userID.isEmpty() ? null : account(c.store, userID);
    }

    private static JSONObject item(Call c, String listKey, String id) {
        for (JSONObject p : Store.objects(list(c, listKey))) {
            if (id.equals(p.optString("id"))) {
                return p;
            }
        }
        throw Reply.error(9999, "查無此項目");
    }

    /** The gifts on offer: how many are left, and whether this holder has one already. */
    static Reply products(Call c) {
        JSONObject a = holder(c);
        if (a == null) {
            return Reply.code(9999, "連線逾時，請重新進入", null);
        }
        JSONArray data = new JSONArray();
        for (JSONObject p : Store.objects(list(c, "products"))) {
            if (Store.active(p)) {
                JSONObject o = Store.shown(p);
                Call.set(o, "purchased", contains(arrayIn(a, "purchased"), p.optString("id")));
                data.put(o);
            }
        }
        return Reply.code(OK, "成功", data);
    }

    private static boolean contains(JSONArray a, String value) {
        for (int i = 0; i < a.length(); i++) {
            if (value.equals(a.optString(i))) {
                return true;
            }
        }
        return false;
    }

    private static String serial() {
        return AppCrypto.randomHex(5).toUpperCase();
    }

    static Reply redeemProduct(Call c) {
        JSONObject a = account(c);
        JSONObject p = item(c, "products", c.need("productId", "商品"));
        if (contains(arrayIn(a, "purchased"), p.optString("id"))) {
            return Reply.code(9999, "每人限兌換一次", null);
        }
        int left = p.optInt("countersTotal");
        if (left <= 0) {
            return Reply.code(9999, "商品已兌換完畢", null);
        }
        spend(a, p.optInt("silver"), p.optInt("gold"), p.optString("name"));
        Call.set(p, "countersTotal", String.valueOf(left - 1));
        arrayIn(a, "purchased").put(p.optString("id"));
        arrayIn(a, "productRecords").put(obj("title", p.optString("name"), "createTime", Store.now(),
                "imgUrl", p.optString("imgUrl"), "redeemUrl", p.optString("redeemUrl"), "serialNo", serial(),
                "usedGoldPointDisplay", p.optString("gold"), "usedSilverPointDisplay", p.optString("silver")));
        return Reply.code(OK, "兌換成功，兌換序號已存入兌換紀錄", null);
    }

    static Reply redeemRegist(Call c) {
        JSONObject a = account(c);
        JSONObject r = item(c, "proRegists", c.need("proRegistId", "登記項目"));
        if (contains(arrayIn(a, "registered"), r.optString("id"))) {
            return Reply.code(9999, "您已登記此項目", null);
        }
        spend(a, r.optInt("silver"), r.optInt("gold"), r.optString("name"));
        arrayIn(a, "registered").put(r.optString("id"));
        arrayIn(a, "registRecords").put(obj("title", r.optString("name"), "createTime", Store.now(),
                "imgUrl", r.optString("imgUrl"), "isDraw", false, "redeemUrl", "", "serialNo", "",
                "usedGoldPointDisplay", r.optString("gold"), "usedSilverPointDisplay", r.optString("silver")));
        return Reply.code(OK, "登記成功，抽籤結果將於" + r.optString("openDrawDate") + "公布", null);
    }

    private static JSONArray tickets(JSONObject a, String lotteryId) {
        return arrayIn(objectIn(a, "tickets"), lotteryId);
    }

    /** The lotteries, each with the tickets this holder has. */
    static Reply lotteries(Call c) {
        JSONObject a = holder(c);
        if (a == null) {
            return Reply.code(9999, "連線逾時，請重新進入", null);
        }
        JSONArray data = new JSONArray();
        for (JSONObject l : Store.objects(list(c, "lotteries"))) {
            if (Store.active(l)) {
                JSONObject o = Store.shown(l);
                Call.set(o, "ticketCount", String.valueOf(tickets(a, l.optString("id")).length()));
                data.put(o);
            }
        }
        return Reply.code(OK, "成功", data);
    }

    static Reply redeemLottery(Call c) {
        JSONObject a = account(c);
        JSONObject l = item(c, "lotteries", c.need("lotteryId", "抽獎活動"));
        spend(a, l.optInt("silver"), l.optInt("gold"), l.optString("name"));
        JSONArray mine = tickets(a, l.optString("id"));
        String no = serial();
        mine.put(no);
        JSONObject record = null;
        for (JSONObject r : Store.objects(arrayIn(a, "lotteryRecords"))) {
            if (l.optString("id").equals(r.optString("lotteryId"))) {
                record = r;
            }
        }
        if (record == null) {
            record = obj("lotteryId", l.optString("id"), "title", l.optString("name"), "startDate", l.optString("startDate"),
                    "endDate", l.optString("endDate"), "lotteryDate", l.optString("lotteryDate"), "info", l.optString("info"),
                    "imgUrl", l.optString("imgUrl"), "isDraw", false, "redeemUrl", "", "serialNo", "", "createTime", Store.now(),
                    "silverPoint", l.optString("silver"), "goldPoint", l.optString("gold"),
                    "usedGoldPointDisplay", "0", "usedSilverPointDisplay", "0");
            arrayIn(a, "lotteryRecords").put(record);
        }
        Call.set(record, "serialNumber", mine);
        Call.set(record, "count", String.valueOf(mine.length()));
        Call.set(record, "countDisplay", mine.length() + "張");
        Call.set(record, "usedSilverPointDisplay", String.valueOf(mine.length() * l.optInt("silver")));
        Call.set(record, "usedGoldPointDisplay", String.valueOf(mine.length() * l.optInt("gold")));
        return Reply.code(OK, "兌換成功，抽獎券號碼" + no, null);
    }

    // ---- bill discount --------------------------------------------------------------------

    /** What the bound number's next bill can still be discounted by gold points. */
    private static JSONObject discount(Call c, JSONObject a) {
        JSONObject cust = boundCustomer(c, a);
        if (cust == null) {
            throw Reply.error(9999, "請先至節電挑戰活動綁定電號");
        }
        JSONObject latest = latestBill(cust);
        int billAmount = latest == null ? 0 : MessageApi.parse(latest.optString("amount"), 0);
        String period = nextPeriod(latest == null ? "" : latest.optString("billYm"));
        int discounted = 0;
        for (JSONObject d : Store.objects(arrayIn(a, "discountRecords"))) {
            if (period.equals(d.optString("period")) && cust.optString("electricNumber").equals(d.optString("electricNumber"))) {
                discounted += d.optInt("amt");
            }
        }
        int rate = c.store.tppip.optInt("exchangeRate", 10);
        int can = Math.max(0, Math.min(a.optInt("goldPoint") / rate, billAmount - discounted));
        return obj("electricNumber", cust.optString("electricNumber"), "unDiscountAmt", String.valueOf(billAmount - discounted),
                "totalDiscountAmt", String.valueOf(discounted), "goldPoint", String.valueOf(a.optInt("goldPoint")),
                "canDiscountAmt", String.valueOf(can), "exchangeRate", String.valueOf(rate), "period", period);
    }

    /** The bill period after "202505" (bills every two months): "202507". */
    private static String nextPeriod(String ym) {
        if (ym.length() < 6) {
            return "";
        }
        int y = Integer.parseInt(ym.substring(0, 4));
        int m = Integer.parseInt(ym.substring(4, 6)) + 2;
        if (m > 12) {
            m -= 12;
            y++;
        }
        return String.format("%04d%02d", y, m);
    }

    static Reply billDiscount(Call c) {
        return Reply.code(OK, "成功", discount(c, account(c)));
    }

    static Reply applyDiscount(Call c) {
        JSONObject a = account(c);
        JSONObject d = discount(c, a);
        if (!d.optString("electricNumber").equals(c.str("electricNumber"))) {
            return Reply.code(9999, "電號與綁定電號不符", null);
        }
        int amt = MessageApi.parse(c.str("amt"), 0);
        int can = d.optInt("canDiscountAmt");
        if (amt < 1 || amt > can) {
            return Reply.code(9999, "請輸入1~" + can + "元", null);
        }
        int gold = amt * d.optInt("exchangeRate");
        credit(a, "G", -gold, "電費折抵", "折抵" + rocMonth(d.optString("period")) + "電費" + amt + "元");
        arrayIn(a, "discountRecords").put(obj("title", "電費折抵" + amt + "元", "electricNumber", d.optString("electricNumber"),
                "period", d.optString("period"), "amt", amt, "createTime", Store.now(), "usedGoldPointDisplay", String.valueOf(gold)));
        return Reply.code(OK, "折抵成功，將於" + rocMonth(d.optString("period")) + "電費扣抵" + amt + "元", null);
    }
}
