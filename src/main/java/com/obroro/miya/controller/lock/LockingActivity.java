/*
 * Unlocks a scanned lock, trying a Bluetooth path first and falling back to a network unlock
 * through the server. Bluetooth runs as a chain of messages on one Handler: a server permission
 * check, then fetching the lock's MAC, password and key, then connecting. After that come a token
 * request, a lock state query, creating an order, the unlock command and updating the order. Each
 * step is triggered by a server callback or by a decrypted notification that parseData dispatches.
 * Before an order exists, any failure goes through unlockFailed(), which starts the network
 * unlock; that path polls the lock status with CHECK_LOCK messages. The flags isCreateOrder and
 * iscreateNOrder keep the two paths from both running, and results are shared with other screens
 * through ACache keys.
 */
package com.obroro.miya.controller.lock;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.obroro.miya.App;
import com.obroro.miya.Config;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.controller.bluetooth.BluetoothLeService;
import com.obroro.miya.controller.bluetooth.ParseLeAdvData;
import com.obroro.miya.controller.bluetooth.SampleGattAttributes;
import com.obroro.miya.controller.map.MyCustomDialog;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.DefaultHttpUIDelegate;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BOderModel;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.model.BleDevice;
import com.obroro.miya.model.LockModel;
import com.obroro.miya.model.LockStatusModel;
import com.obroro.miya.model.MacModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.EventUtil;
import com.obroro.miya.util.HexUtils;
import com.obroro.miya.util.StatusUtil;
import com.obroro.miya.util.StringUtils;
import com.obroro.miya.view.RingView;

import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 开锁Activity
 */
@EActivity(R.layout.activity_unlocking)
public class LockingActivity extends BaseBackActivity {
    /**
     * Hidden until an outcome is reached; the Handler's default branch then writes the countdown
     * seconds into it.
     */
    @ViewById(R.id.tv_skip)
    TextView mTvSkip;
    /**
     * Status line for the outcome, filled from fixed strings or from the server's codeMsg.
     */
    @ViewById(R.id.tv_msg)
    TextView mTvMsg;

