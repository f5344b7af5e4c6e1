/*
 * Polls the current riding record every three seconds, posts it as app events and uploads the
 * rider's location. onStartCommand picks the trigger: a one-shot check, or on API 21 and up a
 * background loop thread, while older versions use a repeating alarm set by start that sends the
 * start command again. Each poll in getHttp posts the ride data through EventUtil and uploads a
 * fresh high-precision location when the ride status changes or the distance crosses a new step.
 * rideTime, stopCheck and the three meter counters carry that state from one poll to the next.
 */
package com.obroro.miya.controller.lock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.amap.api.location.AMapLocation;
import com.amap.api.location.AMapLocationListener;
import com.umeng.socialize.utils.ContextUtil;
import com.obroro.miya.controller.map.LocationTask;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.ApiHelper;
import com.obroro.miya.http.core.DefaultHttpUIDelegate;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.model.RidingModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.EventUtil;
import com.obroro.miya.util.Refer;

public class TimerService extends Service {
    private static final String TAG = "TimerService";
    /**
     * Created on first use and reused by every later poll and upload.
     */
    private ApiHelper apiHelper;
    public static final String CHECK_RIDING_ONCE = "check_once";

    public TimerService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound; any bind attempt throws.
        throw new UnsupportedOperationException("Not yet implemented");
    }
    /**
     * Index of the last 500-, 100- and 10-step uploaded for the current ride; -1 means none yet,
     * so the first step crossed always uploads.
     */
    private int meter500 = -1;
    private int meter100 = -1;
    private int meter10 = -1;
    /**
     * Ride time taken from the first non-zero-status poll of a ride; null means no such poll has
     * been seen since the last status 0.
     */
    private String rideTime = null;
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // CHECK_RIDING_ONCE runs a single poll and "3" is the flag start puts on its intent;
            // any other or missing flag does nothing.
            if (CHECK_RIDING_ONCE.equals(intent.getStringExtra("flags"))) {
                getHttp();
            } else if ("3".equals(intent.getStringExtra("flags"))) {
                // API level 21 and up polls in a 3 second loop thread; older versions are driven
                // by the repeating alarm set in start, which calls onStartCommand each time.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    startPushThread();
                } else {
                    getHttp();
                }
            }
        }
        super.onStartCommand(intent, flags, startId);
        // START_REDELIVER_INTENT makes the system restart a killed service with its last intent,
        // so polling resumes.
        return Service.START_REDELIVER_INTENT;
    }

    /**
     * Set by startPushThread and cleared by onDestroy; the loop thread checks it on each pass.
     */
    private boolean pushthread = false;

    public void startPushThread() {
        // One polling thread per service; it stops when onDestroy clears the flag.
        if (pushthread) {
            return;
        }
        pushthread = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (pushthread) {
                    try {
                        Thread.sleep(3000);
                        getHttp();
                    } catch (InterruptedException e) {
                        // An interrupt is only logged; the loop goes on while pushthread is true.
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }
    /**
     * Sends the same request as getHttp but posts the ride data only when the cached riding_status
     * is "1" or "2" (RideFinishActivity writes "2" when its search finds places); it does no
     * uploads or distance tracking.
     */
    public void getride(){
        if (apiHelper == null)
            apiHelper = new ApiHelper(ContextUtil.getContext());
        Refer<Toast> toast = new Refer<>();
        DefaultHttpUIDelegate httpUIDelegate = new DefaultHttpUIDelegate(ContextUtil.getContext(), toast);
        final ACache mACache = ACache.get(this);
        final String userId = mACache.getAsString("user_id");
        apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if ("10000".equals(data.code)) {
                        Log.i("evenbus", "***发送开始定位的信息");
                        String ridingStatus = mACache.getAsString("riding_status");
                        if ("1".equals(ridingStatus) || "2".equals(ridingStatus)) {
                            EventUtil.post(data.getData());
                        }
                    }
                } else {
                    Log.e("evenbus", "***" + data.codeMsg);
                }
            }
        });
    }
    /**
     * Set after the first status-0 poll has uploaded and posted, and cleared by any poll with
     * another status.
     */
    private boolean stopCheck = false;
    private String bikeNumber = "";
    public void getHttp() {
        if (apiHelper == null) {
            apiHelper = new ApiHelper(this);
        }
        final ACache mACache = ACache.get(this);
        final String userId = mACache.getAsString("user_id");
        Refer<Toast> toast = new Refer<>();
        DefaultHttpUIDelegate httpUIDelegate = new DefaultHttpUIDelegate(this, toast);
        apiHelper.getRiding(userId, httpUIDelegate, "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // data is checked for null before its code, so a response without a body posts
                    // no event.
                    if (data != null && "10000".equals(data.code)) {
                        Log.i("evenbus", "发送开始定位的信息"+data.code+data.getData().getR5_Status());
                        // Status 0 uploads the location and posts once, then stopCheck suppresses
                        // repeats until another status is seen; the next ride starts afresh.
                        if (data.getData().getR5_Status()==0) {
                            Log.i("timer",data.codeMsg);
                            rideTime = null;
                            if (!stopCheck){
                                uploadLocation(userId,data.getData().getR6_BikeNo());
                                EventUtil.post(data.getData());
                                stopCheck = true;
                            }
                        } else {
                            stopCheck = false;
                            EventUtil.post(data.getData());
                            // The first non-zero-status poll of a ride only records the ride time
                            // and uploads; distance checks begin on the next poll.
                            if (rideTime == null) {
                                meter500 = meter100 = meter10 = -1;
                                rideTime = data.getData().getR2_RideTime();
                                uploadLocation(userId,data.getData().getR6_BikeNo());
                                return;
                            }
                        }
                        String distance = data.getData().getR1_Distance();
                        // The distance string is parsed as a decimal and scaled by 1000, so "0.73"
                        // gives 730; a null or non-numeric string throws inside the callback.
                        int meter = (int) (Double.parseDouble(distance) * 1000);
                        // Uploads once per step crossed, with bigger steps as distance grows: 730
                        // gives 730/500 = 1 and uploads if meter500 was not 1, and 1200 gives 2
                        // and uploads again; from 101 to 500 the step is 100, from 11 to 100 it is
                        // 10, and 10 or less never uploads here.
                        if (meter > 500) {
                            if (meter / 500 != meter500) {
                                meter500 = meter / 500;
                                uploadLocation(userId,data.getData().getR6_BikeNo());
                            }
                        } else if (meter > 100) {
                            if (meter / 100 != meter100) {
                                meter100 = meter / 100;
                                uploadLocation(userId,data.getData().getR6_BikeNo());
                            }
                        } else if (meter > 10) {
                            if (meter / 10 != meter10) {
                                meter10 = meter / 10;
                                uploadLocation(userId,data.getData().getR6_BikeNo());
                            }
                        }
                    }
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        // Ends the polling loop after its current sleep; an alarm set by start keeps firing until
        // stop cancels it.
        pushthread = false;
        super.onDestroy();
    }

    /**
     * Starts polling with flag "3": a direct service start on API 21 and up, a repeating alarm
     * below that.
     */
    public static void start(Context mContext) {
        Intent intent = new Intent(mContext, TimerService.class);
        intent.putExtra("flags", "3");
        start(mContext, intent);
    }

    public static void start(Context mContext, Intent intent) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                mContext.startService(intent);
            } else {
                // The alarm fires every 3000 ms from now with RTC_WAKEUP, and FLAG_UPDATE_CURRENT
                // replaces the extras of a matching PendingIntent instead of adding a second one;
                // any exception is only printed.
                PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(), 3000, pIntent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only cancels the alarm; it neither stops the service nor ends the loop thread.
     */
    public static void stop(Context mContext) {
        Intent intent = new Intent(mContext, TimerService.class);
        // Matches start's PendingIntent only if the intents are equal; extras are ignored in
        // that comparison, so this cancels the alarm.
        PendingIntent pIntent = PendingIntent.getService(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(ALARM_SERVICE);
        alarmManager.cancel(pIntent);
    }
    /**
     * Asks LocationTask for a high-precision fix; each fix reported is sent with the user and bike
     * number, and the response is not inspected.
     */
    private void uploadLocation(String userId, String bike_number){
        LocationTask locationTask = new LocationTask(getApplicationContext());
        locationTask.highPrecisionLocation(new AMapLocationListener() {
            @Override
            public void onLocationChanged(AMapLocation aMapLocation) {
                mlatitude = aMapLocation.getLatitude();
                mlongitude = aMapLocation.getLongitude();
                apiHelper.sendRidingLocation(userId, bike_number, mlatitude, mlongitude,
                        null, "", new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                    }
                });
            }
        });
    }
    /**
     * Coordinates of the latest fix; 0 until the first one arrives.
     */
    double mlatitude = 0;
    double mlongitude = 0;

}
