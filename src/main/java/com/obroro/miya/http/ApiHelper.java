/*
 * Sends each server call as a URL-encoded form POST and returns the outcome on the main thread.
 * Every public method only names the path and pairs its arguments with form field names, then
 * hands off to post. post shows the delegate's dialog, runs request on a shared thread pool, then
 * posts back to the main looper. There the dialog is hidden before the callback's deliver parses
 * the answer. request never throws: any exception becomes an HttpResponse with code 0 and the
 * error.
 */
package com.obroro.miya.http;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.obroro.miya.Config;
import com.obroro.miya.http.core.DefaultHttpUIDelegate;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.AlipayModel;
import com.obroro.miya.model.BOderModel;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.model.CheckReserveModel;
import com.obroro.miya.model.CreateOrderModel;
import com.obroro.miya.model.LockModel;
import com.obroro.miya.model.LockStatusModel;
import com.obroro.miya.model.LoginModel;
import com.obroro.miya.model.MacModel;
import com.obroro.miya.model.MyInvitationModel;
import com.obroro.miya.model.NearbyBikeModel;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.model.ReserveModel;
import com.obroro.miya.model.RideFinishModel;
import com.obroro.miya.model.RidingModel;
import com.obroro.miya.model.RouteDetailModel;
import com.obroro.miya.model.UserInfoModel;
import com.obroro.miya.model.UserStatusModel;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * One method per call to the operator's server. Each posts its form to Config.SERVER_URL + the
 * call's name off the main thread and answers on the main thread.
 */
public class ApiHelper {
    /**
     * A cached pool shared by all instances. A call reuses an idle thread or starts a new one, so
     * concurrent calls never queue behind each other.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    /**
     * Bound to the main looper, so dialogs and callbacks are touched on the UI thread whichever
     * pool thread ran the request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * The context is not kept; each call's UI side comes from its delegate.
     */
    public ApiHelper(Context context) {
    }

    /**
     * Sent as field phone. As in every call here, text is the dialog message, and a null delegate
     * or an empty text shows no dialog.
     */
    public void login(String phone, DefaultHttpUIDelegate delegate, String text, ApiCallback<LoginModel> callback) {
        post("login", delegate, text, callback, "phone", phone);
    }

    public void getUserStatus(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<UserStatusModel> callback) {
        post("getUserStatus", delegate, text, callback, "user_id", userId);
    }

    public void getUserInfo(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<UserInfoModel> callback) {
        post("getUserInfo", delegate, text, callback, "user_id", userId);
    }

    public void createOrder(String userId, String amount, int type, String payType, String bikeNo,
                            DefaultHttpUIDelegate delegate, String text, ApiCallback<CreateOrderModel> callback) {
        // The numeric type is sent as its decimal string, e.g. 2 becomes "2". amount and the other
        // strings go as passed.
        post("createOrder", delegate, text, callback, "user_id", userId, "amount", amount,
                "type", String.valueOf(type), "pay_type", payType, "bike_no", bikeNo);
    }

    public void checkOrder(String userId, String orderNo, DefaultHttpUIDelegate delegate, String text, ApiCallback<OrderInfoModel> callback) {
        post("checkOrder", delegate, text, callback, "user_id", userId, "order_no", orderNo);
    }

    /**
     * The answer is a bare BaseDTOModel, so the callback learns only code and codeMsg.
     */
    public void refund(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        post("refund", delegate, text, callback, "user_id", userId);
    }

    public void cancelRefund(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        post("cancelRefund", delegate, text, callback, "user_id", userId);
    }

    public void getIdVerify(String userId, String realName, String idCard, DefaultHttpUIDelegate delegate, String text,
                            ApiCallback<AlipayModel> callback) {
        // The real name and ID number go as real_name and id_card. The answer carries the user
        // status after the check.
        post("getIdVerify", delegate, text, callback, "user_id", userId, "real_name", realName, "id_card", idCard);
    }

    public void myInvitation(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<MyInvitationModel> callback) {
        post("myInvitation", delegate, text, callback, "user_id", userId);
    }

