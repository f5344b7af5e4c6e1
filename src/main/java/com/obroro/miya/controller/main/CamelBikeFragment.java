/*
 * Runs the home map screen of a bike-sharing client. It tracks the user on an AMap map, fetches
 * nearby bikes from the server around a chosen start point, plans a walking route to a tapped
 * bike, and manages the reserved, riding and ride-finished states. Location fixes, camera moves,
 * marker taps, route results and the countdown end arrive through the listener interfaces the
 * class implements; lock, riding and position-selection updates arrive as EventBus events on the
 * main thread. The screen state is split between in-memory flags (isRiding, isRoute, isRefresh,
 * isGettingBike, isChecking) and the ACache keys "riding_status", "book_flag", "user_id" and
 * "access_token". onCreateView must run before the other callbacks, because it builds the map,
 * location task and route search they all use.
 */
package com.obroro.miya.controller.main;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.iwgang.countdownview.CountdownView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.CoordinateConverter;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptor;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.CameraPosition;
import com.amap.api.maps.model.Circle;
import com.amap.api.maps.model.CircleOptions;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.route.BusRouteResult;
import com.amap.api.services.route.DriveRouteResult;
import com.amap.api.services.route.RideRouteResult;
import com.amap.api.services.route.RouteSearch;
import com.amap.api.services.route.WalkPath;
import com.amap.api.services.route.WalkRouteResult;
import com.obroro.miya.Config;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseFragment;
import com.obroro.miya.controller.callcenter.BugSubmitActivity_;
import com.obroro.miya.controller.callcenter.IllegallyParkActivity_;
import com.obroro.miya.controller.callcenter.UnlockingActivity_;
import com.obroro.miya.controller.callcenter.UserServiceActivity_;
import com.obroro.miya.controller.lock.RideFinishActivity_;
import com.obroro.miya.controller.lock.TimerService;
import com.obroro.miya.controller.login.LoginActivity_;
import com.obroro.miya.controller.map.BikeManager;
import com.obroro.miya.controller.map.CustomAlertDialog;
import com.obroro.miya.controller.map.LocationTask;
import com.obroro.miya.controller.map.MyCustomDialog;
import com.obroro.miya.controller.map.OnLocationGetListener;
import com.obroro.miya.controller.map.RegeocodeTask;
import com.obroro.miya.controller.map.SensorEventHelper;
import com.obroro.miya.controller.map.ServiceDialog;
import com.obroro.miya.controller.map.WalkRouteOverlay;
import com.obroro.miya.controller.my.DepositActivity_;
import com.obroro.miya.controller.my.IdentityVerifyActivity_;
import com.obroro.miya.controller.wallet.RechargeActivity_;
import com.obroro.miya.controller.wallet.RefundActivity_;
import com.obroro.miya.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.model.Bike;
import com.obroro.miya.model.BookRoute;
import com.obroro.miya.model.CheckReserveModel;
import com.obroro.miya.model.NearbyBikeModel;
import com.obroro.miya.model.PositionEntity;
import com.obroro.miya.model.PositionItem;
import com.obroro.miya.model.ReserveModel;
import com.obroro.miya.model.RidingModel;
import com.obroro.miya.model.UserStatusModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.AMapUtil;
import com.obroro.miya.util.EventUtil;
import com.obroro.miya.util.GCJ2WGS;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/*
* 首页地图：定位、显示附近单车、步行路线、预约与骑行状态
*/
public class CamelBikeFragment extends BaseFragment implements View.OnClickListener, OnLocationGetListener, AMap.OnMapLoadedListener,
        AMap.OnCameraChangeListener, AMap.OnMarkerClickListener, RouteSearch.OnRouteSearchListener, CountdownView.OnCountdownEndListener {

    /**
     * Distance in metres. onCameraChangeFinish triggers a refresh only when the camera has
     * travelled more than three times this value, that is more than 300 m.
     */
    private static final float DISTANCE_MOVE = 100;
    private static final String TAG = "CamelBikeFragment";
    /**
     * 地图对象
     */
    private AMap mAmap;
    /**
     * 地图控件
     */
    private MapView mMapView;
    /**
     * 定位对象
     */
    private LocationTask mLocationTask;
    /**
     * 我的位置
     */
    private LatLng myPosition;
    /**
     * 终点坐标(反地理编码)
     */
    private LatLng mEndPosition;
    /**
     * 加载对话框
     */
    private CustomAlertDialog customAlertDialog;
    /**
     * Set on the first location fix while not riding. Only that fix creates the location marker,
     * centres the camera and fetches bikes; later fixes just move the marker.
     */
    private boolean mFirst = false;
    /**
     * Zoom level used every time the camera is recentred on my position or on the start position.
     */
    private static final int ZOOM = 15;
    private WalkRouteOverlay walkRouteOverlay;
    /**
     * 步行规划结果
     */
    private WalkRouteResult mWalkRouteResult;
    /*路线*/
    private RouteSearch mRouteSearch;
    /**
     * True while a walking route is drawn. While it is set, addMarkersToMap and
     * onCameraChangeFinish do nothing and the first location fix leaves the camera where it is.
     */
    private boolean isRoute = false;
    /**
     * In-memory riding flag, set from unlock events, riding-info events and the server ride check.
     * While it is true, refresh, recentring, marker taps and the back key behave differently or
     * are refused.
     */
    private boolean isRiding = false;
    public static int flag = 1;
    /**
     * getRideError compares String events against this value; only a matching event ends the
     * riding display with an error toast.
     */
    public static String RIDE_FINISH = "ride_finish";
    /**
     * 反地理编码任务
     */
    private RegeocodeTask mRegeocodeTask;
    public static final int SHOW = 1;
    public static final int HIDE = 2;
    /**
     * 地址
     */
    private TextView mTvAddress;
    /**
     * 距离
     */
    private TextView mTvDistance;
    /**
     * 时间
     */
    private TextView mTvTime;
    /**
     * 预约单车按钮
     */
    private Button mBtnReserve;

    /**
     * 登录按钮
     */
    private Button mBtnLogin;
    /**
     * 底部的布局
     */
    private LinearLayout mLayPop;
    /**
     * 预约单车
     */
    private TextView mTvReserveBike;
    /**
     * 刷新
     */
    private ImageView mIvRefresh;
    private ImageView mIvMyPosition;
    private ImageView mIvService;
    /**
     * 扫描二维码
     */
    private LinearLayout mLayScan;
    /**
     * 倒计时
     */
    private CountdownView mCvCountdownView;
    private LinearLayout mLayReserve;
    private LinearLayout mLayCountDown;
    /**
     * 服务对话框
     */
    private ServiceDialog dialog;

    /**
     * Host activity cast in onAttach. onLocationGet sends it the address text of every fix.
     */
    private OnFragmentListener mCallback;
    private View view;

    //自定义的图标相关
    private Marker mLocMarker;
    private SensorEventHelper mSensorHelper;
    private Circle mCircle;
    /**
     * Title shared by the my-location marker and the riding marker.
     */
    public static final String LOCATION_MARKER_FLAG = "mylocation";     //自定义图标flag
    /**
     * Radius in metres, used both for the circle drawn around the bike search point and for the
     * limited search passed to BikeManager.addBike.
     */
    private static final double RADIUS = 1000.00;         //自定义显示inCircle的范围

    /**
     * An alpha of 180 out of 255 keeps the circle outline mostly opaque, while the fill's alpha of
     * 10 leaves it nearly transparent.
     */
    private static final int STROKE_COLOR = Color.argb(180, 3, 145, 255);
    private static final int FILL_COLOR = Color.argb(10, 0, 0, 180);
    private ACache mAcache;

    private static final int GO_TO_RIDE_FINISH = 1;
    private BikeManager mBikeManager;
    private Marker mRideMarker;
    /**
     * Title of the start marker that addMarkersToMap pins to the centre of the map view.
     */
    public static final String START_POSITION_MARKER_FLAG = "startposition";     //自定义图标flag
    private Marker mPositionMark;
    /**
     * Last bike list from the server, with every position already converted by gps84_To_Gcj02
     * before it reaches BikeManager.
     */
    private ArrayList<Bike> gdList;
    private TextView mTvRideCost;
    private TextView mTvRideTime;
    private TextView mTvRideSave;
    private TextView mTvRideDis;
    private String logPath = "CamelBikeFragment   ";
    /**
     * True while the refresh icon spins. startRefresh won't begin a second refresh while it is
     * set, and stopRefresh clears it on any camera change or bike response.
     */
    private boolean isRefresh = false;
    private boolean isGettingBike = false;
    /**
     * refreshClicked and isCameraChange record what started a fetch, so toastNoBike shows the
     * no-bike toast only once per refresh click or camera move.
     */
    private boolean refreshClicked = false;
    private boolean isCameraChange = false;
    /**
     * Lets the first camera move of 300 m or less still fetch bikes, with no radius limit. After
     * that, only longer moves or refreshes fetch.
     */
    private boolean firstChange = true;
    /**
     * Keeps TimerService from being started twice. stopService clears it, so the next unlock event
     * starts the service again.
     */
    private boolean timerconnect = false;
    /**
     * Time of the last back press that showed the exit hint. A second press within 2000 ms
     * finishes the activity.
     */
    long exitTime = 0;
    TextView tvAddress = null;
    /**
     * 扫描到的车号
     */
    String scannedBikeNo = null;
    private LinearLayout mLayRiding;
    private TextView mTvRideBike;
    private LatLng mStartPosition;
    private MyCustomDialog mDialog;
    /**
     * Reset to 0 in onResume whenever a ride log id is cached under Config.p2_LogId.
     */
    private int ridingInfo0 = 0;
    /**
     * Set when a ride ends. It lets a later unlock event or a repeated refresh fetch bikes around
     * the start point again; startRefresh clears it after using it.
     */
    private boolean hasFinishedRide = false;
    /**
     * True while a getRiding request is outstanding, so onResume, the scan button and startRefresh
     * don't send another one. The callback clears it before looking at the response.
     */
    private boolean isChecking = false;
    /**
     * Address of the latest location fix. It is copied into the route panel when a bike is
     * reserved.
     */
    String address = null;

    /**
     * Inflates the view and builds the map, location task, reverse-geocode task and route search
     * only once per fragment instance; later calls return the same view object. The cached view is
     * detached from any old parent first, because Android throws IllegalStateException when a View
     * that already has a parent is added to another container.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        LayoutInflater layoutInflater = getLayoutInflater(savedInstanceState);
        if (view == null) {
            view = layoutInflater.inflate(R.layout.layout_camelbike, container, false);
            mAcache = ACache.get(getActivity());
            initLocation();
            initMap(savedInstanceState);
            mRegeocodeTask = new RegeocodeTask(getActivity());
            mRouteSearch = new RouteSearch(getActivity());
            mRouteSearch.setRouteSearchListener(this);
        }
        ViewGroup parent = (ViewGroup) view.getParent();
        if (parent != null) {
            parent.removeView(view);
        }
        return view;
    }

    /**
     * Passes the saved state to MapView.onCreate before the map is used. Gestures and listeners
     * are set up only while mAmap is null. It then registers the sensor helper, creates
     * BikeManager on this map, wires the buttons, and builds the service dialog, route panel and
     * riding panel, so view must already be inflated.
     */
    private void initMap(Bundle savedInstanceState) {
        mMapView = view.findViewById(R.id.map);
        mMapView.onCreate(savedInstanceState);
        if (mAmap == null) {
            mAmap = mMapView.getMap();
            //禁止倾斜
            mAmap.getUiSettings().setTiltGesturesEnabled(false);
            //禁止缩放图标
            mAmap.getUiSettings().setZoomControlsEnabled(false);
            //禁止旋转
            mAmap.getUiSettings().setRotateGesturesEnabled(false);
            // These listeners drive onMapLoaded, onCameraChange and onCameraChangeFinish, and
            // onMarkerClick.
            mAmap.setOnMapLoadedListener(this);
            mAmap.setOnCameraChangeListener(this);
            mAmap.setOnMarkerClickListener(this);
        }
        // 自定义系统定位蓝点
        mSensorHelper = new SensorEventHelper(getActivity());
        if (mSensorHelper != null) {
            mSensorHelper.registerSensorListener();
        }
        if (mBikeManager == null) {
            mBikeManager = new BikeManager(mAmap);
        }
        mIvMyPosition = view.findViewById(R.id.iv_my_position);
        mIvRefresh = view.findViewById(R.id.iv_refresh);
        mIvService = view.findViewById(R.id.iv_service);
        mLayScan = view.findViewById(R.id.layout_scancode);
        mCvCountdownView = view.findViewById(R.id.tv_countDown);
        // When the reservation countdown reaches zero, onEnd runs and drops the cached
        // reservation.
        mCvCountdownView.setOnCountdownEndListener(this);
        mIvService.setOnClickListener(this);
        mLayScan.setOnClickListener(this);
        mIvRefresh.setOnClickListener(this);
        mIvMyPosition.setOnClickListener(this);
        initDialog();
        initPop();
        initRiding();
    }

    /**
     * Only looks up the riding panel views; showRiding fills them in and shows the panel.
     */
    private void initRiding() {
        mLayRiding = view.findViewById(R.id.layout_riding);
        mTvRideCost = view.findViewById(R.id.tv_ride_cost);
        mTvRideTime = view.findViewById(R.id.tv_ride_time);
        mTvRideSave = view.findViewById(R.id.tv_ride_save);
        mTvRideDis = view.findViewById(R.id.tv_ride_dis);
        mTvRideBike = view.findViewById(R.id.tv_ride_no);

    }

    /**
     * Looks up the bottom route panel. mTvAddress and tvAddress both point to the same view id,
     * R.id.tv_address.
     */
    private void initPop() {
        mLayPop = view.findViewById(R.id.layout_pop);
        mTvAddress = view.findViewById(R.id.tv_address);
        mTvDistance = view.findViewById(R.id.tv_distance);
        mTvTime = view.findViewById(R.id.tv_time);
        mTvReserveBike = view.findViewById(R.id.tv_reserve_bike);
        mLayReserve = view.findViewById(R.id.layout_reserve);
        mLayCountDown = view.findViewById(R.id.layout_count_down);
        mBtnReserve = view.findViewById(R.id.btn_reserve);
        tvAddress = view.findViewById(R.id.tv_address);
        mBtnLogin = view.findViewById(R.id.btn_login);
        mBtnLogin.setOnClickListener(this);
        mBtnReserve.setOnClickListener(this);
        view.findViewById(R.id.btn_cancel_book).setOnClickListener(this);
    }

    /**
     * Each entry of the service dialog opens its own activity. Trouble and illegal-parking reports
     * open only once myPosition is known and carry its latitude and longitude; before the first
     * location fix, tapping them does nothing.
     */
    private void initDialog() {
        dialog = new ServiceDialog(getActivity(), new ServiceDialog.OnClickDialogListener() {
            @Override
            public void back(View v) {
                switch (v.getId()) {
                    case R.id.layout_unlocking:
                        startActivity(new Intent(getActivity(), UnlockingActivity_.class));
                        break;
                    case R.id.layout_trouble:
                        if (myPosition != null) {
                            Intent intent = new Intent(getActivity(), BugSubmitActivity_.class);
                            intent.putExtra("latitude", myPosition.latitude);
                            intent.putExtra("longitude", myPosition.longitude);
                            startActivity(intent);
                        }
                        break;
                    case R.id.layout_illegally_park:
                        if (myPosition != null) {
                            Intent intent = new Intent(getActivity(), IllegallyParkActivity_.class);
                            intent.putExtra("latitude", myPosition.latitude);
                            intent.putExtra("longitude", myPosition.longitude);
                            startActivity(intent);
                        }
                        break;
                    case R.id.layout_more:
                        startActivity(new Intent(getActivity(), UserServiceActivity_.class));
                        break;
                }
            }
        });
        // Makes the dialog window full width, anchored to the bottom, with no padding and the
        // popWindow animation, so it slides up like a bottom sheet.
        Window window = dialog.getWindow();
        window.setGravity(Gravity.BOTTOM);//设置弹窗的显示位置
        window.setWindowAnimations(R.style.popWindow_animation);
        window.getDecorView().setPadding(0, 0, 0, 0);
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
        window.setAttributes(lp);
        dialog.setCanceledOnTouchOutside(true);
        dialog.setCancelable(true);
    }

    /**
     * Restarts the sensor and location updates that onPause stopped, refreshes the login/reserve
     * buttons and the back-key handler, and checks the ride state with the server when the cache
     * doesn't already say riding or finished. When the user is neither riding nor booked, any
     * route is cleared and the camera recentres on my position.
     */
    @Override
    public void onResume() {
        super.onResume();
        mMapView.onResume();
        showLoginBtn();
        getFocus();
        if (mSensorHelper == null) {
            mSensorHelper = new SensorEventHelper(getActivity());
        }
        mSensorHelper.registerSensorListener();
        mLocationTask.startLocate();
        // A cached ride log id resets ridingInfo0.
        if (mAcache.getAsString(Config.p2_LogId) != null) {
            ridingInfo0 = 0;
        }
        if (checkLogin()) {
            String lockState = mAcache.getAsString("riding_status");
            if (lockState == null || "0".equals(lockState)) {
                if (!isChecking) {
                    checkRideState();
                }
            }
        }
        /*骑行和预约状态下不刷新*/
        if (!isRiding&&!isBook()&&mAmap!=null) {
            // The overlay is removed and isRoute cleared before addMarkersToMap, because that
            // method does nothing while isRoute is true.
            if (mWalkRouteResult!=null) {
                walkRouteOverlay.removeFromMap();
                isRoute=false;
                addMarkersToMap();
            }
            moveToMyPosition();
            cancelRoute();
        }
    }

    /**
     * A missing or empty access token shows the login button in place of the reserve button.
     */
    private void showLoginBtn() {
        String accessToken = mAcache.getAsString("access_token");
        if (TextUtils.isEmpty(accessToken)) {
            mBtnLogin.setVisibility(View.VISIBLE);
            mBtnReserve.setVisibility(View.GONE);
        } else {
            mBtnLogin.setVisibility(View.GONE);
            mBtnReserve.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Makes the root view focusable and requests focus, so its key listener receives the back key.
     * Only ACTION_UP is acted on, and every back-key release returns true, so the event is
     * consumed here.
     */
    private void getFocus() {
        getView().setFocusableInTouchMode(true);
        getView().requestFocus();
        getView().setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        if (isRiding) {
                            // Worked case: a press at t = 0 shows the hint and stores 0; a press
                            // at 1500 ms is within 2000 ms and finishes the activity, while one at
                            // 2500 ms shows the hint again.
                            if (System.currentTimeMillis() - exitTime > 2000) {
                                // 两秒内再按一次才退出
                                toast(getText(R.string.exit_hint).toString());
                                exitTime = System.currentTimeMillis();
                            } else {
                                getActivity().finish();
                            }
                        } else if (isBook()) {
                            if (System.currentTimeMillis() - exitTime > 2000) {
                                // 两秒内再按一次才退出
                                toast(getText(R.string.exit_hint).toString());
                                exitTime = System.currentTimeMillis();
                            } else {
                                getActivity().finish();
                            }
                        } else {
                            //有路线时返回键先清除路线
                            if (mWalkRouteResult != null) {
                                mWalkRouteResult = null;
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                addMarkersToMap();
                                // After a route is cleared with the back key, the camera returns
                                // to the start point rather than to my position.
                                moveToStartPosition();
                                cancelRoute();
                            } else {
                                if (System.currentTimeMillis() - exitTime > 2000) {
                                    // 两秒内再按一次才退出
                                    toast(getText(R.string.exit_hint).toString());
                                    exitTime = System.currentTimeMillis();
                                } else {
                                    getActivity().finish();
                                }
                            }
                        }
                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * getRideError also subscribes to String, so every String posted reaches both methods, and
     * each acts only on its own value. If the user is not riding, "unlocking_success" enters
     * riding: it cancels any booking, removes the route, clears bikes, swaps the location marker
     * and circle for the riding marker, and removes the start marker. If the user is already
     * riding, it leaves riding and refetches bikes after a finished ride.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getLockStatus(String status) {
        if (status.equals("unlocking_success")) {
            if (!isRiding) {
                //开锁成功时取消预约
                if (isBook()) {
                    cancelBook();
                }
                if (mWalkRouteResult != null) {
                    walkRouteOverlay.removeFromMap();
                    isRoute = false;
                }
                mLayPop.clearAnimation();
                mBikeManager.clearBike();
                if (mRideMarker != null) {
                    mRideMarker.setVisible(true);
                }
                if (mLocMarker != null) {
                    mLocMarker.setVisible(false);
                }
                if (mCircle != null) {
                    mCircle.setVisible(false);
                }
                if (mPositionMark != null) {
                    mPositionMark.remove();
                    mPositionMark = null;
                }

                // moveToMyPosition does nothing until the first location fix has set myPosition.
                moveToMyPosition();
                isRiding = true;
            } else {
                isRiding = false;
                if (hasFinishedRide && mStartPosition != null && !isGettingBike) {
                    getNearbyBike(mStartPosition, true);
                }
            }
            mBikeManager.clearBike();
            // Whichever branch ran, the timer service starts at most once until stopService resets
            // timerconnect.
            if (!timerconnect) {
                TimerService.start(getActivity());
                timerconnect = true;
            }
        }
    }

    /**
     * An R5_Status of 1 updates the riding panel and caches "1". Any other value is treated as a
     * finished ride: the timer stops, the log id is removed, bikes are fetched around the start
     * point and the finish screen opens.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRidingInfo(RidingModel.Data data) {
        if (data.getR5_Status() == 1) {
            mAcache.put("riding_status", "1");
            showRiding(data);
            isRiding = true;
        } else {
            //已经结束骑行
            isRiding = false;
            stopService();
            // Caching "2" makes checkRideState skip its own finish handling and sends the next
            // scan tap through checkCanUse.
            mAcache.put("riding_status", "2");
            mAcache.remove(Config.p2_LogId);
            hideRiding();
            hasFinishedRide = true;
            if (mStartPosition != null && !isGettingBike) {
                getNearbyBike(mStartPosition, true);
            }
            // FLAG_ACTIVITY_SINGLE_TOP stops a second finish screen from opening when one is
            // already on top.
            Intent intent = new Intent(getActivity(), RideFinishActivity_.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(intent);
        }
    }

    /**
     * Removing "riding_status" means the next onResume or scan tap asks the server for the ride
     * state again.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void getRideError(String tag) {
        if (!TextUtils.isEmpty(tag) && tag.equals(RIDE_FINISH)) {
            mAcache.remove("riding_status");
            stopService();
            hideRiding();
            toast("骑行异常");
        }
    }

    /**
     * Position-selection events are refused while booked or riding. Otherwise the selected point
     * becomes the start point, the route and panel are cleared, the camera moves there, and bikes
     * within RADIUS are fetched unless a fetch is already running.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onSelectItem(PositionItem item) {
        if (isBook()) {
            toast("已有预约单车");
        } else if (isRiding) {
            toast("骑行中");
        } else if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
                isRoute = false;
                addMarkersToMap();
            }
            mStartPosition = new LatLng(item.getLatitude(), item.getLongitude());
            moveToStartPosition();
            cancelRoute();
            if (!isGettingBike) {
                getNearbyBike(mStartPosition, true);
            }
        }
    }

    /**
     * Each value gets a fixed suffix, so a distance of 1.2 shows as "1.2千米"; showing the panel is
     * left to this method.
     */
    private void showRiding(RidingModel.Data data) {
        mTvRideDis.setText(data.getR1_Distance() + "千米");
        mTvRideTime.setText(data.getR2_RideTime() + "分");
        mTvRideCost.setText(data.getR3_RideCost() + "元");
        mTvRideSave.setText(data.getR4_Save() + "克");
        mTvRideBike.setText(data.getR6_BikeNo());
        mLayRiding.setVisibility(View.VISIBLE);
    }

    /**
     * 骑行结束后隐藏骑行信息，恢复起点标记和定位蓝点
     */
    private void hideRiding() {
        isRiding = false;
        mLayRiding.setVisibility(View.GONE);
        if (mPositionMark != null) {
            mPositionMark.setVisible(true);
        } else {
            addMarkersToMap();
        }
        // If mRideMarker is null the NullPointerException skips all three lines; if only
        // mLocMarker is null, the ride marker is still hidden but the circle stays as it was.
        try {
            mRideMarker.setVisible(false);
            mLocMarker.setVisible(true);
            mCircle.setVisible(true);
        } catch (NullPointerException e) {
            //说明骑行前没有自定义蓝点
        }

    }

    /**
     * Stops TimerService both through its own stop helper and through Context.stopService, and
     * clears timerconnect so the next unlock event starts it again.
     */
    public void stopService() {
        timerconnect = false;
        TimerService.stop(getActivity());
        Intent intent = new Intent(getActivity(), TimerService.class);
        getActivity().stopService(intent);
    }

    /**
     * Does nothing when no user_id is cached. Otherwise it sets isGettingBike until the response
     * arrives, sends the converted start point, and adds the returned bikes either limited to
     * RADIUS around start or all of them.
     */
    private void getNearbyBike(final LatLng start, final boolean limit) {
        String userId = mAcache.getAsString("user_id");
        if (userId != null) {
            isGettingBike = true;
            GCJ2WGS wg = new GCJ2WGS();
            // The query point is converted with GCJ2WGS.delta before sending, and each returned
            // bike is converted back with gps84_To_Gcj02 before drawing.
            final LatLng gpsLatLng = wg.delta(start.latitude, start.longitude);

            apiHelper.getNearby(userId, gpsLatLng.latitude, gpsLatLng.longitude, getHttpUIDelegate(), "", new ApiCallback<NearbyBikeModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, NearbyBikeModel data) {
                    super.onApiCallback(response, data);
                    if (response.isSuccessful()) {
                        // Only code "10000" with a non-empty list draws bikes. An empty list or
                        // any other code toasts and clears the bikes, while a failed HTTP response
                        // leaves the current bikes on the map.
                        if (data.code.equals("10000")) {
                            List<NearbyBikeModel.Data.R1_BikeList> bikeList = data.getData().getR1_BikeList();
                            if (bikeList != null && bikeList.size() > 0) {
                                gdList = getBikeList(bikeList);
                                for (int i = 0; i < gdList.size(); i++) {
                                    Bike bike = gdList.get(i);
                                    LatLng l = GCJ2WGS.gps84_To_Gcj02(bike.getLatLng().latitude, bike.getLatLng().longitude);
                                    bike.setLatLng(l);
                                    gdList.set(i, bike);
                                }
                                // With limit set, BikeManager also receives start and the 1000 m
                                // RADIUS; without it, every returned bike is added.
                                if (limit) {
                                    mBikeManager.addBike(gdList, start, RADIUS);
                                } else {
                                    mBikeManager.addBike(gdList);
                                }
                            } else {
                                toastNoBike();
                                mBikeManager.clearBike();
                            }
                        } else {
                            toastNoBike();
                            mBikeManager.clearBike();
                        }
                    }
                    // This runs after every response, successful or not, so the refresh spinner
                    // stops and isGettingBike is cleared for the next request.
                    stopRefresh();
                    isGettingBike = false;
                    // The circle is created on the first response and moved and resized
                    // afterwards; this happens even when no bikes came back.
                    if (mCircle == null) {
                        addCircle(start, RADIUS);
                    } else {
                        mCircle.setCenter(start);
                        mCircle.setRadius(RADIUS);
                    }
                }
            });
        }
    }

    /**
     * Builds Bike objects from the server list. A hasGift of "0" becomes false and any other
     * string true, and destinations are turned into place names by getDestination.
     */
    private ArrayList<Bike> getBikeList(List<NearbyBikeModel.Data.R1_BikeList> bikeList) {
        ArrayList<Bike> mList = new ArrayList<>();
        for (int i = 0; i < bikeList.size(); i++) {
            List<String> des = getDestination(bikeList.get(i).getDestination());
            LatLng gdLatLng = new LatLng(bikeList.get(i).getLatitude(), bikeList.get(i).getLongitude());
            mList.add(new Bike(bikeList.get(i).getBikeNo(), gdLatLng, !bikeList.get(i).getHasGift().equals("0"), des, bikeList.get(i).getPower()));
        }
        return mList;
    }

    /**
     * 目的地类型拆分
     */
    private List<String> getDestination(String destination) {
        // Example: "1,3" splits into ["公交站", "学校"], and "2" gives ["地铁站"].
        List<String> desList = new ArrayList<>();
        //1个
        if (destination.indexOf(",") == -1) {
            desList.add(getDes(destination));
            //大于1个
        } else {
            String des[] = destination.split(",");
            for (int i = 0; i < des.length; i++) {
                desList.add(getDes(des[i]));
            }
        }
        return desList;
    }

    /**
     * Codes 1 to 5 map to place names and any other number gives an empty string. A non-numeric
     * part, including an empty one, makes Integer.parseInt throw NumberFormatException.
     */
    private String getDes(String code) {
        String result = "";
        switch (Integer.parseInt(code)) {
            case 1:
                result = "公交站";
                break;
            case 2:
                result = "地铁站";
                break;
            case 3:
                result = "学校";
                break;
            case 4:
                result = "医院";
                break;
            case 5:
                result = "银行";
                break;
        }
        return result;
    }

    /**
     * Registers for EventBus here and unregisters in onDestroy, so events are received for the
     * whole fragment lifetime, including while it is paused.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventUtil.register(this);
    }

    /**
     * Mirrors onResume: the map is paused, and sensor and location updates stop until the next
     * onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        mMapView.onPause();
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
        }
        if (mLocationTask != null) {
            mLocationTask.stopLocate();
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    /**
     * Destroys the map view and clears its overlays, drops the sensor helper's marker, stops the
     * timer service and location task, and unregisters from EventBus last.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        mAmap.clear();
        mAmap = null;
        if (mSensorHelper != null) {
            mSensorHelper.unRegisterSensorListener();
            mSensorHelper.setCurrentMarker(null);
            mSensorHelper = null;
        }
        stopService();
        mLocationTask.stopLocate();
        mLocationTask.onDestroy();
        mLocationTask = null;
        EventUtil.unregister(this);
    }

    /**
     * If the context doesn't implement OnFragmentListener, the ClassCastException is swallowed and
     * mCallback stays null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            mCallback = (OnFragmentListener) context;
        } catch (Exception e) {
        }
    }

    /**
     * Every fix updates myPosition and the host's address text. While riding, the riding marker
     * follows the fix. The first fix outside a ride sets up the location marker, centres the
     * camera and fetches bikes; later fixes only move the location marker.
     */
    @Override
    public void onLocationGet(PositionEntity entity) {
        address = entity.address;
        this.myPosition = new LatLng(entity.latitude, entity.longitude);
        mCallback.address(TextUtils.isEmpty(entity.address) ? "未知位置" : entity.address);
        // The riding marker is created hidden on the first fix, so it already exists before any
        // ride starts; getLockStatus and hideRiding only toggle its visibility.
        if (mRideMarker == null) {
            addRidingMarker(myPosition);
            mRideMarker.setVisible(false);
        }
        if (isRiding) {
            mRideMarker.setPosition(myPosition);
            mRideMarker.setVisible(true);
        } else if (!mFirst) {
            mFirst = true;
            addMarker(myPosition);
            mSensorHelper.setCurrentMarker(mLocMarker);
            if (!isRoute) {
                mAmap.animateCamera(
                        CameraUpdateFactory.newCameraPosition(
                                new CameraPosition(myPosition, ZOOM, 0, 0)));// 设置地图缩放级别
            }
            /*首次定位后获取附近单车(没有预约时)*/
            if (!isBook()&&!isGettingBike) {
                getNearbyBike(myPosition, true);
            }
        } else {
            if (mLocMarker != null) {
                mLocMarker.setPosition(myPosition);
            }
        }
    }

    /**
     * The cached BookRoute holds its expiry in milliseconds. Example: an expiry of 1,000,000 gives
     * true at 999,000 and false at 1,000,001, even though the entry stays cached until onEnd or
     * cancelBook removes it.
     */
    public boolean isBook() {
        BookRoute bookRoute = (BookRoute) mAcache.getAsObject("book_flag");
        return bookRoute != null && bookRoute.getTimeStamp() > System.currentTimeMillis();
    }

    /**
     * When latlng is null nothing is drawn and mCircle stays null, so the next bike response tries
     * to create it again.
     */
    private void addCircle(LatLng latlng, double radius) {
        if (latlng != null) {
            CircleOptions options = new CircleOptions();
            options.strokeWidth(1f);
            options.fillColor(FILL_COLOR);
            options.strokeColor(STROKE_COLOR);
            options.center(latlng);
            options.radius(radius);
            mCircle = mAmap.addCircle(options);
        }
    }

    /**
     * Created once and anchored at its centre, so the icon sits exactly on the fix; later fixes
     * move it with setPosition.
     */
    private void addMarker(LatLng latlng) {
        if (mLocMarker == null) {
            Bitmap bMap = BitmapFactory.decodeResource(this.getResources(), R.mipmap.navi_map_gps);
            BitmapDescriptor des = BitmapDescriptorFactory.fromBitmap(bMap);

            MarkerOptions options = new MarkerOptions();
            options.icon(des);
            options.title(LOCATION_MARKER_FLAG);
            options.anchor(0.5f, 0.5f);
            options.position(latlng);
            mLocMarker = mAmap.addMarker(options);
            mLocMarker.setInfoWindowEnable(false);//设置点击时不显示infowindow
            mLocMarker.setClickable(false);//设置点击时无动画
        }
    }

    /**
     * Each call adds a new marker and replaces mRideMarker, which is why onLocationGet calls it
     * only while mRideMarker is null. The bottom-centre anchor puts the bike icon's base on the
     * position.
     */
    private void addRidingMarker(LatLng latlng) {
        BitmapDescriptor bitmapDescriptor = BitmapDescriptorFactory.fromResource(R.drawable.camel_bike);
        MarkerOptions options = new MarkerOptions();
        options.icon(bitmapDescriptor);
        options.title(LOCATION_MARKER_FLAG);
        options.anchor(0.5f, 1f);
        options.position(latlng);
        mRideMarker = mAmap.addMarker(options);
        mRideMarker.setInfoWindowEnable(false);//设置点击时不显示infowindow
        mRideMarker.setClickable(false);//设置点击时无动画
    }

    /**
     * 显示加载对话框
     */
    public void showDialog() {
        if (customAlertDialog == null) {
            customAlertDialog = new CustomAlertDialog(getActivity(), "加载中");
        }
        customAlertDialog.show();
    }

    /**
     * 隐藏加载对话框
     */
    public void hideDialog() {
        if (customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
    }

    /**
     * 显示popWindow
     */
    public void popShow() {
        // The offsets are fractions of the panel's own height, so a 300 px panel starts 300 px
        // above its place and slides down over 1000 ms.
        mLayPop.setVisibility(View.VISIBLE);
        TranslateAnimation downTranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1,
                Animation.RELATIVE_TO_SELF, 0);
        downTranslateAnimation.setDuration(1000);
        downTranslateAnimation.setFillAfter(true);   //true:图片停在动画结束位置
        mLayPop.startAnimation(downTranslateAnimation);
    }

    /**
     * 关闭popWindow
     */
    public void popDismiss() {
        // Slides the panel up by its own height; onAnimationEnd then sets it GONE, so cancelRoute
        // skips it afterwards.
        TranslateAnimation topTranslateAnimation = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, 0,
                Animation.RELATIVE_TO_SELF, -1);
        topTranslateAnimation.setDuration(1000);
        topTranslateAnimation.setFillAfter(true);   //true:图片停在动画结束位置
        mLayPop.startAnimation(topTranslateAnimation);
        topTranslateAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mLayPop.setVisibility(View.GONE);
            }
        });
    }

    /**
     * 移动到我的位置
     */
    private void moveToMyPosition() {
        if (myPosition != null) {
            mAmap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(myPosition, ZOOM, 0, 0)));
        }
    }

    /**
     * Does nothing until a start point has been set by a camera move, a selected position or a
     * booking.
     */
    private void moveToStartPosition() {
        if (mStartPosition != null) {
            mAmap.animateCamera(
                    CameraUpdateFactory.newCameraPosition(
                            new CameraPosition(mStartPosition, ZOOM, 0, 0)));
        }
    }

    /**
     * Refresh is refused while riding and sends logged-out users to login. While booked it only
     * toasts, but it still starts a refresh, so the ride state and bikes are fetched.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_refresh:
                if (isRiding) {
                    toast(getString(R.string.riding));
                } else {
                    if (!checkLogin()) {
                        goToLogin(true);
                    } else {
                        if (isBook()) {
                            toast(getString(R.string.cancel_reserve));
                        } else if (mAmap != null) {
                            if (mWalkRouteResult != null) {
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                addMarkersToMap();
                            }
                            moveToStartPosition();
                            cancelRoute();
                        }
                        refreshClicked = true;
                        startRefresh();
                    }
                }
                break;
            case R.id.iv_my_position:
                if (isRiding) {
                    toast(getString(R.string.riding_status));
                } else if (isBook()) {
                    toast("请先取消预约");
                } else if (mAmap != null) {
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                        isRoute = false;
                        addMarkersToMap();
                    }
                    moveToMyPosition();
                    cancelRoute();
                }
                break;
            // Routing by the cached ride status: "2" (finished) checks account eligibility, null
            // or "0" asks the server for the ride state, and "1" re-shows the riding panel.
            case R.id.layout_scancode:
                String str = mAcache.getAsString("access_token");
                if (TextUtils.isEmpty(str)) {
                    startActivity(new Intent(getActivity(), LoginActivity_.class));
                } else {
                    String lockState = mAcache.getAsString("riding_status");
                    //骑行已结束
                    if ("2".equals(mAcache.getAsString("riding_status"))) {
                        checkCanUse();
                    }
                    //还没初始化
                    else if (lockState == null || "0".equals(lockState)) {
                        if (!isChecking) {
                            checkRideState();
                        }
                    }
                    //正在骑行
                    else if ("1".equals(lockState)) {
                        toast(getString(R.string.riding));
                        if (mLayRiding.getVisibility() != View.VISIBLE) {
                            mLayRiding.setVisibility(View.VISIBLE);
                        }
                    }
                }
                break;
            case R.id.iv_service:
                if (checkLogin()) {
                    dialog.show();
                } else {
                    toast("请登录后再试");
                }
                break;
            case R.id.btn_login:
                startActivity(new Intent(getActivity(), LoginActivity_.class));
                break;
            // Needs a planned route. The bike number is the title of the on-screen marker at the
            // route's target; when no marker matches, nothing is reserved.
            case R.id.btn_reserve:
                if (mWalkRouteResult != null) {
                    LatLonPoint target = mWalkRouteResult.getTargetPos();
                    LatLonPoint start = mWalkRouteResult.getStartPos();
                    if (mAmap != null) {
                        //遍历屏幕上的marker，找到终点对应的车号
                        String bikeNo = getReserveMarkerNo(target);

                        if (!TextUtils.isEmpty(bikeNo)) {
                            if (address != null) {
                                tvAddress.setText(address);
                            }
                            mTvReserveBike.setText(bikeNo);
                            reserveBike(bikeNo, start, target);
                        }
                    }
                }
                break;
            // The booking is cancelled only through the confirm button; the other button just
            // dismisses the dialog.
            case R.id.btn_cancel_book:
                mDialog = new MyCustomDialog(getActivity(), new String[]{"取消", "确定"}, "取消预定", "每天可预约3次，确认取消么？", new MyCustomDialog.OnCustomDialogListener() {
                    @Override
                    public void back(View view) {
                        switch (view.getId()) {
                            case R.id.btn_confirmd:
                                cancelBook();
                                break;
                        }
                    }
                });
                mDialog.show();
                break;
        }
    }

    /**
     * Routes the user by account status before scanning. Status "1" goes by refund type to the
     * deposit or refund screens, "2" to identity verification, and "3" to the scanner when the
     * balance is positive, otherwise to recharge. Any other status is toasted as is.
     */
    private void checkCanUse() {
        apiHelper.getUserStatus(mAcache.getAsString("user_id"), getHttpUIDelegate(), "", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        String refundType = data.getData().getR2_RefundType();
                        String userState = data.getData().getR1_Status();
                        // The user status is cached under the key "0"; refund_type is kept only
                        // while that status is "1".
                        if (!userState.equals(mAcache.getAsString("0"))) {
                            mAcache.put("0", userState);
                            if ("1".equals(userState)) {
                                mAcache.put("refund_type", refundType);
                            } else {
                                mAcache.remove("refund_type");
                            }
                        }
                        if ("1".equals(userState)) {
                            if ("1".equals(refundType)) {
                                toast("请完成押金认证");
                                startActivity(new Intent(getActivity(), DepositActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } else if ("2".equals(refundType)) {
                                toast(R.string.refounding);
                                startActivity(new Intent(getActivity(), RefundActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            } else if ("3".equals(refundType)) {
                                toast(getString(R.string.aready_refound));
                                startActivity(new Intent(getActivity(), DepositActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            }
                        } else if ("2".equals(userState)) {
                            toast(R.string.no_veriyfy);
                            startActivity(new Intent(getAppActivity(), IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                        } else if ("3".equals(userState)) {
                            // Example: a balance of "0.50" opens the scanner, and "0" opens
                            // recharge; a non-numeric balance makes Float.parseFloat throw.
                            if (Float.parseFloat(data.getData().getR3_Balance()) > 0) {
                                goToScan();
                            } else {
                                toast(getString(R.string.no_enouth_money));
                                startActivity(new Intent(getActivity(), RechargeActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
                            }
                        } else {
                            toast("userState=" + userState);
                        }
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * Marks the scanner as launched from this screen through the "source" extra.
     */
    private void goToScan() {

        startActivity(new Intent(getActivity(), MipcaCaptureActivity.class).putExtra("source", "main"));

    }

    /**
     * With isSingle set, SINGLE_TOP avoids stacking a second login screen on top of an existing
     * one.
     */
    private void goToLogin(boolean isSingle) {
        Intent intent = new Intent(getAppActivity(), LoginActivity_.class);
        if (isSingle) {
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        }
        startActivity(intent);
    }

    /**
     * Returns the title of the first on-screen marker whose position, rounded to six decimals,
     * equals the target exactly; it returns null when none matches. Example: a marker at
     * 30.1234567 formats to "30.123457", and matches only if the target latitude is 30.123457.
     */
    private String getReserveMarkerNo(LatLonPoint target) {
        String result = null;
        List<Marker> markers = mAmap.getMapScreenMarkers();
        if (markers != null) {
            if (markers.size() != 0) {
                for (Marker marker : markers) {
                    DecimalFormat df = new DecimalFormat("#.000000");
                    String latitude = df.format(marker.getPosition().latitude);
                    String longitude = df.format(marker.getPosition().longitude);
                    if (Double.valueOf(latitude) == target.getLatitude() && Double.valueOf(longitude) == target.getLongitude()) {
                        result = marker.getTitle();
                        break;
                    }
                }
            }
        }
        return result;
    }

    /**
     * The server timestamp is in seconds and is multiplied by 1000 so that BookRoute, isBook and
     * the countdown all use milliseconds. Example: an expiry 600 s ahead starts a countdown of
     * about 600,000 ms. The cached start and target let onMapLoaded redraw the route later.
     */
    private void reserveBike(final String bikeNo, final LatLonPoint start, final LatLonPoint target) {
        String userId = mAcache.getAsString("user_id");
        apiHelper.reserveBike(userId, bikeNo, getHttpUIDelegate(), "预约中", new ApiCallback<ReserveModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, ReserveModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        Long timeStamp = data.getData().getR1_Timestamp();
                        mAcache.put("book_flag", new BookRoute(bikeNo, start.getLatitude(), start.getLongitude(), target.getLatitude(), target.getLongitude(), timeStamp * 1000));
                        mCvCountdownView.start(timeStamp * 1000 - System.currentTimeMillis());
                        mLayReserve.setVisibility(View.GONE);
                        mLayCountDown.setVisibility(View.VISIBLE);
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * 初始化定位
     */
    private void initLocation() {
        // Location results come back through onLocationGet; locating itself starts in onResume.
        mLocationTask = new LocationTask(getActivity());
        mLocationTask.setOnLocationGetListener(this);
    }

    /**
     * 收起底部弹窗
     */
    private void cancelRoute() {
        if (mLayPop.getVisibility() == View.VISIBLE) {
            popDismiss();
        }
    }

    /**
     * 取消预约
     */
    private void cancelBook() {
        String userId = mAcache.getAsString("user_id");
        apiHelper.cancelBook(userId, getHttpUIDelegate(), "加载中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        mCvCountdownView.stop();
                        mAcache.remove("book_flag");
                        mLayCountDown.setVisibility(View.GONE);
                        mLayReserve.setVisibility(View.VISIBLE);
                        if (mAmap != null) {
                            //如果路径规划打开了
                            if (mWalkRouteResult != null) {
                                //先移除路线，再找回起点标记
                                walkRouteOverlay.removeFromMap();
                                isRoute = false;
                                List<Marker> markers = mAmap.getMapScreenMarkers();
                                for (Marker marker : markers) {
                                    if (marker.getTitle().equals("起点")) {
                                        mPositionMark = marker;
                                    }
                                }
                            }
                            moveToMyPosition();
                            cancelRoute();
                        }
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * Matches the result against mEndPosition by exact coordinates, so results for an earlier
     * tapped marker are ignored.
     */
    @Override
    public void onRegeocodeGet(PositionEntity entity) {
        //比较当前反地理编码搜索的位置和终点坐标
        if (mEndPosition != null && (entity.latitude == mEndPosition.latitude && entity.longitude == mEndPosition.longitude)) {
            if (!TextUtils.isEmpty(entity.address)) {
                mTvAddress.setText(entity.address);
            } else {
                mTvAddress.setText("未知位置");
            }
        }
    }

    /**
     * Restores state once the map is ready. A cached riding status of "1" replays the unlock
     * event. Otherwise an unexpired cached booking restarts the countdown and redraws its route;
     * with no cached booking, the server is asked for an active reservation. Logged-out users and
     * expired bookings just get the centre marker.
     */
    @Override
    public void onMapLoaded() {
        if (checkLogin()) {
            String status = mAcache.getAsString("riding_status");
            if (!TextUtils.isEmpty(status)) {
                if (status.equals("1")) {
                    getLockStatus("unlocking_success");
                }
            } else {
                BookRoute bookRoute = (BookRoute) mAcache.getAsObject("book_flag");
                if (bookRoute != null) {
                    if (bookRoute.getTimeStamp() > System.currentTimeMillis()) {
                        mCvCountdownView.start(bookRoute.getTimeStamp() - System.currentTimeMillis());
                        mStartPosition = new LatLng(bookRoute.getStartLatitude(), bookRoute.getStartLongitude());
                        mEndPosition = new LatLng(bookRoute.getTargetLatitude(), bookRoute.getTargetLongitude());
                        searchWalkResult();
                        showDialog();
                    } else {
                        addMarkersToMap();
                    }
                } else {
                    // No cached booking, so the server's reservation check decides between
                    // redrawing a route and showing the centre marker.
                    String userId = mAcache.getAsString("user_id");

                    apiHelper.checkReserve(userId, getHttpUIDelegate(), "", new ApiCallback<CheckReserveModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, CheckReserveModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {
                                if (data.code.equals("10000")) {
                                    Long timeStamp = data.getData().getR4_Timestamp();
                                    if (timeStamp * 1000 > System.currentTimeMillis()) {
                                        // An active reservation is cached as the reserve button caches it and shown
                                        // like a cached booking. The server's bike position is GPS; the walk starts at
                                        // the map centre, or at the bike while no position is known yet.
                                        mEndPosition = GCJ2WGS.gps84_To_Gcj02(Double.parseDouble(data.getData().getR2_Latitude()), Double.parseDouble(data.getData().getR3_Longitude()));
                                        mStartPosition = mStartPosition != null ? mStartPosition : mEndPosition;
                                        mAcache.put("book_flag", new BookRoute(data.getData().getR1_BikeNo(), mStartPosition.latitude, mStartPosition.longitude, mEndPosition.latitude, mEndPosition.longitude, timeStamp * 1000));
                                        mCvCountdownView.start(timeStamp * 1000 - System.currentTimeMillis());
                                        searchWalkResult();
                                        showDialog();
                                    } else {
                                        addMarkersToMap();
                                    }
                                } else {
                                    addMarkersToMap();
                                }
                            }
                        }
                    });
                }
            }
        } else {
            addMarkersToMap();
        }
    }

    /**
     * 开始进行步行路线规划
     */
    public void searchWalkResult() {
        if (mStartPosition != null && mEndPosition != null) {
            RouteSearch.FromAndTo fromAndTo = new RouteSearch.FromAndTo(
                    new LatLonPoint(mStartPosition.latitude, mStartPosition.longitude), new LatLonPoint(mEndPosition.latitude, mEndPosition.longitude));
            RouteSearch.WalkRouteQuery query = new RouteSearch.WalkRouteQuery(fromAndTo, RouteSearch.WalkDefault);
            mRouteSearch.calculateWalkRouteAsyn(query);
        }

    }

    /**
     * Any camera movement stops the refresh spinner and clears isRefresh, so a later startRefresh
     * can begin again.
     */
    @Override
    public void onCameraChange(CameraPosition cameraPosition) {
        if (isRefresh) {
            stopRefresh();
        }
    }

    /**
     * Example: with the start 450 m from where the camera stops, the camera target becomes the
     * start and a logged-in user gets a full refresh. At 250 m, only the very first camera change
     * fetches bikes, without a radius limit. On the first change mStartPosition is still null, so
     * the distance stays 0.
     */
    @Override
    public void onCameraChangeFinish(CameraPosition cameraPosition) {
        addMarkersToMap();
        float distance = 0;
        if (!isRoute&&!isRiding) {
            if (mStartPosition != null) {
                LatLng targetPosition = cameraPosition.target;
                distance = AMapUtils.calculateLineDistance(targetPosition, mStartPosition);
            }
            // The start point is updated before the threshold test, so the next move is measured
            // from here.
            mStartPosition = cameraPosition.target;
            //移动超过300米时刷新
            if (distance > DISTANCE_MOVE * 3) {
                if (checkLogin()) {
                    if (distance > DISTANCE_MOVE) {
                        isCameraChange = true;
                        startRefresh();
                    }
                }
            } else {
                if (firstChange) {
                    isCameraChange = true;
                    if (mStartPosition!=null&&!isGettingBike) {
                        getNearbyBike(mStartPosition, false);
                    }
                    firstChange = false;
                }
            }
        }
    }

    private void startRefresh() {
        // isRefresh keeps a refresh from starting while one is running. A repeated call during a
        // refresh only fetches bikes, unlimited, once after a finished ride, then clears
        // hasFinishedRide.
        if (!isRefresh) {
            isRefresh = true;
            mIvRefresh.startAnimation(AnimationUtils.loadAnimation(getActivity(), R.anim.progressbar_rotate));
            if (!isChecking){
                checkRideState();
            }
            if (mStartPosition!=null&&!isGettingBike) {
                getNearbyBike(mStartPosition, true);
            }else {
                Log.e("mtag",logPath+"无法获取附近单车mStartPosition!=null?"+(mStartPosition != null)+"isGettingBike?"+isGettingBike);
            }
        } else {
            if (hasFinishedRide) {
                if (mStartPosition!=null&&!isGettingBike) {
                    getNearbyBike(mStartPosition, false);
                }
                hasFinishedRide = false;
            }
        }
    }

    /**
     * Called from every bike response and from camera changes; it stops the spin animation.
     */
    private void stopRefresh() {
        isRefresh = false;
        mIvRefresh.clearAnimation();
    }

    /**
     * Returning true consumes the tap. While booked or riding, taps are swallowed. The start and
     * location markers return false, so the map's default handling runs. Any other marker becomes
     * the route end, has its address looked up and gets a new walking route.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        if (mAmap != null) {
            if (isBook()||isRiding) {
                return true;
            } else {
                /*点击起点标记或自己的位置不规划路线*/
                if (marker.equals(mPositionMark) || marker.equals(mLocMarker)) {
                    return false;
                } else {
                    mEndPosition = marker.getPosition();
                    // The looked-up address fills the route panel through onRegeocodeGet.
                    mRegeocodeTask.search(mEndPosition.latitude, mEndPosition.longitude);
                    mRegeocodeTask.setOnLocationGetListener(this);
                    if (mWalkRouteResult != null) {
                        walkRouteOverlay.removeFromMap();
                    }
                    searchWalkResult();
                    showDialog();
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public void onBusRouteSearched(BusRouteResult busRouteResult, int i) {

    }

    @Override
    public void onDriveRouteSearched(DriveRouteResult driveRouteResult, int i) {

    }

    /**
     * Drops the start marker and the loading dialog on every result. Only errorCode 1000 is
     * handled, and with no paths it toasts a failure. Otherwise the first path sets the time and
     * distance text, draws a new overlay, and opens the panel in booked or reserve mode.
     */
    @Override
    public void onWalkRouteSearched(WalkRouteResult result, int errorCode) {
        if (mPositionMark != null) {
            mPositionMark.remove();
            mPositionMark = null;
        }
        hideDialog();
        if (errorCode == 1000) {
            if (result != null && result.getPaths() != null && result.getPaths().size() > 0) {
                mWalkRouteResult = result;
                isRoute = true;
                WalkPath walkPath = mWalkRouteResult.getPaths()
                        .get(0);
                int dis = (int) walkPath.getDistance();
                int dur = (int) walkPath.getDuration();
                String mDur = AMapUtil.getFriendlyTime(dur);
                String mDis = AMapUtil.getFriendlyLength(dis);
                mTvTime.setText(mDur);
                mTvDistance.setText(mDis);
                walkRouteOverlay = new WalkRouteOverlay(
                        getActivity(), mAmap, walkPath,
                        mWalkRouteResult.getStartPos(),
                        mWalkRouteResult.getTargetPos());
                // The new overlay is cleared before addToMap, which is always called after it
                // here.
                walkRouteOverlay.removeFromMap();
                // Padding is two fifths of the map view's height; on a 1000 px tall map the route
                // span gets 400 px.
                walkRouteOverlay.zoomToSpan(mMapView.getHeight()*2/5);
                //预约时终点显示箭头
                if (isBook()) {
                    walkRouteOverlay.addToMap(true);
                    mLayReserve.setVisibility(View.GONE);
                    mLayCountDown.setVisibility(View.VISIBLE);
                } else {
                    walkRouteOverlay.addToMap(false);
                    mLayCountDown.setVisibility(View.GONE);
                    mLayReserve.setVisibility(View.VISIBLE);
                }
                popShow();
            } else {
                toast("路线规划失败");
            }
        }
    }

    @Override
    public void onRideRouteSearched(RideRouteResult rideRouteResult, int i) {

    }

    /**
     * Mirrors cancelBook without a server call. Markers titled "起点" are removed and
     * addMarkersToMap creates a fresh centre marker.
     */
    @Override
    public void onEnd(CountdownView cv) {
        toast("预约已自动取消");
        cv.stop();
        mAcache.remove("book_flag");
        mLayCountDown.setVisibility(View.GONE);
        mLayReserve.setVisibility(View.VISIBLE);
        if (mAmap != null) {
            if (mWalkRouteResult != null) {
                walkRouteOverlay.removeFromMap();
                isRoute = false;
                List<Marker> markers = mAmap.getMapScreenMarkers();
                //清除起点标记
                for (Marker marker : markers) {
                    if (marker.getTitle().equals("起点")) {
                        marker.remove();
                    }
                }
                addMarkersToMap();
            }
            moveToMyPosition();
            cancelRoute();
        }
    }

    /**
     * Does nothing while a route is shown. The marker is created once at (0, 0) and then pinned to
     * the map view's centre pixel; on a 1080 x 1600 view that is (540, 800). zIndex 100 keeps it
     * above other markers.
     */
    private void addMarkersToMap() {
        if (!isRoute) {
            if (mPositionMark == null) {
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.setFlat(true);//设置flat，将不会显示阴影
                markerOptions.title(START_POSITION_MARKER_FLAG);
                markerOptions.anchor(0.5f, 1f);
                markerOptions.position(new LatLng(0, 0));
                markerOptions.icon(
                        BitmapDescriptorFactory.fromBitmap(BitmapFactory
                                .decodeResource(getResources(),
                                        R.drawable.location_start))
                );
                mPositionMark = mAmap.addMarker(markerOptions);
            }
            mPositionMark.setPositionByPixels(mMapView.getWidth() / 2, mMapView.getHeight() / 2);
            mPositionMark.setZIndex(100);
            mPositionMark.setClickable(false);
            mPositionMark.setInfoWindowEnable(false);
        }

    }

    /**
     * Request code 1 asks for one extra location fix and forgets the scanned bike number.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1) {
            mLocationTask.startSingleLocate();
            scannedBikeNo = null;
        }
    }

    /**
     * Reconciles the server's ride state with the cached "riding_status". Server state 0 caches
     * "2", and if the cache said "1" it also restores the centre marker and opens the finish
     * screen. State 1 caches "1", stores the bike number and shows the riding panel. Nothing
     * happens when the cache already agrees or another state arrives.
     */
    private void checkRideState() {
        final String userId = mAcache.getAsString("user_id");
        if (userId != null && checkLogin()) {
            isChecking = true;
            apiHelper.getRiding(mAcache.getAsString("user_id"), getHttpUIDelegate(), "", new ApiCallback<RidingModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, RidingModel data) {
                    super.onApiCallback(response, data);
                    isChecking = false;
                    if (response.isSuccessful() && "10000".equals(data.code)) {
                        int state = data.getData().getR5_Status();
                        String ridingStatus = mAcache.getAsString("riding_status");
                        //骑行结束
                        if (state == 0) {
                            if (!"2".equals(mAcache.getAsString("riding_status"))) {
                                if ("1".equals(ridingStatus)) {
                                    addMarkersToMap();
                                    mAcache.remove(Config.p2_LogId);
                                    hasFinishedRide = true;
                                    startActivityForResult(new Intent(getActivity(), RideFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 3);
                                }
                                mAcache.put("riding_status", "2");
                            }
                        } else if (state == 1) {
                            if (!"1".equals(mAcache.getAsString("riding_status"))) {
                                isRiding = true;
                                mAcache.put("riding_status", "1");
                                mAcache.put("denumber", data.getData().getR6_BikeNo());
                                showRiding(data.getData());
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Shows the no-bike toast only for fetches started by a refresh click or a camera move, and
     * clears that flag so the toast appears once.
     */
    private void toastNoBike() {
        if (refreshClicked) {
            toast(getString(R.string.no_bike));
            refreshClicked = false;
        } else if (isCameraChange) {
            toast(getString(R.string.no_bike));
            isCameraChange = false;
        }
    }

    /**
     * Builds a CoordinateConverter for the given source type and returns the converted point.
     */
    private LatLng convert(LatLng sourceLatLng, CoordinateConverter.CoordType coord) {
        CoordinateConverter converter = new CoordinateConverter(getContext());
        converter.from(coord);
        converter.coord(sourceLatLng);
        return converter.convert();
    }

    /**
     * Implemented by the host activity and picked up in onAttach; address receives each location's
     * address text.
     */
    public interface OnFragmentListener {
        void back(int position);

        void address(String address);
    }
}
