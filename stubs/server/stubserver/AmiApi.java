// Stand-in replacement of the app's server (not the original): smart-meter (AMI) data - the meter's
// 15-minute readings of each AMI account (made up, but fixed by the account and the time: the same
// number and quarter always read the same), summed into hours, days and months, comparisons, the
// unbilled use since the last reading (added to PayApi's prepaid answer), the prepaid trial (priced
// with TrialApi's tariff, which also answers the fee-rate trial), the NILM appliance analysis with
// its questionnaire, and the life-line (LLS) daily indicators.
package stubserver;

import static stubserver.Call.obj;

import java.time.DayOfWeek;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class AmiApi {
    static final DateTimeFormatter MINUTE = DateTimeFormatter.ofPattern("yyyyMMddHHmm");
    static final DateTimeFormatter SLASH = DateTimeFormatter.ofPattern("yyyy/MM/dd");
    static final DateTimeFormatter DASH = DateTimeFormatter.ofPattern("yyyy-MM-dd");
    /** The meters' readings start here (the index counts from it). */
    static final LocalDate AMI_SINCE = LocalDate.of(2024, 1, 1);
    /** Time-slot codes: 1 off-peak, 2 half-peak, 3 Saturday half-peak, 4 peak. */
    static final String[] SLOT_KEYS = {"", "offPeakKwh", "halfPeakKwh", "satPeakKwh", "peakTimeKwh"};
    /** NILM appliances: report key, code, name, questionnaire description. */
    static final String[][] DEVICES = {
            {"tlvData", "tv", "電視", "電視"}, {"rftData", "fridge", "冰箱", "冰箱"},
            {"wdpData", "kettle", "開飲機", "開飲機"}, {"acdData", "ac", "冷氣", "冷氣"},
            {"wmcData", "washer", "洗衣機", "洗衣機"}, {"dhdData", "dhd", "除濕機", "除濕機"}};

    private AmiApi() {
    }

    static void register(StubServer s) {
        for (String type : new String[]{"quater", "hour", "daily", "monthly"}) {
            s.on("api/ami/" + type, Access.MEMBER, c -> usage(c, type));
        }
        s.onPrefix("api/ami/compare/", Access.MEMBER, AmiApi::compare);
        s.on("applyCase/amiUnbillData", Access.MEMBER, AmiApi::unbill);
        s.on("api/trial/prepaid-cal", Access.MEMBER, AmiApi::prepaidCal);
        s.on("announcement/power-info/note", Access.CLIENT, c -> note(c, "power-info"));
        s.on("announcement/power-rate/note", Access.CLIENT, c -> note(c, "power-rate"));
        s.on("member/nilm/questionList", Access.MEMBER, AmiApi::questionList);
        s.on("member/nilm/answer", Access.MEMBER, AmiApi::answer);
        s.on("member/nilm/subscribe/check", Access.MEMBER, c -> check(c, "nilm"));
        s.on("member/nilm/subscribe", Access.MEMBER, c -> subscribe(c, "nilm"));
        s.on("member/nilm/analyses", Access.MEMBER, AmiApi::analyses);
        s.on("member/nilm/getData", Access.MEMBER, AmiApi::nilmData);
        s.on("member/nilm/v2/timeSlot", Access.MEMBER, AmiApi::timeSlot);
        s.on("member/lls/subscribe/check", Access.MEMBER, c -> check(c, "lls"));
        s.on("member/lls/subscribe", Access.MEMBER, c -> subscribe(c, "lls"));
        s.on("member/lls/getData", Access.MEMBER, AmiApi::llsData);
    }

    // ---- the meter ---------------------------------------------------------------------------

    static long mix(long z) {
        z += 0x9E3779B97F4A7C15L;
        z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
        z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
        return z ^ (z >>> 31);
    }

    static long seed(String no, long n) {
        return mix(no.hashCode() * 1_000_003L + n);
    }

    /** The household's size of use: 0.8 to 1.4, fixed per number. */
    static double household(String no) {
        return 0.8 + Math.floorMod(seed(no, 0), 61) / 100.0;
    }

    /**
     * Hundredths of a kWh used in the quarter starting at t, or -1 where the meter's reading is
     * missing: a daily profile (night low, evening high), summer air conditioning, weekend days at
     * home, and the quarter's own variation.
     */
    static int quarter(String no, LocalDateTime t) {
        long r = seed(no, t.toEpochSecond(ZoneOffset.UTC) / 60);
        if (Math.floorMod(r, 700) == 0) {
            return -1;
        }
        int h = t.getHour();
        int base = h < 6 ? 8 : h < 9 ? 14 : h < 17 ? 11 : h < 23 ? 28 : 16;
        double f = household(no) * (0.7 + 0.6 * ((r >>> 11) % 1000) / 1000.0);
        int month = t.getMonthValue();
        if (month >= 6 && month <= 9 && h >= 10) {
            f *= 1.6;
        }
        DayOfWeek d = t.getDayOfWeek();
        if ((d == DayOfWeek.SATURDAY || d == DayOfWeek.SUNDAY) && h >= 9 && h < 17) {
            f *= 1.3;
        }
        return (int) Math.round(base * f);
    }

    /** 1 off-peak, 2 half-peak (weekdays 9-16), 3 Saturday half-peak (9-22), 4 peak (weekdays 16-22). */
    static int slot(LocalDateTime t) {
        int h = t.getHour();
        DayOfWeek d = t.getDayOfWeek();
        if (d == DayOfWeek.SUNDAY) {
            return 1;
        }
        if (d == DayOfWeek.SATURDAY) {
            return h >= 9 && h < 22 ? 3 : 1;
        }
        return h >= 16 && h < 22 ? 4 : h >= 9 && h < 16 ? 2 : 1;
    }

    /** A quarter is read once it has ended. */
    static boolean read(LocalDateTime t) {
        return !t.plusMinutes(15).isAfter(LocalDateTime.now()) && !t.toLocalDate().isBefore(AMI_SINCE);
    }

    static double kwh(int hundredths) {
        return hundredths / 100.0;
    }

    /** The use over a span of quarters: per time slot, in all, and how many quarters were read or missing. */
    static final class Use {
        final int[] slots = new int[5];
        int total;
        int quarters;
        int missing;

        Use(String no, LocalDateTime from, LocalDateTime to) {
            for (LocalDateTime t = from; t.isBefore(to); t = t.plusMinutes(15)) {
                if (!read(t)) {
                    continue;
                }
                quarters++;
                int q = quarter(no, t);
                if (q < 0) {
                    missing++;
                } else {
                    slots[slot(t)] += q;
                    total += q;
                }
            }
        }

        Use(String no, LocalDate from, LocalDate to) {
            this(no, from.atStartOfDay(), to.atStartOfDay());
        }

        /** The bar item the charts read: startTime, endTime, totalKwh and the four slot sums. */
        JSONObject item(LocalDateTime from, LocalDateTime to) {
            JSONObject o = obj("startTime", from.format(MINUTE), "endTime", to.format(MINUTE),
                    "totalKwh", kwh(total), "isMssingData", missing > 0 && total == 0 ? 1 : 0);
            for (int i = 1; i <= 4; i++) {
                Call.set(o, SLOT_KEYS[i], kwh(slots[i]));
            }
            return o;
        }
    }

    /** The tags of the time slots used in the items (codes with use), in order. */
    static JSONArray tags(List<Use> uses) {
        JSONArray tags = new JSONArray();
        for (int code = 1; code <= 4; code++) {
            for (Use u : uses) {
                if (u.slots[code] > 0) {
                    tags.put(code);
                    break;
                }
            }
        }
        return tags;
    }

    // ---- whose meter -------------------------------------------------------------------------

    /** The member's AMI account behind the number: it must be theirs, verified or authorized to them. */
    static JSONObject amiAccount(Call c, String no) {
        Store.Link link = c.member().links.get(no);
        if (link == null) {
            throw Reply.error(9999, "查無此電號");
        }
        String level = c.store.verifiedLevel(c.member(), link);
        if (!"1".equals(level) && !"9".equals(level)) {
            throw Reply.error(9999, "此電號尚未完成認證，無法查詢用電資料");
        }
        JSONObject cust = c.store.customers.get(no);
        if (!cust.optBoolean("ami")) {
            throw Reply.error(9999, "此電號非智慧電表(AMI)用戶");
        }
        return cust;
    }

    /** kW customers (with a contract capacity) see demand in kW, others energy in kWh. */
    static boolean showKw(JSONObject cust) {
        return cust.optDouble("contractKw", 0) > 0;
    }

    static LocalDate date(Call c, String key, String pattern) {
        String v = c.need(key, "查詢日期");
        try {
            if (pattern.equals("yyyyMM")) {
                return YearMonth.parse(v, DateTimeFormatter.ofPattern(pattern)).atDay(1);
            }
            if (pattern.equals("yyyy")) {
                return LocalDate.of(Integer.parseInt(v), 1, 1);
            }
            return LocalDate.parse(v, DateTimeFormatter.ofPattern(pattern));
        } catch (DateTimeParseException | NumberFormatException e) {
            throw Reply.error(9999, "查詢日期格式錯誤");
        }
    }

    static Reply noData() {
        return Reply.code(9999, "查無此期間的用電資料", null);
    }

    // ---- usage charts --------------------------------------------------------------------------

    /** api/ami/{quater|hour|daily|monthly}: the account's readings of a day, a month or a year. */
    static Reply usage(Call c, String type) {
        String no = c.need("custNo", "電號");
        JSONObject cust = amiAccount(c, no);
        if (type.equals("quater")) {
            return quarters(no, cust, date(c, "date", "yyyyMMdd"));
        }
        List<Use> uses = new ArrayList<>();
        JSONArray items = new JSONArray();
        LocalDateTime from;
        LocalDateTime end;
        if (type.equals("hour")) {
            from = date(c, "date", "yyyyMMdd").atStartOfDay();
            end = from.plusDays(1);
        } else if (type.equals("daily")) {
            from = date(c, "yearMonth", "yyyyMM").atStartOfDay();
            end = from.plusMonths(1);
        } else {
            from = date(c, "year", "yyyy").atStartOfDay();
            end = from.plusYears(1);
        }
        int total = 0;
        for (LocalDateTime t = from; t.isBefore(end); ) {
            LocalDateTime next = type.equals("hour") ? t.plusHours(1) : type.equals("daily") ? t.plusDays(1) : t.plusMonths(1);
            Use u = new Use(no, t, next);
            if (u.quarters > 0) {
                uses.add(u);
                items.put(u.item(t, next));
                total += u.total;
            }
            t = next;
        }
        if (items.length() == 0) {
            return noData();
        }
        return Reply.ok(obj("data", items, "tags", tags(uses), "totalKwh", kwh(total),
                "showKw", showKw(cust), "hintMsg", ""));
    }

    /** A day's 15-minute readings, its total and its lowest and highest quarters. */
    static Reply quarters(String no, JSONObject cust, LocalDate day) {
        boolean kw = showKw(cust);
        double contract = cust.optDouble("contractKw", 0);
        JSONArray items = new JSONArray();
        List<Use> uses = new ArrayList<>();
        int total = 0;
        int missing = 0;
        LocalDateTime low = null;
        LocalDateTime high = null;
        int lowQ = Integer.MAX_VALUE;
        int highQ = -1;
        for (LocalDateTime t = day.atStartOfDay(); t.isBefore(day.plusDays(1).atStartOfDay()); t = t.plusMinutes(15)) {
            if (!read(t)) {
                continue;
            }
            int q = quarter(no, t);
            uses.add(new Use(no, t, t.plusMinutes(15)));
            items.put(obj("startTime", t.format(MINUTE), "endTime", t.plusMinutes(15).format(MINUTE),
                    "kwh", kwh(Math.max(q, 0) * (kw ? 4 : 1)), "contract", contract,
                    "timeSlotCode", slot(t), "isMssingData", q < 0 ? 1 : 0));
            if (q < 0) {
                missing++;
                continue;
            }
            total += q;
            if (q < lowQ) {
                lowQ = q;
                low = t;
            }
            if (q > highQ) {
                highQ = q;
                high = t;
            }
        }
        if (low == null) {
            return noData();
        }
        DateTimeFormatter hm = DateTimeFormatter.ofPattern("HH:mm");
        return Reply.ok(obj("data", items, "tags", tags(uses), "showKw", kw, "totalKwh", kwh(total),
                "lowestTime", low.format(hm) + "-" + low.plusMinutes(15).format(hm),
                "highestTime", high.format(hm) + "-" + high.plusMinutes(15).format(hm),
                "hintMsg", missing > 0 ? "部分時段用電資料待確認，以灰色標示" : ""));
    }

    // ---- comparisons ---------------------------------------------------------------------------

    /** api/ami/compare/{quater|hour|daily|others}: two days (or months) side by side, or the area's average. */
    static Reply compare(Call c) {
        String type = c.tail("api/ami/compare/");
        String no = c.need("custNo", "電號");
        JSONObject cust = amiAccount(c, no);
        if (type.equals("others")) {
            return sameArea(c, no, cust);
        }
        String pattern = type.equals("daily") ? "yyyyMM" : "yyyyMMdd";
        LocalDate d1 = date(c, "date1", pattern);
        LocalDate d2 = date(c, "date2", pattern);
        JSONArray data1 = new JSONArray();
        JSONArray data2 = new JSONArray();
        int total1 = series(no, type, d1, data1);
        int total2 = series(no, type, d2, data2);
        if (data1.length() == 0 && data2.length() == 0) {
            return noData();
        }
        return Reply.ok(obj("request", obj("date1", c.str("date1"), "date2", c.str("date2")),
                "data1", data1, "data2", data2, "totoal1", kwh(total1), "totoal2", kwh(total2),
                "showKw", false, "hintMsg", ""));
    }

    /** Fills one compared period: quarters (kwh), hours or days (totalKwh); returns its total. */
    static int series(String no, String type, LocalDate from, JSONArray into) {
        LocalDateTime start = from.atStartOfDay();
        LocalDateTime end = type.equals("daily") ? start.plusMonths(1) : start.plusDays(1);
        int total = 0;
        for (LocalDateTime t = start; t.isBefore(end); ) {
            LocalDateTime next = type.equals("quater") ? t.plusMinutes(15) : type.equals("hour") ? t.plusHours(1) : t.plusDays(1);
            Use u = new Use(no, t, next);
            if (u.quarters > 0) {
                JSONObject item = u.item(t, next);
                if (type.equals("quater")) {
                    Call.set(item, "kwh", kwh(u.total));
                }
                into.put(item);
                total += u.total;
            }
            t = next;
        }
        return total;
    }

    /** ROC year and month: 2025-05 gives "11405". */
    static String rocYm(YearMonth ym) {
        return String.format("%03d%02d", ym.getYear() - 1911, ym.getMonthValue());
    }

    static int monthKwh(String no, YearMonth ym) {
        return new Use(no, ym.atDay(1), ym.plusMonths(1).atDay(1)).total / 100;
    }

    /** The last 12 whole months of the account beside the average of the AMI accounts in its city. */
    static Reply sameArea(Call c, String no, JSONObject cust) {
        String city = cust.optString("address").length() >= 3 ? cust.optString("address").substring(0, 3) : "";
        List<String> area = new ArrayList<>();
        for (JSONObject other : c.store.customers.values()) {
            if (other.optBoolean("ami") && other.optString("address").startsWith(city)) {
                area.add(other.optString("electricNumber"));
            }
        }
        JSONArray own = new JSONArray();
        JSONArray avg = new JSONArray();
        int lastOwn = 0;
        int lastAvg = 0;
        YearMonth now = YearMonth.now();
        for (YearMonth ym = now.minusMonths(12); ym.isBefore(now); ym = ym.plusMonths(1)) {
            lastOwn = monthKwh(no, ym);
            int sum = 0;
            for (String n : area) {
                sum += monthKwh(n, ym);
            }
            lastAvg = sum / area.size();
            own.put(obj("issueYM", rocYm(ym), "kwh", lastOwn));
            avg.put(obj("issueYM", rocYm(ym), "kwh", lastAvg));
        }
        return Reply.ok(obj("sameArea", true, "kwh", lastOwn, "avgSameAreaOrIndustryKwh", lastAvg,
                "diff", lastAvg - lastOwn, "recordList", own, "sameAreaList", avg, "hintMsg", ""));
    }

    // ---- reading cycle, unbilled use and trials -------------------------------------------------

    /** The meter is read every two months from the end of the latest bill's period; the last such day up to yesterday. */
    static LocalDate lastReadDay(String no, JSONObject cust) {
        LocalDate anchor = null;
        String latest = "";
        for (JSONObject bill : Store.objects(cust.optJSONArray("bills"))) {
            String period = bill.optString("period");
            if (bill.optString("billYm").compareTo(latest) > 0 && period.contains("-")) {
                latest = bill.optString("billYm");
                anchor = LocalDate.parse(period.substring(period.indexOf('-') + 1), SLASH);
            }
        }
        if (anchor == null) {
            anchor = AMI_SINCE.plusDays(Math.floorMod(no.hashCode(), 28));
        }
        LocalDate yesterday = LocalDate.now().minusDays(1);
        LocalDate last = anchor;
        for (int k = 1; !anchor.plusMonths(2L * k).isAfter(yesterday); k++) {
            last = anchor.plusMonths(2L * k);
        }
        return last;
    }

    /** The customer's latest bill, or null. */
    static JSONObject latestBill(JSONObject cust) {
        JSONObject latest = null;
        for (JSONObject bill : Store.objects(cust.optJSONArray("bills"))) {
            if (latest == null || bill.optString("billYm").compareTo(latest.optString("billYm")) > 0) {
                latest = bill;
            }
        }
        return latest;
    }

    /** The meter's index (kWh) at the end of a day: a start value plus every reading since AMI_SINCE. */
    static int meterIndex(String no, LocalDate day) {
        return 10000 + Math.floorMod(seed(no, 1), 5000) + new Use(no, AMI_SINCE, day.plusDays(1)).total / 100;
    }

    /** The charge of kWh used over a number of days, on the server's residential tariff (TrialApi). */
    static long charge(double kwh, long days) {
        return TrialApi.round(TrialApi.tiered(kwh, TrialApi.summer(java.util.Calendar.getInstance()), days / 30.0));
    }

    static double round2(double v) {
        return Math.round(v * 100) / 100.0;
    }

    /**
     * applyCase/amiUnbillData: the prepaid balance and bills PayApi gives, with the use since the
     * meter was last read (its estimated charge as totalAmount), the meter's indexes, and the
     * latest bill as paymentInfo.
     */
    static Reply unbill(Call c) {
        Reply base = PayApi.amiUnbillData(c);
        if (base.body.optInt("code") != 1) {
            return base;
        }
        JSONObject data = base.body.optJSONObject("data");
        String no = c.str("customNo");
        JSONObject cust = c.store.customers.get(no);
        LocalDate lastRead = lastReadDay(no, cust);
        LocalDate yesterday = LocalDate.now().minusDays(1);
        int finalKwh = new Use(no, lastRead.plusDays(1), yesterday.plusDays(1)).total / 100;
        long amount = charge(finalKwh, Math.max(1, yesterday.toEpochDay() - lastRead.toEpochDay()));
        JSONArray bills = new JSONArray();
        JSONObject latest = latestBill(cust);
        String status = "";
        if (latest != null) {
            String ym = latest.optString("billYm");
            bills.put(obj("chargeDate", rocYm(YearMonth.of(Integer.parseInt(ym.substring(0, 4)), Integer.parseInt(ym.substring(4)))),
                    "typeText", "電費", "amountText", latest.optString("amount"), "kwh", latest.optInt("kwh")));
            status = latest.optBoolean("paid") ? "已繳" : "未繳";
        }
        String meterNo = "AMI" + no.substring(no.length() - 6);
        Call.set(data, "totalAmount", amount);
        Call.set(data, "totalAmountText", amount + "元");
        Call.set(data, "finalKwh", finalKwh);
        Call.set(data, "startDateText", lastRead.plusDays(1).format(SLASH));
        Call.set(data, "endDateText", yesterday.format(SLASH));
        Call.set(data, "lastReadDateText", lastRead.format(SLASH));
        Call.set(data, "nextReadingDateText", lastRead.plusMonths(2).format(SLASH));
        Call.set(data, "readingDateText", yesterday.format(SLASH));
        Call.set(data, "lastMeterNumberList", new JSONArray().put(obj("meter", "總表", "meterNo", meterNo, "meterNum", meterIndex(no, lastRead))));
        Call.set(data, "meterNumberList", new JSONArray().put(obj("meter", "總表", "meterNo", meterNo, "meterNum", meterIndex(no, yesterday))));
        Call.set(data, "paymentInfo", obj("status", status, "bills", bills));
        return base;
    }

    /**
     * api/trial/prepaid-cal: from the average daily use of the last 30 days, type "1" gives how
     * many days a prepaid amount lasts, type "2" the amount for a number of days.
     */
    static Reply prepaidCal(Call c) {
        String no = c.need("custNo", "電號");
        JSONObject cust = amiAccount(c, no);
        String type = c.need("type", "試算類別");
        int value;
        try {
            value = Integer.parseInt(c.need("value", "試算數值"));
        } catch (NumberFormatException e) {
            return Reply.code(9920, "請輸入正整數", null);
        }
        LocalDate today = LocalDate.now();
        double daily = new Use(no, today.minusDays(30), today).total / 100.0 / 30;
        String hint = "依近30日平均每日用電" + round2(daily) + "度估算";
        JSONObject data = obj("contract", cust.optString("ctrClassType", "表燈非時間電價"),
                "estimateChrg", round2(charge(daily * 30, 30) / 30.0) + "元/日", "hintList", new JSONArray().put(hint));
        if ("1".equals(type)) {
            if (value < 65) {
                return Reply.code(9930, "預收金額至少65元", null);
            }
            int days = 0;
            while (days < 365 && charge(daily * (days + 1), days + 1) <= value) {
                days++;
            }
            Call.set(data, "estimateUseDay", days);
            Call.set(data, "estimatePrepaid", value);
            Call.set(data, "estimatePeriod", today.format(SLASH) + "~" + today.plusDays(Math.max(days - 1, 0)).format(SLASH));
            if (days == 365) {
                data.optJSONArray("hintList").put("預收金額可使用超過365天");
            }
        } else if ("2".equals(type)) {
            if (value < 1 || value > 365) {
                return Reply.code(9940, "天數需介於1至365天", null);
            }
            long amount = Math.max(65, charge(daily * value, value));
            Call.set(data, "estimatePrepaid", amount);
            Call.set(data, "estimateUseDay", value);
            Call.set(data, "estimatePeriod", today.format(SLASH) + "~" + today.plusDays(value - 1).format(SLASH));
        } else {
            return Reply.code(9950, "試算類別錯誤", null);
        }
        return Reply.ok(data);
    }

    /** The AMI page's notes (seed "amiNotes"), or null when none is on. */
    static Reply note(Call c, String key) {
        JSONObject n = c.store.amiNotes.optJSONObject(key);
        return Reply.ok(n == null || !Store.active(n) ? null : Store.shown(n));
    }

    // ---- NILM and LLS subscriptions -------------------------------------------------------------

    /** The member's record of the services on a number: nilm, lls (subscribed), answer, seenMonth. */
    static JSONObject services(Call c, String no) {
        amiAccount(c, no);
        return c.store.amiServices.computeIfAbsent(c.member().userID + "/" + no, k -> new JSONObject());
    }

    static Reply check(Call c, String service) {
        JSONObject s = services(c, c.need("electricNumber", "電號"));
        boolean on = s.optBoolean(service);
        return Reply.ok(obj("subscribe", on, "hasNewData", on && service.equals("nilm")
                && !lastMonth().toString().equals(s.optString("seenMonth"))));
    }

    /** Subscribes or cancels; NILM needs its questionnaire answered first. */
    static Reply subscribe(Call c, String service) {
        JSONObject s = services(c, c.need("electricNumber", "電號"));
        boolean on = Boolean.parseBoolean(c.str("subscribe"));
        if (on == s.optBoolean(service)) {
            return Reply.code(9999, on ? "您已訂閱此服務" : "您尚未訂閱此服務", null);
        }
        if (on && service.equals("nilm") && s.optJSONObject("answer") == null) {
            return Reply.code(9999, "請先填寫住宅用電分析問卷", null);
        }
        Call.set(s, service, on);
        return Reply.ok(on ? "訂閱成功" : "取消訂閱成功", null);
    }

    static JSONObject item(String quesId, String subId, String description, String answer) {
        return obj("quesId", quesId, "subId", subId, "description", description, "answer", answer);
    }

    /** The questionnaire: household (1, 2), appliances (3), habits (4); answered items carry their answers. */
    static Reply questionList(Call c) {
        String no = c.need("electricNumber", "電號");
        JSONObject s = services(c, no);
        JSONObject answered = s.optJSONObject("answer");
        String[] composition = {"有65歲以上長者", "有學齡前兒童", "有在學學生", "白天有人在家"};
        String[] appliances = {"冷氣", "冰箱", "電視", "開飲機", "洗衣機", "除濕機"};
        String[] habits = {"冷氣每日使用超過8小時", "冰箱使用超過10年", "開飲機24小時插電", "洗衣機每週使用超過3次"};
        JSONArray step1 = new JSONArray().put(item("1", "1", "家庭人口總數", ""));
        for (int i = 0; i < composition.length; i++) {
            step1.put(item("2", String.valueOf(i + 1), composition[i], ""));
        }
        JSONArray step2 = new JSONArray();
        for (int i = 0; i < appliances.length; i++) {
            step2.put(item("3", String.valueOf(i + 1), appliances[i], ""));
        }
        JSONArray step3 = new JSONArray();
        for (int i = 0; i < habits.length; i++) {
            step3.put(item("4", String.valueOf(i + 1), habits[i], ""));
        }
        JSONObject data = obj("electricNumber", no, "email", c.member().email,
                "step1List", step1, "step2List", step2, "step3List", step3);
        if (answered != null) {
            for (String list : new String[]{"step1List", "step2List", "step3List"}) {
                JSONArray items = data.optJSONArray(list);
                for (int i = 0; i < items.length(); i++) {
                    Call.set(items.optJSONObject(i), "answer", answer(answered, items.optJSONObject(i).optString("description")));
                }
            }
            Call.set(data, "email", answered.optString("email", c.member().email));
        }
        return Reply.ok(data);
    }

    /** The answer given to the item with this description, "" when none. */
    static String answer(JSONObject answers, String description) {
        for (String list : new String[]{"step1List", "step2List", "step3List"}) {
            for (JSONObject item : Store.objects(answers.optJSONArray(list))) {
                if (description.equals(item.optString("description"))) {
                    return item.optString("answer");
                }
            }
        }
        return "";
    }

    /**
     * member/nilm/answer: the whole questionnaire as sent (the raw JSON body, or its text under
     * "answer"); checked, kept, and the analysis subscribed.
     */
    static Reply answer(Call c) throws Exception {
        JSONObject a = c.params.has("step1List") ? c.params : new JSONObject(c.need("answer", "問卷"));
        String no = a.optString("electricNumber");
        JSONObject s = services(c, no);
        int people;
        try {
            people = Integer.parseInt(answer(a, "家庭人口總數"));
        } catch (NumberFormatException e) {
            people = 0;
        }
        if (people <= 0) {
            return Reply.code(9999, "家庭人口總數不正確", null);
        }
        if (!MemberApi.EMAIL.matcher(a.optString("email")).matches()) {
            return Reply.code(9999, "Email格式錯誤", null);
        }
        for (String list : new String[]{"step1List", "step2List", "step3List"}) {
            for (JSONObject item : Store.objects(a.optJSONArray(list))) {
                if (item.optString("answer").isEmpty()) {
                    return Reply.code(9999, "尚有題目未完成作答", null);
                }
            }
        }
        Call.set(s, "answer", a);
        Call.set(s, "nilm", true);
        Call.set(s, "subscribedOn", LocalDate.now().format(SLASH));
        return Reply.ok("您已完成訂閱用電分析", null);
    }

    static YearMonth lastMonth() {
        return YearMonth.now().minusMonths(1);
    }

    static JSONObject subscribed(Call c, String no, String service) {
        JSONObject s = services(c, no);
        if (!s.optBoolean(service)) {
            throw Reply.error(9999, "您尚未訂閱此服務");
        }
        return s;
    }

    /**
     * The month's use split over the household's appliances (from its answers): each owned
     * appliance takes its usual share (air conditioning per unit, more in summer); the rest is "other".
     */
    static Map<String, Integer> split(JSONObject answers, int monthKwh, YearMonth ym) {
        double[] shares = {0.07, 0.16, 0.06, 0.10, 0.04, 0.05};
        boolean summer = ym.getMonthValue() >= 6 && ym.getMonthValue() <= 9;
        Map<String, Integer> kwh = new LinkedHashMap<>();
        double used = 0;
        for (int i = 0; i < DEVICES.length; i++) {
            String a = answer(answers, DEVICES[i][3]);
            int units = i == 3 ? (a.matches("\\d+") ? Integer.parseInt(a) : 0) : ("Y".equals(a) ? 1 : 0);
            double share = Math.min(shares[i] * units * (i == 3 && summer ? 2.5 : 1), 0.85 - used);
            used += share;
            kwh.put(DEVICES[i][0], (int) Math.round(monthKwh * share));
        }
        int rest = monthKwh;
        for (int v : kwh.values()) {
            rest -= v;
        }
        kwh.put("otherData", rest);
        return kwh;
    }

    /** "增加12%" or "減少8%": this month against the month before. */
    static String change(int now, int before) {
        int pct = before == 0 ? 0 : Math.round((now - before) * 100f / before);
        return (pct >= 0 ? "增加" : "減少") + Math.abs(pct) + "%";
    }

    /** member/nilm/analyses: last month's use per appliance, with workday and holiday changes. */
    static Reply analyses(Call c) {
        String no = c.need("electricNumber", "電號");
        JSONObject s = subscribed(c, no, "nilm");
        YearMonth ym = lastMonth();
        Use month = new Use(no, ym.atDay(1), ym.plusMonths(1).atDay(1));
        if (month.quarters < 20 * 96) {
            return Reply.ok(obj("rtnCode", "9940", "period", ""));
        }
        JSONObject answers = s.optJSONObject("answer");
        Map<String, Integer> now = split(answers, month.total / 100, ym);
        Map<String, Integer> before = split(answers, monthKwh(no, ym.minusMonths(1)), ym.minusMonths(1));
        JSONObject data = obj("rtnCode", "0000", "period", ym.atDay(1).format(SLASH) + "-" + ym.atEndOfMonth().format(SLASH));
        Map<String, String> names = new LinkedHashMap<>();
        for (String[] d : DEVICES) {
            names.put(d[0], d[2]);
        }
        names.put("otherData", "其他");
        for (Map.Entry<String, String> d : names.entrySet()) {
            String workdays = change(now.get(d.getKey()), before.get(d.getKey()));
            Call.set(data, d.getKey(), obj("deviceName", d.getValue(), "totalKwh", now.get(d.getKey()),
                    "suggestions", obj("workdaysComparPercent", workdays, "holidaysComparPercent", workdays,
                            "workdaysSuggestions", workdays.startsWith("增加") ? "平日" + d.getValue() + "用電較上月增加，請留意使用時間" : "平日" + d.getValue() + "用電較上月減少，請繼續保持",
                            "holidaysSuggestions", "假日使用" + d.getValue() + "時，可搭配離峰時段使用")));
        }
        Call.set(s, "seenMonth", ym.toString());
        return Reply.ok(data);
    }

    /** member/nilm/getData: last month against the area's households, the largest appliance, tips, and the partners' offers to subscribers. */
    static Reply nilmData(Call c) {
        String no = c.need("electricNumber", "電號");
        JSONObject s = subscribed(c, no, "nilm");
        YearMonth ym = lastMonth();
        int own = monthKwh(no, ym);
        JSONObject cust = c.store.customers.get(no);
        String city = cust.optString("address").length() >= 3 ? cust.optString("address").substring(0, 3) : "";
        int sum = 0;
        int n = 0;
        for (JSONObject other : c.store.customers.values()) {
            if (other.optBoolean("ami") && other.optString("address").startsWith(city)) {
                sum += monthKwh(other.optString("electricNumber"), ym);
                n++;
            }
        }
        int nei = sum / n;
        Map<String, Integer> split = split(s.optJSONObject("answer"), own, ym);
        String top = DEVICES[0][0];
        for (String[] d : DEVICES) {
            if (split.get(d[0]) > split.get(top)) {
                top = d[0];
            }
        }
        String[] device = DEVICES[0];
        for (String[] d : DEVICES) {
            if (d[0].equals(top)) {
                device = d;
            }
        }
        boolean less = own <= nei;
        JSONArray offers = new JSONArray();
        for (JSONObject offer : c.store.nilmDiscounts) {
            offers.put(offer);
        }
        JSONObject monthly = obj("yearMonthText", ym.getYear() + "年" + ym.getMonthValue() + "月", "accumKwh", own, "neiAccumKwh", nei,
                "type", less ? "1" : "2",
                "compareHint", less ? "比同區域家庭少用" + (nei - own) + "度" : "比同區域家庭多用" + (own - nei) + "度",
                "highestApp", device[1], "highestAppText", device[2], "highestAppKwh", split.get(top),
                "appKwhPercentText", "占總用電" + (own == 0 ? 0 : Math.round(split.get(top) * 100f / own)) + "%");
        JSONArray tips = new JSONArray()
                .put(obj("description", device[2] + "是您家中用電最多的電器，選購節能標章產品可省電"))
                .put(obj("description", "冷氣溫度設定在26至28度，並搭配電扇使用"));
        return Reply.ok(obj("monthlyData", monthly, "knowledgeList", tips, "discountList", offers));
    }

    /** member/nilm/v2/timeSlot: each appliance's level (1-7) in three bands of the day, for the last two months. */
    static Reply timeSlot(Call c) {
        String no = c.need("electricNumber", "電號");
        JSONObject s = subscribed(c, no, "nilm");
        JSONArray list = new JSONArray();
        for (YearMonth ym = lastMonth().minusMonths(1); !ym.isAfter(lastMonth()); ym = ym.plusMonths(1)) {
            JSONObject entry = obj("startdate", ym.atDay(1).format(DASH), "enddate", ym.atEndOfMonth().format(DASH));
            int[] bands = new int[3];
            for (LocalDate d = ym.atDay(1); !d.isAfter(ym.atEndOfMonth()); d = d.plusDays(1)) {
                bands[0] += new Use(no, d.atStartOfDay(), d.atTime(9, 0)).total;
                bands[1] += new Use(no, d.atTime(9, 0), d.atTime(16, 0)).total;
                bands[2] += new Use(no, d.atTime(16, 0), d.plusDays(1).atStartOfDay()).total;
            }
            int all = Math.max(1, bands[0] + bands[1] + bands[2]);
            Map<String, Integer> split = split(s.optJSONObject("answer"), all / 100, ym);
            for (String key : split.keySet()) {
                int level = split.get(key) == 0 ? 0 : 1;
                Call.set(entry, key, obj("time_09", level * Math.max(1, bands[0] * 7 / all),
                        "time_916", level * Math.max(1, bands[1] * 7 / all), "time_1624", level * Math.max(1, bands[2] * 7 / all)));
            }
            list.put(entry);
        }
        return Reply.ok(list);
    }

    /**
     * member/lls/getData: each of the last seven days against the household's usual day (the
     * four weeks before it): 1 unusual, 2 take care, 3 mostly normal, 4 good; 0 while the day's
     * readings are incomplete.
     */
    static Reply llsData(Call c) {
        String no = c.need("electricNumber", "電號");
        subscribed(c, no, "lls");
        JSONObject cust = c.store.customers.get(no);
        LocalDate today = LocalDate.now();
        JSONArray days = new JSONArray();
        for (LocalDate d = today.minusDays(1); d.isAfter(today.minusDays(8)); d = d.minusDays(1)) {
            Use day = new Use(no, d, d.plusDays(1));
            double usual = new Use(no, d.minusDays(28), d).total / 28.0;
            String lifestyle;
            if (day.missing > 0 || day.quarters < 96 || usual == 0) {
                lifestyle = "0";
            } else {
                double dev = Math.abs(day.total - usual) / usual;
                lifestyle = dev >= 0.5 ? "1" : dev >= 0.3 ? "2" : dev >= 0.15 ? "3" : "4";
            }
            days.put(obj("date", d.format(DASH), "lifestyle", lifestyle,
                    "message", "當日用電" + kwh(day.total) + "度，近四週平均每日" + round2(usual / 100) + "度"));
        }
        return Reply.ok(obj("homeData", obj("electricNumber", no, "address", cust.optString("address")), "lifeData", days));
    }
}
