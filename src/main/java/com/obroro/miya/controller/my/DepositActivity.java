/*
 * Pays the deposit: the user picks WeChat Pay or Alipay, the server creates an order for the
 * cached deposit amount, and the order info it returns is handed to the chosen payment SDK. initUI
 * reads the user id and amount from ACache and registers the WeChat API that wxpay later sends
 * through. For Alipay, payV2 runs on a worker thread and posts its result to mHandler on the main
 * thread; status 9000 leads to a server-side order check, which opens the result screen and
 * finishes with RESULT_OK. orderNo is shared state, set when the order is created and read by that
 * check.
 */
package com.obroro.miya.controller.my;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.controller.wallet.PayResultActivity_;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.AlipayResultModel;
import com.obroro.miya.model.CreateOrderModel;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.model.WXPayModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;

import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 支付押金
 */
@EActivity(R.layout.activity_deposit)
public class DepositActivity extends BaseBackActivity {

    @ViewById(R.id.tv_price)
    TextView mTvPrice;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;

    /**
     * false means WeChat Pay and true means Alipay; it starts false, so WeChat Pay stays chosen
     * until the Alipay row is tapped.
     */
    public boolean isChecked = false;
    public static final int PAY_DEPOSIT = 0;
    private static final String TAG = "DepositActivity";
    private IWXAPI api;
    private ACache mACache;
    private String userId;
    private String foregift;
    TextView mTvTitle;
    private String orderNo;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        // The deposit amount as a cached string; it is shown in mTvPrice and also sent unchanged
        // as the order amount in payCashPledge.
        foregift = mACache.getAsString("foregift");
        StatusUtil.setStatus(this, getResources().getColor(R.color.app_style), false);
        // The api must be created and registered here before wxpay can send a PayReq through it.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WX_APP_ID");
        mTvPrice.setText(foregift);
        mTvTitle = findViewById(R.id.tv_deposite_title);
        mTvTitle.setText(getString(R.string.deposit_title));
    }

    @Override
    @Click({R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.layout_weixin:
                // Acts only when the choice actually changes, so tapping the row that is already
                // selected leaves both check icons as they are.
                if (isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_off);
                    mIvWeixin.setImageResource(R.drawable.check_on);
                    isChecked = false;
                }
                break;
            case R.id.layout_alipay:
                if (!isChecked) {
                    mIvAlipay.setImageResource(R.drawable.check_on);
                    mIvWeixin.setImageResource(R.drawable.check_off);
                    isChecked = true;
                }
                break;
            case R.id.btn_pay:
                // Each tap creates a new order on the server with the current choice.
                payCashPledge(getPayment());
                break;
        }
    }

    /**
     *   1：支付宝 3：微信 默认是微信支付
     * @return
     */
    private String getPayment() {
        // e.g. after the Alipay row is tapped, isChecked is true and this returns "1".
        return isChecked?"1":"3";
    }

    /**
     * 支付押金
     *
     * @param payType 微信3，支付宝1
     */
    private void payCashPledge(String payType) {
        // userId and foregift come from the cache read in initUI, so a tap sends whatever was
        // stored when the screen opened.
        apiHelper.createOrder(userId, foregift, 3, payType, "", getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                super.onApiCallback(response, data);
                // getData() is checked for null before the code is read, so a successful response
                // without data is dropped; any code other than 10000 is also dropped without a
                // message.
                if (response.isSuccessful() && data.getData() != null) {
                    Log.d(TAG,"orderno:" + data.getData().getR2_OrderNo());
                    Log.d(TAG,"orderinfo:"+data.getData().getR1_OrderInfo());
                    if (data.code.equals("10000")) {
                        // Saved before paying because getOrderInfo, reached after an Alipay
                        // success, queries the server with this order number.
                        orderNo = data.getData().getR2_OrderNo();
                        // The order is paid by the pay type it was created for, even if the choice
                        // was switched while the order was being created.
                        if (payType.equals("3")) {
                            //微信
                            mACache.put("wx_order_no",data.getData().getR2_OrderNo());
                            // For WeChat the order number has just been cached under wx_order_no;
                            // no order check follows here, as this method only sends the request
                            // to the WeChat app.
                            wxpay(data.getData().getR1_OrderInfo());
                        }
                        if (payType.equals("1")) {
                            //支付宝
                           alipay(data.getData().getR1_OrderInfo());
                        }
                    }
                }

            }
        });
    }

    /**
     * 微信支付
     */
    private void wxpay(String orderInfo) {
        // Each backslash-quote pair is turned into a plain quote before parsing, e.g.
        // {\'appid\':…} becomes {'appid':…}; the regex string matches one backslash followed by a
        // quote.
        orderInfo=orderInfo.replaceAll("\\\\'","'");
        WXPayModel wxpay = JSON.parseObject(orderInfo, WXPayModel.class);
        PayReq request = new PayReq();
        request.appId = wxpay.getAppid();
        request.partnerId = wxpay.getPartnerid();
        request.prepayId = wxpay.getPrepayid();
        // The package value is the fixed string the WeChat SDK expects for app payments, not a
        // field of the parsed order info.
        request.packageValue = "Sign=WXPay";
        request.nonceStr = wxpay.getNoncestr();
        request.timeStamp = wxpay.getTimestamp();
        request.sign = wxpay.getSign();
        api.sendReq(request);
    }

    /**
     * 支付宝支付
     *
     * @param orderInfo
     */

    private void alipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(DepositActivity.this);
                // payV2 blocks until Alipay returns, which is why it runs on this separate thread
                // and not the main thread; true lets the SDK show its loading indicator.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                Message msg = new Message();
                msg.what = SDK_PAY_FLAG;
                msg.obj = result;
                // The result map goes through mHandler so that the status check, toasts and
                // starting activities happen on the main thread.
                mHandler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    private static final int SDK_PAY_FLAG = 1;
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so its
     * messages are handled on the main looper.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SDK_PAY_FLAG: {
                    @SuppressWarnings("unchecked")
                    AlipayResultModel result = new AlipayResultModel((Map<String, String>) msg.obj);
                    String resultStatus = result.getResultStatus();
                    Log.i("Debug", "resultStatus:" + resultStatus);
                    // 判断resultStatus 为9000则代表支付成功
                    if (resultStatus.equals("9000")) {
                        // The client-side status alone does not open the result screen: the order
                        // is confirmed with the server using orderNo first.
                        getOrderInfo();//检查 返回数据
                    } else {
                        toast("支付失败");
                    }
                    break;
                }
                default:
                    break;
            }
        }
    };
    private String logPath = "  DepositeAcitvity";

    /**
     * 检查订单
     */
    private void getOrderInfo() {
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    // Only code 10000 leads on; any other answer leaves the user on this screen
                    // without a message.
                    if (data.code.equals("10000")){
                        Intent intent = new Intent(DepositActivity.this, PayResultActivity_.class);
                        intent.putExtra("orderInfo",data.getData());
                        startActivity(intent);
                        // RESULT_OK is set before finish so the activity that started this one can
                        // see that the deposit was paid.
                        setResult(RESULT_OK);
                        finish();
                    }
                }
            }
        });
    }

}
