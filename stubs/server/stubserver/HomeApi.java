// Stand-in replacement of the app's server (not the original): the home page (banners, the
// selected number's bill card, news, the web links the screens open), the checks behind the electricity-number verification dialogs
// (status, employer ID; the number check before an application is ApplyApi's), and the member's
// payment records and e-invoices.
package stubserver;

import static stubserver.Call.obj;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class HomeApi {
    private HomeApi() {
    }

    static void register(StubServer s) {
        s.on("common/banners", Access.CLIENT, HomeApi::banners);
        s.on("api/home/bills", Access.MEMBER, HomeApi::homeBill);
        s.on("common/newsList", Access.CLIENT, HomeApi::newsList);
        s.on("common/webLink", Access.CLIENT, c -> webLinks(c, "more"));
        s.on("common/webLink/home", Access.CLIENT, c -> webLinks(c, "home"));
        s.on("common/webLink/other", Access.CLIENT, c -> webLinks(c, "other"));
        s.on("member/electric/v2/checkStatus", Access.MEMBER, HomeApi::checkStatus);
        s.on("member/electric/v2/needVerifyEmpId", Access.MEMBER, HomeApi::needVerifyEmpId);
        s.on("api/pay/records", Access.MEMBER, HomeApi::payRecords);
        s.on("api/pay/records/detail", Access.MEMBER, HomeApi::payRecordDetail);
        s.on("api/pay/records/detail/paycert", Access.MEMBER, HomeApi::payCert);
        s.on("api/mybill/invList", Access.MEMBER, HomeApi::invoiceList);
    }

    // ---- home page -----------------------------------------------------------------------

    /** The banners on now: [{id, img, label, linkUrl}]. */
    static Reply banners(Call c) {
        JSONArray list = new JSONArray();
        for (JSONObject b : c.store.banners) {
            if (Store.active(b)) {
                list.put(Store.shown(b));
            }
        }
        return Reply.ok(list);
    }

    /** One page (page, size) of the news of a type ("all": every type), newest first. */
    static Reply newsList(Call c) {
        String type = c.has("type") ? c.str("type") : "all";
        int page = Math.max(1, number(c.str("page"), 1));
        int size = Math.max(1, number(c.str("size"), 10));
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject n : Store.objects(c.store.info.optJSONArray("news"))) {
            if (Store.active(n) && ("all".equals(type) || type.equals(n.optString("type")))) {
                found.add(Store.shown(n));
            }
        }
        found.sort((a, b) -> b.optString("newsDate").compareTo(a.optString("newsDate")));
        JSONArray list = new JSONArray();
        for (int i = (page - 1) * size; i < found.size() && i < page * size; i++) {
            list.put(found.get(i));
        }
        return Reply.ok(list);
    }

    /** The web links of one group ("other": the pages the screens open by id): [{id, name, link}]. */
    static Reply webLinks(Call c, String group) {
        JSONObject groups = c.store.info.optJSONObject("webLinks");
        JSONArray links = groups == null ? null : groups.optJSONArray(group);
        return Reply.ok(links == null ? new JSONArray() : links);
    }

    /**
     * The home card of one of the member's numbers: the latest bill (amount, period, due or paid
     * date, usage beside the bill before it and the one a year before), its payment status (with
     * the bank's charge date when it is paid by bank debit) and whether other bills are unpaid.
     */
    static Reply homeBill(Call c) {
        JSONObject cust = BillApi.ownCustomer(c, "customNo");
        List<JSONObject> bills = BillApi.bills(cust);
        if (bills.isEmpty()) {
            return Reply.code(9999, "查無帳單資料", null);
        }
        JSONObject latest = bills.get(bills.size() - 1);
        JSONObject before = bills.size() > 1 ? bills.get(bills.size() - 2) : null;
        String lastYear = String.valueOf(Integer.parseInt(latest.optString("billYm")) - 100);
        JSONObject yearAgo = BillApi.bill(cust, lastYear);
        int unpaid = 0;
        for (JSONObject b : bills) {
            if (!b.optBoolean("paid")) {
                unpaid++;
            }
        }
        boolean paid = latest.optBoolean("paid");
        String bankName = cust.optString("bankName");
        // a bill paid by bank debit is being charged until its due date; after it, the debit failed
        boolean charging = !bankName.isEmpty() && BillApi.today().compareTo(latest.optString("dueDate")) <= 0;
        String status = paid ? "已繳費" : charging ? "代繳扣款中" : "未繳費";
        int amount = BillApi.amount(latest);
        String billYm = latest.optString("billYm");
        return Reply.ok(obj("customNo", cust.optString("electricNumber"),
                "status", status,
                "bankName", bankName,
                "bankChargeDate", !paid && !bankName.isEmpty() ? BillApi.rocDate(latest.optString("dueDate")) : "",
                "lastTotalAmount", String.valueOf(amount),
                "currentAmount", String.valueOf(amount),
                "currentAmountText", BillApi.money(amount),
                "totalAmount", String.valueOf(amount),
                "ctrClassType", cust.optString("ctrClassType"),
                "chargeDateText", chargeDateText(billYm),
                "period", BillApi.rocPeriod(latest.optString("period")),
                "payDueDateText", BillApi.rocText(BillApi.rocDate(latest.optString("dueDate"))),
                "collName", paid ? "繳費日期" : "繳費期限",
                "collDate", BillApi.rocDate(paid ? latest.optString("payDate") : latest.optString("dueDate")),
                "kwh", latest.optString("kwh"),
                "theLast2Kwh", before == null ? "-" : before.optString("kwh"),
                "lastKwh", yearAgo == null ? "-" : yearAgo.optString("kwh"),
                "outageId", cust.optString("outageId"),
                "rtncode", paid ? "1" : "0",
                "multiBill", unpaid > 1,
                "billId", BillApi.billId(cust, latest)));
    }

    // ---- verifying a bound number --------------------------------------------------------

    private static Store.Link ownLink(Call c, String key) {
        Store.Link link = c.member().links.get(c.need(key, "電號"));
        if (link == null || c.store.customers.get(link.electricNumber) == null) {
            throw Reply.error(9999, "查無此電號");
        }
        return link;
    }

    /**
     * Whether a bound number is verified now: 1 when it is; otherwise 2 with the title and the
     * text of why not (an application under review, a name written otherwise, other data).
     */
    static Reply checkStatus(Call c) {
        Store.Member m = c.member();
        Store.Link link = ownLink(c, "electricNumber");
        String level = c.store.verifiedLevel(m, link);
        if ("1".equals(level) || "9".equals(level)) {
            return Reply.ok("電號已完成認證", obj("verifiedLevel", level));
        }
        if ("1".equals(link.applyStatus)) {
            return Reply.code(2, "電號認證審核中", obj("title", "電號認證審核中",
                    "message", "您已申請電號認證，待本公司審查無誤與資料更新，始完成電號認證。"));
        }
        JSONObject cust = c.store.customers.get(link.electricNumber);
        String custName = cust.optString("custName");
        boolean sameId = !m.idNumber.isEmpty() && m.idNumber.equalsIgnoreCase(cust.optString("idNumber"));
        if (sameId && custName.replace(" ", "").equals(m.username.replace(" ", ""))) {
            return Reply.code(2, "用電戶名格式不同", obj("title", "用電戶名格式不同",
                    "message", "用電戶名「" + custName + "」與會員姓名「" + m.username
                            + "」寫法不同，請洽客服專線1911更正用電戶名後，即可完成電號認證。"));
        }
        return Reply.code(2, "電號認證未完成", obj("title", "電號認證未完成",
                "message", "用電戶名或身分證字號與會員資料不符，無法完成電號認證。"));
    }

    /** Whether the number's employer ID (統一編號) still has to be verified for this member. */
    static Reply needVerifyEmpId(Call c) {
        Store.Link link = ownLink(c, "electricNumber");
        JSONObject cust = c.store.customers.get(link.electricNumber);
        String employerId = c.str("employerId");
        if (employerId.isEmpty() || !employerId.equals(cust.optString("employerId"))) {
            return Reply.ok(obj("needVerify", false, "note", "電號資料無此統一編號，請洽客服專線1911"));
        }
        JSONArray verified = c.member().empIdList;
        for (int i = 0; i < verified.length(); i++) {
            JSONObject e = verified.optJSONObject(i);
            if (e != null && employerId.equals(e.optString("employerId"))
                    && link.electricNumber.equals(e.optString("electricNumber"))) {
                return Reply.ok(obj("needVerify", false, "note", "此統一編號已完成驗證"));
            }
        }
        if ("1".equals(link.applyStatus)) {
            return Reply.ok(obj("needVerify", false, "note", "此電號已有申請案件審核中，請待審核完成"));
        }
        return Reply.ok(obj("needVerify", true, "note", ""));
    }

    // ---- payment records -----------------------------------------------------------------

    /**
     * One row per bill or case fee paid, newest first: the bills the member paid in this app (their
     * payment orders, for any number), and the payments made elsewhere (no order) of the numbers
     * the member holds verified. Bills paid together share the orderNo of their order. A bill paid
     * in the app has its proof of payment (payCert "Y"); a settlement has it once it was issued.
     */
    static List<JSONObject> payments(Call c) {
        Store.Member m = c.member();
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject cust : c.store.customers.values()) {
            String no = cust.optString("electricNumber");
            Store.Link link = m.links.get(no);
            boolean holder = link != null && "1".equals(c.store.verifiedLevel(m, link));
            for (JSONObject p : Store.objects(cust.optJSONArray("payments"))) {
                String orderNo = p.optString("orderNo", no + p.optString("billYm"));
                JSONObject order = c.store.orders.get(orderNo);
                if (order == null ? !holder : !m.userID.equals(order.optString("userID"))) {
                    continue;
                }
                String type = p.optString("type");
                boolean prepaid = "B".equals(type);
                // a case's fee ("C") or a move-out settlement ("T"), by its application number
                JSONObject fee = "C".equals(type) ? c.store.cases.get(p.optString("applNo"))
                        : "T".equals(type) ? PayApi.settlement(c.store, p.optString("applNo")) : null;
                boolean monthly = !prepaid && fee == null;
                JSONObject bill = BillApi.bill(cust, p.optString("billYm"));
                String payCert = "T".equals(type) ? fee.optString("payCert", "N")
                        : monthly && order != null && "paid".equals(order.optString("status")) ? "Y" : "N";
                list.add(obj("orderNo", orderNo,
                        "custNo", no,
                        "custNoText", no.replaceAll("^(\\d{2})(\\d{2})(\\d{4})(\\d{2})(\\d)$", "$1-$2-$3-$4-$5"),
                        // an application fee's rows carry its application number instead
                        "queryNo", fee == null ? "" : p.optString("applNo"),
                        "queryNoText", fee == null ? "" : p.optString("applNo"),
                        "address", cust.optString("address"),
                        "feeTypeText", "T".equals(type) ? "搬家結算" : fee != null ? (fee.optString("rendMrk").isEmpty() ? "申辦費用" : fee.optString("rendMrk"))
                                : prepaid ? "預繳電費" : "電費",
                        "payDate", p.optString("payDate"),
                        "payDateText", p.optString("payDate"),
                        "payWayText", p.optString("payWay"),
                        "chargeDateText", !monthly ? "" : chargeDateText(p.optString("billYm")),
                        "period", bill == null ? "" : BillApi.rocPeriod(bill.optString("period")),
                        "totalKwh", bill == null ? "" : bill.optString("kwh"),
                        "chargeDate", !monthly ? "" : BillApi.rocYm(p.optString("billYm")),
                        "amount", p.optString("amount"),
                        "amountText", BillApi.money(number(p.optString("amount"), 0)),
                        "carrierNo", order == null ? "" : order.optString("carrierNo"),
                        "payCert", payCert,
                        "billYm", p.optString("billYm")));
            }
        }
        list.sort((a, b) -> b.optString("payDate").compareTo(a.optString("payDate")));
        return list;
    }

    /** The member's payment orders, newest first: date, kind, total and the first number paid. */
    static Reply payRecords(Call c) throws Exception {
        Map<String, JSONObject> orders = new LinkedHashMap<>();
        for (JSONObject p : payments(c)) {
            JSONObject o = orders.get(p.optString("orderNo"));
            if (o == null) {
                o = new JSONObject(p.toString());
                orders.put(p.optString("orderNo"), o);
            } else {
                long total = number(o.optString("amount"), 0) + number(p.optString("amount"), 0);
                Call.set(o, "amount", String.valueOf(total));
                Call.set(o, "amountText", BillApi.money(total));
            }
        }
        return Reply.ok(new JSONArray(orders.values()));
    }

    /** The bills one payment order settled. */
    static Reply payRecordDetail(Call c) {
        String orderNo = c.need("orderNo", "訂單編號");
        JSONArray list = new JSONArray();
        for (JSONObject p : payments(c)) {
            if (orderNo.equals(p.optString("orderNo"))) {
                list.put(p);
            }
        }
        if (list.length() == 0) {
            return Reply.code(9999, "查無此繳費紀錄", null);
        }
        return Reply.ok(list);
    }

    /**
     * The proof of payment of a bill the member paid in the app (a record row with payCert "Y"),
     * by its order, number and bill month (ROC, "11405"): a PDF the app saves under the name
     * given. Not found: an error status with no file.
     */
    static Reply payCert(Call c) {
        for (JSONObject p : payments(c)) {
            if ("Y".equals(p.optString("payCert")) && "電費".equals(p.optString("feeTypeText"))
                    && p.optString("orderNo").equals(c.str("orderNo")) && p.optString("custNo").equals(c.str("custNo"))
                    && p.optString("chargeDate").equals(c.str("billDate"))) {
                List<String> lines = new ArrayList<>();
                lines.add("Electricity payment certificate");
                lines.add("Customer number: " + p.optString("custNo"));
                lines.add("Bill month: " + p.optString("billYm"));
                lines.add("Amount paid: NT$ " + p.optString("amountText"));
                lines.add("Paid on: " + p.optString("payDate") + " (order " + p.optString("orderNo") + ")");
                return Reply.raw(200, "application/pdf", BillApi.pdfOf(lines),
                        "Content-Disposition: attachment; fileName=" + p.optString("custNo") + "_" + p.optString("chargeDate") + ".pdf");
            }
        }
        return Reply.json(404, obj("code", 9999, "message", "查無繳費憑證"));
    }

    /**
     * The e-invoices of the member's payments made to an invoice carrier, in the last three
     * two-month invoice periods, the current one first:
     * [{period, invList: [{invoiceNumber, payDateText, amtText, winningText}], link}].
     */
    static Reply invoiceList(Call c) {
        JSONArray list = new JSONArray();
        java.time.YearMonth month = java.time.YearMonth.now();
        month = month.minusMonths(month.getMonthValue() % 2 == 0 ? 1 : 0);
        for (int i = 0; i < 3; i++, month = month.minusMonths(2)) {
            String period = invoicePeriod(month.toString().replace("-", "/") + "/01");
            JSONObject prizes = null;
            for (JSONObject p : c.store.invoicePrizes) {
                prizes = p.optInt("periodsAgo") == i ? p : prizes;
            }
            JSONArray invoices = new JSONArray();
            for (JSONObject p : payments(c)) {
                if (!p.optString("carrierNo").isEmpty() && period.equals(invoicePeriod(p.optString("payDate")))) {
                    String number = invoiceNumber(p.optString("orderNo") + p.optString("billYm"));
                    invoices.put(obj("invoiceNumber", number,
                            "custNo", p.optString("custNo"),
                            "payDateText", p.optString("payDate"),
                            "amtText", p.optString("amountText"),
                            "winningText", wins(prizes, number) ? "恭喜中獎" : "未中獎"));
                }
            }
            list.put(obj("period", period, "invList", invoices,
                    "link", "https://www.einvoice.example/query?period=" + period.replaceAll("\\D", "")));
        }
        return Reply.ok(list);
    }

    /**
     * Whether the invoice's eight digits win with its period's prize numbers (none: not drawn):
     * the special or grand prize in full, or the last three digits of a first prize (every lower
     * prize of the first ones ends in them) or of an added sixth prize.
     */
    static boolean wins(JSONObject prizes, String invoiceNumber) {
        if (prizes == null) {
            return false;
        }
        String digits = invoiceNumber.substring(2);
        if (digits.equals(prizes.optString("special")) || digits.equals(prizes.optString("grand"))) {
            return true;
        }
        for (String key : new String[]{"first", "addedSixth"}) {
            JSONArray numbers = prizes.optJSONArray(key);
            for (int i = 0; numbers != null && i < numbers.length(); i++) {
                String n = numbers.optString(i);
                if (n.length() >= 3 && digits.endsWith(n.substring(n.length() - 3))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** The invoice number issued for a paid bill: two letters and eight digits. */
    static String invoiceNumber(String paidBill) {
        String hex = AppCrypto.sha256Upper(paidBill);
        StringBuilder sb = new StringBuilder();
        sb.append((char) ('A' + Integer.parseInt(hex.substring(0, 2), 16) % 26));
        sb.append((char) ('A' + Integer.parseInt(hex.substring(2, 4), 16) % 26));
        sb.append(String.format("%08d", Long.parseLong(hex.substring(4, 14), 16) % 100000000L));
        return sb.toString();
    }

    // ---- helpers -------------------------------------------------------------------------

    /** "202505" -> "114年05月". */
    static String chargeDateText(String billYm) {
        return billYm.matches("\\d{6}") ? BillApi.rocYm(billYm).substring(0, 3) + "年" + billYm.substring(4) + "月" : "";
    }

    /** The invoice period (two months) of a payment date: "2025/03/28" -> "114年03-04月". */
    static String invoicePeriod(String payDate) {
        String d = payDate.replaceAll("\\D", "");
        if (d.length() != 8) {
            return "";
        }
        int month = Integer.parseInt(d.substring(4, 6));
        int first = month % 2 == 0 ? month - 1 : month;
        return (Integer.parseInt(d.substring(0, 4)) - 1911) + "年" + String.format("%02d-%02d", first, first + 1) + "月";
    }

    static int number(String s, int fallback) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return fallback;
        }
    }
}
