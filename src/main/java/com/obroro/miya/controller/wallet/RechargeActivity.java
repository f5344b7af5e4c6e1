/*
 * Lets the user top up with a preset or typed amount through Alipay or WeChat. A tap on btn_pay
 * chooses the amount. pay() then creates an order on the server, stores its number in orderNo and
 * hands the order payload to the matching payment SDK. The Alipay call runs on a worker thread and
 * posts its result to mHandler on the main thread; a "9000" status leads to getOrderInfo(), which
 * confirms the order and opens PayResultActivity_. The WeChat path ends once the request is sent,
 * leaving the order number cached under "wx_order_no".
 */
package com.obroro.miya.controller.wallet;

import android.content.Intent;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.alibaba.fastjson.JSON;
import com.alipay.sdk.app.PayTask;
import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.chad.library.adapter.base.listener.OnItemClickListener;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseActivity;
import com.obroro.miya.common.recyclerview.SpaceItemDecoration;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.AlipayResultModel;
import com.obroro.miya.model.Amount;
import com.obroro.miya.model.CreateOrderModel;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.model.WXPayModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.DisplayUtil;
import com.obroro.miya.util.StatusUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_recharge)
public class RechargeActivity extends BaseActivity implements View.OnFocusChangeListener {
    private ACache mACache;
    private IWXAPI api;
    private String userId;
    private AmountAdapter mAdapter;
    /**
     * false selects WeChat, payment code "3", until the user taps the Alipay row.
     */
    public boolean isAlipay = false;
    /**
     * Holds the four presets added in initUi; the grid adapter shares this same list.
     */
    ArrayList<Amount> list = new ArrayList<>(4);
    /**
     * Set by pay() from the created order and read by getOrderInfo() after Alipay reports back.
     */
    private String orderNo;

    @ViewById(R.id.rv_check)
    RecyclerView mRvCheck;
    @ViewById(R.id.et_amount)
    EditText mEtAmount;
    @ViewById(R.id.iv_check_alipay)
    ImageView mIvAlipay;
    @ViewById(R.id.iv_check_weixin)
    ImageView mIvWeixin;

