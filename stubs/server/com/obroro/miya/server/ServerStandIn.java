/*
 * Stand-in for the operator's server (it commands the locks and can't be had): a plain HTTP server
 * on loopback that answers every call of com.obroro.miya.http.ApiHelper from in-memory state.
 * Users, orders, reservations, rides and red packets live in memory; bikes come from bikes.txt.
 * A ride's track is kept in the map's GCJ-02: the app's uploads and the lock's own position reports
 * (reportLockPosition, WGS-84, converted) join it in the order they arrive; distance, time, cost, CO2
 * saved and the summary's end point follow from it.
 * Answers are {"code":"10000","codeMsg":"...","data":{...}}, "10000" meaning success.
 */
package com.obroro.miya.server;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.amap.api.maps.model.LatLng;
import com.obroro.miya.util.GCJ2WGS;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ServerStandIn {
    public static final String SUCCESS = "10000";
    /** Deposit every new user is asked for. */
    public static final String FOREGIFT = "99";
    /** Nearby bikes are those within this many metres of the asked point. */
    static final double REACH = 2000;
    static final long RESERVE_SECONDS = 15 * 60;
    /** Red packets are looked up within this range (metres) of the ride's end. */
    static final String GIFT_RANGE = "500";

    public static class User {
        public final String id;
        final String phone;
        public final String token;
        final String invitation;
        /** 1 no deposit or refunding, 2 deposit paid and not verified, 3 may ride. */
        public String status = "1";
        /** 1 no deposit, 2 refund pending, 3 refunded, 0 deposit held. */
        public String refundType = "1";
        public double balance;
        public int invited;
        String realName;
        Ride ride;
        Ride lastRide;
        public Reservation reservation;

        User(String id, String phone) {
            this.id = id;
            this.phone = phone;
            this.token = "token-" + id;
            this.invitation = "MY" + id;
        }
    }

    public static class Bike {
        public final String number;
        public final double latitude;
        public final double longitude;
        public final String gift;
        public final String destination;
        public final String power;
        public final String mac;
        public final byte[] password;
        public final byte[] key;
        /** The lock's state as the server knows it. */
        public boolean open;
        User rider;

        Bike(String[] f) {
            number = f[0];
            latitude = Double.parseDouble(f[1]);
            longitude = Double.parseDouble(f[2]);
            gift = f[3];
            destination = f[4];
            power = f[5];
            mac = f[6];
            password = hex(f[7]);
            key = hex(f[8]);
        }
    }

    static class Order {
        final String number;
        final User user;
        final int type;
        final String amount;
        final String payType;
        long paidAt;

        Order(String number, User user, int type, String amount, String payType) {
            this.number = number;
            this.user = user;
            this.type = type;
            this.amount = amount;
            this.payType = payType;
        }
    }

    public static class Reservation {
        public final Bike bike;
        final long expiry;

        Reservation(Bike bike, long expiry) {
            this.bike = bike;
            this.expiry = expiry;
        }
    }

    public static class Ride {
        final String id;
        final Bike bike;
        final long start = System.currentTimeMillis();
        long end;
        final List<double[]> positions = new ArrayList<>();
        double cost;
        boolean giftClaimed;

        Ride(String id, Bike bike) {
            this.id = id;
            this.bike = bike;
            // Ride positions are in the map's GCJ-02, as the app uploads them; bikes are kept in WGS-84.
            LatLng start = GCJ2WGS.gps84_To_Gcj02(bike.latitude, bike.longitude);
            positions.add(new double[]{start.latitude, start.longitude});
        }

        /** Kilometres along the track. */
        double distance() {
            double metres = 0;
            for (int i = 1; i < positions.size(); i++) {
                metres += metres(positions.get(i - 1)[0], positions.get(i - 1)[1], positions.get(i)[0], positions.get(i)[1]);
            }
            return metres / 1000;
        }

        long minutes() {
            long end = this.end == 0 ? System.currentTimeMillis() : this.end;
            return (end - start) / 60000;
        }
    }

    private final Map<String, User> users = new HashMap<>();
    private final Map<String, User> usersByPhone = new HashMap<>();
    private final Map<String, Bike> bikes = new LinkedHashMap<>();
    private final Map<String, Order> orders = new HashMap<>();
    private final Map<String, Ride> rides = new HashMap<>();
    private int nextId = 1;
    private HttpServer server;

    public ServerStandIn() {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(
                ServerStandIn.class.getResourceAsStream("bikes.txt"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = in.readLine()) != null) {
                if (!line.trim().isEmpty() && !line.startsWith("#")) {
                    Bike bike = new Bike(line.trim().split("\\s+"));
                    bikes.put(bike.number, bike);
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts on a free loopback port; returns the base URL for Config.SERVER_URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    /** A user past the deposit and the identity check, with some balance: tries begin behind the payment. */
    public synchronized User seedRider(String phone) {
        User user = login(phone);
        user.status = "3";
        user.refundType = "0";
        user.realName = "测试";
        user.balance = 20;
        return user;
    }

    public synchronized User user(String phone) {
        return usersByPhone.get(phone);
    }

    public synchronized Bike bike(String number) {
        return bikes.get(number);
    }

    /** The rider closes the bike's lock: the ride ends, is charged and gets its summary. */
    public synchronized void closeLock(String number) {
        Bike bike = bikes.get(number);
        bike.open = false;
        User user = bike.rider;
        if (user != null && user.ride != null) {
            Ride ride = user.ride;
            ride.end = System.currentTimeMillis();
            // 1 yuan for every started half hour.
            ride.cost = Math.max(1, (ride.minutes() + 29) / 30);
            user.balance -= ride.cost;
            user.lastRide = ride;
            user.ride = null;
            bike.rider = null;
        }
    }

    /**
     * The bike's lock reports its position (GPS over the mobile network, WGS-84): during a ride it
     * joins the ride's track.
     */
    public synchronized void reportLockPosition(String number, double latitude, double longitude) {
        User rider = bikes.get(number).rider;
        if (rider != null && rider.ride != null) {
            LatLng position = GCJ2WGS.gps84_To_Gcj02(latitude, longitude);
            rider.ride.positions.add(new double[]{position.latitude, position.longitude});
        }
    }

    private User login(String phone) {
        User user = usersByPhone.get(phone);
        if (user == null) {
            user = new User(String.valueOf(nextId++), phone);
            users.put(user.id, user);
            usersByPhone.put(phone, user);
        }
        return user;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = form(exchange.getRequestBody());
        String call = exchange.getRequestURI().getPath().substring(1);
        Object answer;
        synchronized (this) {
            answer = answer(call, form);
        }
        byte[] body = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(answer == null ? 404 : 200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String call, Map<String, String> form) {
        if ("login".equals(call)) {
            if (form.get("phone").isEmpty()) {
                return fail("10001", "手机号不能为空");
            }
            User user = login(form.get("phone"));
            return ok(data("R1_UserId", user.id, "R2_AccessToken", user.token, "R3_Status", user.status,
                    "R4_Foregift", FOREGIFT));
        }
        User user = users.get(form.get("user_id"));
        if (user == null) {
            return fail("10002", "请先登录");
        }
        switch (call) {
            case "getUserStatus":
                return ok(data("R1_Status", user.status, "R2_RefundType", user.refundType, "R3_Balance", money(user.balance)));
            case "getUserInfo":
                return ok(data("R1_Phone", user.phone, "R2_Money", money(user.balance)));
            case "createOrder":
                return createOrder(user, form);
            case "checkOrder":
                return checkOrder(user, form.get("order_no"));
            case "refund":
                if (!"3".equals(user.status) && !"2".equals(user.status)) {
                    return fail("10010", "没有可退的押金");
                }
                if (user.ride != null) {
                    return fail("10011", "骑行中不能退押金");
                }
                user.status = "1";
                user.refundType = "2";
                return ok(null);
            case "cancelRefund":
                if (!"2".equals(user.refundType)) {
                    return fail("10012", "没有退款申请");
                }
                user.status = user.realName == null ? "2" : "3";
                user.refundType = "0";
                return ok(null);
            case "getIdVerify":
                return verify(user, form.get("real_name"), form.get("id_card"));
            case "myInvitation":
                return ok(data("R1_Invitation", user.invitation, "sendnum", String.valueOf(user.invited)));
            case "getNearby":
                return nearby(Double.parseDouble(form.get("latitude")), Double.parseDouble(form.get("longitude")));
            case "reserveBike":
                return reserve(user, bikes.get(form.get("bike_no")));
            case "cancelBook":
                if (user.reservation == null) {
                    return fail("10030", "没有预约");
                }
                user.reservation = null;
                return ok(null);
            case "checkReserve":
                Reservation reservation = user.reservation;
                if (reservation == null || reservation.expiry < System.currentTimeMillis() / 1000) {
                    return fail("10030", "没有预约");
                }
                return ok(data("R1_BikeNo", reservation.bike.number, "R2_Latitude", String.valueOf(reservation.bike.latitude),
                        "R3_Longitude", String.valueOf(reservation.bike.longitude), "R4_Timestamp", reservation.expiry));
            case "unlocking":
                return unlock(user, lockNumber(form.get("url")));
            case "checkLock":
                Bike checked = bikes.get(form.get("lock_no"));
                if (checked == null) {
                    return fail("10047", "车辆不存在");
                }
                return ok(data("R1_Status", checked.open && checked.rider == user ? 1 : 0));
            case "getBlueToothPermision":
                Bike bluetooth = bikes.get(lockNumber(form.get("url")));
                if (bluetooth == null) {
                    return fail("10047", "车辆不存在");
                }
                return canRide(user, bluetooth);
            case "getMac":
                Bike lock = bikes.get(form.get("lock_no"));
                if (lock == null) {
                    return fail("10047", "车辆不存在");
                }
                return ok(data("macaddress", lock.mac, "pass", lock.password, "key", lock.key));
            case "createBluetoothOrder":
                Bike ordered = bikes.get(form.get("lock_no"));
                JSONObject refused = ordered == null ? fail("10047", "车辆不存在") : canRide(user, ordered);
                if (!SUCCESS.equals(refused.getString("code"))) {
                    return refused;
                }
                String number = "B" + nextId++;
                orders.put(number, new Order(number, user, 0, "0", "0"));
                return ok(data("data", number));
            case "updateBluetoothOrder":
                Order order = orders.get(form.get("order_no"));
                if (order == null || order.user != user) {
                    return fail("10050", "订单不存在");
                }
                // The lock told the app it opened: the ride starts.
                return startRide(user, bikes.get(form.get("lock_no")));
            case "finishOrder":
                if (orders.get(form.get("order_no")) == null) {
                    return fail("10050", "订单不存在");
                }
                return ok(null);
            case "getRiding":
                return riding(user);
            case "sendRidingLocation":
                if (user.ride != null) {
                    user.ride.positions.add(new double[]{Double.parseDouble(form.get("latitude")),
                            Double.parseDouble(form.get("longitude"))});
                }
                return ok(null);
            case "rideFinish":
                return rideFinish(user);
            case "getGift":
                Ride last = user.lastRide;
                if (last == null || "0".equals(last.bike.gift) || last.giftClaimed) {
                    return fail("10060", "没有可领取的红包");
                }
                last.giftClaimed = true;
                user.balance += Double.parseDouble(last.bike.gift);
                return ok(null);
            case "getRouteDetail":
                Ride route = rides.get(form.get("route_id"));
                if (route == null || !users.containsValue(user)) {
                    return fail("10070", "行程不存在");
                }
                return ok(data("R1_BikeNo", route.bike.number, "R2_Distance", money(route.distance()),
                        "R3_RideTime", String.valueOf(route.minutes()), "R4_Cost", money(route.cost)));
            default:
                return null;
        }
    }

    private JSONObject createOrder(User user, Map<String, String> form) {
        int type = Integer.parseInt(form.get("type"));
        String amount = form.get("amount");
        String payType = form.get("pay_type");
        if (amount == null || amount.isEmpty() || Double.parseDouble(amount) <= 0) {
            return fail("10020", "金额有误");
        }
        String number = "P" + System.currentTimeMillis() + nextId++;
        orders.put(number, new Order(number, user, type, amount, payType));
        // Neither order string is signed: the WeChat parameters carry fixed values and the sign
        // "unsigned", and the Alipay string has no app id and no sign. The WeChat and Alipay
        // payment SDKs take only signed order info, so they would refuse these.
        String info;
        if ("3".equals(payType)) {
            info = JSON.toJSONString(data("appid", "wx-app", "partnerid", "1000001", "prepayid", "wx" + number,
                    "noncestr", Long.toHexString(Double.doubleToLongBits(Math.random())),
                    "timestamp", String.valueOf(System.currentTimeMillis() / 1000), "sign", "unsigned"));
        } else {
            info = "out_trade_no=" + number + "&total_amount=" + amount + "&subject=" + type;
        }
        return ok(data("R1_OrderInfo", info, "R2_OrderNo", number));
    }

    /** The app checks an order only after the payment SDK said it was paid: the order takes effect here. */
    private JSONObject checkOrder(User user, String number) {
        Order order = orders.get(number);
        if (order == null || order.user != user) {
            return fail("10050", "订单不存在");
        }
        if (order.paidAt == 0) {
            order.paidAt = System.currentTimeMillis() / 1000;
            if (order.type == 3) {
                user.status = user.realName == null ? "2" : "3";
                user.refundType = "0";
            } else if (order.type == 1) {
                user.balance += Double.parseDouble(order.amount);
            }
        }
        return ok(data("P1_OrderNo", order.number, "P2_Amount", order.amount, "P3_PayType", String.valueOf(order.type),
                "P4_PayTime", String.valueOf(order.paidAt)));
    }

    private JSONObject verify(User user, String realName, String idCard) {
        if ("1".equals(user.status)) {
            return fail("10021", "请先缴纳押金");
        }
        if (realName == null || realName.isEmpty() || idCard == null || !idCard.matches("\\d{17}[0-9X]")) {
            return fail("10022", "身份信息有误");
        }
        user.realName = realName;
        user.status = "3";
        return ok(data("R1_Certification", user.status));
    }

    private JSONObject nearby(double latitude, double longitude) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (Bike bike : bikes.values()) {
            if (bike.rider == null && !reserved(bike) && metres(latitude, longitude, bike.latitude, bike.longitude) <= REACH) {
                list.add(data("bikeNo", bike.number, "latitude", bike.latitude, "longitude", bike.longitude,
                        "hasGift", bike.gift, "destination", bike.destination, "power", bike.power));
            }
        }
        return ok(data("R1_BikeList", list));
    }

    private boolean reserved(Bike bike) {
        for (User user : users.values()) {
            if (user.reservation != null && user.reservation.bike == bike
                    && user.reservation.expiry >= System.currentTimeMillis() / 1000) {
                return true;
            }
        }
        return false;
    }

    private JSONObject reserve(User user, Bike bike) {
        if (bike == null) {
            return fail("10047", "车辆不存在");
        }
        if (!"3".equals(user.status)) {
            return fail("10031", "请先完成押金和实名认证");
        }
        if (bike.rider != null || reserved(bike)) {
            return fail("10032", "该车已被预约或使用");
        }
        user.reservation = new Reservation(bike, System.currentTimeMillis() / 1000 + RESERVE_SECONDS);
        return ok(data("R1_Timestamp", user.reservation.expiry));
    }

    private JSONObject canRide(User user, Bike bike) {
        if (!"3".equals(user.status)) {
            return fail("10040", "请先完成押金和实名认证");
        }
        if (user.balance <= 0) {
            return fail("10041", "余额不足");
        }
        if (bike.open || bike.rider != null) {
            return fail("10048", "车辆使用中");
        }
        if (reserved(bike) && (user.reservation == null || user.reservation.bike != bike)) {
            return fail("10032", "该车已被他人预约");
        }
        return ok(null);
    }

    /**
     * No command reaches any lock here. The ride starts and the bike counts as open only in this
     * server's own state, and a LockStandIn's open flag stays as it was, whereas the operator's
     * server commands the lock itself.
     */
    private JSONObject unlock(User user, String number) {
        Bike bike = bikes.get(number);
        if (bike == null) {
            return fail("10047", "车辆不存在");
        }
        JSONObject refused = canRide(user, bike);
        if (!SUCCESS.equals(refused.getString("code"))) {
            return refused;
        }
        // The server commands the lock to open; the app then polls checkLock.
        return startRide(user, bike);
    }

    private JSONObject startRide(User user, Bike bike) {
        if (bike == null) {
            return fail("10047", "车辆不存在");
        }
        if (user.ride == null) {
            Ride ride = new Ride("R" + nextId++, bike);
            rides.put(ride.id, ride);
            user.ride = ride;
            user.reservation = null;
            bike.rider = user;
            bike.open = true;
        }
        return ok(null);
    }

    private JSONObject riding(User user) {
        Ride ride = user.ride;
        if (ride == null) {
            return ok(data("R1_Distance", "0", "R2_RideTime", "0", "R3_RideCost", "0", "R4_Save", "0", "R5_Status", 0));
        }
        double km = ride.distance();
        return ok(data("R1_Distance", money(km), "R2_RideTime", String.valueOf(ride.minutes()),
                "R3_RideCost", money(Math.max(1, (ride.minutes() + 29) / 30)),
                // About 75 g of CO2 saved for every kilometre not driven.
                "R4_Save", String.valueOf(Math.round(km * 75)), "R5_Status", 1, "R6_BikeNo", ride.bike.number));
    }

    private JSONObject rideFinish(User user) {
        Ride ride = user.lastRide;
        if (ride == null) {
            return fail("10061", "没有已结束的行程");
        }
        double[] end = ride.positions.get(ride.positions.size() - 1);
        return ok(data("R1_Amount", money(ride.cost), "R2_RideTime", String.valueOf(ride.minutes()), "R3_RouteId", ride.id,
                "R4_Gift", ride.giftClaimed ? "0" : ride.bike.gift, "R5_Balance", money(user.balance),
                "R6_Position", data("latitude", end[0], "longitude", end[1]), "R7_Destination", ride.bike.destination,
                "R8_Range", GIFT_RANGE));
    }

    /** The lock number is the last 10 characters of the scanned code. */
    private static String lockNumber(String url) {
        return url == null || url.length() <= 10 ? "" : url.substring(url.length() - 10);
    }

    private static JSONObject ok(Object data) {
        JSONObject answer = fail(SUCCESS, "成功");
        answer.put("data", data);
        return answer;
    }

    private static JSONObject fail(String code, String message) {
        JSONObject answer = new JSONObject(true);
        answer.put("code", code);
        answer.put("codeMsg", message);
        return answer;
    }

    private static JSONObject data(Object... pairs) {
        JSONObject data = new JSONObject(true);
        for (int i = 0; i < pairs.length; i += 2) {
            data.put((String) pairs[i], pairs[i + 1]);
        }
        return data;
    }

    private static String money(double value) {
        return String.format("%.2f", value);
    }

    static double metres(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        return 2 * 6371000 * Math.asin(Math.sqrt(a));
    }

    private static Map<String, String> form(InputStream body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = body.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        Map<String, String> form = new HashMap<>();
        for (String pair : bytes.toString("UTF-8").split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    static byte[] hex(String hex) {
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }
}
