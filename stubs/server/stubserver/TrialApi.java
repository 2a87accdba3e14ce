// Stand-in replacement of the app's server (not the original): fee calculators - the move-out
// settlement trial and its cases, the time-of-use tariff comparison (DSM and the AMI fee-rate
// trial), and the home-appliance calculator - all priced with this server's own plain residential
// tariff table below (made-up rates, not any real tariff).
package stubserver;

import static stubserver.Call.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class TrialApi {
    // ---- the tariff table (per kWh, per month) ----------------------------------------------

    /** Non-time-of-use residential rates: upper bound of the monthly bracket, summer rate, other months' rate. */
    static final double[][] TIERS = {
            {120, 1.68, 1.68}, {330, 2.45, 2.16}, {500, 3.70, 3.03},
            {700, 5.04, 4.14}, {1000, 6.24, 5.07}, {Double.MAX_VALUE, 8.46, 6.63}};
    /** Simple time-of-use: basic fee a month; rates {peak, half-peak, off-peak}, summer and not. */
    static final double TOU_BASIC = 75;
    static final double[] TOU2_SUMMER = {4.71, 4.71, 1.85};
    static final double[] TOU2_OTHER = {4.48, 4.48, 1.78};
    static final double[] TOU3_SUMMER = {6.92, 4.54, 1.85};
    static final double[] TOU3_OTHER = {4.33, 4.33, 1.78};
    /** Where a home's use falls when no meter data says otherwise: {peak, half-peak, off-peak} %. */
    static final int[] PROFILE_SUMMER = {20, 30, 50};
    static final int[] PROFILE_OTHER = {0, 45, 55};
    /** Below this many kWh a month a settlement bills only what was used (no minimum). */
    static final int LOWEST_KWH = 20;
    /** Readings are taken every READ_MONTHS months; a member may settle a number twice a month. */
    static final int READ_MONTHS = 2;
    static final int TRIALS_PER_MONTH = 2;

    static final String[][] PLANS = {
            {"F1", "表燈非時間電價", "依每月用電度數分段累進計費。"},
            {"F5-2", "簡易型二段式時間電價", "分尖峰與離峰兩個時段計費，離峰時段電價較低。"},
            {"F5-3", "簡易型三段式時間電價", "分尖峰、半尖峰與離峰三個時段計費。"}};

    private TrialApi() {
    }

    static void register(StubServer s) {
        s.on("applyCase/getSomeInfo", Access.MEMBER, TrialApi::someInfo);
        s.on("applyCase/meterInfo", Access.MEMBER, TrialApi::meterInfo);
        s.on("applyCase/trialDataByInput", Access.MEMBER, TrialApi::trialDataByInput);
        s.on("applyCase/trialByInput", Access.MEMBER, c -> createTrial(c, "A"));
        s.on("applyCase/trialByImage", Access.MEMBER, c -> createTrial(c, "B"));
        s.on("applyCase/trialByPerson", Access.MEMBER, c -> createTrial(c, "C"));
        s.on("dsm/check/custNo", Access.MEMBER, TrialApi::dsmCheck);
        s.on("dsm/calc/residential", Access.MEMBER, TrialApi::dsmCalc);
        s.on("dsm/calc/residential/hour", Access.MEMBER, TrialApi::dsmCalcHour);
        s.on("api/trial/power-rate", Access.MEMBER, c -> powerRate(c, 1));
        s.on("api/trial/power-rate-year", Access.MEMBER, c -> powerRate(c, 6));
        s.on("common/ehab/default", Access.CLIENT, TrialApi::ehabDefault);
        s.on("common/ehab/newest", Access.CLIENT, TrialApi::ehabNewest);
        s.on("common/ehab/calculate", Access.CLIENT, TrialApi::ehabCalculate);
    }

    // ---- pricing ---------------------------------------------------------------------------

    static boolean summer(Calendar day) {
        int m = day.get(Calendar.MONTH) + 1;
        return m >= 6 && m <= 9;
    }

    /** Tiered charge of kWh used over `months` months (the brackets grow with the months). */
    static double tiered(double kwh, boolean summer, double months) {
        double charge = 0;
        double lower = 0;
        for (double[] tier : TIERS) {
            double upper = tier[0] == Double.MAX_VALUE ? Double.MAX_VALUE : tier[0] * months;
            if (kwh <= lower) {
                break;
            }
            charge += (Math.min(kwh, upper) - lower) * (summer ? tier[1] : tier[2]);
            lower = upper;
        }
        return charge;
    }

    /** Time-of-use charge: basic fee plus each period's kWh at its rate; shares in percent. */
    static double timeOfUse(double kwh, int[] shares, double[] rates, double months) {
        double charge = TOU_BASIC * months;
        for (int i = 0; i < 3; i++) {
            charge += kwh * shares[i] / 100.0 * rates[i];
        }
        return charge;
    }

    static long round(double d) {
        return Math.round(d);
    }

    static String money(long n) {
        return String.format(Locale.US, "%,d", n);
    }

    // ---- dates -----------------------------------------------------------------------------

    static final String DAY = "yyyy/MM/dd";

    static Calendar day(String text, String format) {
        try {
            SimpleDateFormat f = new SimpleDateFormat(format);
            f.setLenient(false);
            Calendar c = Calendar.getInstance();
            c.setTime(f.parse(text));
            return c;
        } catch (Exception e) {
            return null;
        }
    }

    static Calendar today() {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c;
    }

    static String text(Calendar c) {
        return new SimpleDateFormat(DAY).format(c.getTime());
    }

    /** The Republic of China calendar date the app shows and sends: 1150305, or 115/03/05 with slashes. */
    static String roc(Calendar c, boolean slashes) {
        String y = String.valueOf(c.get(Calendar.YEAR) - 1911);
        String md = new SimpleDateFormat(slashes ? "/MM/dd" : "MMdd").format(c.getTime());
        return y + md;
    }

    static Calendar fromRoc(String text) {
        if (text == null || !text.matches("\\d{6,7}")) {
            return null;
        }
        int year = Integer.parseInt(text.substring(0, text.length() - 4)) + 1911;
        return day(year + text.substring(text.length() - 4), "yyyyMMdd");
    }

    static long days(Calendar from, Calendar to) {
        return Math.round((to.getTimeInMillis() - from.getTimeInMillis()) / 86400000.0);
    }

    // ---- an account's meter ----------------------------------------------------------------

    /** The account's meter as the server keeps it, at one reading date. */
    static final class Meter {
        JSONObject customer;
        /** The last reading taken (on the reading cycle) and the next one due. */
        Calendar lastRead;
        Calendar nextRead;
        int lastReading;
        /** Average kWh a day over the latest bill. */
        double daily;

        int readingOn(Calendar day) {
            return lastReading + (int) Math.floor(daily * days(lastRead, day));
        }
    }

    static JSONObject latestBill(JSONObject customer) {
        JSONObject latest = null;
        for (JSONObject bill : Store.objects(customer.optJSONArray("bills"))) {
            if (latest == null || bill.optString("billYm").compareTo(latest.optString("billYm")) > 0) {
                latest = bill;
            }
        }
        return latest;
    }

    /**
     * Readings follow the latest bill's end every READ_MONTHS months (the last one before `on`); the
     * meter turns at the account's daily average of the latest bill.
     */
    static Meter meter(JSONObject customer, Calendar on) {
        Meter m = new Meter();
        m.customer = customer;
        JSONObject bill = latestBill(customer);
        Calendar billStart = bill == null ? null : day(bill.optString("period").split("-")[0], DAY);
        Calendar billEnd = bill == null ? null : day(bill.optString("period").split("-")[1], DAY);
        if (billEnd == null) {
            billEnd = today();
            billEnd.add(Calendar.MONTH, -READ_MONTHS);
            billStart = (Calendar) billEnd.clone();
            billStart.add(Calendar.MONTH, -READ_MONTHS);
        }
        m.daily = bill == null ? 8 : bill.optDouble("kwh") / Math.max(1, days(billStart, billEnd) + 1);
        int reading = 10000;
        for (JSONObject b : Store.objects(customer.optJSONArray("bills"))) {
            reading += b.optInt("kwh");
        }
        Calendar read = (Calendar) billEnd.clone();
        read.add(Calendar.DAY_OF_MONTH, 1);
        Calendar base = (Calendar) read.clone();
        while (true) {
            Calendar next = (Calendar) read.clone();
            next.add(Calendar.MONTH, READ_MONTHS);
            if (!next.before(on)) {
                break;
            }
            read = next;
        }
        m.lastRead = read;
        m.lastReading = reading + (int) Math.floor(m.daily * days(base, read));
        m.nextRead = (Calendar) read.clone();
        m.nextRead.add(Calendar.MONTH, READ_MONTHS);
        return m;
    }

    static String meterNo(JSONObject customer) {
        return "AM" + customer.optString("electricNumber").substring(3);
    }

    static JSONArray meterNumberList(JSONObject customer, int reading) {
        return new JSONArray().put(obj("meter", "01", "meterNo", meterNo(customer), "meterNum", String.format("%05d", reading % 100000)));
    }

    static int unpaidFee(JSONObject customer) {
        int sum = 0;
        for (JSONObject bill : Store.objects(customer.optJSONArray("bills"))) {
            if (!bill.optBoolean("paid")) {
                sum += Integer.parseInt(bill.optString("amount", "0"));
            }
        }
        return sum;
    }

    /** A number the member has bound, or a 9999 reply. */
    static JSONObject ownCustomer(Call c, String key) {
        String no = c.need(key, "電號");
        if (!c.member().links.containsKey(no) || !c.store.customers.containsKey(no)) {
            throw Reply.error(9999, "查無此電號，請先至電號管理綁定電號");
        }
        return c.store.customers.get(no);
    }

    /** An account by number, bound or not, or a 9999 reply. */
    static JSONObject customer(Call c, String key) {
        JSONObject customer = c.store.customers.get(c.need(key, "電號"));
        if (customer == null) {
            throw Reply.error(9999, "查無此電號，請確認電號是否正確");
        }
        return customer;
    }

    // ---- move-out settlement -------------------------------------------------------------

    static Reply someInfo(Call c) {
        Meter m = meter(customer(c, "customNo"), today());
        return Reply.ok(obj("customNo", m.customer.optString("electricNumber"), "nextReadDateText", roc(m.nextRead, true)));
    }

    /** The settlement date: after the last reading and not after today. */
    static Calendar readingDate(Call c, Meter m) {
        Calendar date = fromRoc(c.str("readingDate"));
        if (date == null) {
            throw Reply.error(9999, "請選擇結算日期");
        }
        if (!date.after(m.lastRead) || date.after(today())) {
            throw Reply.error(9999, "結算日期需介於上次抄表日(" + roc(m.lastRead, true) + ")至今日之間");
        }
        return date;
    }

    /** The settlement bill for the reading on that date: use since the last reading, priced for the days. */
    static JSONObject settlement(Meter m, Calendar date, int reading) {
        long days = days(m.lastRead, date);
        int kwh = reading - m.lastReading;
        double months = days / 30.0;
        long finalFee = round(tiered(kwh, summer(date), months));
        boolean underLowest = kwh < LOWEST_KWH * months;
        long basFee = 0;
        long shareFee = 0;
        long amount = finalFee + basFee + shareFee;
        int unpaid = unpaidFee(m.customer);
        Calendar end = (Calendar) date.clone();
        end.add(Calendar.DAY_OF_MONTH, -1);
        return obj("customNo", m.customer.optString("electricNumber"),
                "meter01Num", String.valueOf(reading), "meter04Num", "",
                "readingDate", roc(date, false), "readingDateText", roc(date, true), "calKwh", String.valueOf(kwh),
                "startDateText", roc(m.lastRead, true), "endDateText", roc(end, true),
                "countDay", String.valueOf(days),
                "finalFee", money(finalFee), "shareFee", money(shareFee), "basFee", money(basFee),
                "amount", money(amount), "unpaidFee", money(unpaid), "totalAmount", money(amount + unpaid),
                "overLowestKwhCode", underLowest ? "1" : "0",
                "meterNumberList", meterNumberList(m.customer, reading));
    }

    /** Next five weekdays, for a reading by staff. */
    static JSONArray workDays() {
        JSONArray list = new JSONArray();
        Calendar d = today();
        String[] week = {"日", "一", "二", "三", "四", "五", "六"};
        while (list.length() < 5) {
            d.add(Calendar.DAY_OF_MONTH, 1);
            int dow = d.get(Calendar.DAY_OF_WEEK);
            if (dow != Calendar.SATURDAY && dow != Calendar.SUNDAY) {
                list.put(obj("dayText", roc(d, true) + "(" + week[dow - 1] + ")", "dayId", roc(d, false)));
            }
        }
        return list;
    }

    /**
     * The meter and the account for a settlement on readingDate. A smart (AMI) meter has read
     * itself: its trialData is the settlement. Code 2 when bills are unpaid (they are added).
     */
    static Reply meterInfo(Call c) {
        JSONObject customer = customer(c, "custNo");
        if ("Y".equals(c.str("needPayCert")) && !customer.optString("custName").equals(c.str("custName"))) {
            return Reply.code(9999, "用電戶名與電號不符，無法開立繳費憑證", null);
        }
        Calendar date = fromRoc(c.str("readingDate"));
        Meter m = meter(customer, date == null ? today() : date);
        readingDate(c, m);
        boolean ami = customer.optBoolean("ami");
        JSONObject bill = latestBill(customer);
        JSONObject data = obj("customNo", customer.optString("electricNumber"),
                "customName", customer.optString("custName"), "customAddr", customer.optString("address"),
                "ami", ami, "hasMeter04", false, "elecType", !ami, "employerId", customer.optString("employerId"),
                "countDay", String.valueOf(days(m.lastRead, date)),
                "last01Num", String.valueOf(m.lastReading), "last04Num", "0",
                "lastReadDate", text(m.lastRead), "lastReadDateText", roc(m.lastRead, true),
                "lastKwh", bill == null ? "0" : String.valueOf(bill.optInt("kwh")), "prepaid", "0",
                "canTrialByInput", true, "canTrialByImage", true, "canTrialByPerson", true,
                "unbilledKwh", "", "workDayList", workDays(),
                "meterNumberList", meterNumberList(customer, m.lastReading));
        if (ami) {
            Call.set(data, "trialData", settlement(m, date, m.readingOn(date)));
        }
        int unpaid = unpaidFee(customer);
        if (unpaid > 0) {
            return Reply.code(2, "貴戶尚有未繳電費" + money(unpaid) + "元，將併入結算金額", data);
        }
        return Reply.ok(data);
    }

    /** The reading the member took (meter01Num) priced as a settlement. */
    static Reply trialDataByInput(Call c) {
        JSONObject customer = customer(c, "customNo");
        Calendar date = fromRoc(c.str("readingDate"));
        Meter m = meter(customer, date == null ? today() : date);
        date = readingDate(c, m);
        int reading;
        try {
            reading = Integer.parseInt(c.need("meter01Num", "電表指數"));
        } catch (NumberFormatException e) {
            return Reply.code(9999, "電表指數格式錯誤", null);
        }
        if (reading < m.lastReading) {
            return Reply.code(9999, "輸入電表指數小於上期抄表指數，請重新確認。", null);
        }
        // more than ten times the account's daily average is taken for a misread
        if (reading - m.lastReading > Math.max(50, m.daily * 10 * Math.max(1, days(m.lastRead, date)))) {
            return Reply.code(9999, "輸入電表指數與平均用電差異過大，請確認後重新輸入", null);
        }
        return Reply.ok(settlement(m, date, reading));
    }

    /** Opens a settlement case: A priced from a reading, B a meter photo, C a reading by staff. */
    static Reply createTrial(Call c, String type) {
        JSONObject customer = customer(c, "customNo");
        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        int thisMonth = 0;
        for (JSONObject t : c.store.trialCases) {
            if (t.optString("customNo").equals(customer.optString("electricNumber")) && t.optString("applyMonth").equals(month)) {
                thisMonth++;
            }
        }
        if (thisMonth >= TRIALS_PER_MONTH) {
            return Reply.code(9999, "同一電號每月提供申辦" + TRIALS_PER_MONTH + "次搬家結算案件，本月已達上限", null);
        }
        Calendar now = today();
        // "A" and the ROC date: the case list opens settlements by that letter
        String applNo = "A" + roc(now, false) + String.format("%03d", c.store.trialCases.size() + 1);
        JSONObject data;
        if ("A".equals(type)) {
            Calendar date = fromRoc(c.str("readingDate"));
            Meter m = meter(customer, date == null ? now : date);
            date = readingDate(c, m);
            int reading;
            try {
                reading = Integer.parseInt(c.need("meter01Num", "電表指數"));
            } catch (NumberFormatException e) {
                return Reply.code(9999, "電表指數格式錯誤", null);
            }
            if (reading < m.lastReading) {
                return Reply.code(9999, "輸入電表指數小於上期抄表指數，請重新確認。", null);
            }
            data = settlement(m, date, reading);
            Calendar deadline = (Calendar) now.clone();
            deadline.add(Calendar.DAY_OF_MONTH, 3);
            Calendar next = (Calendar) m.nextRead.clone();
            Call.set(data, "payDeadlineText", roc(deadline, true));
            Call.set(data, "pendingFee", data.optString("totalAmount"));
            Call.set(data, "unbilledKwh", "");
            Call.set(data, "nextReadingDate", roc(next, true));
            Call.set(data, "status", "1");
            Call.set(data, "paymentInfo", obj("payAmount", data.optString("totalAmount").replace(",", ""), "applNo", applNo));
            Call.set(data, "overAgentDueDate", false);
        } else if ("B".equals(type)) {
            if (!c.has("image1")) {
                return Reply.code(9999, "照片不得為空", null);
            }
            Calendar date = fromRoc(c.str("readingDate"));
            data = obj("readingDateText", date == null ? c.str("readingDate") : roc(date, true), "status", "0");
        } else {
            String dayId = c.need("reserveReadingDate", "抄表日期");
            boolean offered = false;
            JSONArray days = workDays();
            String dayText = dayId;
            for (int i = 0; i < days.length(); i++) {
                if (days.optJSONObject(i).optString("dayId").equals(dayId)) {
                    offered = true;
                    dayText = days.optJSONObject(i).optString("dayText");
                }
            }
            if (!offered) {
                return Reply.code(9999, "請選擇可預約之抄表日期", null);
            }
            data = obj("reserveReadingDateText", dayText + ("1".equals(c.str("reserveReadingTime")) ? " 上午" : " 下午"), "status", "0");
        }
        Call.set(data, "applNo", applNo);
        Call.set(data, "applyDate", text(now));
        Call.set(data, "applyMonth", month);
        Call.set(data, "applyItemName", "A".equals(type) ? "搬家結算" : "B".equals(type) ? "搬家結算(拍照抄表)" : "搬家結算(專人抄表)");
        Call.set(data, "type", type);
        Call.set(data, "customNo", customer.optString("electricNumber"));
        Call.set(data, "customName", customer.optString("custName"));
        Call.set(data, "customAddr", customer.optString("address"));
        Call.set(data, "employerId", customer.optString("employerId"));
        Call.set(data, "needPayCert", c.str("needPayCert"));
        Call.set(data, "phoneNo", c.member().userID);
        Call.set(data, "userID", c.member().userID);
        c.store.trialCases.add(data);
        return Reply.ok("申請成功", data);
    }

    // ---- time-of-use comparison (DSM) ----------------------------------------------------

    /** Average monthly kWh of the account's bills in summer, or in the other months. */
    static int averagePower(JSONObject customer, boolean summerBills) {
        int kwh = 0;
        double months = 0;
        for (JSONObject bill : Store.objects(customer.optJSONArray("bills"))) {
            Calendar end = day(bill.optString("period").split("-")[1], DAY);
            if (end != null && summer(end) == summerBills) {
                kwh += bill.optInt("kwh");
                months += READ_MONTHS;
            }
        }
        return months == 0 ? 0 : (int) Math.round(kwh / months);
    }

    static JSONArray hours(String[] names, int[] hours) {
        JSONArray list = new JSONArray();
        for (int i = 0; i < names.length; i++) {
            list.put(obj("timeName", names[i], "useHours", String.valueOf(hours[i])));
        }
        return list;
    }

    /** Usage patterns the member may start from: period shares, and hours a week in each period. */
    static JSONArray dsmDefaults() {
        String[] weekday = {"尖峰", "半尖峰", "離峰", "深夜離峰"};
        JSONArray list = new JSONArray();
        list.put(obj("title", "一般家庭", "subTitle", "白天與晚間均有人在家",
                "percentDefault", obj("summerPeakPercent", "20", "summerHalfPeakPercent", "30", "summerOffPeakPercent", "50",
                        "nonSummerHalfPeakPercent", "45", "nonSummerOffPeakPercent", "55"),
                "hourDefault", obj("summerNonWeekendHour", hours(weekday, new int[] {20, 15, 20, 5}),
                        "summerWeekendHour", hours(new String[] {"離峰"}, new int[] {30}),
                        "nonSummerNonWeekendHour", hours(weekday, new int[] {0, 20, 10, 30}),
                        "nonSummerWeekendHour", hours(new String[] {"離峰"}, new int[] {30}))));
        list.put(obj("title", "上班族家庭", "subTitle", "平日白天無人在家",
                "percentDefault", obj("summerPeakPercent", "10", "summerHalfPeakPercent", "25", "summerOffPeakPercent", "65",
                        "nonSummerHalfPeakPercent", "35", "nonSummerOffPeakPercent", "65"),
                "hourDefault", obj("summerNonWeekendHour", hours(weekday, new int[] {5, 15, 25, 10}),
                        "summerWeekendHour", hours(new String[] {"離峰"}, new int[] {40}),
                        "nonSummerNonWeekendHour", hours(weekday, new int[] {0, 10, 15, 40}),
                        "nonSummerWeekendHour", hours(new String[] {"離峰"}, new int[] {40}))));
        return list;
    }

    /**
     * A year under each plan for the monthly kWh and the period shares: four summer months and
     * eight others. Cheapest first; the first says how much it saves against the current plan.
     */
    static JSONArray compare(int summerPower, int otherPower, int[] summerShares, int[] otherShares) {
        double[] year = new double[3];
        year[0] = 4 * tiered(summerPower, true, 1) + 8 * tiered(otherPower, false, 1);
        year[1] = 4 * timeOfUse(summerPower, two(summerShares), TOU2_SUMMER, 1) + 8 * timeOfUse(otherPower, two(otherShares), TOU2_OTHER, 1);
        year[2] = 4 * timeOfUse(summerPower, summerShares, TOU3_SUMMER, 1) + 8 * timeOfUse(otherPower, otherShares, TOU3_OTHER, 1);
        List<Integer> order = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            order.add(i);
        }
        order.sort((a, b) -> Double.compare(year[a], year[b]));
        JSONArray list = new JSONArray();
        for (int i : order) {
            long save = round(year[0] - year[i]);
            list.put(obj("typeCode", PLANS[i][0], "typeName", PLANS[i][1],
                    "charge", round(year[i]), "chargeText", "每年約" + money(round(year[i])) + "元",
                    "saveChargeText", save > 0 ? "每年約可省" + money(save) + "元" : "",
                    "showSaveCharge", save > 0, "isCurrent", i == 0, "showApplyButton", i != 0));
        }
        return list;
    }

    /** Two-section plans bill peak and half-peak hours alike. */
    static int[] two(int[] shares) {
        return new int[] {shares[0] + shares[1], 0, shares[2]};
    }

    static Reply dsmCheck(Call c) {
        JSONObject customer = ownCustomer(c, "customNo");
        Store.Link link = c.member().links.get(customer.optString("electricNumber"));
        boolean verified = "1".equals(c.store.verifiedLevel(c.member(), link));
        int summerPower = averagePower(customer, true);
        int otherPower = averagePower(customer, false);
        JSONArray results = new JSONArray();
        // a verified smart-meter account is compared at once, from its own use
        if (verified && customer.optBoolean("ami") && summerPower > 0 && otherPower > 0) {
            results = compare(summerPower, otherPower, PROFILE_SUMMER, PROFILE_OTHER);
        }
        return Reply.ok(obj("customNo", customer.optString("electricNumber"), "isVerify", verified,
                "summerPower", String.valueOf(summerPower), "nonSummerPower", String.valueOf(otherPower),
                "hintMessage", verified ? "" : "此電號尚未完成用戶認證，請自行填寫夏月及非夏月每月用電度數",
                "defaultList", dsmDefaults(), "calcResponseList", results));
    }

    static int number(Call c, String key, String label, int max) {
        try {
            int n = Integer.parseInt(c.need(key, label));
            if (n < 0 || n > max) {
                throw Reply.error(9999, label + "需介於0~" + max);
            }
            return n;
        } catch (NumberFormatException e) {
            throw Reply.error(9999, label + "格式錯誤");
        }
    }

    static Reply dsmCalc(Call c) {
        ownCustomer(c, "custNo");
        int summerPower = number(c, "summerPower", "夏月每月用電度數", 99999);
        int otherPower = number(c, "nonSummerPower", "非夏月每月用電度數", 99999);
        int[] s = {number(c, "summerPeakPercent", "夏月尖峰比例", 100), number(c, "summerHalfPeakPercent", "夏月半尖峰比例", 100),
                number(c, "summerOffPeakPercent", "夏月離峰比例", 100)};
        int[] o = {0, number(c, "nonSummerHalfPeakPercent", "非夏月半尖峰比例", 100), number(c, "nonSummerOffPeakPercent", "非夏月離峰比例", 100)};
        if (s[0] + s[1] + s[2] != 100) {
            return Reply.code(9999, "夏日用電比例合計應等於100", null);
        }
        if (o[1] + o[2] != 100) {
            return Reply.code(9999, "非夏日用電比例合計應等於100", null);
        }
        return Reply.ok(compare(summerPower, otherPower, s, o));
    }

    /** Hours a week in each period become the period shares (the last weekday period and weekends are off-peak). */
    static int[] shares(JSONArray weekday, JSONArray weekend) {
        double[] h = new double[3];
        for (int i = 0; weekday != null && i < weekday.length(); i++) {
            h[Math.min(i, 2)] += weekday.optJSONObject(i).optDouble("useHours", 0);
        }
        for (int i = 0; weekend != null && i < weekend.length(); i++) {
            h[2] += weekend.optJSONObject(i).optDouble("useHours", 0);
        }
        double total = h[0] + h[1] + h[2];
        if (total == 0) {
            throw Reply.error(9999, "請填寫各時段用電時數");
        }
        int peak = (int) Math.round(h[0] * 100 / total);
        int half = (int) Math.round(h[1] * 100 / total);
        return new int[] {peak, half, 100 - peak - half};
    }

    static Reply dsmCalcHour(Call c) {
        ownCustomer(c, "custNo");
        int summerPower = number(c, "summerPower", "夏月每月用電度數", 99999);
        int otherPower = number(c, "nonSummerPower", "非夏月每月用電度數", 99999);
        int[] s = shares(c.params.optJSONArray("summerNonWeekendHour"), c.params.optJSONArray("summerWeekendHour"));
        int[] o = shares(c.params.optJSONArray("nonSummerNonWeekendHour"), c.params.optJSONArray("nonSummerWeekendHour"));
        o = new int[] {0, o[0] + o[1], o[2]};
        return Reply.ok(compare(summerPower, otherPower, s, o));
    }

    // ---- fee-rate trial of a smart-meter account -----------------------------------------

    static JSONObject formula(String item, String formula, long chrg) {
        return obj("feeItemName", item, "formula", formula, "chrg", money(chrg));
    }

    /** One plan over one bill period: its formulas and total. */
    static JSONObject planTrial(int plan, JSONObject period, int kwh, boolean summer, double months) {
        JSONArray formulas = new JSONArray();
        long total;
        if (plan == 0) {
            total = round(tiered(kwh, summer, months));
            formulas.put(formula("流動電費", kwh + "度 x 累進費率", total));
        } else {
            int[] shares = summer ? PROFILE_SUMMER : PROFILE_OTHER;
            double[] rates = plan == 1 ? (summer ? TOU2_SUMMER : TOU2_OTHER) : (summer ? TOU3_SUMMER : TOU3_OTHER);
            if (plan == 1) {
                shares = two(shares);
            }
            long basic = round(TOU_BASIC * months);
            formulas.put(formula("基本費", TOU_BASIC + "元 x " + String.format(Locale.US, "%.1f", months) + "月", basic));
            String[] names = {"尖峰", "半尖峰", "離峰"};
            total = basic;
            for (int i = 0; i < 3; i++) {
                if (shares[i] == 0 || (plan == 1 && i == 1)) {
                    continue;
                }
                long kwhPart = Math.round(kwh * shares[i] / 100.0);
                long chrg = round(kwhPart * rates[i]);
                formulas.put(formula(names[i] + "流動電費", kwhPart + "度 x " + rates[i] + "元", chrg));
                total += chrg;
            }
        }
        return obj("feeTrialCode", PLANS[plan][0], "feeTrialName", PLANS[plan][1], "feeTrialDesc2", PLANS[plan][2],
                "totalChrg", money(total), "total", total, "totalKwh", String.valueOf(kwh),
                "calculations", new JSONArray().put(obj("powerPeriod", period, "formulas", formulas)));
    }

    /** The latest `bills` bills of a bound smart-meter number, each priced under every plan. */
    static Reply powerRate(Call c, int bills) {
        JSONObject customer = ownCustomer(c, "custNo");
        if (!customer.optBoolean("ami")) {
            return Reply.code(9999, "此電號非智慧電表用戶，暫不提供費率試算", null);
        }
        List<JSONObject> all = Store.objects(customer.optJSONArray("bills"));
        all.sort((a, b) -> b.optString("billYm").compareTo(a.optString("billYm")));
        if (all.isEmpty()) {
            return Reply.code(9999, "查無帳單資料，暫不提供費率試算", null);
        }
        JSONArray billList = new JSONArray();
        long[] sums = new long[PLANS.length];
        for (JSONObject bill : all.subList(0, Math.min(bills, all.size()))) {
            String[] p = bill.optString("period").split("-");
            Calendar start = day(p[0], DAY);
            Calendar end = day(p[1], DAY);
            double months = (days(start, end) + 1) / 30.0;
            JSONObject period = obj("start", p[0], "end", p[1]);
            JSONArray trials = new JSONArray();
            for (int plan = 0; plan < PLANS.length; plan++) {
                JSONObject t = planTrial(plan, period, bill.optInt("kwh"), summer(end), months);
                sums[plan] += t.optLong("total");
                trials.put(t);
            }
            billList.put(obj("billYm", bill.optString("billYm"), "powerPeriod", period, "currentUsedIndex", 0, "feeTrials", trials));
        }
        int best = 0;
        for (int plan = 1; plan < PLANS.length; plan++) {
            if (sums[plan] < sums[best]) {
                best = plan;
            }
        }
        return Reply.ok(obj("hintMsg", "", "bill", billList,
                "theBest", obj("feeTrialCode", PLANS[best][0], "feeTrialName", PLANS[best][1], "totalChrg", money(sums[best]))));
    }

    // ---- home-appliance calculator -------------------------------------------------------

    static JSONArray copy(List<JSONObject> items) {
        JSONArray list = new JSONArray();
        for (JSONObject o : items) {
            list.put(obj("appliance", o.optString("appliance"), "wattage", o.optString("wattage"),
                    "applianceCount", o.optString("applianceCount"), "usageTime", o.optString("usageTime"),
                    "selected", o.optString("selected", "0")));
        }
        return list;
    }

    static Reply ehabDefault(Call c) {
        return Reply.ok(obj("applianceList", copy(c.store.ehabAppliances)));
    }

    /** The member's last calculated list, else the defaults. */
    static Reply ehabNewest(Call c) {
        String user = c.token == null ? null : c.token.userID;
        JSONArray mine = user == null ? null : c.store.ehabLists.get(user);
        return Reply.ok(obj("applianceList", mine != null ? copy(Store.objects(mine)) : copy(c.store.ehabAppliances)));
    }

    /**
     * A month (30 days) of the selected appliances: kWh = watts x count x hours a day x 30 / 1000;
     * the month's total priced on the tiered rates of this month, shared out by each one's kWh.
     */
    static Reply ehabCalculate(Call c) {
        JSONArray items = c.params.optJSONArray("applianceList");
        if (items == null || items.length() == 0) {
            return Reply.code(9999, "請選擇電器", null);
        }
        List<JSONObject> list = Store.objects(items);
        double[] kwh = new double[list.size()];
        double total = 0;
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.get(i);
            if (!"1".equals(o.optString("selected"))) {
                continue;
            }
            if (o.optString("appliance").trim().isEmpty()) {
                return Reply.code(9999, "電器名稱不得為空", null);
            }
            String[] hm = o.optString("usageTime").split(":");
            try {
                double hoursADay = Integer.parseInt(hm[0]) + (hm.length > 1 ? Integer.parseInt(hm[1]) / 60.0 : 0);
                int watts = Integer.parseInt(o.optString("wattage"));
                int count = Integer.parseInt(o.optString("applianceCount"));
                if (watts <= 0 || count <= 0 || hoursADay <= 0 || hoursADay > 24) {
                    return Reply.code(9999, o.optString("appliance") + "的瓦數、數量或使用時間不正確", null);
                }
                kwh[i] = watts * count * hoursADay * 30 / 1000.0;
            } catch (NumberFormatException e) {
                return Reply.code(9999, o.optString("appliance") + "的瓦數、數量或使用時間不正確", null);
            }
            total += kwh[i];
        }
        if (total == 0) {
            return Reply.code(9999, "請選擇電器", null);
        }
        double charge = tiered(total, summer(today()), 1);
        JSONArray result = new JSONArray();
        for (int i = 0; i < list.size(); i++) {
            JSONObject o = list.get(i);
            JSONObject row = obj("appliance", o.optString("appliance"), "wattage", o.optString("wattage"),
                    "applianceCount", o.optString("applianceCount"), "usageTime", o.optString("usageTime"),
                    "selected", o.optString("selected"),
                    "kwh", String.format(Locale.US, "%.1f", kwh[i]),
                    "priceText", kwh[i] == 0 ? "0元" : money(round(charge * kwh[i] / total)) + "元");
            result.put(row);
        }
        if (c.token != null) {
            c.store.ehabLists.put(c.token.userID, copy(Store.objects(result)));
        }
        return Reply.ok(obj("applianceList", result, "totalPrice", money(round(charge))));
    }
}