    /**
     * Created during construction on the main thread, so handleMessage runs there and may update
     * the UI and start the order check.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 1:
                    // msg.obj is the raw result map that the pay thread put into the message.
                    AlipayResultModel result = new AlipayResultModel((Map<String, String>) msg.obj);
                    String resultStatus = result.getResultStatus();
                    Log.i("Debug","resultStatus:" + resultStatus);

                    // Only "9000" leads to the server check; any other status shows a failure
                    // toast and leaves the order unconfirmed here.
                    if (resultStatus.equals("9000")) {
                        //检查订单状态
                        getOrderInfo();
                    } else {
                        toast("支付失败");
                    }
                    break;
            }
        }
    };

    /**
     * Confirms the order with the server using orderNo from pay(), then opens the result screen.
     * If the check fails, nothing happens and this screen stays open.
     */
    private void getOrderInfo(){
        apiHelper.checkOrder(userId,orderNo,getHttpUIDelegate(),"查询中",new ApiCallback<OrderInfoModel>(){
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                    Intent intent = new Intent(RechargeActivity.this, PayResultActivity_.class);
                    // PayResultActivity reads this under the same "orderInfo" key and casts it
                    // back to OrderInfoModel.Data.
                    intent.putExtra("orderInfo",data.getData());
                    startActivity(intent);
                    finish();
                }
            }
        });
    }

    @AfterViews
    void initUi() {
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        mEtAmount.setOnFocusChangeListener(this);
        StatusUtil.setStatus(this, "#FFFFFF", true);
        // The WeChat API must be registered before wxpay() calls sendReq on it.
        api = WXAPIFactory.createWXAPI(this, null);
        api.registerApp("YOUR_WX_APP_ID");
        list.add(new Amount(5, false));
        list.add(new Amount(20, false));
        list.add(new Amount(50, false));
        list.add(new Amount(100, false));

        mRvCheck.setLayoutManager(new GridLayoutManager(this, 2));
        mRvCheck.addItemDecoration(new SpaceItemDecoration(DisplayUtil.dip2px(this, 10)));
        // The adapter is given this same list, so changing a preset's check flag and calling
        // notifyDataSetChanged is enough to redraw the grid.
        mAdapter = new AmountAdapter(R.layout.amount_item, list);
        mRvCheck.setAdapter(mAdapter);
        mRvCheck.addOnItemTouchListener(new OnItemClickListener() {
            @Override
            public void onSimpleItemClick(BaseQuickAdapter baseQuickAdapter, View view, int i) {
                Amount item = (Amount) baseQuickAdapter.getItem(i);

                // Toggles the tapped preset and unchecks the rest; every row is redrawn because
                // two rows can change at once.
                clearChecked(item.getNum());
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Keeps at most one preset checked and locks the text field while one is. Example: with 20
     * checked, tapping 50 unchecks 20, checks 50 and locks the field; tapping 50 again unchecks it
     * and makes the field editable and focused. Matching is by amount, which works because the
     * four presets are distinct.
     */
    private void clearChecked(int num) {
        for (int i = 0; i < list.size(); i++) {
            if (num == list.get(i).getNum()) {
                if (list.get(i).isCheck()) {
                    list.get(i).setCheck(false);
                    setEditable(true);
                } else {
                    list.get(i).setCheck(true);
                    setEditable(false);
                }
            } else {
                list.get(i).setCheck(false);
            }
        }
    }

    private boolean hasChecked() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isCheck()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first checked preset's amount, or 0 when none is checked; no preset is 0, so
     * callers read 0 as no selection.
     */
    private int getChecked() {
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).isCheck()) {
                return list.get(i).getNum();
            }
        }
        return 0;
    }

    private String getPayment() {
        // "1" is Alipay and "3" is WeChat; pay() reads these same codes back.
        return isAlipay? "1":"3";
    }

    /**
     * true makes the field typeable and gives it focus, which turns its text dark through
     * onFocusChange; false stops the field from taking focus, so it cannot be typed into while a
     * preset is checked.
     */
    private void setEditable(boolean type) {
        if (type) {
            mEtAmount.setFocusableInTouchMode(true);
            mEtAmount.setFocusable(true);
            mEtAmount.requestFocus();

        } else {
            mEtAmount.setFocusable(false);
            mEtAmount.setFocusableInTouchMode(false);
        }
    }

    /**
     * Acts only when switching methods; tapping the row that is already chosen changes nothing.
     */
    @Click({R.id.layout_weixin, R.id.layout_alipay})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.layout_weixin:
                if (isAlipay) {
                    mIvAlipay.setImageResource(R.drawable.check_off);
                    mIvWeixin.setImageResource(R.drawable.check_on);
                    isAlipay = false;
                }
                break;
            case R.id.layout_alipay:
                if (!isAlipay) {
                    mIvAlipay.setImageResource(R.drawable.check_on);
                    mIvWeixin.setImageResource(R.drawable.check_off);
                    isAlipay = true;
                }
                break;
        }
    }

    @Click({R.id.btn_pay, R.id.iv_back})
    void onButtonClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
            break;

            // A checked preset takes priority over typed text. A typed amount is used only when
            // nothing is checked and it is at least 1; a decimal point alone counts as no amount.
            case R.id.btn_pay:
                String amount = mEtAmount.getText().toString();
                if (TextUtils.isEmpty(amount) || ".".equals(amount)) {
                    if (!hasChecked()) {
                        toast("请选择或输入支付金额");
                        return;
                    } else {
                        if (getChecked() != 0) {
                            // Presets are sent as whole numbers, e.g. 20 becomes "20".
                            pay(String.valueOf(getChecked()), getPayment());
                        }

                    }
                } else {
                    if (!hasChecked()) {
                        // Example: "0.5" is refused with a toast, while "12.5" passes and is sent
                        // to pay() exactly as typed.
                        if (Double.valueOf(amount) < 1.00) {
                            toast("最低金额不能小于1元");
                            return;
                        } else {
                            pay(amount, getPayment());
                        }

                    } else {
                        if (getChecked() != 0) {
                        pay(String.valueOf(getChecked()), getPayment());
                        }
                    }
                }
            break;

            default:
            break;
        }
    }

    //调用接口下单，获取订单数据
    private void pay(String amount, String type) {
        // If the request fails or the code is not "10000", nothing happens here and the screen
        // stays as it was.
        apiHelper.createOrder(userId,amount,1,type,"",getHttpUIDelegate(),"",new ApiCallback<CreateOrderModel>(){

            @Override
            protected void onApiCallback(HttpResponse response, CreateOrderModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                    orderNo = data.getData().getR2_OrderNo();
                    // The payload goes to the SDK of the type the order was created for, even if
                    // the method was switched while the request was pending.
                    if (type.equals("3")) {
                        // The order number is cached before the request is sent, because the
                        // WeChat path has no callback in this activity.
                        mACache.put("wx_order_no",data.getData().getR2_OrderNo());
                        wxpay(data.getData().getR1_OrderInfo());
                    }

                    if (type.equals("1")) {
                        alipay(data.getData().getR1_OrderInfo());
                    }
                }

            }
        });

    }

    //微信支付
    private void wxpay(String orderInfo){
        // Turns each backslash-quote pair in the server payload into a plain quote before parsing,
        // e.g. \'a\' becomes 'a'.
        WXPayModel wxpay = JSON.parseObject(orderInfo.replaceAll("\\\\'","'"),WXPayModel.class);
        PayReq request = new PayReq();
        request.appId = wxpay.getAppid();
        request.partnerId = wxpay.getPartnerid();
        request.prepayId= wxpay.getPrepayid();
        // This is a fixed value; every other request field is copied from the parsed server
        // payload.
        request.packageValue = "Sign=WXPay";
        request.nonceStr= wxpay.getNoncestr();
        request.timeStamp= wxpay.getTimestamp();
        request.sign= wxpay.getSign();
        api.sendReq(request);
    }


    //支付宝支付
    private void alipay(final String orderInfo){
        Runnable payRunnable = new Runnable() {

            @Override
            public void run() {
                PayTask alipay = new PayTask(RechargeActivity.this);
                // payV2 blocks until the Alipay flow ends, which is why it runs on its own thread
                // rather than on the main thread.
                Map<String, String> result = alipay.payV2(orderInfo, true);
                Log.i("Tag", result.toString());

                Message msg = new Message();
                msg.what = 1;
                msg.obj = result;
                // Hands the result map back to the main thread, where mHandler reads it under what
                // 1.
                mHandler.sendMessage(msg);
            }
        };

        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Text is dark while the field is focused and grey otherwise.
        if (hasFocus)
            mEtAmount.setTextColor(Color.parseColor("#333333"));
        else
            mEtAmount.setTextColor(Color.parseColor("#999999"));
    }

    /**
     * Draws each preset as its amount followed by a fixed unit string; the checked preset gets
     * white text on shape_4, and the others get black text on shape_9.
     */
    public class AmountAdapter extends BaseQuickAdapter<Amount, BaseViewHolder> {
        public AmountAdapter(int layoutResId, List<Amount> data) {
            super(layoutResId, data);
        }

        @Override
        protected void convert(BaseViewHolder baseViewHolder, Amount amount) {
            baseViewHolder.setText(R.id.tv_amount, amount.getNum() + "元");

            if (amount.isCheck()) {
                baseViewHolder.setTextColor(R.id.tv_amount, Color.WHITE)
                        .setBackgroundRes(R.id.tv_amount, R.drawable.shape_4);
            } else {
                baseViewHolder.setTextColor(R.id.tv_amount, Color.BLACK)
                        .setBackgroundRes(R.id.tv_amount, R.drawable.shape_9);
            }
        }
    }
}
