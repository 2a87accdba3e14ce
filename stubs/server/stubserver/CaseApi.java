// Stand-in replacement of the app's server (not the original): a member's cases - the applications
// they sent from the app, counter and web cases they add by number, and their outage reports and
// move-out settlements - each with its steps, fees and outside-line works; adding, deleting and
// paying them.
package stubserver;

import static stubserver.Call.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class CaseApi {
    /** The steps a case goes through; the list screen groups them by these numbers. */
    static final Map<String, String> STEPS = new LinkedHashMap<>();

    static {
        STEPS.put("01", "受理中");
        STEPS.put("02", "待改善");
        STEPS.put("05", "待繳費");
        STEPS.put("08", "待報竣");
        STEPS.put("11", "已完成");
        STEPS.put("12", "已取消");
    }

    private CaseApi() {
    }

    static void register(StubServer s) {
        s.on("api/mycase/list/v3", Access.MEMBER, CaseApi::list);
        s.on("api/mycase/list/v2", Access.MEMBER, CaseApi::list);
        s.on("api/mycase/list/v2/detail", Access.MEMBER, CaseApi::detail);
        s.on("api/mycase/dcis", Access.MEMBER, CaseApi::dcis);
        s.on("api/mycase/create", Access.MEMBER, CaseApi::create);
        s.on("api/mycase/delete", Access.MEMBER, CaseApi::delete);
        s.on("api/mycase/second-check-pay", Access.MEMBER, CaseApi::secondCheckPay);
        // the settlement case screen's call (TrialApi keeps the settlements; this reads them as that screen does)
        s.on("applyCase/getTrialCase", Access.MEMBER, CaseApi::settlement);
        s.on("applyCase/createPayCert", Access.MEMBER, CaseApi::createPayCert);
        s.on("applyCase/getPayCert", Access.MEMBER, CaseApi::payCert);
    }

    static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /**
     * Opens a case the member applied for in the app: a new application number ("A" + date +
     * serial, the app's net-application type), its first step, tracked by the member.
     */
    static JSONObject open(Store store, Store.Member m, String apitName, String tpCode, JSONObject customer, String applicant) {
        String prefix = "A" + new SimpleDateFormat("yyMMdd").format(new Date());
        int serial = 1;
        while (store.cases.containsKey(prefix + String.format("%04d", serial))) {
            serial++;
        }
        String applNo = prefix + String.format("%04d", serial);
        JSONObject c = obj("applNo", applNo, "netType", "A", "netNo", applNo.substring(1), "areaCode", "", "fmNo", "",
                "apitName", apitName, "tpCode", tpCode,
                "custNo", customer == null ? "" : customer.optString("electricNumber"),
                "custName", customer == null ? applicant : customer.optString("custName"),
                "address", customer == null ? "" : customer.optString("address"),
                "fmDt", today(), "netApply", applicant, "rendMrk", "", "rendAmt", 0, "waitAmt", 0, "paid", false,
                "steps", new JSONArray().put(obj("stepNo", "01", "date", today())),
                "trackedBy", obj(m.userID, Store.now()));
        store.cases.put(applNo, c);
        return c;
    }

    /** The case's steps so far, each with its text; the last is where it stands. */
    static JSONArray steps(JSONObject c) {
        JSONArray steps = new JSONArray();
        for (JSONObject s : Store.objects(c.optJSONArray("steps"))) {
            steps.put(obj("stepNo", s.optString("stepNo"), "stepStatus", STEPS.getOrDefault(s.optString("stepNo"), ""),
                    "date", s.optString("date")));
        }
        return steps;
    }

    static String stepNo(JSONObject c) {
        JSONArray steps = c.optJSONArray("steps");
        return steps == null || steps.length() == 0 ? "01" : steps.optJSONObject(steps.length() - 1).optString("stepNo");
    }

    /** Moves a case on to a step (an application office's work, or a payment). */
    static void advance(JSONObject c, String stepNo) {
        c.optJSONArray("steps").put(obj("stepNo", stepNo, "date", today()));
    }

    /** Whether the case is still being handled (not completed nor cancelled). */
    static boolean pending(JSONObject c) {
        String step = stepNo(c);
        return !"11".equals(step) && !"12".equals(step);
    }

    static String applNoText(JSONObject c) {
        return c.optString("areaCode").isEmpty() ? c.optString("applNo") : c.optString("areaCode") + "-" + c.optString("fmNo");
    }

    static boolean ableToPay(JSONObject c) {
        return "05".equals(stepNo(c)) && c.optInt("waitAmt") > 0 && !c.optBoolean("paid");
    }

    static boolean tracks(JSONObject c, Store.Member m) {
        JSONObject by = c.optJSONObject("trackedBy");
        return by != null && by.has(m.userID);
    }

    /** One row of the list, for a case of this server, an outage report or a settlement. */
    private static JSONObject row(JSONObject c, Store.Member m) {
        String step = stepNo(c);
        return obj("sysId", c.optString("applNo"), "applNo", c.optString("applNo"), "applNoText", applNoText(c),
                "custName", c.optString("custName"), "apitName", c.optString("apitName"),
                "fmDtText", c.optString("fmDt"), "stepNo", step, "stepStatus", STEPS.getOrDefault(step, ""),
                "bindDate", c.optJSONObject("trackedBy").optString(m.userID));
    }

    private static JSONObject reportRow(Store store, JSONObject r) {
        JSONObject customer = store.customers.get(r.optString("customNo"));
        String status = r.optString("statusText");
        String date = r.optString("applyDateText");
        return obj("sysId", r.optString("applNo"), "applNo", r.optString("applNo"), "applNoText", r.optString("applNo"),
                "custName", customer != null ? customer.optString("custName") : r.optString("contactName"),
                // the two kinds of report the case list knows: outage (type 1) and equipment (type 2)
                "apitName", "2".equals(r.optString("type")) ? "設備異常報修" : "停電報修", "fmDtText", date.length() > 10 ? date.substring(0, 10) : date,
                "stepNo", "已復電".equals(status) ? "11" : "01", "stepStatus", status, "bindDate", date);
    }

    /** A settlement (TrialApi's record): priced ("1") it waits for payment, until paid. */
    private static JSONObject settlementRow(JSONObject t) {
        String step = t.optBoolean("paid") ? "11" : "1".equals(t.optString("status")) ? "05" : "01";
        return obj("sysId", t.optString("applNo"), "applNo", t.optString("applNo"), "applNoText", t.optString("applNo"),
                "custName", t.optString("customName"), "apitName", "搬家結算", "fmDtText", t.optString("applyDate"),
                "stepNo", step, "stepStatus", "11".equals(step) ? "已繳費" : "05".equals(step) ? "待繳費" : "審核中",
                "bindDate", t.optString("applyDate"));
    }

    /** The member's cases, outage reports and settlements, ordered by bind ("1") or apply date ("2"). */
    static Reply list(Call c) {
        Store.Member m = c.member();
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject k : c.store.cases.values()) {
            if (tracks(k, m)) {
                rows.add(row(k, m));
            }
        }
        for (JSONObject r : c.store.blackoutReports) {
            if (m.userID.equals(r.optString("userID")) && !r.optBoolean("deletedFromCases")) {
                rows.add(reportRow(c.store, r));
            }
        }
        for (JSONObject t : c.store.trialCases) {
            if (m.userID.equals(t.optString("userID")) && !t.optBoolean("deletedFromCases")) {
                rows.add(settlementRow(t));
            }
        }
        String key = "1".equals(c.str("orderBy")) ? "bindDate" : "fmDtText";
        Comparator<JSONObject> order = Comparator.comparing(r -> r.optString(key));
        rows.sort("1".equals(c.str("asc")) ? order : order.reversed());
        return Reply.ok(new JSONArray(rows));
    }

    /** A case of this server the member tracks, by its sysId (the application number). */
    private static JSONObject tracked(Call c, String key) {
        JSONObject k = c.store.cases.get(c.need(key, "案件編號"));
        if (k == null || !tracks(k, c.member())) {
            throw Reply.error(9999, "查無此案件");
        }
        return k;
    }

    static Reply detail(Call c) {
        JSONObject k = tracked(c, "sysId");
        int rendAmt = k.optInt("rendAmt");
        int waitAmt = k.optBoolean("paid") ? 0 : k.optInt("waitAmt");
        return Reply.ok(obj("sysId", k.optString("applNo"), "applNo", k.optString("applNo"), "applNoText", applNoText(k),
                "custNo", k.optString("custNo"), "custName", k.optString("custName"), "address", k.optString("address"),
                "apitName", k.optString("apitName"), "fmDtText", k.optString("fmDt"), "netApply", k.optString("netApply"),
                "rendMrk", k.optString("rendMrk"), "rendAmtText", BillApi.money(rendAmt), "waitAmtText", BillApi.money(waitAmt),
                "stepNo", stepNo(k), "stepStatus", STEPS.getOrDefault(stepNo(k), ""), "steps", steps(k),
                "ableToPay", ableToPay(k), "unableToPayHint", "",
                "areaCode", k.optString("areaCode"), "fmNo", k.optString("fmNo"), "name", k.optString("custName"),
                // the business ID the fee's invoice carries (the payment screens read it)
                "bussinessId", k.optString("bussinessId")));
    }

    /** The outside-line works of the case (design, construction); the name must be the case's. */
    static Reply dcis(Call c) {
        JSONObject k = c.store.cases.get(c.need("applNo", "案件編號"));
        String name = c.str("name");
        if (k == null || !(name.equals(k.optString("custName")) || name.equals(k.optString("netApply")))) {
            return Reply.code(9999, "查無外線工程資料", null);
        }
        JSONArray design = k.optJSONArray("designInfo") == null ? new JSONArray() : k.optJSONArray("designInfo");
        JSONArray construct = k.optJSONArray("constructInfo") == null ? new JSONArray() : k.optJSONArray("constructInfo");
        return Reply.ok(obj("hasDcis", design.length() + construct.length() > 0, "designInfo", design, "constructInfo", construct));
    }

    /**
     * Tracks a case filed at a counter (district code + 8-digit number) or on the web or in the app
     * (type + number), when the account name is the case's.
     */
    static Reply create(Call c) {
        String applNo = c.has("areaCode") ? c.str("areaCode") + c.str("fmNo") : c.str("netType") + c.str("netNO");
        String name = c.need("custName", "戶名");
        JSONObject k = c.store.cases.get(applNo);
        if (k == null || applNo.isEmpty()) {
            return Reply.code(9999, "查無此案件，請確認案件號碼是否正確", null);
        }
        if (!name.replace(" ", "").equals(k.optString("custName"))) {
            return Reply.code(9999, "戶名與案件資料不符，請確認後重新輸入", null);
        }
        if (tracks(k, c.member())) {
            return Reply.code(9999, "此案件已在您的案件列表中", null);
        }
        Call.set(k.optJSONObject("trackedBy"), c.member().userID, Store.now());
        return Reply.ok("案件新增成功", row(k, c.member()));
    }

    /** Stops tracking the cases (the body's sysIdList); outage reports and settlements leave the list. */
    static Reply delete(Call c) {
        JSONArray ids = c.array != null ? c.array : c.params.optJSONArray("sysIdList");
        if (ids == null || ids.length() == 0) {
            return Reply.code(9999, "無待刪案件", null);
        }
        Store.Member m = c.member();
        List<Runnable> removals = new ArrayList<>();
        for (int i = 0; i < ids.length(); i++) {
            String id = ids.optString(i);
            JSONObject k = c.store.cases.get(id);
            JSONObject other = null;
            for (JSONObject r : c.store.blackoutReports) {
                other = id.equals(r.optString("applNo")) && m.userID.equals(r.optString("userID")) ? r : other;
            }
            for (JSONObject t : c.store.trialCases) {
                other = id.equals(t.optString("applNo")) && m.userID.equals(t.optString("userID")) ? t : other;
            }
            if (k != null && tracks(k, m)) {
                removals.add(() -> k.optJSONObject("trackedBy").remove(m.userID));
            } else if (other != null) {
                JSONObject o = other;
                removals.add(() -> Call.set(o, "deletedFromCases", true));
            } else {
                return Reply.code(9999, "查無此案件: " + id, null);
            }
        }
        removals.forEach(Runnable::run);
        return Reply.ok("案件刪除成功", null);
    }

    /** A money text of TrialApi ("1,234") as the number the settlement screen computes with. */
    private static String plain(JSONObject t, String key) {
        String v = t.optString(key).replace(",", "");
        return v.isEmpty() ? "0" : v;
    }

    /**
     * A move-out settlement of the member (TrialApi's record) as the settlement case screen reads
     * it: how the meter was read, the fees, and whether it can still be paid (before its deadline).
     */
    static Reply settlement(Call c) {
        String applNo = c.need("applNo", "受理號碼");
        JSONObject t = null;
        for (JSONObject r : c.store.trialCases) {
            t = r.optString("applNo").equals(applNo) && r.optString("userID").equals(c.member().userID) ? r : t;
        }
        if (t == null) {
            return Reply.code(9999, "查無此案件", null);
        }
        JSONObject customer = c.store.customers.get(t.optString("customNo"));
        boolean priced = "1".equals(t.optString("status"));
        boolean paid = t.optBoolean("paid");
        String deadline = t.optString("payDeadlineText");
        Calendar due = TrialApi.day(deadline.length() == 9 ? (Integer.parseInt(deadline.substring(0, 3)) + 1911) + deadline.substring(3) : "", TrialApi.DAY);
        boolean late = due != null && due.before(TrialApi.today());
        String type = t.optString("type");
        String readingType = customer != null && customer.optBoolean("ami") && "A".equals(type) ? "5"
                : "A".equals(type) ? "2" : "B".equals(type) ? "3" : "1";
        JSONObject data = obj("applNo", t.optString("applNo"), "applyDate", t.optString("applyDate"),
                "customNo", t.optString("customNo"), "customName", t.optString("customName"), "customAddr", t.optString("customAddr"),
                "readingType", readingType, "needPayCert", t.optString("needPayCert", "N").isEmpty() ? "N" : t.optString("needPayCert", "N"),
                "payCert", t.optString("payCert", "N"),
                "status", paid ? "已繳費" : priced ? "待繳費" : "審核中",
                "readingDate", t.optString("readingDateText", t.optString("reserveReadingDateText")),
                "reserveDate", "", "reserveTime", "",
                "meterNumberList", t.optJSONArray("meterNumberList") == null ? new JSONArray() : t.optJSONArray("meterNumberList"),
                "meter01Num", t.optString("meter01Num"), "meter04Num", t.optString("meter04Num"), "calKwh", t.optString("calKwh"),
                "startDate", t.optString("startDateText"), "endDate", t.optString("endDateText"), "payDeadline", deadline,
                "finalFee", t.optString("finalFee"), "shareFee", t.optString("shareFee"), "basFee", t.optString("basFee"),
                "amount", plain(t, "amount"), "unpaidFee", plain(t, "unpaidFee"), "totalAmount", plain(t, "totalAmount"),
                "overLowestKwhCode", t.optString("overLowestKwhCode"), "unbilledKwh", t.optString("unbilledKwh"),
                "ableToPay", priced && !paid && !late,
                "unableToPayHint", priced && !paid && late ? "已逾繳費期限，請至服務所臨櫃繳費" : "",
                "orderNo", t.optString("orderNo"), "carrierType", "", "carrierCode", "",
                "employerId", t.optString("employerId"), "nextReadingDate", t.optString("nextReadingDate"),
                "paymentInfo", t.optJSONObject("paymentInfo") == null ? new JSONObject() : t.optJSONObject("paymentInfo"),
                "overAgentDueDate", t.optBoolean("overAgentDueDate"));
        return Reply.ok(data);
    }

    /**
     * The member's settlement by applNo, or by the orderNo that paid it (the payment records send
     * that), and customNo when sent; or a 9999 reply.
     */
    private static JSONObject ownSettlement(Call c) {
        String key = !c.has("applNo") && c.has("orderNo") ? "orderNo" : "applNo";
        String value = c.need(key, "受理號碼");
        for (JSONObject t : c.store.trialCases) {
            if (t.optString(key).equals(value) && t.optString("userID").equals(c.member().userID)
                    && (!c.has("customNo") || t.optString("customNo").equals(c.str("customNo")))) {
                return t;
            }
        }
        throw Reply.error(9999, "查無此案件");
    }

    /** Issues the proof of payment of a paid settlement that asked for one. */
    static Reply createPayCert(Call c) {
        JSONObject t = ownSettlement(c);
        if (!"Y".equals(t.optString("needPayCert"))) {
            return Reply.code(9999, "本案件未申請繳費憑證", null);
        }
        if (!t.optBoolean("paid")) {
            return Reply.code(9999, "本案件尚未完成繳費，無法開立繳費憑證", null);
        }
        Call.set(t, "payCert", "Y");
        Call.set(t, "payCertDate", Store.now());
        return Reply.ok(obj("applNo", t.optString("applNo"), "message", "繳費憑證已開立，可點選「繳費憑證」下載"));
    }

    /** The proof of payment as a PDF file named after the case (the app saves it under that name). */
    static Reply payCert(Call c) {
        JSONObject t;
        try {
            t = ownSettlement(c);
        } catch (Call.Failure f) {
            return Reply.json(404, f.reply.body);
        }
        if (!"Y".equals(t.optString("payCert"))) {
            return Reply.json(404, obj("code", 9999, "message", "繳費憑證尚未開立"));
        }
        String text = "Proof of payment " + t.optString("applNo") + " " + t.optString("customNo") + " "
                + t.optString("totalAmount").replace(",", "") + " " + t.optString("payCertDate");
        String stream = "BT /F1 12 Tf 40 800 Td (" + text + ") Tj ET";
        String[] objects = {"<< /Type /Catalog /Pages 2 0 R >>", "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
                "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
                "<< /Length " + stream.length() + " >>\nstream\n" + stream + "\nendstream",
                "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>"};
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return Reply.raw(200, "application/pdf", pdf.toString().getBytes(java.nio.charset.StandardCharsets.US_ASCII),
                "Content-Disposition: attachment; fileName=" + t.optString("applNo") + ".pdf");
    }

    /** Checked again before paying: the fee may have been paid at a counter meanwhile. */
    static Reply secondCheckPay(Call c) {
        JSONObject k = c.store.cases.get(c.need("areaCode", "區處代號") + c.need("fmNo", "案件號碼"));
        if (k == null || !tracks(k, c.member())) {
            return Reply.code(9999, "查無此案件", null);
        }
        boolean able = ableToPay(k);
        String hint = able ? "" : k.optBoolean("paid") ? "本案件費用已繳納，無需重複繳費" : "本案件目前無待繳費用";
        return Reply.ok(obj("ableToPay", able, "unableToPayHint", hint,
                "rendMrk", k.optBoolean("paid") ? "已繳費" : k.optString("rendMrk"), "stepStatus", STEPS.getOrDefault(stepNo(k), "")));
    }
}
