/*
 * Shows the end-of-ride summary and lets the rider view the route, claim a red packet and share an
 * invitation link. On start, initUI reads the cached user id and calls the ride-finish and
 * invitation APIs. When the ride result carries a non-zero gift, its position, range and
 * destination codes are stored, and a delayed handler message starts an AMap POI search near that
 * position. Any places found make the gift claimable and set riding_status to "2" in the cache.
 * Claiming, going back and a search with no results clear it, and the shared poiList decides
 * whether the claim dialog may open.
 */
package com.obroro.miya.controller.lock;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.poisearch.PoiResult;
import com.amap.api.services.poisearch.PoiSearch;
import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.controller.main.CamelBikeFragment;
import com.obroro.miya.controller.map.ShareDialog;
import com.obroro.miya.controller.my.RouteDetailActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.DefaultHttpUIDelegate;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.model.MyInvitationModel;
import com.obroro.miya.model.RideFinishModel;
import com.obroro.miya.model.RouteDetailModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 结束骑行界面(领取红包)
 */
@EActivity(R.layout.activity_ride_finish)
public class RideFinishActivity extends BaseBackActivity implements PoiSearch.OnPoiSearchListener{
    @ViewById(R.id.tv_ride_cost)
    TextView mTvCost;
    @ViewById(R.id.tv_balance)
    TextView mTvBalance;
    @ViewById(R.id.tv_ride_time)
    TextView mTvTime;
    @ViewById(R.id.tv_gift)
    TextView mTvGift;
    @ViewById(R.id.tv_coupon_used)
    TextView mTvCouponUsed;
    /**
     * Stays as the layout sets it until a ride-finish response with code "10000" makes it visible.
     */
    @ViewById(R.id.layout_page)
    LinearLayout mLayPage;
    /**
     * Key-value cache shared with other screens; holds user_id and the riding_status flag this
     * screen sets and clears.
     */
    private ACache mACache;
    private String logPath = "    " + RideFinishActivity.class.getSimpleName() + "  ";
    /**
     * Result code passed to setResult when this screen is left by the back button or back key.
     */
    public static final int RIDE_FINISH = 2;  //返回走一次登陆

    @Override
    protected void onPause() {
        // Leaving the foreground finishes the activity, so this screen is never resumed; onDestroy
        // then drops the pending search message and hides the dialogs.
        super.onPause();
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A red-packet search still waiting on the handler no longer runs.
        handler.removeMessages(1);
        // Each delegate is only created when its request starts, so either may still be null here.
        if(httpUIDelegate != null){
            httpUIDelegate.hideDialog(null,getString(R.string.closing));
        }
        if(loading != null){
            loading.hideDialog(null,getString(R.string.loading));

        }
    }

    @AfterViews
    void initUI() {
        CamelBikeFragment.flag = 1;
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        StatusUtil.setStatus(this, "#FFFFFF",true);
        // The gift label starts grey and turns red only when the POI search finds places.
        mTvGift.setTextColor(Color.parseColor("#999999"));
        // The two requests are independent: one fills routeId, gift and the search inputs, the
        // other fills invitation.
        getRideFinishInfo();
        //得到邀请码
        getInvitation();
    }

