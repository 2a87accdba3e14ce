// Stand-in replacement of the app's server (not the original): online applications - the notice and
// notes of the apply menu, the check of a number before an application, mobile-ID signing, the
// payment-proof months, and the applications themselves: each one sent becomes a case (CaseApi)
// the member then follows in the case list.
package stubserver;

import static stubserver.Call.obj;

import java.util.Calendar;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class ApplyApi {
    private ApplyApi() {
    }

    /** Fills the data of one kind of application's answer, after the common checks. */
    interface Kind {
        void fill(Call c, JSONObject customer, JSONObject data);
    }

    static void register(StubServer s) {
        s.on("announcement/apply", Access.MEMBER, ApplyApi::announcement);
        s.on("applyCase/note", Access.MEMBER, c -> Reply.ok(c.store.apply.optJSONArray("notes")));
        s.on("common/webLink/apply", Access.MEMBER, c -> Reply.ok(c.store.apply.optJSONArray("webLinks")));
        s.on("applyCase/check/custNo/v2", Access.MEMBER, ApplyApi::checkCustNo);
        s.on("applyCase/fido/moi/sign", Access.MEMBER, ApplyApi::sign);
        s.on("applyCase/checkMultiProofMonth", Access.MEMBER, c -> {
            proofMonths(c, customer(c));
            return Reply.ok("月份檢核成功", null);
        });
        s.on("applyCase/applyCustVerify", Access.MEMBER, ApplyApi::verifyNumber);
        s.on("applyCase/applyEmpCustVerify", Access.MEMBER, ApplyApi::verifyNumber);
        apply(s, "changeCustomerName", "J1", "用電戶名變更", ApplyApi::changeCustomerName);
        apply(s, "changeBillAddress", "02", "變更電費帳單地址", (c, cust, data) -> Call.set(data, "newAddressText",
                "2".equals(c.str("addressType")) ? address(c, "newCity", "newCounty", "newRoad", "newNumber") : cust.optString("address")));
        apply(s, "applyMultiPaymentProof", "03", "申請繳費證明", (c, cust, data) -> {
            proofMonths(c, cust);
            identity(c);
            Call.set(data, "payProofMonth", c.str("payProofMonthListStr"));
        });
        apply(s, "cancelBankAccount", "01", "取消代繳帳號", ApplyApi::cancelBankAccount);
        apply(s, "applyTimeUseRate", "H2", "表燈簡易型時間電價", ApplyApi::timeUseRate);
        apply(s, "changeEmployerId", "05", "變更統一編號", ApplyApi::changeEmployerId);
        apply(s, "migrateCircuit", "F3", "線路遷移", ApplyApi::migrateCircuit);
        apply(s, "changeUseType", "04", "用途變更", (c, cust, data) -> {
            String useType = c.str("useType");
            if (!useType.matches("[12]")) {
                throw Reply.error(9999, "計費方式錯誤");
            }
            Call.set(data, "useTypeText", "1".equals(useType) ? "營業用電計費" : "非營業用電計費");
            Call.set(data, "remark", c.need("remark", "用電用途"));
        });
        apply(s, "inspectMeter", "07", "電表勘驗", ApplyApi::reserve);
        apply(s, "inspectHouseCircuit", "06", "屋內線檢驗", ApplyApi::reserve);
        apply(s, "applyIdNumberCheck", "08", "身分證字號檢核", (c, cust, data) -> {
            c.need("idNumber", "身分證字號");
            identity(c);
        });
        apply(s, "applyReadingByInput", "X1", "自報抄表指數", ApplyApi::reading);
        apply(s, "applyReadingByImage", "X1", "自報抄表指數", ApplyApi::reading);
    }

    // ---- the apply menu ------------------------------------------------------------------

    /** The notice of the apply menu while one is on, else "". */
    static Reply announcement(Call c) {
        for (JSONObject a : Store.objects(c.store.apply.optJSONArray("announcements"))) {
            if (Store.active(a)) {
                return Reply.ok(a.optString("content"));
            }
        }
        return Reply.ok("");
    }

    // ---- the number an application is for ----------------------------------------------

    /** The utility's account, which must be under the name given. */
    static JSONObject customer(Call c) {
        JSONObject cust = c.store.customers.get(c.need("customNo", "電號"));
        if (cust == null) {
            throw Reply.error(9999, "查無此電號，請確認電號是否正確");
        }
        if (c.has("customName") && !cust.optString("custName").replace(" ", "").equals(c.str("customName").replace(" ", ""))) {
            throw Reply.error(9999, "電號與戶名不符，請確認後重新輸入");
        }
        return cust;
    }

    /** An application of this kind for the number still being handled, or null. */
    static JSONObject pendingCase(Store store, String tpCode, String customNo) {
        for (JSONObject k : store.cases.values()) {
            if (tpCode.equals(k.optString("tpCode")) && customNo.equals(k.optString("custNo")) && CaseApi.pending(k)) {
                return k;
            }
        }
        return null;
    }

    static String rocDate(Calendar d) {
        return TrialApi.roc(d, true);
    }

    /**
     * What the application screens show and check for the number: addresses, the next bill date,
     * the debit account (its hash for a cancellation, else masked), the account's rate and usage,
     * the months with paid bills, and the days offered for a visit.
     */
    static Reply checkCustNo(Call c) {
        JSONObject cust = customer(c);
        String no = cust.optString("electricNumber");
        String tp = c.str("applTp");
        Store.Link link = c.member().links.get(no);
        if (link != null && "1".equals(link.applyStatus)) {
            return Reply.code(9999, "此電號已有申請案件審核中，請待審核完成後再行申請", null);
        }
        JSONObject pending = pendingCase(c.store, tp, no);
        if (pending != null) {
            return Reply.code(9999, "此電號已有申辦中之「" + pending.optString("apitName") + "」案件(受理號碼"
                    + pending.optString("applNo") + ")，請待案件辦結後再行申請", null);
        }
        String account = cust.optString("debitAccount");
        String bankNo = account.isEmpty() ? "" : "01".equals(tp) ? AppCrypto.sha256Upper(account)
                : account.replaceAll(".(?=.{4})", "*");
        JSONObject latest = null;
        StringBuilder paidMonths = new StringBuilder();
        for (JSONObject bill : Store.objects(cust.optJSONArray("bills"))) {
            if (latest == null || bill.optString("billYm").compareTo(latest.optString("billYm")) > 0) {
                latest = bill;
            }
            if (bill.optBoolean("paid")) {
                paidMonths.append(paidMonths.length() == 0 ? "" : "-").append(BillApi.rocYm(bill.optString("billYm")));
            }
        }
        // the next bill comes two months after the last reading; the days since it are counted
        String nextBillDate = "";
        String countDay = "0";
        Calendar lastRead = latest == null ? null : TrialApi.day(latest.optString("period").split("-")[1], TrialApi.DAY);
        if (lastRead != null) {
            countDay = String.valueOf(TrialApi.days(lastRead, TrialApi.today()));
            Calendar next = (Calendar) lastRead.clone();
            next.add(Calendar.MONTH, 2);
            while (next.before(TrialApi.today())) {
                next.add(Calendar.MONTH, 2);
            }
            nextBillDate = rocDate(next);
        }
        Store.Member m = c.member();
        boolean own = !m.idNumber.isEmpty() && m.idNumber.equalsIgnoreCase(cust.optString("idNumber"));
        return Reply.ok(obj("applTp", tp, "electricNumber", no, "electricName", cust.optString("custName"),
                "customAddr", cust.optString("address"), "contactAddr", cust.optString("contactAddr", cust.optString("address")),
                "nextBillDate", nextBillDate, "bankNo", bankNo, "employerId", cust.optString("employerId"),
                "useType", cust.optString("useType", "2"), "cardType", cust.optString("cardType"),
                "ocontUsg", cust.optString("ocontUsg", "1"), "segmentKind", cust.optString("segmentKind", "1"),
                "canMoi", String.valueOf(own), "countDay", countDay, "payYyymmStr", paidMonths.toString(),
                "workDayList", TrialApi.workDays()));
    }

    // ---- mobile-ID signing ---------------------------------------------------------------

    /**
     * Starts a signing with the member's mobile ID: only the member can sign, with their own ID
     * number. The ticket goes to the MOICA app; the transaction is then sent with the application.
     */
    static Reply sign(Call c) {
        Store.Member m = c.member();
        String id = c.need("idNumber", "身分證字號").toUpperCase();
        if (!id.equals(m.idNumber)) {
            return Reply.code(9999, "身分證字號與會員資料不符，請至會員專區更新資料", null);
        }
        String transactionId = "TX" + AppCrypto.randomHex(10).toUpperCase();
        String spTicket = AppCrypto.randomHex(16);
        c.store.signings.put(transactionId, obj("transactionId", transactionId, "spTicket", spTicket,
                "userID", m.userID, "idNumber", id, "applTp", c.str("applTp"), "custNo", c.str("custNo"), "used", false));
        return Reply.ok(obj("spTicket", spTicket, "transactionId", transactionId,
                "rtnUrl", "https://" + c.header("Host") + "/applyCase/fido/moi/return", "rtnVal", transactionId));
    }

    /** The applicant is identified by a signing of theirs for this number, or by both ID photos. */
    static void identity(Call c) {
        if (c.has("transactionId")) {
            JSONObject t = c.store.signings.get(c.str("transactionId"));
            if (t == null || t.optBoolean("used") || !t.optString("userID").equals(c.member().userID)
                    || (!t.optString("custNo").isEmpty() && c.has("customNo") && !t.optString("custNo").equals(c.str("customNo")))) {
                throw Reply.error(9999, "行動自然人憑證認證資料有誤，請重新認證");
            }
            Call.set(t, "used", true);
            return;
        }
        if (!c.has("image1") || !c.has("image2")) {
            throw Reply.error(9999, "請上傳身分證明文件正反面或以行動自然人憑證認證");
        }
    }

    // ---- applications --------------------------------------------------------------------

    /**
     * Registers one kind of application: the account and applicant are checked, no application of
     * the kind may be open for the number, then the case opens and the answer says what was sent.
     */
    static void apply(StubServer s, String api, String tpCode, String item, Kind kind) {
        s.on("applyCase/" + api, Access.MEMBER, c -> {
            JSONObject cust = "F3".equals(tpCode) ? null : customer(c);
            if (c.has("phoneNo") && !c.str("phoneNo").equals(c.member().userID)) {
                return Reply.code(9999, "申請資料與會員不符", null);
            }
            if (c.has("applyPhone") && !MemberApi.PHONE.matcher(c.str("applyPhone")).matches()) {
                return Reply.code(9999, "行動電話格式錯誤", null);
            }
            JSONObject pending = cust == null ? null : pendingCase(c.store, tpCode, cust.optString("electricNumber"));
            if (pending != null) {
                return Reply.code(9999, "此電號已有申辦中之「" + item + "」案件(受理號碼" + pending.optString("applNo") + ")", null);
            }
            JSONObject data = cust == null ? new JSONObject() : obj("customNo", cust.optString("electricNumber"),
                    "customName", cust.optString("custName"), "customAddr", cust.optString("address"));
            kind.fill(c, cust, data);
            String applicant = c.has("applyName") ? c.str("applyName") : c.member().username;
            JSONObject k = CaseApi.open(c.store, c.member(), item, tpCode, cust, applicant);
            JSONObject sent = new JSONObject();
            for (Iterator<String> it = c.params.keys(); it.hasNext(); ) {
                String key = it.next();
                if (!key.startsWith("image")) {
                    Call.set(sent, key, c.params.opt(key));
                }
            }
            Call.set(k, "application", sent);
            Call.set(data, "applNo", k.optString("applNo"));
            Call.set(data, "applyDate", k.optString("fmDt"));
            Call.set(data, "applyItemName", item);
            return Reply.ok("申請成功", data);
        });
    }

    /**
     * Asks to verify a bound number as the member's: the account holder's ID number (a person,
     * "A") or unified business number (a company or employer, "C"/empId) must be the account's,
     * with the holder's documents, and the applicant identified. The number is then under review
     * and the request is a case.
     */
    static Reply verifyNumber(Call c) {
        JSONObject cust = customer(c);
        String no = cust.optString("electricNumber");
        Store.Link link = c.member().links.get(no);
        if (link == null) {
            return Reply.code(9999, "請先新增此電號", null);
        }
        if ("1".equals(link.applyStatus)) {
            return Reply.code(9999, "此電號已有申請案件審核中，請待審核完成後再行申請", null);
        }
        boolean company = c.has("empId");
        if (company && !c.str("empId").equals(cust.optString("employerId"))) {
            return Reply.code(9999, "統編與電號資料不符", null);
        }
        if (!company && !c.str("idNumber").equalsIgnoreCase(cust.optString("idNumber"))) {
            return Reply.code(9999, "用電戶名身分證字號與電號資料不符", null);
        }
        if (!c.has("empImage1")) {
            return Reply.code(9999, "請至少新增一張圖片", null);
        }
        identity(c);
        link.applyStatus = "1";
        link.applyStatusText = "資料審核中";
        JSONObject k = CaseApi.open(c.store, c.member(), company ? "電號認證(法人)" : "電號認證(自然人)", "K2", cust, c.str("applyName"));
        return Reply.ok("申請成功", obj("applNo", k.optString("applNo"), "applyDate", k.optString("fmDt"),
                "customNo", no, "customName", cust.optString("custName"), "customAddr", cust.optString("address")));
    }

    /** An address from the address book: the ids must name that city, town and road. */
    static String address(Call c, String city, String town, String road, String number) {
        String no = c.need(number, "門牌號碼");
        for (JSONObject ci : c.store.addressBook) {
            if (!ci.optString("cityId").equals(c.str(city + "Id"))) {
                continue;
            }
            for (JSONObject t : Store.objects(ci.optJSONArray("towns"))) {
                if (!t.optString("townId").equals(c.str(town + "Id"))) {
                    continue;
                }
                for (JSONObject r : Store.objects(t.optJSONArray("roads"))) {
                    if (r.optString("roadId").equals(c.str(road + "Id"))) {
                        return ci.optString("cityName") + t.optString("townName") + r.optString("roadName") + no;
                    }
                }
            }
        }
        throw Reply.error(9999, "地址資料錯誤，請重新選擇縣市、鄉鎮市區及路名");
    }

    /** The new account holder must be the member themself (their name and ID number). */
    static void changeCustomerName(Call c, JSONObject cust, JSONObject data) {
        Store.Member m = c.member();
        String name = c.need("newCustomName", "新用電戶名");
        if (name.equals(cust.optString("custName"))) {
            throw Reply.error(9999, "新戶名未變更，請重新輸入。");
        }
        if (!name.equals(m.username) || !c.need("idNumber", "身分證字號").equalsIgnoreCase(m.idNumber)) {
            throw Reply.error(9999, "申請人須為會員本人(自然人)，請至會員專區更新資料");
        }
        identity(c);
        Call.set(data, "newCustomName", name);
        Call.set(data, "billAddrText", "2".equals(c.str("addressType"))
                ? address(c, "newBillCity", "newBillCounty", "newBillRoad", "newBillNumber") : cust.optString("address"));
    }

    /** The months must be ones with a paid bill of the account. */
    static void proofMonths(Call c, JSONObject cust) {
        Object raw = c.params.opt("payProofMonthList");
        JSONArray months = raw instanceof JSONArray ? (JSONArray) raw : null;
        if (months == null && raw instanceof String && ((String) raw).startsWith("[")) {
            try {
                months = new JSONArray((String) raw);
            } catch (org.json.JSONException e) {
                months = null;
            }
        }
        if (months == null || months.length() == 0) {
            throw Reply.error(9999, "帳單月份不可為空");
        }
        for (int i = 0; i < months.length(); i++) {
            boolean paid = false;
            for (JSONObject bill : Store.objects(cust.optJSONArray("bills"))) {
                paid |= bill.optBoolean("paid") && BillApi.rocYm(bill.optString("billYm")).equals(months.optString(i));
            }
            if (!paid) {
                throw Reply.error(9999, months.optString(i) + "期電費尚未繳費，無法申請繳費證明");
            }
        }
    }

    static void cancelBankAccount(Call c, JSONObject cust, JSONObject data) {
        String account = cust.optString("debitAccount");
        if (account.isEmpty()) {
            throw Reply.error(9999, "貴戶未申請電費代繳，故不符本項申請適用對象。");
        }
        if (!account.equals(c.str("bankNo"))) {
            throw Reply.error(9999, "原代繳帳號資料不符合，為維護您的帳戶安全，請至金融機構辦理終止繳電費約定");
        }
        Call.set(data, "bankNo", account.replaceAll(".(?=.{4})", "*"));
    }

    static void timeUseRate(Call c, JSONObject cust, JSONObject data) {
        String action = c.need("applyAction", "申請項目");
        String text;
        if ("3".equals(action)) {
            text = "1".equals(c.str("applyCancelType")) ? "表燈非時間電價" : "標準型時間電價";
        } else {
            text = "表燈簡易型時間電價" + ("2".equals(c.str("applyUseType")) ? "三段式" : "二段式") + "計費";
        }
        identityIfSigned(c);
        Call.set(data, "applyToText", text);
    }

    static void identityIfSigned(Call c) {
        if (c.has("transactionId")) {
            identity(c);
        }
    }

    static void changeEmployerId(Call c, JSONObject cust, JSONObject data) {
        String id = c.str("newEmployerId");
        if ("1".equals(c.str("actionType")) && !PayApi.validBusinessId(id)) {
            throw Reply.error(9999, "統一編號錯誤");
        }
        if ("2".equals(c.str("actionType")) && cust.optString("employerId").isEmpty()) {
            throw Reply.error(9999, "此電號未設定統一編號");
        }
        Call.set(data, "newEmployerId", id);
    }

    /** Moving lines needs no number: the new place and the contact address, and the promises. */
    static void migrateCircuit(Call c, JSONObject cust, JSONObject data) {
        Call.set(data, "applyName", c.need("applyName", "申請人姓名"));
        Call.set(data, "newAddressText", address(c, "newCity", "newCounty", "newRoad", "newNumber"));
        Call.set(data, "contactAddressText", address(c, "contactCity", "contactCounty", "contactRoad", "contactNumber"));
        identityIfSigned(c);
    }

    /** A visit on one of the working days offered. */
    static void reserve(Call c, JSONObject cust, JSONObject data) {
        String day = c.need("reserveDate", "日期");
        c.need("reason", "原因");
        JSONArray days = TrialApi.workDays();
        for (int i = 0; i < days.length(); i++) {
            if (days.optJSONObject(i).optString("dayId").equals(day)) {
                Call.set(data, "reserveDate", days.optJSONObject(i).optString("dayText"));
                return;
            }
        }
        throw Reply.error(9999, "請選擇可預約之日期");
    }

    /** A reading typed in (five digits) or a photo of the meter. */
    static void reading(Call c, JSONObject cust, JSONObject data) {
        if (c.path.endsWith("ByImage")) {
            if (!c.has("image1")) {
                throw Reply.error(9999, "電表照片不可為空");
            }
            Call.set(data, "meter01Num", "");
            return;
        }
        String reading = c.str("meter01Num");
        if (!reading.matches("\\d{5}")) {
            throw Reply.error(9999, "抄表指數格式錯誤");
        }
        Call.set(data, "meter01Num", reading);
    }
}
