// Stand-in replacement of the app's server (not the original): bills - the latest bill, the bill
// history and its chart, bill and receipt PDFs (made from the bill data), the unpaid-bill list
// the payment screens read, and e-bill (EBPPS) sign-up, paper-bill restore and bill language.
package stubserver;

import static stubserver.Call.obj;

import java.nio.charset.StandardCharsets;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class BillApi {
    /** The e-bill state of a number that another member has signed up for e-bills. */
    static final String EBILL_OTHER_MEMBER = "10";

    private BillApi() {
    }

    static void register(StubServer s) {
        s.on("api/mybill/latest", Access.MEMBER, BillApi::latest);
        s.on("api/mybill/graph/data", Access.MEMBER, BillApi::graph);
        s.on("api/mybill/records", Access.MEMBER, BillApi::records);
        s.on("api/mybill/pdf/ebpps/info", Access.MEMBER, BillApi::pdfInfo);
        s.on("api/mybill/pdf/ebpps", Access.MEMBER, BillApi::pdf);
        s.on("api/mybill/multi/cust/list", Access.MEMBER, BillApi::custList);
        s.on("api/mybill/qrCode", Access.MEMBER, BillApi::qrCode);
        s.on("member/electric/v2/getEbppsAreaList", Access.MEMBER, BillApi::ebillList);
        s.on("member/electric/v2/checkAllEbppsStatus", Access.MEMBER, BillApi::ebillStatus);
        s.on("member/electric/v2/checkEbppsBind", Access.MEMBER, BillApi::ebillBind);
        s.on("member/electric/v2/applyEbppsSingle", Access.MEMBER, BillApi::ebillApply);
        s.on("member/electric/v2/unverifyEbppsCheck", Access.MEMBER, BillApi::ebillCheck);
    }

    // ---- formats: the app shows ROC years (2025 -> 114) ---------------------------------

    /** "202505" -> "11405" */
    static String rocYm(String ym) {
        return (Integer.parseInt(ym.substring(0, 4)) - 1911) + ym.substring(4, 6);
    }

    /** "2025/06/05" -> "1140605"; "" stays "". */
    static String rocDate(String ymd) {
        if (ymd.length() < 10) {
            return "";
        }
        return (Integer.parseInt(ymd.substring(0, 4)) - 1911) + ymd.substring(5, 7) + ymd.substring(8, 10);
    }

    /** "1140605" -> "114/06/05" */
    static String rocText(String rocDate) {
        return rocDate.length() != 7 ? rocDate : rocDate.substring(0, 3) + "/" + rocDate.substring(3, 5) + "/" + rocDate.substring(5, 7);
    }

    /** "2025/03/20-2025/05/19" -> "114/03/20~114/05/19" */
    static String rocPeriod(String period) {
        String[] ends = period.split("-");
        return ends.length != 2 ? period : rocText(rocDate(ends[0])) + "~" + rocText(rocDate(ends[1]));
    }

    static String money(long amount) {
        return new DecimalFormat("#,##0").format(amount);
    }

    static String today() {
        return new SimpleDateFormat("yyyy/MM/dd").format(new Date());
    }

    /** "王小明" -> "王*明": every character but the first and the last. */
    static String maskName(String name) {
        if (name.length() <= 1) {
            return name;
        }
        StringBuilder sb = new StringBuilder(name.substring(0, 1));
        for (int i = 1; i < name.length() - 1; i++) {
            sb.append('*');
        }
        return sb.append(name.length() > 2 ? name.substring(name.length() - 1) : "*").toString();
    }

    /** The address up to its road (its first 6 characters), the rest masked. */
    static String maskAddress(String address) {
        return address.length() <= 6 ? address : address.substring(0, 6) + "*".repeat(address.length() - 6);
    }

    // ---- the utility's accounts and bills -----------------------------------------------

    /** A number of the signed-in member's list, with its account, or a 9999 reply. */
    static JSONObject ownCustomer(Call c, String key) {
        String no = c.need(key, "電號");
        if (!c.member().links.containsKey(no) || !c.store.customers.containsKey(no)) {
            throw Reply.error(9999, "查無此電號");
        }
        return c.store.customers.get(no);
    }

    /** The account's bills, oldest first. */
    static List<JSONObject> bills(JSONObject cust) {
        List<JSONObject> list = Store.objects(cust.optJSONArray("bills"));
        list.sort((a, b) -> a.optString("billYm").compareTo(b.optString("billYm")));
        return list;
    }

    static JSONObject bill(JSONObject cust, String billYm) {
        for (JSONObject b : bills(cust)) {
            if (b.optString("billYm").equals(billYm)) {
                return b;
            }
        }
        return null;
    }

    static JSONObject payment(JSONObject cust, String billYm) {
        for (JSONObject p : Store.objects(cust.optJSONArray("payments"))) {
            if (billYm.equals(p.optString("billYm"))) {
                return p;
            }
        }
        return null;
    }

    static int amount(JSONObject bill) {
        return Integer.parseInt(bill.optString("amount", "0"));
    }

    static String billId(JSONObject cust, JSONObject bill) {
        return cust.optString("electricNumber") + bill.optString("billYm");
    }

    /** The bill's check code (printed on it, its last 5 digits are the receipt number): 10 digits. */
    static String chkCode(JSONObject cust, JSONObject bill) {
        String hex = AppCrypto.sha256Upper(billId(cust, bill));
        StringBuilder sb = new StringBuilder();
        for (int i = 0; sb.length() < 10; i++) {
            sb.append(Character.digit(hex.charAt(i), 16) % 10);
        }
        return sb.toString();
    }

    static String periodStart(JSONObject bill) {
        return rocDate(bill.optString("period").split("-")[0]);
    }

    static String periodEnd(JSONObject bill) {
        String[] ends = bill.optString("period").split("-");
        return ends.length == 2 ? rocDate(ends[1]) : "";
    }

    /** The average price per kWh, two decimals; "" without kWh. */
    static String avgPrice(JSONObject bill) {
        int kwh = bill.optInt("kwh");
        return kwh == 0 ? "" : new DecimalFormat("0.00").format((double) amount(bill) / kwh);
    }

    /** The bill's fee lines "name:amount": energy charge and the 5% tax in it, then the total. */
    static JSONArray floatFields(JSONObject bill) {
        int total = amount(bill);
        long energy = Math.round(total / 1.05);
        return new JSONArray().put("流動電費:" + money(energy)).put("營業稅:" + money(total - energy))
                .put("應繳總金額:" + money(total));
    }

    /** Where to fetch the bill's PDF ("bill") or its receipt ("cert"); read back by api/mybill/pdf/ebpps. */
    static String pdfUrl(String kind, JSONObject cust, JSONObject bill) {
        return "ebpps/" + kind + "/" + cust.optString("electricNumber") + "/" + bill.optString("billYm");
    }

    /** The bill PDF is there for e-bill accounts; the receipt once the bill is paid. */
    static String ebppsPdfUrl(JSONObject cust, JSONObject bill) {
        return "false".equals(cust.optString("billPrint", "true")) ? pdfUrl("bill", cust, bill) : "";
    }

    static String certPdfUrl(JSONObject cust, JSONObject bill) {
        return bill.optBoolean("paid") ? pdfUrl("cert", cust, bill) : "";
    }

    // ---- latest bill, history, chart ----------------------------------------------------

    static Reply latest(Call c) {
        JSONObject cust = ownCustomer(c, "customNo");
        List<JSONObject> bills = bills(cust);
        if (bills.isEmpty()) {
            return Reply.code(9999, "此電號目前尚無帳單資料", null);
        }
        JSONObject bill = bills.get(bills.size() - 1);
        boolean paid = bill.optBoolean("paid");
        JSONObject pay = payment(cust, bill.optString("billYm"));
        String bank = cust.optString("bankName");
        return Reply.ok(obj("status", paid ? "已繳費" : "未繳",
                "bankName", bank,
                "chargeDate", rocYm(bill.optString("billYm")),
                "collName", paid && pay != null ? pay.optString("payWay") : "繳費期限",
                "collDate", rocDate(paid ? bill.optString("payDate") : bill.optString("dueDate")),
                "amountText", money(amount(bill)),
                "kwhText", bill.optInt("kwh") + "度",
                "period", rocPeriod(bill.optString("period")),
                "outageId", cust.optString("outageId"),
                "chkCode", chkCode(cust, bill),
                "agentDueDateText", bank.isEmpty() ? "" : rocText(rocDate(bill.optString("dueDate"))),
                "curReadMtrDate", periodStart(bill),
                "nextReadMtrDate", periodEnd(bill),
                "ctrClassType", cust.optString("ctrClassType", "表燈非時間電價"),
                "ebppsPdfUrl", ebppsPdfUrl(cust, bill),
                "certPdfUrl", certPdfUrl(cust, bill),
                "avgPrice", avgPrice(bill),
                "lastTotalAmount", bill.optString("amount")));
    }

    /** The last 12 months' bills (firstGroup) beside those of the same months a year before (secondGroup). */
    static Reply graph(Call c) {
        JSONObject cust = ownCustomer(c, "customNo");
        List<JSONObject> bills = bills(cust);
        if (bills.isEmpty()) {
            return Reply.code(9999, "此電號目前尚無帳單資料", null);
        }
        String last = bills.get(bills.size() - 1).optString("billYm");
        String from = (Integer.parseInt(last.substring(0, 4)) - 1) + last.substring(4);
        JSONArray first = new JSONArray();
        JSONArray second = new JSONArray();
        for (JSONObject b : bills) {
            String ym = b.optString("billYm");
            if (ym.compareTo(from) <= 0) {
                continue;
            }
            first.put(graphItem(ym, b));
            String before = (Integer.parseInt(ym.substring(0, 4)) - 1) + ym.substring(4);
            second.put(graphItem(before, bill(cust, before)));
        }
        return Reply.ok(obj("firstGroup", first, "secondGroup", second));
    }

    private static JSONObject graphItem(String ym, JSONObject bill) {
        return obj("issueYM", rocYm(ym),
                "totalKwh", bill == null ? "0" : String.valueOf(bill.optInt("kwh")),
                "totalCharge", bill == null ? "0" : money(amount(bill)));
    }

    /** The bill history, newest first, each with its detail; "C" marks a paid (collected) bill. */
    static Reply records(Call c) {
        JSONObject cust = ownCustomer(c, "customNo");
        List<JSONObject> bills = bills(cust);
        JSONArray list = new JSONArray();
        for (int i = bills.size() - 1; i >= 0; i--) {
            JSONObject b = bills.get(i);
            JSONObject pay = payment(cust, b.optString("billYm"));
            list.put(obj("billId", billId(cust, b),
                    "issueYM", rocYm(b.optString("billYm")),
                    "ctrClassType", cust.optString("ctrClassType", "表燈非時間電價"),
                    "billFromAndToDate", rocPeriod(b.optString("period")),
                    "totalKwh", String.valueOf(b.optInt("kwh")),
                    "totalCharge", money(amount(b)),
                    "collName", b.optBoolean("paid") && pay != null ? pay.optString("payWay") : "繳費期限",
                    "collDate", rocDate(b.optBoolean("paid") ? b.optString("payDate") : b.optString("dueDate")),
                    "hasPaid", b.optBoolean("paid") ? "C" : "N",
                    "payMethod", pay != null ? pay.optString("payWay") : "",
                    "outageId", cust.optString("outageId"),
                    "avgPrice", avgPrice(b),
                    "curReadMtrDate", periodStart(b),
                    "nextReadMtrDate", periodEnd(b),
                    "billFormula", "",
                    "floatFields", floatFields(b)));
        }
        return Reply.ok(list);
    }

    /** The bill of a billId ("12010002345" + "202505") of the member's number, or a 9999 reply. */
    private static JSONObject[] billOf(Call c, String customNo, String billYm) {
        if (!c.member().links.containsKey(customNo) || !c.store.customers.containsKey(customNo)) {
            throw Reply.error(9999, "查無此電號");
        }
        JSONObject cust = c.store.customers.get(customNo);
        JSONObject bill = bill(cust, billYm);
        if (bill == null) {
            throw Reply.error(9999, "查無此帳單");
        }
        return new JSONObject[] {cust, bill};
    }

    static Reply pdfInfo(Call c) {
        String customNo = c.need("customNo", "電號");
        String billId = c.need("billId", "帳單編號");
        if (!billId.startsWith(customNo) || billId.length() != customNo.length() + 6) {
            return Reply.code(9999, "查無此帳單", null);
        }
        JSONObject[] cb = billOf(c, customNo, billId.substring(customNo.length()));
        return Reply.ok(obj("ebppsPdfUrl", ebppsPdfUrl(cb[0], cb[1]), "certPdfUrl", certPdfUrl(cb[0], cb[1])));
    }

    /** The PDF of a downloadUrl this server gave, as a file named after fileName. */
    static Reply pdf(Call c) {
        String[] url = c.need("downloadUrl", "下載網址").split("/");
        String name = c.need("fileName", "檔名").replaceAll("[^A-Za-z0-9_-]", "");
        if (url.length != 4 || !url[0].equals("ebpps") || !(url[1].equals("bill") || url[1].equals("cert"))) {
            return Reply.code(9999, "查無此檔案", null);
        }
        JSONObject[] cb = billOf(c, url[2], url[3]);
        JSONObject cust = cb[0];
        JSONObject bill = cb[1];
        boolean cert = url[1].equals("cert");
        if ((cert ? certPdfUrl(cust, bill) : ebppsPdfUrl(cust, bill)).isEmpty()) {
            return Reply.code(9999, cert ? "此帳單尚未繳費，無繳費憑證" : "此電號未申請電子帳單，無帳單電子檔", null);
        }
        List<String> lines = new ArrayList<>();
        lines.add(cert ? "Electricity payment receipt" : "Electricity bill");
        lines.add("Customer number: " + cust.optString("electricNumber"));
        lines.add("Bill month: " + bill.optString("billYm"));
        lines.add("Period: " + bill.optString("period"));
        lines.add("Usage: " + bill.optInt("kwh") + " kWh");
        lines.add("Amount due: NT$ " + money(amount(bill)));
        lines.add(cert ? "Paid on: " + bill.optString("payDate") : "Due date: " + bill.optString("dueDate"));
        return Reply.raw(200, "application/pdf", pdfOf(lines), "Content-Disposition: attachment; fileName=" + name + ".pdf");
    }

    /** A small valid PDF: one page with the lines in Helvetica. */
    static byte[] pdfOf(List<String> lines) {
        StringBuilder text = new StringBuilder("BT /F1 12 Tf 50 780 Td 16 TL\n");
        for (String l : lines) {
            text.append('(').append(l.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)")).append(") Tj T*\n");
        }
        text.append("ET");
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.length();
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int o : offsets) {
            pdf.append(String.format("%010d 00000 n \n", o));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n")
                .append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }

    // ---- bills to pay -------------------------------------------------------------------

    /**
     * What the payment screens read for each number: its unpaid bills. rtnCode "0" has bills to
     * pay, "-2" all paid, "-3" no bills yet, "1" no such account (showMsg says why). Any number
     * the utility has can be looked up (quick pay for a number not bound); enableMask masks the
     * name and address. A 64-character code is the payment code printed on a bill's QR code.
     */
    static Reply custList(Call c) {
        JSONArray numbers = c.params.optJSONArray("customNoList");
        if (numbers == null || numbers.length() == 0) {
            return Reply.code(9999, "請選擇電號", null);
        }
        boolean mask = c.params.optBoolean("enableMask");
        JSONArray list = new JSONArray();
        for (int i = 0; i < numbers.length(); i++) {
            String no = numbers.optString(i);
            JSONObject cust = no.length() == 64 ? byPayCode(c.store, no) : c.store.customers.get(no);
            list.put(cust == null ? obj("customNo", no, "customNoText", no, "name", "", "address", "",
                    "status", "查無資料", "rtnCode", "1", "showMsg", "查無此電號資料，請確認電號是否正確", "hintMsg", "",
                    "totalAmount", 0, "totalAmountText", "0", "singleBill", false, "bussinessId", "", "bills", new JSONArray())
                    : payItem(cust, mask));
        }
        return Reply.ok(list);
    }

    /** The number's unpaid bills as a payment entry. */
    static JSONObject payItem(JSONObject cust, boolean mask) {
        JSONArray unpaid = new JSONArray();
        int total = 0;
        List<JSONObject> bills = bills(cust);
        for (JSONObject b : bills) {
            if (!b.optBoolean("paid")) {
                unpaid.put(payBill(b, cust));
                total += amount(b);
            }
        }
        String rtnCode = unpaid.length() > 0 ? "0" : bills.isEmpty() ? "-3" : "-2";
        String status = unpaid.length() > 0 ? "未繳" : bills.isEmpty() ? "無帳單資料" : "已繳費";
        String no = cust.optString("electricNumber");
        return obj("customNo", no,
                "customNoText", no.substring(0, 2) + "-" + no.substring(2, 4) + "-" + no.substring(4, 8) + "-" + no.substring(8, 10) + "-" + no.substring(10),
                "name", mask ? maskName(cust.optString("custName")) : cust.optString("custName"),
                "address", mask ? maskAddress(cust.optString("address")) : cust.optString("address"),
                "status", status,
                "rtnCode", rtnCode,
                "showMsg", status,
                "hintMsg", "",
                "totalAmount", total,
                "totalAmountText", money(total),
                "singleBill", unpaid.length() == 1,
                "bussinessId", cust.optString("bussinessId"),
                "bills", unpaid);
    }

    /** One bill as the payment screens read it; type "A" an electricity bill ("B" is a prepayment). */
    static JSONObject payBill(JSONObject b, JSONObject cust) {
        String due = rocText(rocDate(b.optString("dueDate")));
        return obj("billId", billId(cust, b),
                "chargeDate", rocYm(b.optString("billYm")),
                "chargeDateText", rocYm(b.optString("billYm")).substring(0, 3) + "年" + b.optString("billYm").substring(4) + "月",
                "period", rocPeriod(b.optString("period")),
                "type", "A",
                "typeText", "電費",
                "amount", amount(b),
                "amountText", money(amount(b)),
                "kwh", String.valueOf(b.optInt("kwh")),
                "payDueDateText", due,
                "agentDueDateText", cust.optString("bankName").isEmpty() ? "" : due);
    }

    /** The account whose payment code (SHA-256 of its number, as printed on the bill) this is. */
    static JSONObject byPayCode(Store store, String code) {
        for (JSONObject cust : store.customers.values()) {
            if (AppCrypto.sha256Upper(cust.optString("electricNumber")).equalsIgnoreCase(code)) {
                return cust;
            }
        }
        return null;
    }

    /** The text of the payment QR code other wallets scan: number, name check and the amount due. */
    static Reply qrCode(Call c) {
        JSONObject cust = c.store.customers.get(c.need("customNo", "電號"));
        if (cust == null || !maskName(cust.optString("custName")).equals(maskName(c.str("customName")))) {
            return Reply.code(9999, "查無此電號資料", null);
        }
        JSONObject item = payItem(cust, false);
        if (item.optInt("totalAmount") == 0) {
            return Reply.code(9999, "此電號目前無待繳電費", null);
        }
        return Reply.ok(obj("qrCodeString", "https://pay.utility.example/qr?c="
                + AppCrypto.sha256Upper(cust.optString("electricNumber")) + "&a=" + item.optInt("totalAmount")));
    }

    // ---- e-bill (EBPPS) -----------------------------------------------------------------

    /** The number's e-bill fields as the e-bill list reads them. */
    static JSONObject ebillState(Store.Member m, JSONObject cust) {
        boolean ebill = "false".equals(cust.optString("billPrint", "true"));
        boolean mine = m.userID.equals(cust.optString("ebillMember"));
        boolean eng = "true".equals(cust.optString("engBill", "false"));
        String status = ebill && !mine ? EBILL_OTHER_MEMBER : ebill ? "2" : "1";
        String text = status.equals(EBILL_OTHER_MEMBER) ? "已由其他會員申請電子帳單"
                : ebill ? "電子帳單(" + (eng ? "英文" : "中文") + ")" : "紙本帳單";
        return obj("billPrint", ebill ? "false" : "true", "engBill", eng ? "true" : "false",
                "billPrintStatus", status, "billPrintStatusText", text);
    }

    static String ebillHint(Call c) {
        int n = 0;
        for (String no : c.member().links.keySet()) {
            JSONObject cust = c.store.customers.get(no);
            if (cust != null && c.member().userID.equals(cust.optString("ebillMember"))
                    && "false".equals(cust.optString("billPrint", "true"))) {
                n++;
            }
        }
        return "電子帳單寄送信箱：" + c.member().email + "，已申請電子帳單電號 " + n + " 個";
    }

    static Reply ebillList(Call c) {
        JSONArray list = new JSONArray();
        for (Store.Link link : c.member().links.values()) {
            JSONObject item = c.store.electricItem(c.member(), link);
            JSONObject cust = c.store.customers.get(link.electricNumber);
            if (cust != null) {
                JSONObject state = ebillState(c.member(), cust);
                for (java.util.Iterator<String> it = state.keys(); it.hasNext(); ) {
                    String k = it.next();
                    Call.set(item, k, state.opt(k));
                }
            }
            list.put(item);
        }
        return Reply.ok(list);
    }

    static Reply ebillStatus(Call c) {
        if (c.member().email.isEmpty()) {
            return Reply.code(2, "請先設定Email，以便寄送電子帳單", null);
        }
        return Reply.ok(obj("hintMessage", ebillHint(c)));
    }

    /** Before an e-bill sign-up: the month of the bill an unverified holder proves the number with. */
    static Reply ebillBind(Call c) {
        JSONObject cust = ownCustomer(c, "electricNumber");
        List<JSONObject> bills = bills(cust);
        if (bills.isEmpty()) {
            return Reply.code(9999, "此電號尚無帳單，暫無法申請電子帳單", null);
        }
        if (EBILL_OTHER_MEMBER.equals(ebillState(c.member(), cust).optString("billPrintStatus"))) {
            return Reply.code(9999, "此電號已由其他會員申請電子帳單", null);
        }
        return Reply.ok(obj("billYm", rocYm(bills.get(bills.size() - 1).optString("billYm"))));
    }

    /** Turns e-bills on ("false") or back to paper ("true"), or sets the bill language. */
    static Reply ebillApply(Call c) {
        JSONObject cust = ownCustomer(c, "electricNumber");
        Store.Member m = c.member();
        String billPrint = c.need("billPrint", "帳單寄送方式");
        String engBill = c.str("engBill").isEmpty() ? "false" : c.str("engBill");
        if (m.email.isEmpty()) {
            return Reply.code(9999, "請先設定Email，以便寄送電子帳單", null);
        }
        if (EBILL_OTHER_MEMBER.equals(ebillState(m, cust).optString("billPrintStatus"))) {
            return Reply.code(9999, "此電號已由其他會員申請電子帳單", null);
        }
        String message;
        if ("true".equals(billPrint)) {
            Call.set(cust, "billPrint", "true");
            cust.remove("ebillMember");
            message = "已恢復寄送紙本帳單";
        } else {
            if (!"1".equals(c.store.verifiedLevel(m, m.links.get(cust.optString("electricNumber"))))) {
                return Reply.code(9999, "此電號尚未認證，請先完成帳單資料驗證", null);
            }
            boolean wasEbill = "false".equals(cust.optString("billPrint", "true"));
            message = wasEbill && !engBill.equals(cust.optString("engBill", "false")) ? "帳單語系變更成功" : "電子帳單申請成功";
            ebillOn(cust, m, engBill);
        }
        JSONObject data = ebillState(m, cust);
        Call.set(data, "hintMessage", ebillHint(c));
        return Reply.ok(message, data);
    }

    private static void ebillOn(JSONObject cust, Store.Member m, String engBill) {
        Call.set(cust, "billPrint", "false");
        Call.set(cust, "engBill", engBill);
        Call.set(cust, "ebillMember", m.userID);
        Call.set(cust, "ebillEmail", m.email);
    }

    /**
     * An unverified holder proves the number with its bill (checkType 1: the amount of the bill of
     * billYm; 2: the last 5 digits of that bill's receipt number) or with the last 5 digits of
     * the bank account paying it (3); then its e-bills go to this member.
     */
    static Reply ebillCheck(Call c) {
        JSONObject cust = ownCustomer(c, "electricNumber");
        String type = c.need("checkType", "驗證方式");
        String value = c.need("checkValue", "驗證資料").replace(",", "");
        boolean ok;
        if ("3".equals(type)) {
            String account = cust.optString("debitAccount");
            ok = account.length() >= 5 && account.endsWith(value) && value.length() == 5;
        } else {
            JSONObject bill = null;
            for (JSONObject b : bills(cust)) {
                if (rocYm(b.optString("billYm")).equals(c.str("billYm"))) {
                    bill = b;
                }
            }
            if (bill == null) {
                return Reply.code(9999, "查無該期帳單", null);
            }
            ok = "1".equals(type) ? value.equals(bill.optString("amount"))
                    : value.length() == 5 && chkCode(cust, bill).endsWith(value);
        }
        if (!ok) {
            return Reply.code(9999, "驗證資料不符，請確認後重新輸入", null);
        }
        if (c.member().email.isEmpty()) {
            return Reply.code(9999, "請先設定Email，以便寄送電子帳單", null);
        }
        ebillOn(cust, c.member(), cust.optString("engBill", "false"));
        return Reply.ok("驗證成功，已為您申請電子帳單", null);
    }
}