    /**
     * Filled by the ride-finish callback: the gift amount string, the route id for the detail
     * screen, and the keywords, range and position used by the POI search.
     */
    private String userId;
    private String gift;
    private String routeId;
    private List<String> desList;
    private String range;
    private LatLonPoint latLng;
    /**
     * 获取骑行结束信息
     */
    private void getRideFinishInfo() {
        // poiList is emptied first so places from an earlier search cannot make this ride's gift
        // claimable.
        poiList.clear();
        httpUIDelegate = new DefaultHttpUIDelegate(this,toast);
        // httpUIDelegate shows the closing progress text while the request runs; onDestroy hides
        // it if it is still up.
        apiHelper.rideFinish(userId, httpUIDelegate,getString(R.string.closing), new ApiCallback<RideFinishModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RideFinishModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // Only code "10000" fills the page; any other code shows its codeMsg as a
                    // toast and the page stays hidden.
                    if(data.code.equals("10000")){
                        int couponStatus = 0;
                        String amount = data.getData().getR1_Amount();
                        String rideTime = data.getData().getR2_RideTime();
                        String balance = data.getData().getR5_Balance();
                        // routeId is assigned inside the condition, so it is set only when amount,
                        // rideTime and balance are all non-null; otherwise the screen is finished.
                        if (amount != null && rideTime != null && balance != null &&
                                (routeId = data.getData().getR3_RouteId()) != null) {
                            //更新UI
                            mTvCost.setText(amount);
                            mTvTime.setText(rideTime + "分");
                            mTvBalance.setText(balance + "元");
                        } else {
                            finish();
                        }
                        if (couponStatus != 0) {
                            mTvCouponUsed.setText(getText(R.string.coupon_used).toString());
                        }
                        gift = data.getData().getR4_Gift();
                        // A gift of "0" means no red packet to search for. Any other value, null
                        // included, starts the search: gift "2.5" with destinations "1,3" and
                        // range "500" schedules a search for two keywords within 500 of the
                        // returned position.
                        if(!"0".equals(gift)){
                            double latitude = data.getData().getR6_Position().getLatitude();
                            double longitude = data.getData().getR6_Position().getLongitude();
                            range = data.getData().getR8_Range();
                            latLng = new LatLonPoint(latitude,longitude);
                            desList = getDestination(data.getData().getR7_Destination());
                            mTvGift.setText("查询中");
                            mTvGift.setTextColor(Color.parseColor("#999999"));
                            // The search starts one second later through handler message 1, which
                            // onDestroy removes if the screen closes first.
                            handler.sendMessageDelayed(handler.obtainMessage(1),1000);
                        }
                        mLayPage.setVisibility(View.VISIBLE);
                    }else{
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    /**
     * The route, gift and share views are bound here; the iv_back case clears riding_status and
     * returns RIDE_FINISH, the same as the hardware back key.
     */
    @Click({R.id.layout_route, R.id.layout_gift, R.id.tv_share})
    @Override
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.iv_back:
                mACache.remove("riding_status");
                setResult(RIDE_FINISH);
                finish();
                break;
            case R.id.layout_route:
                // routeId stays null until a complete ride-finish result arrives, so a tap before
                // then does nothing.
                if (!TextUtils.isEmpty(routeId)) {
                    //根据得到的id去查对应行程的接口,并跳转到行程详情界面
                    getRouteDetail(routeId);
                }
                break;
            case R.id.layout_gift:
                //检查是否领取过红包
                if (!TextUtils.isEmpty(gift) && !"0".equals(gift)
                        && poiList != null && poiList.size() > 0) {
                    //显示弹窗
                    GiftDialog giftDialog = new GiftDialog(RideFinishActivity.this, "¥" + gift, new GiftDialog.OnCustomDialogListener() {
                        @Override
                        public void back(int type) {
                            // Only type 1 sends the claim request; any other type does nothing
                            // here.
                            if (type == 1) {
                                //请求领取红包的接口
                                getGift();
                            }
                        }
                    });
                    giftDialog.show();
                }
                break;
            case R.id.tv_share:
                // Without the invitation code yet, it is asked for again instead of sharing.
                if (invitation == null) {
                    getInvitation();
                    break;
                }
                //分享
                ShareDialog dialog = new ShareDialog(this, new ShareDialog.OnClickDialogListener() {
                    @Override
                    public void back(View v) {
                        switch (v.getId()){
                            case R.id.iv_weixin:
                                //微信
                                new ShareAction(RideFinishActivity.this).setPlatform(
                                        SHARE_MEDIA.WEIXIN).withMedia(getWeb()).setCallback(umShareListener).share();
                                break;
                            case R.id.iv_pengyou:
                                //朋友圈
                                new ShareAction(RideFinishActivity.this).setPlatform(
                                        SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(getWeb()).setCallback(umShareListener).share();
                                break;
                            case R.id.iv_qq:
                                //qq
                                new ShareAction(RideFinishActivity.this).setPlatform(
                                        SHARE_MEDIA.QQ).withMedia(getWeb()).setCallback(umShareListener).share();
                                break;
                            case R.id.iv_qq_zone:
                                //qq空间
                                new ShareAction(RideFinishActivity.this).setPlatform(
                                        SHARE_MEDIA.QZONE).withMedia(getWeb()).setCallback(umShareListener).share();
                                break;
                        }
                    }
                });
                // The dialog is pinned to the bottom, animates with popWindow_animation and loses
                // its decor padding, so the MATCH_PARENT width reaches both screen edges.
                Window window = dialog.getWindow();
                window.setGravity(Gravity.BOTTOM);
                window.setWindowAnimations(R.style.popWindow_animation);
                window.getDecorView().setPadding(0, 0, 0, 0);
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                window.setAttributes(lp);
                dialog.setCanceledOnTouchOutside(true);
                dialog.setCancelable(true);
                dialog.show();
                break;
        }
    }

    /**
     * 领取红包
     */
    private void getGift() {
        // On code "10000" the label shows the gift as claimed and riding_status is removed, so
        // TimerService.getride stops posting ride data for it; other codes change nothing.
        apiHelper.getGift(userId, getHttpUIDelegate(), "领取中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful()){
                    if(data.code.equals("10000")){
                        toast("领取成功");
                        poiList.clear();
                        mTvGift.setText("已领取");
                        mACache.remove("riding_status");
                    }
                }
            }
        });

    }

    /**
     * Built on the main thread, so handleMessage runs there and may update views and start the
     * AMap search.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    StringBuilder stringBuilder = new StringBuilder();
                    // Joins the keywords with "|" and then drops the trailing separator, so
                    // ["A","B"] becomes "A|B"; an empty desList leaves the builder empty and no
                    // search runs.
                    for(int i=0;i<desList.size();i++){
                        stringBuilder.append(desList.get(i) + "|");
                    }
                    if(stringBuilder.length() >= 1){
                        stringBuilder.deleteCharAt(stringBuilder.length()-1);
                        // range must be an integer string; Integer.valueOf throws
                        // NumberFormatException otherwise.
                        doSearchQuery(stringBuilder.toString(),latLng,Integer.valueOf(range));
                    }

                    break;
            }
        }
    };


    /**
     * des以逗号的形式拼接
     * @param des
     */
    private List<String> getDestination(String des){
        // A null des gives an empty list, "2" gives one keyword and "1,5" gives two in the order
        // given; each part must parse as an integer or getDes throws.
        List<String> desList = new ArrayList<>();
        if(des != null){
            if(des.indexOf(",") == -1){
                desList.add(getDes(des));
            }else{
                String[] codes = des.split(",");
                for(int i=0;i<codes.length;i++){
                    desList.add(getDes(codes[i]));
                }
            }
        }
        return desList;
    }

    /**
     * Maps codes 1 to 5 each to a place-category keyword; any other integer gives an empty string,
     * and a string that is not an integer throws NumberFormatException.
     */
    private String getDes(String s){
        String str = "";
        switch (Integer.parseInt(s)){
            case 1:
                str = "公交站";
                break;
            case 2:
                str = "地铁站";
                break;
            case 3:
                str = "学校";
                break;
            case 4:
                str = "医院";
                break;
            case 5:
                str = "银行";
                break;
        }
        return str;
    }

    private PoiSearch.Query query;// Poi查询条件类
    private PoiSearch poiSearch;// POI搜索

    private void doSearchQuery(String keyword,LatLonPoint latLonPoint,int juli) {
        // Keyword-only query with no type filter, limited to a fixed city and asking for page 0
        // with up to ten items; results arrive in onPoiSearched.
        query = new PoiSearch.Query("", keyword, "深圳");
        query.setPageSize(10);
        query.setPageNum(0);
        poiSearch = new PoiSearch(this, query);
        poiSearch.setOnPoiSearchListener(this);
        // Without a position the search covers the whole city; with one, it is limited to a circle
        // of radius juli around that point.
        if(latLonPoint != null){
            //设置周边搜索的中心点以及区域
            searchBound = new PoiSearch.SearchBound(latLonPoint,juli);
            poiSearch.setBound(searchBound);
        }
        poiSearch.searchPOIAsyn();// 异步搜索
    }

    private PoiSearch.SearchBound searchBound;//设置查找周边

    /**
     * Collects results across searches until getRideFinishInfo or a successful claim clears it;
     * its size decides whether the gift can be claimed.
     */
    ArrayList<PoiItem> poiList = new ArrayList<>();
    @Override
    public void onPoiSearched(PoiResult poiResult, int errorCode) {
        // Only error code 1000 is handled; any other code leaves the label on its querying text
        // and riding_status untouched.
        if (errorCode == 1000) {
            if (poiResult != null) {
                ArrayList<PoiItem> poiItems = poiResult.getPois();
                poiList.addAll(poiItems);
                // Any place found makes the gift claimable and stores riding_status "2"; none
                // removes riding_status and shows that no red packet was won.
                if(poiList.size() > 0){
                    mTvGift.setText("未领取");
                    mTvGift.setTextColor(Color.parseColor("#ff584b"));
                    mACache.put("riding_status","2");  //状态  查询过，没有领取
                }else{
                    mTvGift.setText("未获得红包");
                    mACache.remove("riding_status");
                }
            }
        }
    }
    @Override
    public void onPoiItemSearched(PoiItem poiItem, int i) {

    }

    /**
     * 查询行程详情
     */
    private void getRouteDetail(String id) {
        // Reads user_id from the cache again instead of using the userId field; on success it
        // opens RouteDetailActivity with the detail as the "detail" extra, and a null detail does
        // nothing.
        String userId = mACache.getAsString("user_id");
        apiHelper.getRouteDetail(userId, id, getHttpUIDelegate(), "加载中", new ApiCallback<RouteDetailModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RouteDetailModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if(data.code.equals("10000")){
                        RouteDetailModel.Data detail = data.getData();
                        if (detail != null) {
                            Intent intent = new Intent(RideFinishActivity.this, RouteDetailActivity.class);
                            intent.putExtra("detail", detail);
                            startActivity(intent);
                        }
                    }else{
                         toast("获取行程详情失败");
                    }
                }
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key clears riding_status, finishes with RIDE_FINISH and consumes the event;
        // other keys get the default handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            mACache.remove("riding_status");
            setResult(RIDE_FINISH);
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    //设置http对话框
    private DefaultHttpUIDelegate httpUIDelegate = null;
    private DefaultHttpUIDelegate loading = null;

    //友盟配置
    private UMWeb web;
    /**
     * Built once per activity: the first call URL-encodes invitation in place and puts it in the
     * code parameter, and later calls return the cached UMWeb unchanged.
     */
    public UMWeb getWeb(){
        if(web == null){
            // The share button asks for the invitation first, so it is set here.
            invitation = URLEncoder.encode(invitation);
            web = new UMWeb("http://app.rideshare.example/index.php?s=/home/Notice/index.html&file=share_download&code="+invitation);
            web.setTitle("好友邀请");
            web.setDescription("结伴骑行，相约旧识的路。");
        }
        return web;
    }
    //结束分享的回调
    private UMShareListener umShareListener = new UMShareListener() {

        @Override
        public void onStart(SHARE_MEDIA share_media) {
            //分享开始的回调
        }

        @Override
        public void onResult(SHARE_MEDIA platform) {
            toast("分享成功啦");
        }

        @Override
        public void onError(SHARE_MEDIA platform, Throwable t) {
            toast("分享失败了");
        }

        @Override
        public void onCancel(SHARE_MEDIA platform) {
            toast("分享取消了");
        }
    };

    /**
     * 调取邀请码
     */
    private String invitation = null;
    /**
     * Each call makes a new loading delegate; invitation stays null until a "10000" response, and
     * each share tap calls this again while it is null.
     */
    private void getInvitation() {
        String userId = ACache.get(this).getAsString("user_id");
        loading = new DefaultHttpUIDelegate(this,toast);
        apiHelper.myInvitation(userId,loading,getString(R.string.loading), new ApiCallback<MyInvitationModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful()){
                    if(data.code.equals("10000")){
                        invitation = data.getData().getR1_Invitation();
                    }
                }
            }
        });

    }

}