    private static final String TAG = "LockingActivity";
    //服务器无响应时重新校验锁状态
    private static final int CHECK_LOCK_NORESPONSE = 25;
    //检测服务器返回开锁未成功
    public static final int CHECK_LOCK = 127;
    //关锁后结束蓝牙订单
    public static final int B_LOCK_SUCCESS = 23;
    //蓝牙权限校验失败，改用网络开锁
    private static final int INTERNET_UNLOCK = 27;
    /**
     * Event posted through EventUtil by both the Bluetooth and the network success paths.
     */
    public static final String UNLOCKING_SUCCESS = "unlocking_success";
    /**
     * Has the same value as START_TIME (21), so a message sent with this code would be handled as
     * START_TIME.
     */
    private static final int UNLOCK = 21;
    /**------------------------------------------------------------------------------------------------------------------------**/
    private ACache mACache;
    private String userId;
    private int unlockFailedTimes = 0;
    private boolean isHasBlueToothPermission = false;
    //蓝牙广播接受者
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            final String action = intent.getAction();
            switch (action) {
                case "com.nokelock..ACTION_GATT_CONNECTED"://连接成功
                    // The CHECK_SERVICE check runs 3 s later and calls connect again only if
                    // service discovery has not set isfind by then.
                    handler.sendEmptyMessageDelayed(CHECK_SERVICE, RECHECK);
                    isBConnected = true;
                    isSuccess = true;
                    break;
                case "com.nokelock..ACTION_GATT_DISCONNECTED"://连接断开
                    isBConnected = false;
                    // Clearing isfind makes a later connection wait for a fresh
                    // services-discovered broadcast.
                    isfind = false;
                    if (!isBConnected) {
                        // RECONNECT makes up to three connect attempts in total, counted by
                        // connectTimes, 3 s apart, before it gives up.
                        handler.sendEmptyMessage(RECONNECT);
                    }
                    break;
                case "com.nokelock..ACTION_BLE_REAL_DATA"://通知
                    if (intent.hasExtra("data")) {
                        // The extra holds a hex string; parseData decrypts its first 16 bytes with
                        // the key fetched by getMac.
                        parseData(intent.getStringExtra("data"), key);
                    }
                    break;
                case "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED":
                    isfind = true;
                    // The token is requested only while none is held; the first 0602 reply stores
                    // it, so later rediscoveries skip this request.
                    if (token == null) {
                        handler.sendEmptyMessageDelayed(GET_TOKEN, 500);
                    }
                    break;
                default:
                    break;
            }
        }
    };
    //蓝牙服务连接
    private ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            BluetoothLeService bluetoothLeService = ((BluetoothLeService.LocalBinder) service).getService();
            // The service is published through App only when initBluetooth succeeds; otherwise
            // every later BLE step finds a null service and takes its failure branch.
            if (bluetoothLeService.initBluetooth()) {
                App.getInstance().setBluetoothLeService(bluetoothLeService);
                BluetoothAdapter bluetoothAdapter = bluetoothLeService.getBluetoothAdapter();
                if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                    //请求打开蓝牙
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Request code 1 is matched in onActivityResult, where RESULT_OK restarts the
                    // connect attempts.
                    startActivityForResult(enableBtIntent, 1);
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Later BLE calls read the service from App, so clearing it here makes them take their
            // null-service branches.
            App.getInstance().setBluetoothLeService(null);
        }
    };
    private List<BleDevice> bleDeviceList = new ArrayList<>();
    /**
     * Overwritten by requestPermission with each request code; onRequestPermissionsResult ignores
     * results for any other code.
     */
    private int REQUEST_CODE_PERMISSION = 153;
    /**
     * Message codes share the Handler with count(), which sends the codes 3, 2, 1 and 0; every
     * code here is 10 or more, so 1 to 3 reach the default branch and 0 finishes. CHECK_ENERGY and
     * GET_MAC are both 17.
     */
    private static final int CHECK_BN_PERMISSION = 0x000000f;
    private static final int CREATE_B_ORDER = 0x0000012;
    private static final int UPDATE_B_ORDER = 0x0000013;
    private int record = 0;
    private static final int BLUETOOTH_UNLOCK = 0x000000d;
    private static final int CHECK_ENERGY = 0x0000011;
    private static final int CHECK_SERVICE = 0x0000000b;
    private static final int UNLOCK_SUCCESS = 0x000000a;
    private static final int GET_TOKEN = 0x000000c;
    private boolean isCreateOrder = false;//是否已经创建蓝牙订单
    private boolean iscreateNOrder = false;//是否已发起网络开锁
    private String logPath = "LockingActivity   ";
    private boolean isUnlockSuccess = false;//蓝牙开锁是否成功
    private ImageView ivLeftWheel;//动画 左轮
    private ImageView ivRightWheel;//动画 右轮
    /**
     * Counts HTTP failures in checkLockStatus; the first five are each retried after CHECK_DELAY.
     */
    private int no_response;//服务器无响应次数
    /**
     * Ensures a non-open status reply in checkLockStatus enqueues CHECK_LOCK at most once per
     * activity; set once the CHECK_LOCK chain runs, as that chain reschedules itself.
     */
    private boolean isResponseClosed;
    private boolean isShownDialog;//是否已经提示过了
    private RingView ringView;//自定义显示状态   转圈动画
    private boolean isfind = false;//GATT服务是否已经发现
    private boolean unlockNB = false;//是否开锁成功
    /**
     * Gap between status polls: 14 polls at 2 s give the network unlock roughly 28 s before the
     * failure dialog.
     */
    private static final long CHECK_DELAY = 2000;
    private int check_times = 0;
    /**
     * Stays null until the server reports the lock open; both polling cases keep running while it
     * is null or false.
     */
    private Boolean isunlock = null;//云锁是否开锁成功
    private static final long RECHECK = 3000;
    private static final int B_LOCK_STATE = 0x000000e;
    private static final int GET_MAC = 0x00000011;
    /**
     * Token request block, 16 bytes like every command here; getToken writes it encrypted with
     * key.
     */
    byte[] tokenRequest = new byte[]{0x06, 0x01, 0x01, 0x01, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    /**
     * Lets the first RESET message send one reset command; a second RESET gives up instead.
     */
    private boolean isReseted = false;
    /**
     * Four bytes copied from the 0602 reply, embedded in the unlock, state, reset and CB0503
     * commands.
     */
    private byte[] token = null;

    /**
     * Shows the given text and starts the roughly 3 s countdown that closes the screen; a false
     * flag makes the call do nothing.
     */
    private void unlockFailed(boolean isunlock, String string) {
        if (isunlock) {
            mTvMsg.setText(string);
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Same as the two-argument form, but it also hides the ring animation and always shows the
     * generic unlock_failed text.
     */
    private void unlockFailed(boolean isunlock) {
        if (isunlock) {
            ringView.setVisibility(View.GONE);
            mTvMsg.setText(getString(R.string.unlock_failed));
            count();
            mTvSkip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Asks the server for the lock's state; status 1 counts as open and ends the network path with
     * success. Other outcomes either hand polling to CHECK_LOCK or retry on HTTP failure.
     */
    private void checkLockStatus(final String denumber) {
        apiHelper.checkLock(userId, denumber, getHttpUIDelegate(), "", new ApiCallback<LockStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, LockStatusModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    //状态1为车锁开启
                    Log.d(TAG, "status:" + data.getData().getR1_Status() + "锁编号" + denumber);
                    // "10000" is treated as the success code by every server callback in this
                    // class.
                    if (data.code.equals("10000")) {
                        if (data.getData().getR1_Status() == 1) {
                            mTvMsg.setText("开锁成功");
                            unlockNB = true;
                            isunlock = true;
                            // Records the lock number and sets riding_status to "1", replacing the
                            // "0" written in onCreate.
                            mACache.put("denumber", denumber);
                            mACache.put("riding_status", "1");
                            EventUtil.post(UNLOCKING_SUCCESS);
                            wheelRotation();
                            ringView.setVisibility(View.GONE);
                            count();
                            mTvSkip.setVisibility(View.VISIBLE);
                        } else {
                            if (!isResponseClosed) {
                                handler.obtainMessage(CHECK_LOCK, denumber).sendToTarget();
                                isResponseClosed = true;
                            }
                        }
                    } else {
                        // A non-success server code ends the attempt: its message is shown and the
                        // countdown closes the screen.
                        mTvMsg.setText(data.codeMsg);
                        count();
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                } else {
                    // HTTP failures are retried through CHECK_LOCK_NORESPONSE: no_response goes 0
                    // to 4, giving five retries 2 s apart, and the sixth failure shows the dialog.
                    if (no_response < 5) {
                        no_response++;
                        handler.sendMessageDelayed(handler.obtainMessage(CHECK_LOCK_NORESPONSE, denumber), CHECK_DELAY);
                    } else {
                        mTvMsg.setText(data.codeMsg);
                        if (!isShownDialog) {
                            showChooseDialog(getString(R.string.unlock_failed_not_sure));
                            isShownDialog = true;
                        }
                        mTvSkip.setVisibility(View.VISIBLE);
                    }
                }
            }
        });
    }

    /**
     * Whichever dialog button is pressed, message 0 is sent, and the Handler finishes the
     * activity.
     */
    private void showChooseDialog(String string) {
        MyCustomDialog mDialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, getString(R.string.unlock_failed), string, new
                MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        handler.sendEmptyMessage(0);
                    }
                });
        mDialog.show();
    }

    /**
     * A background thread posts codes 3, 2, 1 and 0 one second apart. The Handler shows "N秒后自动跳转"
     * for 3 to 1 and finishes on 0, so the screen closes about 3 s after the call.
     */
    private void count() {
        new Thread(new Runnable() {
            public void run() {
                for (int i = 3; i >= 0; i--) {
                    handler.sendMessage(handler.obtainMessage(i));
                    try {
                        Thread.sleep(1000);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }


    /**
     * Clears the cached order id and key so state from an earlier unlock is not reused;
     * createOrder proceeds only while Config.p2_LogId is absent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mACache = ACache.get(this);
        mACache.put("riding_status", "0");
        mACache.remove(Config.p2_LogId);
        mACache.remove("KEY");
    }

    /**
     * Runs after view injection and picks the Bluetooth or network path from the scanned url.
     */
    @AfterViews
    void initUI() {

        ivLeftWheel = findViewById(R.id.iv_left_wheel);
        ivRightWheel = findViewById(R.id.iv_right_wheel);
        ringView = findViewById(R.id.ringview);
        mACache = ACache.get(this);

        userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(LockingActivity.this, "#FFFFFF", true);
        url = getIntent().getStringExtra("url");
        // A url of 10 characters or fewer cannot supply a lock number, so the error text is shown
        // and the countdown starts.
        if (url.length() <= 10) {
            unlockFailed(true, getString(R.string.incorect_scan));
        } else {
            // The lock number is the last 10 characters: for a 25-character url these are indices
            // 15 to 24.
            bluetoothLockNumber = url.substring(url.length() - 10, url.length());
            BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
            // With the adapter on, the Bluetooth path starts at once; otherwise the dialog offers
            // either turning Bluetooth on or a network unlock.
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                initBlueTooth();
            } else {
                showChooseDialog();
            }
        }
    }

    private String url = null;

    private DefaultHttpUIDelegate getUnlockHttpDelegate(Handler handler, String lockNum) {
        return getHttpUIDelegate();
    }


    /**
     * Network unlock; it runs at most once and never after a Bluetooth order was created or while
     * a Bluetooth link is up.
     */
    private void unLocking(final String url) {
        if (!isCreateOrder && !iscreateNOrder) {
            //网络开锁
            if (!isBConnected) {
                // Setting this before the request blocks connect(), createOrder and the order
                // branches of parseData from then on.
                iscreateNOrder = true;
                if (isBConnected) {
                    disconnect();
                }
                // Drops every pending message, including reconnect timers and polling, so no
                // Bluetooth step runs after the switch.
                handler.removeCallbacksAndMessages(null);
                if (userId == null) {
                    userId = mACache.getAsString("user_id");
                }
                if (url.length() <= 10) {
                    unlockFailed(true, getResources().getString(R.string.incorect_scan));
                }
                final String lockNum = url.substring(url.length() - 10, url.length());
                apiHelper.unlocking(userId, url, getUnlockHttpDelegate(handler, lockNum), "",
                        new ApiCallback<LockModel>() {
                            @Override
                            protected void onApiCallback(HttpResponse response, LockModel data) {
                                if (response.isSuccessful()) {
                                    if (data != null) {
                                        // The server accepted the request, but the lock may not be
                                        // open yet, so status polling through CHECK_LOCK starts.
                                        if (data.code.equals("10000")) {
                                            mACache.put("denumber", lockNum);
                                            handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                                        } else if (data.code.equals("10048")) {
                                            toast(data.codeMsg);
                                            finish();
                                        } else if ("10047".equals(data.code)) {
                                            toast(data.codeMsg);
                                            finish();
                                        } else {
                                            mTvMsg.setText(data.codeMsg);
                                            count();
                                            mTvSkip.setVisibility(View.VISIBLE);
                                        }
                                    }
                                } else {
                                    // An HTTP failure also starts status polling rather than
                                    // failing outright, so the server's lock status decides the
                                    // outcome.
                                    handler.obtainMessage(CHECK_LOCK, lockNum).sendToTarget();
                                }
                            }
                        });
            }
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is consumed, so the screen only closes through the countdown or a dialog.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            //防止返回键
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * 根据Android版本验证蓝牙权限 6.0为位置权限
     * @return
     */
    private boolean checkBlueToothPermission() {
        PackageManager pm = this.getPackageManager();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (pm.checkPermission(Manifest.permission.BLUETOOTH, this.getPackageName()) == PackageManager.PERMISSION_GRANTED
                    && pm.checkPermission(Manifest.permission.BLUETOOTH_ADMIN, this.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        } else {
            if (pm.checkPermission(Manifest.permission.ACCESS_COARSE_LOCATION, this.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Starts the server permission check and service binding, then listens for GATT broadcasts.
     */
    private void initBlueTooth() {
        initBLE();
        //注册广播接受者
        registerReceiver(broadcastReceiver, SampleGattAttributes.makeGattUpdateIntentFilter());
        // Once unlockSuccess has set unlockstate to true, the location permission request is
        // skipped.
        if (unlockstate == null || !unlockstate) {
            refreshDevice();
        }
    }

    /**
     * Set by getMac; connect passes it to the service only when StringUtils.checkMac accepts it.
     */
    private String mac = null;

    /**
     * 车锁编号（url末10位）
     */
    private String bluetoothLockNumber = null;
    private static final int UNLOCK_FAILED_TRUE = 0x0000010;
    /**
     * Counts connect attempts made by RECONNECT, capped at three.
     */
    private int connectTimes = 0;
    private boolean isBConnected = false;
    private static final int RESET = 20;
    /**
     * Once true, a failure calls unlockFailed(true) and shows the failure instead of falling back
     * to network, because an order already exists.
     */
    private boolean isDealingUnlocking = false;//是否在处理蓝牙开锁
    private static final int START_TIME = 21;
    private static final int RECONNECT = 22;
    private static final int REMOVE_ORDER = 26;
    /**
     * Counts getMac retries after HTTP failures, capped at five.
     */
    private int get_mac_times = 0;
    /**
     * At least six bytes are read from it into the unlock and CB0503 commands.
     */
    private byte[] password = null;
    /**
     * Passed to decrypt for every notification and to writeCharacteristic for every command.
     */
    private byte[] key = null;

    /**
     * Marks the Bluetooth unlock as under way and posts START_TIME, whose handler sends the unlock
     * command unless a success reply has already arrived.
     */
    private void unLocking(String mac, boolean isCreateOrder) {
        isDealingUnlocking = true;
        isSuccess=false;
        handler.sendEmptyMessage(START_TIME);
    }

    /**
     * Does nothing once the network unlock has started or a link is up. With no service or a MAC
     * that fails checkMac, it falls back to network before an unlock is under way, and afterwards
     * shows failure only when mac is non-null.
     */
    private void connect(String mac) {
        if (!iscreateNOrder) {
            if (!isBConnected) {
                BluetoothLeService mBluetoothLeService = App.getInstance().getBluetoothLeService();
                if (mBluetoothLeService != null && StringUtils.checkMac(mac)) {
                    mBluetoothLeService.connect(mac);
                } else {
                    if (!isDealingUnlocking) {
                        unlockFailed();//改用网络开锁
                    } else {
                        if (mac != null) {
                            unlockFailed(true);
                        }
                    }
                }
            }
        }
    }

    private void disconnect() {
        BluetoothLeService mBluetoothLeService = App.getInstance().getBluetoothLeService();
        // The service is told to disconnect only while this screen has a link up.
        if (mBluetoothLeService != null && isBConnected) {
            mBluetoothLeService.disconnect();
        }
    }

    /**
     * The permission request and the binding proceed independently; connect reads the service from
     * App when it runs, not when the binding completes.
     */
    private void initBLE() {
        getMacPermission(getIntent().getStringExtra("url"));
        bindService(new Intent(this, BluetoothLeService.class), connection, Context.BIND_AUTO_CREATE);
    }

    private void refreshDevice() {
        // Code 101 is the one permissionSuccess reacts to.
        requestPermission(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, 101);
    }

    /**
     * Requests only the permissions still missing; when all are already granted, no dialog appears
     * and no result callback follows.
     */
    public void requestPermission(String[] permissions, int requestCode) {
        REQUEST_CODE_PERMISSION = requestCode;
        if (!checkPermissions(permissions)) {
            List<String> needPermissions = getDeniedPermissions(permissions);
            ActivityCompat.requestPermissions(this, needPermissions.toArray(new String[needPermissions
                    .size()]), REQUEST_CODE_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[]
            grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Results for any code other than the last requested one are ignored; a denial opens the
        // settings tips dialog.
        if (requestCode == REQUEST_CODE_PERMISSION) {
            if (verifyPermissions(grantResults)) {
                permissionSuccess(REQUEST_CODE_PERMISSION);
            } else {
                permissionFail(REQUEST_CODE_PERMISSION);
                showTipsDialog();
            }
        }
    }

    /**
     * 检测是否所有的权限都已经授权
     */
    private boolean checkPermissions(String[] permissions) {
        // Below API 23 permissions are granted at install time, so this always returns true there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (ContextCompat.checkSelfPermission(this, permission) != PackageManager
                        .PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * 获取权限集中需要申请权限的列表
     *
     * @param permissions
     * @return
     */
    private List<String> getDeniedPermissions(String[] permissions) {
        List<String> needRequestPermissionList = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager
                    .PERMISSION_GRANTED || ActivityCompat.shouldShowRequestPermissionRationale(this,
                    permission)) {
                needRequestPermissionList.add(permission);
            }
        }
        return needRequestPermissionList;
    }

    /**
     * 校验授权结果是否全部通过
     *
     * @param grantResults
     */
    private boolean verifyPermissions(int[] grantResults) {
        for (int grantResult : grantResults) {
            if (grantResult != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * 显示提示对话框
     */
    private void showTipsDialog() {
        MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "确定"}, "提示信息", "当前应用缺少必要权限，该功能暂时无法使用。如若需要，请单击【确" +
                "定】按钮前往设置中心进行权限授权。", new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.btn_canceld:
                        mACache.put("riding_status", "2");
                        finish();
                        break;
                    case R.id.btn_confirmd:
                        startAppSettings();
                        break;
                    default:
                }
            }
        });
        dialog.show();
    }

    //开启蓝牙 dialog
    private void showChooseDialog() {
        // "Not use" starts the network unlock; confirm starts the Bluetooth path, and
        // onServiceConnected then asks to turn the adapter on.
        MyCustomDialog mDialog = new MyCustomDialog(LockingActivity.this, new String[]{getString(R.string.not_use), "确定"}, getString(R.string
                .open_bluetooth), getString(R.string.bluetooth_require), new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.btn_canceld:
                        unLocking(getIntent().getStringExtra("url"));
                        break;
                    case R.id.btn_confirmd:
                        initBlueTooth();
                        break;
                    default:
                        break;
                }
            }
        });
        mDialog.show();
    }

    /**
     * 启动应用的设置
     */
    private void startAppSettings() {
        // Opens this app's details page in system settings, using a package: uri built from the
        // app's package name.
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.parse("package:" + getPackageName());
        intent.setData(uri);
        startActivity(intent);
    }

    /**
     * 授权成功的回调
     *
     * @param requestCode
     */
    public void permissionSuccess(int requestCode) {
        // Only the location request (101) leads to the permission check; its result is not used
        // here.
        if (requestCode == 101) {
            checkBlueToothPermission();
        }
    }

    /**
     * 授权失败回调
     *
     * @param requestCode
     */
    public void permissionFail(int requestCode) {
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Code 1 is the enable-Bluetooth request made in onServiceConnected; a refusal shows the
        // tips dialog.
        if (requestCode == 1) {//蓝牙设置 返回值
            if (resultCode == RESULT_OK) {
                handler.sendEmptyMessage(RECONNECT);
            } else if (resultCode == RESULT_CANCELED) {
                showTipsDialog();
            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pending messages are dropped first, so no queued step runs against a finishing activity.
        handler.removeCallbacksAndMessages(null);
        try {
            if (broadcastReceiver != null) {
                unregisterReceiver(broadcastReceiver);
                broadcastReceiver = null;
            }
        } catch (IllegalArgumentException e) {
        }
        ivLeftWheel.clearAnimation();
        ivRightWheel.clearAnimation();
        try {
            if (connection != null) {
                unbindService(connection);
            }
        } catch (IllegalArgumentException e) {
            Log.e("mtag", logPath + e.getMessage());
        }
        //本地无订单号或未开锁成功时，断开蓝牙连接
        if (mACache.getAsString(Config.p2_LogId) == null) {
            disconnect();
        } else {
            if (!unlockNB) {
                disconnect();
            }
        }
    }

    /**
     * Accepts an advertisement when RSSI is at least -75 and the record that adv_report_parse
     * returns for 0xFF starts with 0x01, 0x02. For example -80 is rejected and -70 passes on to
     * the record check.
     */
    private boolean parseAdvData(int rssi, byte[] scanRecord) {
        if (rssi >= -75) {
            final byte[] data = ParseLeAdvData.adv_report_parse((short) 0xFF, scanRecord);
            if (data != null && data.length >= 2 && data[0] == 0x01 && data[1] == 0x02) {
                return true;
            }
        }
        return false;
    }

    /**
     * Asks the server whether this user may unlock by Bluetooth: success sends GET_MAC, and any
     * other outcome, including a null response or null data, sends INTERNET_UNLOCK.
     */
    private void getMacPermission(String url) {
        apiHelper.getBlueToothPermission(userId, url, getHttpUIDelegate(), "",
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if (response == null) {
                            handler.sendEmptyMessage(INTERNET_UNLOCK);
                        } else {//初步成功
                            if (response.isSuccessful()) {
                                if (data == null) {
                                    handler.sendEmptyMessage(INTERNET_UNLOCK);
                                } else if ("10000".equals(data.code)) {
                                    handler.sendEmptyMessage(GET_MAC);
                                } else {
                                    handler.sendEmptyMessage(INTERNET_UNLOCK);
                                }
                            } else {
                                handler.sendEmptyMessage(INTERNET_UNLOCK);
                            }
                        }
                    }
                });
    }

    //服务器请求地址key
    private void getMac() {
        apiHelper.getMac(userId, bluetoothLockNumber, getHttpUIDelegate(), "",
                new ApiCallback<MacModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, MacModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {//初步成功
                            if (data != null) {
                                if ("10000".equals(data.code)) {
                                    mac = data.getData().getMacaddress();
                                    password = data.getData().getPass();
                                    key = data.getData().getKey();
                                    handler.sendEmptyMessage(RECONNECT);
                                } else {
                                    unlockFailed();
                                }
                            }
                        } else {
                            if (get_mac_times < 5) {
                                handler.sendEmptyMessage(GET_MAC);
                                get_mac_times++;
                            } else {
                                get_mac_times = 0;
                                unlockFailed();
                            }
                        }
                    }
                });
    }

    /**
     * Creates the Bluetooth order once; isCreateOrder is set before the request, so repeated
     * 050F0101 replies cannot create a second order.
     */
    private void createOrder() {
        if (!isCreateOrder) {
            if (!iscreateNOrder) {
                if (mACache.getAsString(Config.p2_LogId) == null) {
                    isCreateOrder = true;
                    apiHelper.createBluetoothOrder(userId, bluetoothLockNumber, getHttpUIDelegate(), "",
                            new ApiCallback<BOderModel>() {
                                @Override
                                protected void onApiCallback(HttpResponse response, BOderModel data) {
                                    super.onApiCallback(response, data);
                                    if (response.isSuccessful()) {//初步成功
                                        if ("10000".equals(data.code)) {
                                            // orderNumber is assigned only once, and the order id
                                            // and lock number are cached as soon as it is known.
                                            if (orderNumber == null) {
                                                orderNumber = data.getData().getData();
                                                mACache.put(Config.p2_LogId, orderNumber);
                                                //已取得订单号的话，就把车锁编号跟订单号存入本地，用于骑行中页面用
                                                mACache.put("denumber", bluetoothLockNumber);
                                                mACache.put("KEY", key);
                                                if (orderNumber != null) {
                                                    // With the link up, the unlock command is sent at
                                                    // once; otherwise unLocking posts START_TIME, which
                                                    // sends it.
                                                    if (isBConnected) {
                                                        unlock(password, key);
                                                    } else {
                                                        unLocking(mac, true);
                                                    }
                                                } else {
                                                    unlockFailed(true);//订单号为空
                                                }
                                            } else {
                                                Log.e("mtag", logPath + "order Number !=null ,有生成过一个订单");
                                            }
                                        } else {
                                            unlockFailed(true);//服务器返回订单号请求失败
                                        }
                                    } else {
                                        unlockFailed(true);//服务器请求失败
                                    }
                                }
                            });
                }
            }
        }
    }

    /**
     * Reports the unlock to the server; only a 10000 reply leads to UNLOCK_SUCCESS and the success
     * screen, anything else to the failure and the countdown.
     */
    private void updateOrder() {
        if (orderNumber != null) {
            apiHelper.updateBluetoothOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "",
                    new ApiCallback<BaseDTOModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {//初步成功
                                if ("10000".equals(data.code)) {
                                    handler.sendEmptyMessage(UNLOCK_SUCCESS);
                                } else {
                                    unlockFailed(true, data.codeMsg);
                                }
                            } else {
                                unlockFailed(true);
                            }
                        }
                    });
        }
    }

    /**
     * Sent after the lock reports a 0508 reply other than 05080101; the reply is not acted on.
     */
    private void finishOrder() {
        apiHelper.finishOrder(userId, orderNumber, bluetoothLockNumber, getHttpUIDelegate(), "",
                new ApiCallback<BaseDTOModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful()) {//初步成功
                            if ("10000".equals(data.code)) {

                            }
                        }
                    }
                });
    }

    /**
     * Shows success, records the lock number and posts the event; unlockstate = true stops
     * initBlueTooth from asking for permission again.
     */
    private void unlockSuccess() {
        mTvMsg.setText("开锁成功");
        unlockstate = true;
        mACache.put("denumber", bluetoothLockNumber);
        EventUtil.post(UNLOCKING_SUCCESS);
        count();
        mTvSkip.setVisibility(View.VISIBLE);
        ringView.setVisibility(View.GONE);
        wheelRotation();
    }

    /**
     * 蓝牙开锁不可行时改用网络开锁
     */
    private void unlockFailed() {
        handler.removeCallbacksAndMessages(null);
        if (!isCreateOrder && !iscreateNOrder && !isBConnected) {
            unLocking(url);
        }
    }

    /**
     * Sends the token request encrypted with key. Without a service or key, it shows failure if an
     * unlock is under way and otherwise falls back to network.
     */
    public void getToken(byte[] key) {
        BluetoothLeService mBluetoothLeService = App.getInstance().getBluetoothLeService();
        if (mBluetoothLeService != null && key != null) {
            mBluetoothLeService.writeCharacteristic(tokenRequest, key);
        } else if (isDealingUnlocking) {
            unlockFailed(true);
        } else {
            unlockFailed();
        }
    }

    /**
     * Every step of both paths runs as a message here, on the thread that built the activity, so
     * the flags are only changed on that thread.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case UNLOCK_SUCCESS:
                    unlockNB = true;
                    unlockSuccess();
                    break;
                case UPDATE_B_ORDER:
                    updateOrder();
                    break;
                case CHECK_BN_PERMISSION:
                    getMacPermission(url);
                    break;
                case CREATE_B_ORDER:
                    createOrder();
                    break;
                case CHECK_SERVICE:
                    if (!isfind) {
                        connect(mac);
                    }
                    break;
                case GET_TOKEN:
                    getToken(key);
                    break;
                case B_LOCK_STATE:
                    getLockState(key);
                    break;
                case GET_MAC:
                    getMac();
                    break;
                case 0:// 0secods
                    finish();
                    break;
                // Retries a status check after an HTTP failure, unless a poll has already found
                // the lock open.
                case CHECK_LOCK_NORESPONSE:
                    if (isunlock == null || !isunlock) {
                        String denumber = (String) msg.obj;
                        checkLockStatus(denumber);
                    }
                    break;
                // Polls status and reschedules itself every CHECK_DELAY: check_times 0 to 13 gives
                // 14 polls, after which the failure text and the dialog are shown.
                case CHECK_LOCK://多次校验 解决延迟问题
                    if (isunlock == null || !isunlock) {
                        if (check_times < 14) {
                            isResponseClosed = true;
                            String denumber = (String) msg.obj;
                            checkLockStatus(denumber);
                            Message mes = handler.obtainMessage();
                            mes.what = CHECK_LOCK;
                            mes.obj = msg.obj;
                            handler.sendMessageDelayed(mes, CHECK_DELAY);
                            check_times++;
                        } else {
                            mTvMsg.setText(getString(R.string.unlock_failed));
                            if (!isShownDialog) {
                                showChooseDialog(getString(R.string.unlock_failed_not_sure));
                                isShownDialog = true;
                            }
                            mTvSkip.setVisibility(View.VISIBLE);
                        }
                    }
                    break;
                case UNLOCK_FAILED_TRUE:
                    unlockFailed(true);
                    break;
                // The first RESET sends the reset command. A second one drops the cached order id
                // and shows the failure.
                case RESET:
                    if (!isReseted) {
                        isReseted = true;
                        reset(key);
                    } else {
                        sendEmptyMessage(REMOVE_ORDER);//开锁失败 移除订单
                        unlockFailed(true);
                    }
                    break;
                case START_TIME:
                    if (!isUnlockSuccess) {
                        unlock(password, key);
                    }
                    break;
                // While disconnected and under three attempts, it connects and re-checks in 3 s.
                // When the re-check finds the link up, the flow goes on; with the attempts spent
                // and still disconnected, the failure branch runs.
                case RECONNECT:
                    if (!isBConnected && (connectTimes < 3)) {
                        connectTimes++;
                        connect(mac);
                        handler.sendEmptyMessageDelayed(RECONNECT, RECHECK);
                    } else if (!isBConnected) {
                        if (isDealingUnlocking) {
                            unlockFailed(true);
                        } else {
                            unlockFailed();
                        }
                    }
                    break;
                case B_LOCK_SUCCESS:
                    finishOrder();
                    break;
                case REMOVE_ORDER:
                    if (mACache.getAsString(Config.p2_LogId) != null) {
                        Log.d("mtag", logPath + "移除蓝牙订单号");
                        mACache.remove(Config.p2_LogId);
                    }
                    break;
                case INTERNET_UNLOCK:
                    unlockFailed();
                    break;
                // Countdown codes 3 to 1 from count() land here.
                default:
                    mTvSkip.setText(msg.what + "秒后自动跳转");
                    break;
            }
        }
    };


    private boolean isSuccess = false;
    /**
     * The most recent command block written to the lock.
     */
    byte[] sendDataBytes = null;
    /**
     * Null until unlockSuccess sets it to true.
     */
    private Boolean unlockstate = null;

    /**
     * Order id from createOrder, later used by updateOrder and finishOrder and cached in the 0502
     * success branch.
     */
    private String orderNumber = null;

    private boolean isScanning = false;

    /**
     * Decrypts the first 16 bytes of a notification with key and branches on the upper-case hex
     * prefix of the plaintext; each branch posts the next step to the Handler.
     */
    private void parseData(String bleData, byte[] key) {
        byte[] bleDataBytes = HexUtils.hexStringToBytes(bleData);
        byte[] block = new byte[16];
        //截取数组前16位
        System.arraycopy(bleDataBytes, 0, block, 0, 16);
        byte[] b = BluetoothLeService.decrypt(block, key);
        String s = HexUtils.bytesToHexString(b).toUpperCase();

        // Token reply: bytes 3 to 6 become the token. For a plaintext starting 06 02 xx A B C D,
        // token = {A, B, C, D}, and the lock state query follows.
        if (s.startsWith("0602")) {
            if (b != null && b.length == 16) {
                token = new byte[4];
                if (b[0] == 0x6 && b[1] == 0x2) {
                    token[0] = b[3];
                    token[1] = b[4];
                    token[2] = b[5];
                    token[3] = b[6];
                    handler.sendEmptyMessage(B_LOCK_STATE);
                }
            }
        } else if (s.startsWith("0202")) {
            if (s.startsWith("020201ff")) {

            } else {
                s.substring(6, 8);
            }
        } else if (s.startsWith("0502")) {
            if (s.startsWith("05020101")) {
                handler.sendEmptyMessage(RESET);
            } else {//蓝牙开锁成功
                isUnlockSuccess = true;
                if (!iscreateNOrder) {
                    mACache.put(Config.p2_LogId, orderNumber);
                    mACache.put("denumber", bluetoothLockNumber);
                    mACache.put("KEY", key);
                    mACache.put("MAC", mac);
                    handler.sendEmptyMessage(UPDATE_B_ORDER);
                }
            }
        } else if (s.startsWith("050F")) {
            if (s.startsWith("050F0101")) {
                if (isCreateOrder && !iscreateNOrder && isDealingUnlocking) {//开锁命令
                    handler.sendEmptyMessage(START_TIME);
                } else if (!isCreateOrder && !iscreateNOrder) {
                    handler.sendEmptyMessage(CREATE_B_ORDER);
                } else if (iscreateNOrder) {
                    Log.d("mtag", logPath + "检测到网络开锁暂未成功");
                }
            } else {
                if (!iscreateNOrder) {
                    unlockFailed(true, getString(R.string.is_open));
                }
            }
        } else if (s.startsWith("050D")) {
            if (s.startsWith("050D0101")) {
                handler.sendEmptyMessage(REMOVE_ORDER);
            } else
                handler.sendEmptyMessage(START_TIME);
        } else if (s.startsWith("0508")) {//车锁
            if (s.startsWith("05080101")) {
            } else {//关锁后结束订单
                handler.sendEmptyMessage(B_LOCK_SUCCESS);
            }
        } else if (s.startsWith("0505")) {//车锁动作
            if (s.startsWith("05050101")) {
            }
        } else if (s.startsWith("CB0503")) {//获取动态请求
            App.getInstance().getBluetoothLeService().writeCharacteristic(
                            new byte[]{5, 4, 6, password[0], password[1], password[2], password[3], password[4], password[5], token[0], token[1], token[2],
                                    token[3], 0, 0, 0}, key);
        }
    }

    /**
     * 发送蓝牙开锁指令
     *
     * @param password 解锁密码
     * @param key   加密密钥
     */
    private void unlock(byte[] password, byte[] key) {
        if (password != null && key != null) {
            BluetoothLeService mBluetoothLeService = App.getInstance().getBluetoothLeService();
            if (mBluetoothLeService != null) {
                sendDataBytes = new byte[]{0x05, 0x01, 0x06, password[0], password[1], password[2], password[3], password[4], password[5], this.token[0], this.token[1], this.token[2],
                        this.token[3], 0, 0, 0};
                mBluetoothLeService.writeCharacteristic(sendDataBytes, key);
                return;
            }
            unlockFailed(true);
        }
    }

    /**
     * Builds the 16-byte state query: four header bytes, the four token bytes and eight zeros.
     * Without a key or service it shows failure if an unlock is under way and otherwise falls back
     * to network.
     */
    private void getLockState(byte[] key) {
        if (key != null) {
            BluetoothLeService mBluetoothLeService = App.getInstance().getBluetoothLeService();
            if (mBluetoothLeService != null) {
                sendDataBytes = new byte[]{0x05, 0x0e, 0x01, 0x01, this.token[0], this.token[1], this.token[2],
                        this.token[3], 0, 0, 0, 0, 0, 0, 0, 0};
                mBluetoothLeService.writeCharacteristic(sendDataBytes, key);
                return;
            }
        }
        if (isDealingUnlocking) {
            unlockFailed(true);
        } else {
            unlockFailed();
        }
    }

    /**
     * Same layout as the state query, with a different second byte; a null key sends nothing.
     */
    private void reset(byte[] key) {
        if (key != null) {
            sendDataBytes = new byte[]{0x05, 0x0c, 0x01, 0x01, token[0], token[1], token[2],
                    token[3], 0, 0, 0, 0, 0, 0, 0, 0};
            App.getInstance().getBluetoothLeService().writeCharacteristic(sendDataBytes, key);
        }
    }

    /**
     * Starts the progressbar_rotate animation on both wheel images; it returns early when either
     * is missing.
     */
    private void wheelRotation() {
        if (ivLeftWheel == null || ivRightWheel == null) {
            return;
        }
        ivLeftWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                .progressbar_rotate));
        ivRightWheel.startAnimation(AnimationUtils.loadAnimation(getApplicationContext(), R.anim
                .progressbar_rotate));
    }
}
