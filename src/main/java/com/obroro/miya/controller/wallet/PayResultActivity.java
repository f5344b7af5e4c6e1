/*
 * Shows the result of a completed payment from the OrderInfoModel.Data passed as the "orderInfo"
 * extra, then routes the user on by payment type. initUI must run first, because it fills payType
 * and userId, and both the click handler and the key handler read them. Type "1" returns to the
 * wallet and type "7" opens the adoption check. Type "3" asks the server for the user's status
 * through getUserStatus, whose callback picks the next screen and caches that status under key
 * "0".
 */
package com.obroro.miya.controller.wallet;

import android.content.Intent;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.controller.adopt.AdoptCheckActivity_;
import com.obroro.miya.controller.my.IdentityVerifyActivity_;
import com.obroro.miya.controller.my.VerifyFinishActivity_;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.model.UserStatusModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_payresult)
public class PayResultActivity extends BaseBackActivity{
    private ACache mACache;
    private String payType;
    private String userId;
    /**
     * Prefix for the log line written when onClick meets an unhandled payment type.
     */
    private String logPath = " PayResultActivity  ";
    private OrderInfoModel.Data orderInfo;
    @ViewById(R.id.tv_payment)
    TextView mTvPayment;
    @ViewById(R.id.tv_amount)
    TextView mTvAmount;
    @ViewById(R.id.tv_paytime)
    TextView mTvPayTime;
    @ViewById(R.id.tv_type)
    TextView mTvType;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#ff5d4d",false);
        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");
        // The "orderInfo" extra is required; without it the first getter call on orderInfo throws.
        orderInfo = (OrderInfoModel.Data) getIntent().getSerializableExtra("orderInfo");
        mTvPayment.setText("支付宝");
        mTvAmount.setText("¥" + orderInfo.getP2_Amount());
        // Only "1", "3" and "7" set a label; any other type leaves mTvType with its layout text.
        payType = orderInfo.getP3_PayType();
        if (payType.equals("1"))
            mTvType.setText("充值");

        if (payType.equals("3"))
            mTvType.setText("押金支付");

        if (payType.equals("7"))
            mTvType.setText("领养单车");

        String time = orderInfo.getP4_PayTime();

        // P4_PayTime is treated as whole seconds since the epoch and scaled by 1000 below, because
        // Date takes milliseconds (e.g. 90 becomes 90000); a non-numeric string makes Long.valueOf
        // throw NumberFormatException.
        Long currenttime = Long.valueOf(time);

        // Formatting uses the device's default locale and time zone.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        String str = sdf.format(new Date(currenttime * 1000L));

        mTvPayTime.setText(str);
    }

    @Override
    @Click({R.id.iv_back, R.id.btn_confirm})
    public void onClick(View v) {
        // The back icon and the confirm button share the same routing.
        switch (v.getId()) {
            case R.id.iv_back:
            case R.id.btn_confirm:
                if (payType.equals("1")) {
                    Intent intent = new Intent(this, MyWalletActivity_.class);
                    // CLEAR_TOP closes any activities stacked above an existing wallet screen in
                    // the task rather than leaving them beneath it.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                else if (payType.equals("3")) {
                    //判断是否在认证成功页面
                    getUserStatus(userId);
                }

                else if (payType.equals("7")){
                    // No flags are set here, so the adoption check opens on top of whatever
                    // remains in the task.
                    Intent intent = new Intent(this, AdoptCheckActivity_.class);
                    startActivity(intent);
                    finish();
                }

                else {
                    // Unknown types are only logged, and the screen stays open.
                    Log.e("mtag",logPath + payType);
                }
            break;

            default:
                break;
        }
    }

    //判断用户状态
    private void getUserStatus(String userId){
        // This screen stays open until the callback finishes it; a failed request, a code other
        // than "10000", or a status other than "2" or "3" leaves it open.
        apiHelper.getUserStatus(userId,getHttpUIDelegate(),"查询中",new ApiCallback<UserStatusModel>(){

            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                super.onApiCallback(response, data);
                if(response.isSuccessful()){
                    if (data.code.equals("10000")) {
                        if (data.getData().getR1_Status().equals("3")) {
                            // The status is cached under key "0" before navigating; RefundActivity
                            // reads this key and also writes "3" to it.
                            mACache.put("0","3");
                            startActivity(new Intent(PayResultActivity.this, VerifyFinishActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        }

                        if (data.getData().getR1_Status().equals("2")) {
                            mACache.put("0", "2");
                            startActivity(new Intent(PayResultActivity.this, IdentityVerifyActivity_.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                            finish();
                        }
                    }

                }

            }


        });

    }


    /**
     * Handles back on key-down so one press acts once. It mirrors onClick for types "1" and "3";
     * any other type, "7" included, just closes.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Returning true consumes the key-down so the framework's own back handling does not also
        // run; other keys and key-ups go to super.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
            // A null payType just closes the screen.
            if (payType != null) {
                if (payType.equals("1")) {
                    Intent intent = new Intent(this, MyWalletActivity_.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                    finish();
                }

                if (payType.equals("3")) {
                    //判断是否在认证成功页面
                    getUserStatus(userId);
                } else if (!payType.equals("1")) {
                    finish();
                }
            } else {
                finish();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

}