    public void getNearby(String userId, double latitude, double longitude, DefaultHttpUIDelegate delegate, String text,
                          ApiCallback<NearbyBikeModel> callback) {
        // Coordinates go through String.valueOf, so 31.23 is sent as "31.23". A magnitude below
        // 0.001 appears in exponent form, e.g. 0.0001 becomes "1.0E-4".
        post("getNearby", delegate, text, callback, "user_id", userId,
                "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude));
    }

    public void reserveBike(String userId, String bikeNo, DefaultHttpUIDelegate delegate, String text, ApiCallback<ReserveModel> callback) {
        post("reserveBike", delegate, text, callback, "user_id", userId, "bike_no", bikeNo);
    }

    public void cancelBook(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        post("cancelBook", delegate, text, callback, "user_id", userId);
    }

    public void checkReserve(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<CheckReserveModel> callback) {
        post("checkReserve", delegate, text, callback, "user_id", userId);
    }

    public void unlocking(String userId, String url, DefaultHttpUIDelegate delegate, String text, ApiCallback<LockModel> callback) {
        // The url value is percent-encoded like every other value before it is sent.
        post("unlocking", delegate, text, callback, "user_id", userId, "url", url);
    }

    public void checkLock(String userId, String lockNumber, DefaultHttpUIDelegate delegate, String text,
                          ApiCallback<LockStatusModel> callback) {
        // The lock number is sent as lock_no, the same field getMac and the Bluetooth order calls
        // use.
        post("checkLock", delegate, text, callback, "user_id", userId, "lock_no", lockNumber);
    }

    public void getBlueToothPermission(String userId, String url, DefaultHttpUIDelegate delegate, String text,
                                      ApiCallback<BaseDTOModel> callback) {
        post("getBlueToothPermision", delegate, text, callback, "user_id", userId, "url", url);
    }

    public void getMac(String userId, String lockNumber, DefaultHttpUIDelegate delegate, String text, ApiCallback<MacModel> callback) {
        post("getMac", delegate, text, callback, "user_id", userId, "lock_no", lockNumber);
    }

    public void createBluetoothOrder(String userId, String lockNumber, DefaultHttpUIDelegate delegate, String text,
                                     ApiCallback<BOderModel> callback) {
        // The new order number comes back nested under data.data in BOderModel.
        post("createBluetoothOrder", delegate, text, callback, "user_id", userId, "lock_no", lockNumber);
    }

    public void updateBluetoothOrder(String userId, String orderNumber, String lockNumber, DefaultHttpUIDelegate delegate,
                                     String text, ApiCallback<BaseDTOModel> callback) {
        // Both the order number and the lock number are sent, as order_no and lock_no.
        post("updateBluetoothOrder", delegate, text, callback, "user_id", userId, "order_no", orderNumber, "lock_no", lockNumber);
    }

    public void finishOrder(String userId, String orderNumber, String lockNumber, DefaultHttpUIDelegate delegate, String text,
                            ApiCallback<BaseDTOModel> callback) {
        post("finishOrder", delegate, text, callback, "user_id", userId, "order_no", orderNumber, "lock_no", lockNumber);
    }

    public void getRiding(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<RidingModel> callback) {
        post("getRiding", delegate, text, callback, "user_id", userId);
    }

    public void sendRidingLocation(String userId, String bikeNo, double latitude, double longitude, DefaultHttpUIDelegate delegate,
                                   String text, ApiCallback<BaseDTOModel> callback) {
        // Coordinates are formatted the same way as in getNearby, with the bike number added as
        // bike_no.
        post("sendRidingLocation", delegate, text, callback, "user_id", userId, "bike_no", bikeNo,
                "latitude", String.valueOf(latitude), "longitude", String.valueOf(longitude));
    }

    public void rideFinish(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<RideFinishModel> callback) {
        post("rideFinish", delegate, text, callback, "user_id", userId);
    }

    public void getGift(String userId, DefaultHttpUIDelegate delegate, String text, ApiCallback<BaseDTOModel> callback) {
        post("getGift", delegate, text, callback, "user_id", userId);
    }

    public void getRouteDetail(String userId, String routeId, DefaultHttpUIDelegate delegate, String text,
                               ApiCallback<RouteDetailModel> callback) {
        // The route id is sent as route_id. The answer fills RouteDetailModel, whose Data is what
        // RouteDetailActivity displays.
        post("getRouteDetail", delegate, text, callback, "user_id", userId, "route_id", routeId);
    }

    /**
     * params: name, value, name, value ... ; null values are sent empty.
     */
    private void post(final String path, final DefaultHttpUIDelegate delegate, final String text,
                      final ApiCallback<?> callback, final String... params) {
        // Runs on the caller's thread, before the request is queued.
        if (delegate != null) {
            delegate.showDialog(text);
        }
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                // The blocking network work stays on the pool thread.
                final HttpResponse response = request(path, params);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (delegate != null) {
                            // Hidden before deliver so any failure toast is already up when the
                            // callback runs. A callback that starts another call therefore reopens
                            // the dialog instead of having it dismissed afterwards.
                            delegate.hideDialog(response, text);
                        }
                        // callback must not be null; every public method passes it through
                        // unchecked.
                        callback.deliver(response);
                    }
                });
            }
        });
    }

    private HttpResponse request(String path, String... params) {
        try {
            StringBuilder form = new StringBuilder();
            // Walks name/value pairs. The condition i + 1 < length drops a trailing name that has
            // no value. E.g. ("user_id", "7", "url", null) builds user_id=7&url=.
            for (int i = 0; i + 1 < params.length; i += 2) {
                if (form.length() > 0) {
                    form.append('&');
                }
                String value = params[i + 1] == null ? "" : params[i + 1];
                // Only values are encoded; names are written raw. URLEncoder turns a space into +
                // and 中 into %E4%B8%AD.
                form.append(params[i]).append('=').append(URLEncoder.encode(value, "UTF-8"));
            }
            // The call name is appended directly to Config.SERVER_URL, so the base must end
            // exactly where a path begins.
            HttpURLConnection connection = (HttpURLConnection) new URL(Config.SERVER_URL + path).openConnection();
            // Connect and read timeouts are 10 s and 15 s. Hitting either throws and ends in the
            // catch below.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(form.toString().getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            // Status 400 and above reads the error stream, which can be null when there is no
            // body. The loop's null check then leaves the body empty.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while (in != null && (n = in.read(buffer)) != -1) {
                body.write(buffer, 0, n);
            }
            connection.disconnect();
            // A 404 thus returns code 404 with no error, which HttpResponse reports as 服务器错误(404).
            // A 3xx is also unsuccessful, since only 200 to 299 pass.
            return new HttpResponse(code, body.toString("UTF-8"), null);
        } catch (Exception e) {
            // Any exception, from encoding to timeouts, becomes code 0 with a null body, for which
            // getErrorMessage gives 网络连接失败.
            return new HttpResponse(0, null, e);
        }
    }
}
