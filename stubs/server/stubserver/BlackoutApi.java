// Stand-in replacement of the app's server (not the original): power outages and faults - the
// address book (cities, towns, roads), customers found by address or by a point on the map,
// planned works and incidents on a customer's feeder, and the outage and equipment reports
// members send (each report opens or joins an incident on its feeder); the service offices.
package stubserver;

import static stubserver.Call.obj;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import stubserver.Call.Reply;
import stubserver.StubServer.Access;

final class BlackoutApi {
    /** Customers found around a point on the map, within this many metres. */
    static final double NEAR_METRES = 300;
    /** Each house number lies this far north of the road's No. 0 (about 5.5 m). */
    static final double LAT_PER_NUMBER = 0.00005;

    private BlackoutApi() {
    }

    static void register(StubServer s) {
        s.on("common/cities", Access.CLIENT, BlackoutApi::cities);
        s.onPrefix("common/towns/", Access.CLIENT, BlackoutApi::towns);
        s.onPrefix("common/roads/", Access.CLIENT, BlackoutApi::roads);
        s.on("applyCase/blackout/custByAddrCode", Access.CLIENT, BlackoutApi::custByAddrCode);
        s.on("applyCase/blackout/custByCoordinates", Access.CLIENT, BlackoutApi::custByCoordinates);
        s.on("applyCase/blackout/info", Access.CLIENT, BlackoutApi::info);
        s.on("applyCase/blackout/info/addr", Access.CLIENT, BlackoutApi::infoByAddr);
        s.on("applyCase/blackout/checkByAddr", Access.CLIENT, BlackoutApi::checkByAddr);
        s.on("applyCase/blackout/notifiy", Access.MEMBER, BlackoutApi::notify);
        s.on("applyCase/blackout/notifiy/addr", Access.MEMBER, BlackoutApi::notifyByAddr);
        s.on("applyCase/blackout/equipment", Access.MEMBER, BlackoutApi::equipment);
        s.on("applyCase/blackout/getCase", Access.MEMBER, BlackoutApi::getCase);
        s.on("applyCase/blackout/updateCheck", Access.MEMBER, BlackoutApi::updateCheck);
        s.on("common/serviceLocations", Access.CLIENT, c -> Reply.ok(new JSONArray(c.store.serviceLocations)));
    }

    // ---- address book --------------------------------------------------------------------

    static Reply cities(Call c) {
        JSONArray list = new JSONArray();
        for (JSONObject city : c.store.addressBook) {
            list.put(obj("cityId", city.optString("cityId"), "cityName", city.optString("cityName"),
                    "noTown", city.optBoolean("noTown"), "defaultTownId", city.optString("defaultTownId")));
        }
        return Reply.ok(list);
    }

    static Reply towns(Call c) {
        String cityId = c.tail("common/towns/");
        for (JSONObject city : c.store.addressBook) {
            if (city.optString("cityId").equals(cityId)) {
                JSONArray list = new JSONArray();
                for (JSONObject town : Store.objects(city.optJSONArray("towns"))) {
                    list.put(obj("townId", town.optString("townId"), "townName", town.optString("townName")));
                }
                return Reply.ok(list);
            }
        }
        return Reply.code(9999, "查無此縣市", null);
    }

    static Reply roads(Call c) {
        JSONObject[] found = town(c.store, c.tail("common/roads/"));
        if (found == null) {
            return Reply.code(9999, "查無此鄉鎮市區", null);
        }
        JSONArray list = new JSONArray();
        for (JSONObject road : Store.objects(found[1].optJSONArray("roads"))) {
            list.put(obj("roadId", road.optString("roadId"), "roadName", road.optString("roadName")));
        }
        return Reply.ok(list);
    }

    /** {city, town} of a townId, or null. */
    private static JSONObject[] town(Store store, String townId) {
        for (JSONObject city : store.addressBook) {
            for (JSONObject town : Store.objects(city.optJSONArray("towns"))) {
                if (town.optString("townId").equals(townId)) {
                    return new JSONObject[] {city, town};
                }
            }
        }
        return null;
    }

    /** {city, town, road} whose names start the customer's address, or null. */
    private static JSONObject[] place(Store store, JSONObject customer) {
        String address = customer.optString("address");
        for (JSONObject city : store.addressBook) {
            for (JSONObject town : Store.objects(city.optJSONArray("towns"))) {
                for (JSONObject road : Store.objects(town.optJSONArray("roads"))) {
                    if (address.startsWith(city.optString("cityName") + town.optString("townName") + road.optString("roadName"))) {
                        return new JSONObject[] {city, town, road};
                    }
                }
            }
        }
        return null;
    }

