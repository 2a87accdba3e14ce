// Stand-in replacement of the app's server (not the original): payments - orders for unpaid bills,
// prepayments and a case's fee by credit card (the payment web page and a stand-in of the bank's
// page that confirms the card), by wallet apps and by convenience-store barcode; the payment result
// with its e-invoice carrier; invoice carrier checks and the prepaid balance.
package stubserver;

import static stubserver.Call.obj;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class PayApi {
    static final Pattern PHONE_BARCODE = Pattern.compile("/[0-9A-Z.+-]{7}");
    static final Pattern DONATION_CODE = Pattern.compile("\\d{3,7}");
    /** The most a convenience store takes for one barcode. */
    static final int STORE_LIMIT = 20000;
    static final int PREPAID_MIN = 67;
    static final int PREPAID_MAX = 3000;

    private PayApi() {
    }

    static void register(StubServer s) {
        s.on("announcement/credit-card/note", Access.MEMBER, PayApi::creditCardNote);
        s.on("member/verifyEinvoice", Access.MEMBER, PayApi::verifyEinvoice);
        s.on("api/pay/credit-card/multi", Access.MEMBER, c -> creditCard(c, newOrder(c, "信用卡")));
        s.on("api/pay/jko/multi", Access.MEMBER, c -> jko(newOrder(c, "街口支付")));
        s.on("api/pay/pipay/multi", Access.MEMBER, c -> pipay(newOrder(c, "Pi 拍錢包")));
        s.on("api/pay/opay/multi", Access.MEMBER, c -> opay(newOrder(c, "歐付寶")));
        s.on("api/pay/ipass/multi", Access.MEMBER, c -> ipass(newOrder(c, "iPASS MONEY")));
        s.on("api/pay/ipass/v2/multi", Access.MEMBER, c -> ipass(newOrder(c, "iPASS MONEY")));
        s.on("api/pay/credit-card/case", Access.MEMBER, c -> creditCard(c, caseOrder(c, "信用卡")));
        s.on("api/pay/jko/case", Access.MEMBER, c -> jko(caseOrder(c, "街口支付")));
        s.on("api/pay/pipay/case", Access.MEMBER, c -> pipay(caseOrder(c, "Pi 拍錢包")));
        s.on("api/pay/opay/case", Access.MEMBER, c -> opay(caseOrder(c, "歐付寶")));
        s.on("api/pay/ipass/case", Access.MEMBER, c -> ipass(caseOrder(c, "iPASS MONEY")));
        s.on("api/pay/ipass/v2/case", Access.MEMBER, c -> ipass(caseOrder(c, "iPASS MONEY")));
        s.on("pay/page", Access.MEMBER, PayApi::payPage);
        s.on("pay/page_v2", Access.MEMBER, PayApi::payPage);
        s.on("pay/bank/card", Access.OPEN, PayApi::bankCard);
        s.on("pay/bank/confirm", Access.OPEN, PayApi::bankConfirm);
        s.on("api/pay/credit-card/success", Access.OPEN, c -> resultPage("交易成功"));
        s.on("api/pay/credit-card/fail", Access.OPEN, c -> resultPage("交易失敗"));
        s.on("api/pay/result", Access.MEMBER, PayApi::result);
        s.on("api/pay/show/barcode/v2", Access.MEMBER, PayApi::showBarcode);
        s.on("api/pay/barcode", Access.MEMBER, c -> barcode(c, false));
        s.on("api/pay/barcode/pre", Access.MEMBER, c -> barcode(c, true));
    }

    static Reply creditCardNote(Call c) {
        return Reply.ok(Store.active(c.store.creditCardNote) ? Store.shown(c.store.creditCardNote) : "");
    }

    /** The invoice fields the payer gives, as the e-invoice platform checks them (data true or false). */
    static Reply verifyEinvoice(Call c) {
        String code = c.need("code", "號碼");
        // Any code of the right shape passes here: a phone barcode needs only "/" and seven
        // characters, a donation code three to seven digits, and a business ID its checksum. The
        // e-invoice platform also checks that the barcode or donation code is actually registered.
        switch (c.str("codeType")) {
            case "einvoiceCode":
                return PHONE_BARCODE.matcher(code).matches() ? Reply.ok("手機條碼驗證成功", true) : Reply.ok("手機條碼不存在", false);
            case "donationCode":
                return DONATION_CODE.matcher(code).matches() ? Reply.ok("捐贈碼驗證成功", true) : Reply.ok("捐贈碼不存在", false);
            case "empNumber":
                return validBusinessId(code) ? Reply.ok("統一編號驗證成功", true) : Reply.ok("統一編號錯誤", false);
            default:
                return Reply.code(9999, "驗證種類錯誤", null);
        }
    }

    /** The 8-digit business ID checksum (weights 1,2,1,2,1,2,4,1; a 7th digit 7 may count as 1). */
    static boolean validBusinessId(String id) {
        if (!id.matches("\\d{8}")) {
            return false;
        }
        int[] weights = {1, 2, 1, 2, 1, 2, 4, 1};
        int sum = 0;
        for (int i = 0; i < 8; i++) {
            int p = (id.charAt(i) - '0') * weights[i];
            sum += p / 10 + p % 10;
        }
        return sum % 5 == 0 || (id.charAt(6) == '7' && (sum + 1) % 5 == 0);
    }

    // ---- orders -------------------------------------------------------------------------

    /**
     * An order for the bills in "data" (the entries api/mybill/multi/cust/list gave, each with the
     * bills chosen): every electricity bill must still be unpaid with its amount, a prepayment
     * (type "B") 67-3000. The invoice goes to carrierNo (a phone barcode "/XXXXXXX", a donation
     * code), or to a carrier of the utility when none is given, with the business ID if any.
     */
    static JSONObject newOrder(Call c, String way) {
        JSONArray data = c.params.optJSONArray("data");
        if (data == null || data.length() == 0) {
            throw Reply.error(9999, "尚未選擇任何電號");
        }
        checkCarrier(c);
        JSONArray items = new JSONArray();
        int total = 0;
        for (JSONObject entry : Store.objects(data)) {
            String no = entry.optString("customNo");
            JSONObject cust = c.store.customers.get(no);
            JSONArray bills = entry.optJSONArray("bills");
            if (cust == null) {
                throw Reply.error(9999, "查無此電號: " + no);
            }
            if (bills == null || bills.length() == 0) {
                throw Reply.error(9999, "電號 " + no + " 無待繳帳單");
            }
            JSONArray paying = new JSONArray();
            for (JSONObject b : Store.objects(bills)) {
                int amount = Integer.parseInt(b.optString("amount", "0"));
                if ("B".equals(b.optString("type"))) {
                    if (amount < PREPAID_MIN || amount > PREPAID_MAX) {
                        throw Reply.error(9999, "預繳金額需為" + PREPAID_MIN + "~" + PREPAID_MAX + "元");
                    }
                    paying.put(obj("type", "B", "amount", amount));
                } else {
                    JSONObject bill = unpaid(cust, b.optString("chargeDate"));
                    if (bill == null || BillApi.amount(bill) != amount) {
                        throw Reply.error(9999, "帳單狀態已變更，請重新查詢待繳帳單");
                    }
                    paying.put(obj("type", "A", "billYm", bill.optString("billYm"), "amount", amount));
                }
                total += amount;
            }
            items.put(obj("customNo", no, "bills", paying));
        }
        return order(c, way, "multi", items, total);
    }

    /** The invoice carrier and business ID given, checked (a 9999 reply when malformed). */
    private static void checkCarrier(Call c) {
        String carrierNo = c.str("carrierNo");
        String carrierType = carrierNo.isEmpty() ? "0" : carrierNo.startsWith("/") ? "1" : "2";
        if (carrierType.equals("1") && !PHONE_BARCODE.matcher(carrierNo).matches()
                || carrierType.equals("2") && !DONATION_CODE.matcher(carrierNo).matches()) {
            throw Reply.error(9999, carrierType.equals("1") ? "手機條碼格式錯誤" : "捐贈碼格式錯誤");
        }
        String businessId = c.str("bussinessId");
        if (!businessId.isEmpty() && !validBusinessId(businessId)) {
            throw Reply.error(9999, "統一編號錯誤");
        }
    }

    /**
     * An order for one case's fee ("data": the case as its screen read it): a case the member
     * tracks that waits for its fee (CaseApi), or the member's priced move-out settlement
     * ("movingHouse", TrialApi's record). The amount is the server's, not the screen's.
     */
    static JSONObject caseOrder(Call c, String way) {
        checkCarrier(c);
        JSONObject data = c.params.optJSONObject("data");
        String applNo = data == null ? "" : data.optString("applNo");
        String type;
        String customNo;
        int amount;
        if (data != null && data.optBoolean("movingHouse")) {
            JSONObject t = settlement(c.store, applNo);
            if (t == null || !t.optString("userID").equals(c.member().userID)) {
                throw Reply.error(9999, "查無此案件");
            }
            if (t.optBoolean("paid") || !"1".equals(t.optString("status"))) {
                throw Reply.error(9999, t.optBoolean("paid") ? "本案件費用已繳納，無需重複繳費" : "本案件目前無待繳費用");
            }
            type = "T";
            customNo = t.optString("customNo");
            amount = Integer.parseInt(t.optString("totalAmount", "0").replace(",", ""));
        } else {
            JSONObject k = c.store.cases.get(applNo);
            if (k == null || !CaseApi.tracks(k, c.member())) {
                throw Reply.error(9999, "查無此案件");
            }
            if (!CaseApi.ableToPay(k)) {
                throw Reply.error(9999, k.optBoolean("paid") ? "本案件費用已繳納，無需重複繳費" : "本案件目前無待繳費用");
            }
            type = "C";
            customNo = k.optString("custNo");
            amount = k.optInt("waitAmt");
        }
        JSONArray items = new JSONArray().put(obj("customNo", customNo,
                "bills", new JSONArray().put(obj("type", type, "applNo", applNo, "amount", amount))));
        return order(c, way, "case", items, amount);
    }

    /** A move-out settlement (TrialApi's record) by its number, or null. */
    static JSONObject settlement(Store store, String applNo) {
        for (JSONObject t : store.trialCases) {
            if (t.optString("applNo").equals(applNo)) {
                return t;
            }
        }
        return null;
    }

    /** The pending order of the items (kind "multi": bills and prepayments, "case": a case's fee). */
    private static JSONObject order(Call c, String way, String kind, JSONArray items, int total) {
        String carrierNo = c.str("carrierNo");
        String carrierType = carrierNo.isEmpty() ? "0" : carrierNo.startsWith("/") ? "1" : "2";
        String businessId = c.str("bussinessId");
        int seq = c.store.orders.size() + 1;
        String orderNo = "TP" + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%05d", seq);
        JSONObject order = obj("orderNo", orderNo,
                "sendSeqNo", AppCrypto.randomDigits(12),
                "userID", c.member().userID,
                "way", way,
                "kind", kind,
                "status", "pending",
                "totalAmount", total,
                "carrierType", carrierType,
                "carrierNo", carrierNo,
                "bussinessId", businessId,
                "applNo", c.str("applNo"),
                "items", items,
                "createdAt", Store.now());
        c.store.orders.put(orderNo, order);
        return order;
    }

    private static JSONObject unpaid(JSONObject cust, String chargeDate) {
        for (JSONObject b : BillApi.bills(cust)) {
            if (!b.optBoolean("paid") && BillApi.rocYm(b.optString("billYm")).equals(chargeDate)) {
                return b;
            }
        }
        return null;
    }

    /**
     * Marks the order's bills paid and adds its prepayments to the balance; a case's fee is paid
     * and the case goes on to its completion report ("08"), a settlement is paid. A payment record
     * each, under the account (a case without an account number has none).
     */
    static void pay(Store store, JSONObject order, String cardNo) {
        Call.set(order, "status", "paid");
        Call.set(order, "paidAt", Store.now());
        Call.set(order, "cardNo", cardNo);
        String today = BillApi.today();
        for (JSONObject item : Store.objects(order.optJSONArray("items"))) {
            JSONObject cust = store.customers.get(item.optString("customNo"));
            if (cust != null && cust.optJSONArray("payments") == null) {
                Call.set(cust, "payments", new JSONArray());
            }
            for (JSONObject b : Store.objects(item.optJSONArray("bills"))) {
                if ("B".equals(b.optString("type"))) {
                    Call.set(cust, "prepaid", cust.optInt("prepaid") + b.optInt("amount"));
                } else if ("C".equals(b.optString("type"))) {
                    JSONObject k = store.cases.get(b.optString("applNo"));
                    Call.set(k, "paid", true);
                    CaseApi.advance(k, "08");
                } else if ("T".equals(b.optString("type"))) {
                    JSONObject t = settlement(store, b.optString("applNo"));
                    Call.set(t, "paid", true);
                    Call.set(t, "orderNo", order.optString("orderNo"));
                } else {
                    JSONObject bill = BillApi.bill(cust, b.optString("billYm"));
                    Call.set(bill, "paid", true);
                    Call.set(bill, "payDate", today);
                }
                if (cust != null) {
                    cust.optJSONArray("payments").put(obj("billYm", b.optString("billYm"), "type", b.optString("type"),
                            "applNo", b.optString("applNo"), "amount", String.valueOf(b.optInt("amount")), "payDate", today,
                            "payWay", order.optString("way"), "orderNo", order.optString("orderNo")));
                }
            }
        }
    }

    /** Whether the order's bills and fees are all still unpaid (another order may have paid one since). */
    static boolean stillUnpaid(Store store, JSONObject order) {
        for (JSONObject item : Store.objects(order.optJSONArray("items"))) {
            JSONObject cust = store.customers.get(item.optString("customNo"));
            for (JSONObject b : Store.objects(item.optJSONArray("bills"))) {
                String type = b.optString("type");
                JSONObject bill = "C".equals(type) ? store.cases.get(b.optString("applNo"))
                        : "T".equals(type) ? settlement(store, b.optString("applNo"))
                        : "B".equals(type) ? null : BillApi.bill(cust, b.optString("billYm"));
                if (bill != null && bill.optBoolean("paid")) {
                    return false;
                }
            }
        }
        return true;
    }

    /** The signed-in member's order, or a 9999 reply. */
    private static JSONObject ownOrder(Call c) {
        JSONObject order = c.store.orders.get(c.need("orderNo", "訂單編號"));
        if (order == null || !order.optString("userID").equals(c.member().userID)) {
            throw Reply.error(9999, "查無此筆交易");
        }
        return order;
    }

    // ---- credit card: the payment page and the bank ------------------------------------

    static Reply creditCard(Call c, JSONObject order) {
        return Reply.ok(obj("orderNo", order.optString("orderNo"), "sendSeqNo", order.optString("sendSeqNo"),
                "totalAmount", order.optInt("totalAmount"), "type", order.optString("kind")));
    }

    /** The page the app fills in (orderNo, sendSeqNo, amount) and submits at once, which leads to the bank's card page. */
    static Reply payPage(Call c) {
        return html("信用卡繳費", "<form method=\"post\" action=\"bank/card\">"
                + "<input type=\"hidden\" name=\"orderNo\"><input type=\"hidden\" name=\"sendSeqNo\">"
                + "<input type=\"hidden\" name=\"amount\"></form>");
    }

    /**
     * Stand-in of the bank's card page for a pending order with that sequence number and amount
     * (else the browser goes to the app's fail address): the order and its amount, and the card
     * fields the user fills in and submits to the bank's confirm.
     */
    static Reply bankCard(Call c) {
        JSONObject order = c.store.orders.get(c.str("orderNo"));
        if (order == null || !"pending".equals(order.optString("status")) || !order.optString("sendSeqNo").equals(c.str("sendSeqNo"))
                || !String.valueOf(order.optInt("totalAmount")).equals(c.str("amount"))) {
            return Reply.raw(302, "text/html; charset=UTF-8", new byte[0],
                    "Location: http://" + c.header("Host") + "/api/pay/credit-card/fail?orderNo=" + c.str("orderNo"));
        }
        String orderNo = order.optString("orderNo");
        return html("信用卡付款", "<form method=\"post\" action=\"confirm\">"
                + "<p>訂單編號 " + orderNo + " 金額 NT$ " + BillApi.money(order.optInt("totalAmount")) + "</p>"
                + "<input type=\"hidden\" name=\"orderNo\" value=\"" + orderNo + "\">"
                + "<input type=\"hidden\" name=\"sendSeqNo\" value=\"" + order.optString("sendSeqNo") + "\">"
                + "<input type=\"hidden\" name=\"amount\" value=\"" + order.optInt("totalAmount") + "\">"
                + "<p>卡號 <input id=\"ccno\" name=\"ccno\"> 有效月/年 <input id=\"expMonth\" name=\"expMonth\">/<input id=\"expYear\" name=\"expYear\">"
                + " 檢查碼 <input id=\"cvv2\" name=\"cvv2\"></p><button type=\"submit\">確認付款</button></form>");
    }

    /**
     * The bank's card page submitted: the card is taken when its number has 16 digits and the
     * order, sequence number and amount are the pending order's; then the browser goes on to the
     * app's success (or fail) address, which the app watches for.
     */
    static Reply bankConfirm(Call c) {
        JSONObject order = c.store.orders.get(c.str("orderNo"));
        String card = c.str("ccno").replace(" ", "");
        // Any 16 digits are taken as a card here. There is no Luhn check, and the expiry and
        // check-code fields are never read, so an expired or made-up card still pays. A real card
        // acquirer declines such cards.
        boolean ok = order != null && "pending".equals(order.optString("status"))
                && order.optString("sendSeqNo").equals(c.str("sendSeqNo"))
                && String.valueOf(order.optInt("totalAmount")).equals(c.str("amount"))
                && card.matches("\\d{16}") && stillUnpaid(c.store, order);
        if (ok) {
            pay(c.store, order, card.substring(0, 4) + "-****-****-" + card.substring(12));
        } else if (order != null && "pending".equals(order.optString("status"))) {
            Call.set(order, "status", "failed");
        }
        String location = "http://" + c.header("Host") + "/api/pay/credit-card/" + (ok ? "success" : "fail")
                + "?orderNo=" + c.str("orderNo");
        return Reply.raw(302, "text/html; charset=UTF-8", new byte[0], "Location: " + location);
    }

    static Reply resultPage(String text) {
        return html(text, "<p>" + text + "</p>");
    }

    static Reply html(String title, String body) {
        String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body>"
                + body + "</body></html>";
        return Reply.raw(200, "text/html; charset=UTF-8", page.getBytes(StandardCharsets.UTF_8));
    }

    // ---- wallets: the app hands the order to the wallet app ------------------------------

    static Reply jko(JSONObject order) {
        return Reply.ok(obj("orderNo", order.optString("orderNo"), "type", order.optString("kind"),
                "jkoPaymentUrl", "jkos://payment?platform_order_id=" + order.optString("orderNo") + "&amount=" + order.optInt("totalAmount")));
    }

    static Reply pipay(JSONObject order) {
        return Reply.ok(obj("orderNo", order.optString("orderNo"), "sendSeqNo", order.optString("sendSeqNo"),
                "totalAmount", order.optInt("totalAmount"), "type", order.optString("kind"),
                "pipayAndroidUrl", "pipay://payment?order_id=" + order.optString("orderNo") + "&amount=" + order.optInt("totalAmount")));
    }

    static Reply opay(JSONObject order) {
        return Reply.ok(obj("orderNo", order.optString("orderNo"), "sendSeqNo", order.optString("sendSeqNo"),
                "totalAmount", order.optInt("totalAmount"), "type", order.optString("kind"),
                "opayMerchantID", "3002607", "opayVersion", "1.0",
                "opayTradeToken", AppCrypto.sha256Upper(order.optString("orderNo")).substring(0, 20)));
    }

    static Reply ipass(JSONObject order) {
        return Reply.ok(obj("orderNo", order.optString("orderNo"), "sendSeqNo", order.optString("sendSeqNo"),
                "totalAmount", order.optInt("totalAmount"), "type", order.optString("kind"),
                "opayMerchantID", "3002607", "opayVersion", "1.0",
                "opayTradeToken", AppCrypto.sha256Upper(order.optString("orderNo")).substring(0, 20),
                "ipassPaymentUrl", "ipassmoney://payment?orderNo=" + order.optString("orderNo") + "&amount=" + order.optInt("totalAmount")));
    }

    // ---- result -------------------------------------------------------------------------

    /**
     * The order as the receipt screen shows it: paid or not, and a line per bill with the
     * invoice carrier. Without a carrier of the payer's, the invoice goes to a carrier of the
     * utility (30 characters), with the three barcodes that claim it (6, 15 and 15 characters).
     */
    static Reply result(Call c) {
        JSONObject order = ownOrder(c);
        String status = order.optString("status");
        boolean paid = "paid".equals(status);
        String carrierNo = order.optString("carrierNo");
        String bar1 = "";
        String bar2 = "";
        String bar3 = "";
        if ("0".equals(order.optString("carrierType"))) {
            String orderNo = order.optString("orderNo");
            bar1 = "EJ0113";
            bar2 = BillApi.rocYm(orderNo.substring(2, 8)) + orderNo.substring(orderNo.length() - 10);
            bar3 = AppCrypto.sha256Upper(orderNo).substring(0, 15);
            carrierNo = bar2 + bar3;
        }
        JSONArray details = new JSONArray();
        String address = "";
        for (JSONObject item : Store.objects(order.optJSONArray("items"))) {
            JSONObject cust = c.store.customers.get(item.optString("customNo"));
            for (JSONObject b : Store.objects(item.optJSONArray("bills"))) {
                String ym = b.optString("billYm");
                String type = b.optString("type");
                JSONObject k = "C".equals(type) ? c.store.cases.get(b.optString("applNo")) : null;
                String where = cust != null ? cust.optString("address") : k != null ? k.optString("address") : "";
                address = address.isEmpty() ? BillApi.maskAddress(where) : address;
                String text = "B".equals(type) ? "預繳電費 " + item.optString("customNo")
                        : k != null ? k.optString("apitName") + " " + b.optString("applNo")
                        : "T".equals(type) ? "搬家結算 " + b.optString("applNo")
                        : BillApi.rocYm(ym).substring(0, 3) + "年" + ym.substring(4) + "月電費 " + item.optString("customNo");
                details.put(obj("item", text,
                        "amountText", BillApi.money(b.optInt("amount")),
                        "carrierNo", carrierNo, "bar1", bar1, "bar2", bar2, "bar3", bar3));
            }
        }
        JSONObject data = obj("paid", paid,
                "orderNo", order.optString("orderNo"),
                "amount", BillApi.money(order.optInt("totalAmount")),
                "cardNo", paid && !order.optString("cardNo").isEmpty() ? order.optString("cardNo") : order.optString("way"),
                "address", address,
                "msg", paid ? "" : "failed".equals(status) ? "交易失敗，帳單未繳清，請重新繳費"
                        : "提醒您!此筆交易結果待繳費平台回應，請勿重新操作，交易成功將推播通知。",
                "details", details);
        if ("pending".equals(status)) {
            Call.set(data, "payResultText", "待繳費平台回應");
        }
        return Reply.ok(data);
    }

    // ---- convenience-store barcode ------------------------------------------------------

    /** Whether these bills can be paid with one store barcode: one bill each, within the store limit. */
    static boolean storePayable(JSONArray data) {
        int total = 0;
        for (JSONObject item : Store.objects(data)) {
            JSONArray bills = item.optJSONArray("bills");
            if (bills == null || bills.length() != 1) {
                return false;
            }
            total += Integer.parseInt(bills.optJSONObject(0).optString("amount", "0"));
        }
        return data != null && data.length() > 0 && total <= STORE_LIMIT;
    }

    static Reply showBarcode(Call c) {
        return Reply.ok(obj("result", storePayable(c.params.optJSONArray("data"))));
    }

    /**
     * The three store barcodes of an order: the last day to pay (yyMMdd, ROC year) with the
     * collection code; the number with the bill month; the pay-by month and day, a check number
     * and the amount. The order stays pending until the store's payment reaches the utility.
     */
    static Reply barcode(Call c, boolean prepaid) {
        JSONArray data = c.params.optJSONArray("data");
        if (!prepaid && !storePayable(data)) {
            return Reply.code(9999, "超商條碼限單期帳單且金額" + STORE_LIMIT + "元以下", null);
        }
        JSONObject order = newOrder(c, "超商條碼");
        JSONObject item = order.optJSONArray("items").optJSONObject(0);
        JSONObject first = item.optJSONArray("bills").optJSONObject(0);
        String due;
        String ym;
        if ("B".equals(first.optString("type"))) {
            due = BillApi.rocDate(new SimpleDateFormat("yyyy/MM/dd").format(new Date(System.currentTimeMillis() + 7L * 24 * 3600 * 1000)));
            ym = due.substring(0, 5);
        } else {
            JSONObject bill = BillApi.bill(c.store.customers.get(item.optString("customNo")), first.optString("billYm"));
            due = BillApi.rocDate(bill.optString("dueDate"));
            ym = BillApi.rocYm(bill.optString("billYm"));
        }
        String amount = String.format("%09d", order.optInt("totalAmount"));
        int check = 0;
        for (char d : (item.optString("customNo") + amount).toCharArray()) {
            check += d - '0';
        }
        return Reply.ok(obj("bc1", due.substring(1) + "6T1",
                "bc2", item.optString("customNo") + ym,
                "bc3", due.substring(3) + String.format("%02d", check % 100) + amount,
                "type", prepaid ? "pre" : "multi"));
    }

    // ---- prepaid balance ----------------------------------------------------------------

    /** A smart-meter (AMI) account's prepaid balance and its unpaid bills; other accounts have none. */
    static Reply amiUnbillData(Call c) {
        JSONObject cust = c.store.customers.get(c.need("customNo", "電號"));
        if (cust == null) {
            return Reply.code(9999, "查無此電號資料", null);
        }
        if (!cust.optBoolean("ami")) {
            return Reply.code(9999, "此電號非智慧電表(AMI)用戶，無預繳餘額資訊", null);
        }
        JSONObject item = BillApi.payItem(cust, false);
        List<JSONObject> bills = BillApi.bills(cust);
        return Reply.ok(obj("ami", true,
                "showPrepaid", true,
                "prepaid", cust.optInt("prepaid"),
                "redMsg", "",
                "status", item.optString("status"),
                "totalAmount", item.optInt("totalAmount"),
                "totalAmountText", item.optString("totalAmountText"),
                "lastTotalAmount", bills.isEmpty() ? "" : bills.get(bills.size() - 1).optString("amount"),
                "bills", item.optJSONArray("bills")));
    }
}
