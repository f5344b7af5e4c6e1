/*
 * Takes the deposit payment. The screen reads the user id and deposit amount from ACache, shows
 * the amount, and lets the user pick Alipay or WeChat. Pay asks the server to create an order,
 * then hands the returned order string to the chosen payment SDK. The Alipay SDK call blocks, so
 * it runs on a worker thread and posts its result to a main-thread Handler. Only an Alipay "9000"
 * status leads to a server order check, which opens PayResultActivity_ and closes this screen. The
 * WeChat path stores the order number in the cache and sends the request to the WeChat app.
 */
package com.obroro.miya.controller.wallet;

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
import com.obroro.miya.common.BaseActivity;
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

@EActivity(R.layout.activity_cash_pledge)
public class CashPledgeActivity extends BaseActivity {

    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;
    @ViewById(R.id.tv_price)
    TextView mTvPrice;

    /**
     * true means Alipay is selected, false means WeChat. It starts false, so Pay without touching
     * either option creates a WeChat order ("3").
     */
    public boolean isChecked = false;

    private IWXAPI api;
    private String userId;
    private String foregift;
    private ACache mACache;
    /**
     * Set when createOrder succeeds and read by getOrderInfo after Alipay succeeds, so it always
     * holds the most recently created order.
     */
    private String orderNo;

    @AfterViews
    void initUI() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        foregift = mACache.getAsString("foregift");
        StatusUtil.setStatus(CashPledgeActivity.this, "#FFFFFF", true);

        // The WeChat API object is created and registered once here, and wxpay sends every payment
        // request through it.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WECHAT_APP_ID");
        mTvPrice.setText(foregift);
    }

    @Click({R.id.iv_back, R.id.layout_weixin, R.id.layout_alipay, R.id.btn_pay})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.layout_weixin:
                // Each option acts only when the other one is selected, so repeated taps on the
                // same option change nothing, and the two images always match the flag.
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
                payCashPledge(getPayment());
                break;
        }
    }

    // 1 为支付宝，3 为微信
    private String getPayment() {
        // Example: after a tap on the Alipay row, isChecked is true and this returns "1", so
        // payCashPledge creates an Alipay order.
        return isChecked ? "1" : "3";
    }


    //查询订单, 支付宝
    private void getOrderInfo() {
        // Runs only after Alipay reports "9000", and asks the server to confirm the order. Any
        // response other than a successful "10000" leaves the screen open and does nothing more.
        apiHelper.checkOrder(userId, orderNo, getHttpUIDelegate(), "查询中", new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);

                if (response.isSuccessful() && data.code.equals("10000")) {
                    Intent intent = new Intent(CashPledgeActivity.this, PayResultActivity_.class);
                    intent.putExtra("orderInfo", data.getData());
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    private void payCashPledge(String payment) {
        // The deposit amount is the cached foregift string. The 3 and the empty string are passed
        // unchanged for every order created here.
        apiHelper.createOrder(userId, foregift, 3, payment, "",
                getHttpUIDelegate(), "提交订单中", new ApiCallback<CreateOrderModel>() {
                    @Override
                    protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                        super.onApiCallback(response, data);
                        if (response.isSuccessful() && data.code.equals("10000")) {
                            orderNo = data.getData().getR2_OrderNo();
                            // The order is paid by the method it was created for, even if the
                            // selection changed while the request was in flight.
                            if (payment.equals("3")) {
                                mACache.put("wx_order_no", data.getData().getR2_OrderNo());
                                wxpay(data.getData().getR1_OrderInfo());
                            }
                            if (payment.equals("1")) {
                                alipay(data.getData().getR1_OrderInfo());
                            }
                        }
                    }
                });
    }

    private void wxpay(String payInfo) {
        // The regex matches a backslash followed by a single quote and keeps only the quote, so
        // escaped quotes in the server string become plain quotes before fastjson parses it.
        WXPayModel model = JSON.parseObject(payInfo.replaceAll("\\\\'", "'"), WXPayModel.class);
        PayReq request = new PayReq();
        request.appId = model.getAppid();
        request.partnerId = model.getPartnerid();
        request.prepayId= model.getPrepayid();
        // The package value is a fixed constant rather than a field of the parsed model.
        request.packageValue = "Sign=WXPay";
        request.nonceStr= model.getNoncestr();
        request.timeStamp= model.getTimestamp();
        request.sign= model.getSign();

        api.sendReq(request);
    }

    private void alipay(final String orderInfo) {
        // payV2 blocks until the user finishes in the Alipay flow, so it must not run on the main
        // thread. The result map is passed to mHandler as message 1.
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(CashPledgeActivity.this);
                // true asks the SDK to show its own loading indicator while it works.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }

    /**
     * Built during activity construction on the main thread, so handleMessage runs there and may
     * show toasts and start activities.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 1:

                    AlipayResultModel aliPayresult = new AlipayResultModel((Map<String, String>) msg.obj);
                    String resultStatus = aliPayresult.getResultStatus();
                    // 判断resultStatus 为9000则代表支付成功
                    Log.i("Debug", "resultStatus:" + resultStatus);

                    // Any status other than "9000", including a cancel, only shows a failure
                    // toast, and no order check is made.
                    if (resultStatus.equals("9000")) {
                        getOrderInfo();
                    } else {
                        toast("支付失败");
                    }
                    break;
            }
        }
    };
}