    private static int houseNumber(JSONObject customer) {
        String digits = customer.optString("addr4").replaceAll("[^0-9].*$", "");
        return digits.isEmpty() ? 0 : Integer.parseInt(digits);
    }

    /** The address as the report screens send it back: ids, names and the full text. */
    private static JSONObject addressInfo(JSONObject[] place, JSONObject customer) {
        return obj("cityId", place[0].optString("cityId"), "cityName", place[0].optString("cityName"),
                "townId", place[1].optString("townId"), "townName", place[1].optString("townName"),
                "roadId", place[2].optString("roadId"), "roadName", place[2].optString("roadName"),
                "number", customer.optString("addr4"),
                "fullAddress", customer.optString("address"));
    }

    /** One row of an address lookup: the number, the part after the road, the address. */
    private static JSONObject addressRow(JSONObject[] place, JSONObject customer) {
        return obj("custNo", customer.optString("electricNumber"),
                "custExtAddr", customer.optString("addr4"),
                "addressInfo", addressInfo(place, customer));
    }

    /** The customers on a road, by house number. */
    static Reply custByAddrCode(Call c) {
        String roadId = c.need("roadId", "路名");
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject customer : c.store.customers.values()) {
            JSONObject[] place = place(c.store, customer);
            if (place != null && place[2].optString("roadId").equals(roadId)
                    && place[0].optString("cityId").equals(c.str("cityId"))
                    && place[1].optString("townId").equals(c.str("townId"))) {
                rows.add(customer);
            }
        }
        rows.sort((a, b) -> Integer.compare(houseNumber(a), houseNumber(b)));
        JSONArray list = new JSONArray();
        for (JSONObject customer : rows) {
            list.put(addressRow(place(c.store, customer), customer));
        }
        return Reply.ok(list);
    }

    /** The customers within NEAR_METRES of the point, nearest first. */
    static Reply custByCoordinates(Call c) {
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(c.need("lat", "緯度"));
            lng = Double.parseDouble(c.need("lng", "經度"));
        } catch (NumberFormatException e) {
            return Reply.code(9999, "座標格式錯誤", null);
        }
        List<Object[]> near = new ArrayList<>();
        for (JSONObject customer : c.store.customers.values()) {
            JSONObject[] place = place(c.store, customer);
            if (place == null) {
                continue;
            }
            double d = metres(lat, lng, place[2].optDouble("lat") + houseNumber(customer) * LAT_PER_NUMBER, place[2].optDouble("lng"));
            if (d <= NEAR_METRES) {
                near.add(new Object[] {d, customer, place});
            }
        }
        if (near.isEmpty()) {
            return Reply.code(2, "此位置附近查無用電地址，請重新點選", null);
        }
        near.sort((a, b) -> Double.compare((Double) a[0], (Double) b[0]));
        JSONArray list = new JSONArray();
        for (Object[] n : near) {
            list.put(addressRow((JSONObject[]) n[2], (JSONObject) n[1]));
        }
        return Reply.ok(list);
    }

    static double metres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1);
        double dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    /** The customer at the full address the app sends back, or a 9999 reply. */
    private static JSONObject customerAt(Call c) {
        JSONObject info = c.params.optJSONObject("addressInfo");
        String full = info == null ? "" : info.optString("fullAddress");
        for (JSONObject customer : c.store.customers.values()) {
            if (!full.isEmpty() && customer.optString("address").equals(full)) {
                return customer;
            }
        }
        throw Reply.error(9999, "查無此用電地址");
    }

    // ---- outages on a feeder ---------------------------------------------------------------

    private static String time(Date d) {
        return new SimpleDateFormat("yyyy/MM/dd HH:mm").format(d);
    }

    private static Date hoursFromNow(double hours) {
        return new Date(System.currentTimeMillis() + (long) (hours * 3600000));
    }

    /** The planned works on the customer's feeder that have not ended, or "" for none. */
    private static Object works(Store store, JSONObject customer) {
        JSONArray list = new JSONArray();
        for (JSONObject w : store.plannedOutages) {
            if (!w.optString("feeder").equals(customer.optString("outageId"))) {
                continue;
            }
            Calendar start = Calendar.getInstance();
            start.add(Calendar.DAY_OF_MONTH, w.optInt("startInDays"));
            start.set(Calendar.HOUR_OF_DAY, w.optInt("startHour"));
            start.set(Calendar.MINUTE, 0);
            Date end = new Date(start.getTimeInMillis() + w.optInt("hours") * 3600000L);
            if (end.after(new Date())) {
                list.put(obj("workId", w.optString("workId"), "workDesc", w.optString("workDesc"),
                        "startDatetimeText", time(start.getTime()), "endDatetimeText", time(end)));
            }
        }
        return list.length() == 0 ? "" : list;
    }

    /** The open incident on the feeder, or null. */
    private static JSONObject event(Store store, String feeder) {
        for (JSONObject e : store.outageEvents) {
            if (e.optString("feeder").equals(feeder) && !e.optBoolean("closed")) {
                return e;
            }
        }
        return null;
    }

    private static JSONObject omsInfo(Store store, JSONObject customer) {
        JSONObject e = event(store, customer.optString("outageId"));
        if (e == null) {
            return obj("result", false, "type", "", "typeName", "", "startDatetime", "", "endDatetime", "", "statusName", "");
        }
        String started = e.has("startDatetime") ? e.optString("startDatetime") : time(hoursFromNow(-e.optDouble("startedHoursAgo", 0)));
        return obj("result", true, "type", e.optString("type"), "typeName", e.optString("typeName"),
                "startDatetime", started, "endDatetime", e.optString("endDatetime"), "statusName", e.optString("statusName"));
    }

    private static JSONObject outage(Store store, JSONObject customer) {
        return obj("customNo", customer.optString("electricNumber"), "infoList", works(store, customer),
                "omsInfo", omsInfo(store, customer));
    }

    /** What is known about outages for each number: planned works and the feeder's incident. */
    static Reply info(Call c) {
        JSONArray numbers = c.params.optJSONArray("customNoList");
        JSONArray list = new JSONArray();
        for (int i = 0; numbers != null && i < numbers.length(); i++) {
            JSONObject customer = c.store.customers.get(numbers.optString(i));
            if (customer != null) {
                list.put(outage(c.store, customer));
            }
        }
        return Reply.ok(list);
    }

    static Reply infoByAddr(Call c) {
        return Reply.ok(new JSONArray().put(outage(c.store, customerAt(c))));
    }

    /** Bills of the account still unpaid. */
    static int unpaidBills(JSONObject customer) {
        int n = 0;
        for (JSONObject bill : Store.objects(customer.optJSONArray("bills"))) {
            if (!bill.optBoolean("paid")) {
                n++;
            }
        }
        return n;
    }

    /** Two or more unpaid bills at the address suggest the power was cut for arrears. */
    static Reply checkByAddr(Call c) {
        JSONObject customer = customerAt(c);
        boolean arrears = unpaidBills(customer) >= 2;
        return Reply.ok(obj("hasMultiBill", arrears,
                "message", arrears ? "經查此地址有多期電費未繳，疑似欠費導致停電，為加速復電時間，建請先電洽客服確認" : ""));
    }

    // ---- reports ---------------------------------------------------------------------------

    private static String applNo(Store store, String prefix) {
        return prefix + new SimpleDateFormat("yyyyMMdd").format(new Date()) + String.format("%04d", store.blackoutReports.size() + 1);
    }

    /** Records an outage report for the customer; it opens an incident on the feeder or joins the open one. */
    private static JSONObject report(Call c, JSONObject customer, String notifyType, String name, String phone) {
        String feeder = customer.optString("outageId");
        JSONObject open = event(c.store, feeder);
        String message;
        if (open == null) {
            c.store.outageEvents.add(obj("feeder", feeder, "type", "E", "typeName", "停電通報",
                    "statusName", "已派員處理", "startDatetime", time(new Date()), "endDatetime", ""));
            message = "已受理您的停電報修，將儘速派員處理";
        } else {
            message = "本區域" + open.optString("typeName") + open.optString("statusName") + "，已併案處理";
        }
        JSONObject r = obj("applNo", applNo(c.store, "B"), "type", "1", "notifyType", notifyType,
                "customNo", customer.optString("electricNumber"), "customAddr", customer.optString("address"),
                "contactName", name, "contactPhone", phone, "userID", c.member().userID,
                "applyDateText", Store.now(), "applyItemName", "停電報修", "statusText", "處理中",
                "message", message, "renewCount", 0);
        c.store.blackoutReports.add(r);
        return obj("applNo", r.optString("applNo"), "customNo", r.optString("customNo"),
                "customAddr", r.optString("customAddr"), "message", message);
    }

    private static String contactName(Call c) {
        String name = c.need("contactName", "聯絡姓名");
        c.need("contactPhone", "聯絡電話");
        return name;
    }

    /** By number: the ticked numbers and the typed one (tempCustomNo), each a report. */
    static Reply notify(Call c) {
        String name = contactName(c);
        List<String> numbers = new ArrayList<>();
        JSONArray list = c.params.optJSONArray("customNoList");
        for (int i = 0; list != null && i < list.length(); i++) {
            numbers.add(list.optString(i));
        }
        if (c.has("tempCustomNo") && !numbers.contains(c.str("tempCustomNo"))) {
            numbers.add(c.str("tempCustomNo"));
        }
        if (numbers.isEmpty()) {
            return Reply.code(9999, "請至少選取一筆電號", null);
        }
        for (String no : numbers) {
            if (!c.store.customers.containsKey(no)) {
                return Reply.code(9999, "查無此電號: " + no, null);
            }
        }
        JSONArray data = new JSONArray();
        for (String no : numbers) {
            data.put(report(c, c.store.customers.get(no), "E", name, c.str("contactPhone")));
        }
        return Reply.ok("報修成功", data);
    }

    static Reply notifyByAddr(Call c) {
        String name = contactName(c);
        return Reply.ok("報修成功", new JSONArray().put(report(c, customerAt(c), "A", name, c.str("contactPhone"))));
    }

    /** Abnormal equipment seen at a place: at least one photo that decodes, and the GPS fix. */
    static Reply equipment(Call c) {
        String name = contactName(c);
        String note = c.need("note", "報修原因");
        int photos = 0;
        for (int i = 1; i <= 5; i++) {
            String image = c.str("image" + i);
            if (image.isEmpty()) {
                continue;
            }
            try {
                Base64.getMimeDecoder().decode(image);
            } catch (IllegalArgumentException e) {
                return Reply.code(9999, "第" + i + "張圖片格式錯誤", null);
            }
            photos++;
        }
        if (photos == 0) {
            return Reply.code(9999, "請至少新增一張圖片", null);
        }
        double lat;
        double lng;
        try {
            lat = Double.parseDouble(c.need("latitude", "緯度"));
            lng = Double.parseDouble(c.need("longitude", "經度"));
        } catch (NumberFormatException e) {
            return Reply.code(9999, "無法取得位置資訊", null);
        }
        JSONObject r = obj("applNo", applNo(c.store, "D"), "type", "2", "notifyType", "D", "customNo", "",
                "customAddr", String.format("%.5f,%.5f", lat, lng), "latitude", lat, "longitude", lng,
                "note", note, "photos", photos, "contactName", name, "contactPhone", c.str("contactPhone"),
                "userID", c.member().userID, "applyDateText", Store.now(), "applyItemName", "甲電設備異常",
                "statusText", "處理中", "message", "已受理您的設備異常報修", "renewCount", 0);
        c.store.blackoutReports.add(r);
        return Reply.ok("報修成功", obj("applNo", r.optString("applNo")));
    }

    /** The member's own report by its number, or a 9999 reply. */
    private static JSONObject ownReport(Call c) {
        String applNo = c.need("applNo", "受理號碼");
        for (JSONObject r : c.store.blackoutReports) {
            if (r.optString("applNo").equals(applNo) && r.optString("userID").equals(c.member().userID)) {
                return r;
            }
        }
        throw Reply.error(9999, "查無此案件");
    }

    /** A report still open while its feeder's incident is; the member may then report again. */
    static Reply getCase(Call c) {
        JSONObject r = ownReport(c);
        JSONObject customer = c.store.customers.get(r.optString("customNo"));
        boolean open = customer != null && event(c.store, customer.optString("outageId")) != null;
        return Reply.ok(obj("type", r.optString("type"), "applNo", r.optString("applNo"), "customNo", r.optString("customNo"),
                "applyDateText", r.optString("applyDateText"), "applyItemName", r.optString("applyItemName"),
                "contactName", r.optString("contactName"), "contactPhone", r.optString("contactPhone"),
                "statusText", open ? r.optString("statusText") : "已復電",
                "showCheckDialog", open ? "Y" : "N"));
    }

    /** "Y": the power is still off, a new report is made for the same number; "N": closed. */
    static Reply updateCheck(Call c) {
        JSONObject r = ownReport(c);
        if ("Y".equals(c.str("renewApply"))) {
            JSONObject customer = c.store.customers.get(r.optString("customNo"));
            if (customer == null) {
                return Reply.code(9999, "設備異常報修無法再次報修", null);
            }
            Call.set(r, "renewCount", r.optInt("renewCount") + 1);
            return Reply.ok(new JSONArray().put(report(c, customer, r.optString("notifyType"), r.optString("contactName"), r.optString("contactPhone"))));
        }
        Call.set(r, "statusText", "已復電");
        return Reply.ok(new JSONArray().put(obj("applNo", r.optString("applNo"))));
    }
}
