/*
 * Receives WeChat's callbacks through the SDK's handler and, for a successful payment, asks the
 * server about the order before opening the result page. The intent from onCreate or onNewIntent
 * goes to handleIntent, which calls onResp, and onResp either starts the order check or finishes
 * the screen. Once the check answers, the screen finishes whether or not the order passed.
 */
package com.obroro.miya.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.obroro.miya.common.BaseActivity;
import com.obroro.miya.controller.wallet.PayResultActivity_;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.pref.ACache;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

/**
 * 微信支付结果：WeChat starts this screen with its answer to the PayReq of the deposit, cash pledge or
 * recharge screen. A paid order, cached under wx_order_no, is checked with the server and its result page
 * opens, as the Alipay path does; any other answer shows 支付失败.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {
    private IWXAPI api;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        api = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID");
        // Must run in onCreate so that a launch by WeChat is handled on the first start.
        api.handleIntent(getIntent(), this);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes later getIntent calls see the new answer, not the one that created the
        // screen.
        setIntent(intent);
        api.handleIntent(intent, this);
    }

    @Override
    public void onReq(BaseReq req) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only pay answers are handled; any other type is ignored and the screen stays open.
        if (resp.getType() != ConstantsAPI.COMMAND_PAY_BY_WX) {
            return;
        }
        if (resp.errCode == BaseResp.ErrCode.ERR_OK) {
            getOrderInfo();
        } else {
            toast("支付失败");
            finish();
        }
    }

    /**
     * 检查订单
     */
    private void getOrderInfo() {
        ACache cache = ACache.get(this);
        // user_id and wx_order_no are read from ACache, and a missing key gives null here.
        apiHelper.checkOrder(cache.getAsString("user_id"), cache.getAsString("wx_order_no"), getHttpUIDelegate(), "查询中",
                new ApiCallback<OrderInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, OrderInfoModel data) {
                super.onApiCallback(response, data);
                // Opens the result page only when the HTTP call succeeds and the server code is
                // "10000"; otherwise the screen closes without telling the user.
                if (response.isSuccessful() && data.code.equals("10000")) {
                    Intent intent = new Intent(WXPayEntryActivity.this, PayResultActivity_.class);
                    // OrderInfoModel.Data is Serializable, which lets it go into the extra.
                    intent.putExtra("orderInfo", data.getData());
                    startActivity(intent);
                }
                // Runs on each answer, so the screen does not stay open after the check.
                finish();
            }
        });
    }
}
