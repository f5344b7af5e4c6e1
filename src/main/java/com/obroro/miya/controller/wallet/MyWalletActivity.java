/*
 * Shows the wallet: the balance, a deposit card whose text and action depend on account state, and
 * a pay button. Account state comes from the server through getUserStatus, which runs when the
 * views are ready and again on each resume while a token is cached. It is kept in the fields
 * status and refundType and mirrored in ACache. The click handlers branch on these codes and on
 * the cached riding status. They may call checkRideState, which asks the server whether a ride is
 * in progress before it recharges or refunds. refund and getUserInfo update the cache and the
 * balance view when their requests return.
 */
package com.obroro.miya.controller.wallet;

import android.content.Intent;
import android.support.v7.widget.CardView;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.jaeger.library.StatusBarUtil;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseActivity;
import com.obroro.miya.controller.map.MyCustomDialog;
import com.obroro.miya.controller.my.DepositActivity_;
import com.obroro.miya.controller.my.IdentityVerifyActivity_;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.model.RidingModel;
import com.obroro.miya.model.UserInfoModel;
import com.obroro.miya.model.UserStatusModel;
import com.obroro.miya.pref.ACache;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_mywallet)
public class MyWalletActivity extends BaseActivity {

    @ViewById(R.id.btn_pay)
    CardView mCvBtPay;
    @ViewById(R.id.tv_balance)
    TextView mTvBalance;
    @ViewById(R.id.tv_refund)
    TextView mTvRefund;

    private ACache mACache;
    /**
     * Server status code, "1", "2" or "3". "2" sends the user to identity verification, "3" allows
     * recharge and deposit refund, and "1" defers to refundType. Any other value, or null, makes
     * both buttons do nothing.
     */
    private String status;
    private String refundType;
    private String userId;
    private String mForegift;
    /**
     * Gates the refund confirmation. It is set from a cached or fetched balance of 0 or more and
     * is false until one is known.
     */
    private boolean canRefund = false;
    private String logPath = "  MyWalletAcitvity";
    @AfterViews
    void initUI() {

        mACache = ACache.get(this);
        userId = mACache.getAsString("user_id");

        getUserStatus(userId);
        // The account status is cached under key "0". getUserStatus() and refund() write it, and
        // onClick reads it, so it may be stale, or absent (taps do nothing), until the request
        // started above returns.
        status = mACache.getAsString("0");
        mForegift = mACache.getAsString("foregift");
        refundType = mACache.getAsString("refund_type");
        UserInfoModel.Data data = (UserInfoModel.Data) mACache.getAsObject("user_info");
        // A missing cached balance triggers a fetch, which fills the balance and canRefund when
        // it returns.
        if (data != null && data.getR2_Money() != null) {
            // parseDouble throws NumberFormatException on a non-numeric cached balance. A negative
            // balance is still shown but leaves canRefund false.
            double money = Double.parseDouble(data.getR2_Money());
            if (money >= 0) {
                canRefund = true;
            }
            mTvBalance.setText(data.getR2_Money());
        } else {
            mTvBalance.setText("");
            canRefund = false;
            getUserInfo(1);
        }
        StatusBarUtil.setTransparent(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Re-queries status each time the screen returns to the foreground, for example after
        // RechargeActivity_ or RefundActivity_ closes, so the card text follows changes made
        // there.
        String token = mACache.getAsString("access_token");
        if (!TextUtils.isEmpty(token)) {
            getUserStatus(userId);
        }
    }

    @Click({R.id.iv_back, R.id.btn_pay, R.id.tv_detail, R.id.cv_refund})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
                break;
            case R.id.btn_pay:
                if ("3".equals(status)) {               //骑行中不允许进行充值，先判断当前骑行状态

                    // "2" is the value checkRideState caches when the server reports no ride, so a
                    // cached "2" opens recharge directly. Any other value, or none, asks the
                    // server first.
                    if ("2".equals(mACache.getAsString("riding_status"))) {
                        startActivity(new Intent(this, RechargeActivity_.class));
                    } else {
                        checkRideState(2);
                    }
                }

                if ("1".equals(status)) {
                    // The refundType checks compare distinct values, so at most one branch runs. A
                    // null or "0" refundType does nothing.
                    if (refundType != null && refundType.equals("3")) {
                        showTips();
                    }
                    if (refundType != null && refundType.equals("2")) {
                        Intent intent = new Intent(this, RefundActivity_.class);
                        startActivity(intent);

                    } else if ("1".equals(refundType)) {
                        toast(getString(R.string.no_veriyfy));
                        Intent intent = new Intent(this, IdentityVerifyActivity_.class);
                        startActivity(intent);
                    }
                }
                break;
            case R.id.tv_detail:
                Intent intent = new Intent(this, WalletDetailActivity_.class);
                startActivity(intent);
                break;
            case R.id.cv_refund:
                String riding_status = mACache.getAsString("riding_status");
                // A refund only goes through the confirmation dialog when the cache already says
                // no ride is in progress.
                if ("3".equals(status) && "2".equals(riding_status)) {
                    MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "退押金"}, "温馨提示", "押金退还时间为1-7个工作日，在此期间您的账号将无法用车。是否仍然退押金？", new MyCustomDialog.OnCustomDialogListener() {
                        @Override
                        public void back(View view) {
                            switch (view.getId()) {
                                case R.id.btn_confirmd:
                                    // canRefund reflects the balance known at start-up or after
                                    // getUserInfo returns. If it is false, the confirm button
                                    // sends the user to recharge instead of refunding.
                                    if (canRefund) {
                                        refund();
                                    } else {
                                        toast(R.string.cant_refound);
                                        Intent intent = new Intent(MyWalletActivity.this, RechargeActivity_.class);
                                        startActivity(intent);
                                    }
                                    break;
                            }
                        }
                    });
                    dialog.show();
                } else {
                    if ("2".equals(status)) {
                        toast(getString(R.string.no_veriyfy));
                        Intent intent1 = new Intent(this, IdentityVerifyActivity_.class);
                        startActivity(intent1);
                        // This screen closes so that verification runs in its place.
                        finish();
                    } else if ("1".equals(status)) {
                        if (refundType != null && refundType.equals("2")) {
                            Intent intent1 = new Intent(this, RefundActivity_.class);
                            startActivity(intent1);
                        } else if (refundType != null && refundType.equals("3")) {
                            MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "充押金"}, "温馨提示", getString(R.string.aready_refound), new MyCustomDialog.OnCustomDialogListener() {
                                @Override
                                public void back(View view) {
                                    switch (view.getId()) {
                                        case R.id.btn_confirmd:
                                            // Request code 0 makes onActivityResult relabel the
                                            // card when the deposit screen returns RESULT_OK.
                                            startActivityForResult(new Intent(MyWalletActivity.this, DepositActivity_.class), 0);
                                            break;
                                    }
                                }
                            });
                            dialog.show();
                        } else if ("1".equals(refundType)) {
                            startActivityForResult(new Intent(this, DepositActivity_.class), 0);
                        }
                    } else if ("3".equals(status) && !"2".equals(riding_status)) {
                        // When the server then reports no ride, checkRideState calls refund()
                        // directly, without the confirmation dialog shown in the cached-state
                        // branch.
                        checkRideState(1);
                    }
                }
                break;
        }
    }

    private void showTips() {
        // Unlike the card's deposit paths, this one uses startActivity, so its return never
        // reaches onActivityResult and the label updates only through the next getUserStatus.
        MyCustomDialog dialog = new MyCustomDialog(this, new String[]{"取消", "充押金"}, "温馨提示", getText(R.string.return_money_statement).toString(), new MyCustomDialog.OnCustomDialogListener() {
            @Override
            public void back(View view) {
                switch (view.getId()) {
                    case R.id.btn_confirmd:
                        Intent intent = new Intent(MyWalletActivity.this, DepositActivity_.class);
                        startActivity(intent);
                        break;
                }
            }
        });
        dialog.show();
    }

    private void getUserStatus(String userId) {
        // On a "10000" response, it updates the status and refundType fields together with the
        // cache and the balance view. Other responses leave every stored value unchanged.
        apiHelper.getUserStatus(userId, getHttpUIDelegate(), "查询中", new ApiCallback<UserStatusModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserStatusModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                    status = data.getData().getR1_Status();
                    refundType = data.getData().getR2_RefundType();
                    String balance = data.getData().getR3_Balance();

                    // Key "0" is where initUI and refund read or write the status, so the next
                    // launch starts from this value.
                    mACache.put("0", status);

                    // The cached user_info balance is patched in place, so initUI on a later
                    // launch shows this balance without fetching it again.
                    UserInfoModel.Data userInfo = (UserInfoModel.Data) mACache.getAsObject("user_info");
                    if (userInfo != null) {
                        userInfo.setR2_Money(balance);
                        mACache.put("user_info", userInfo);
                    }
                    mTvBalance.setText(balance);
                    // For status "2" or "3", any stored refund_type is cleared and the card offers
                    // a deposit refund for the cached foregift amount. Otherwise refundType picks
                    // the label, and "1" also hides the pay button.
                    if (status.equals("3") || status.equals("2")) {
                        mACache.remove("refund_type");
                        mTvRefund.setText(getString(R.string.tv_refound_deposite) + "(" + "\u00a5" + mACache.getAsString("foregift") + ")");

                    } else {
                        mACache.put("refund_type", refundType);
                        if ("2".equals(refundType)) {
                            mTvRefund.setText(getString(R.string.tv_cancke_refound) + "(" + "\u00a5" + mACache.getAsString("foregift") + ")");
                        } else if ("3".equals(refundType)) {
                            mTvRefund.setText(getString(R.string.tv_pay_deposite));
                        } else if ("1".equals(refundType)) {
                            mCvBtPay.setVisibility(View.GONE);
                            mTvRefund.setText(getString(R.string.tv_pay_deposite));
                        } else if ("0".equals(refundType)) {

                        }
                    }
                }
            }
        });
    }

    private void refund() {
        // Only a "10000" code counts as success. Any other code shows the server's message, and a
        // failed HTTP response shows nothing here.
        apiHelper.refund(userId, getHttpUIDelegate(), "申请退款中", new ApiCallback<BaseDTOModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful()) {
                    if (data.code.equals("10000")) {
                        toast("退款申请成功");
                        startActivity(new Intent(MyWalletActivity.this, RefundActivity_.class));
                        // Only the cache is updated here, to status "1" and refund_type "2". The
                        // status and refundType fields change when getUserStatus next returns, for
                        // example on resume.
                        mACache.put("0", "1");
                        mACache.put("refund_type", "2");
                    } else {
                        toast(data.codeMsg);
                    }
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 0 is the request code used for both DepositActivity_ launches from the card, so only
        // those returns relabel it.
        if (requestCode == 0) {
            // A completed deposit switches the card text back to the refund label.
            if (resultCode == RESULT_OK) {
                mTvRefund.setText(getString(R.string.tv_refound_deposite) + "(" + "\u00a5" + mACache.getAsString("foregift") + ")");
            }
        }
    }

    /**
     *
     * @param opeType 1, 操作是退款。 2, 操作是充值
     */
    private void checkRideState(final int opeType) {
        // Without a cached user id or access token, it returns silently and no request is sent.
        if (mACache.getAsString("user_id") == null || mACache.getAsString("access_token") == null) {
            return;
        }

        apiHelper.getRiding(mACache.getAsString("user_id"), getHttpUIDelegate(), "", new ApiCallback<RidingModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, RidingModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && "10000".equals(data.code)) {
                    // This local status is the server's ride state and hides the account status
                    // field inside the callback. 0 means no ride and 1 means riding. Other values
                    // do nothing.
                    int status = data.getData().getR5_Status();
                    if (status == 0) {
                        //  未骑行
                        if (!"2".equals(mACache.getAsString("riding_status"))) {
                            mACache.put("riding_status", "2");
                            if (opeType == 1) {
                                refund();
                            } else if (opeType == 2) {
                                startActivity(new Intent(MyWalletActivity.this, RechargeActivity_.class));
                            }
                        }
                    } else if (status == 1) {
                        // 骑行中
                        if (opeType == 1) {
                            toast(getString(R.string.cant_refound_during_riding));
                        } else if (opeType == 2) {
                            toast(getString(R.string.cant_pay_during_riding));
                        }
                    }
                }
            }
        });
    }

    //type: 是否需要刷新界面
    private void getUserInfo(final int type) {
        // Called only with type 1 here, from initUI when no cached balance exists.
        apiHelper.getUserInfo(userId, getHttpUIDelegate(), "", new ApiCallback<UserInfoModel>() {
            @Override
            protected void onApiCallback(HttpResponse response, UserInfoModel data) {
                super.onApiCallback(response, data);
                if (response.isSuccessful() && data.code.equals("10000")) {
                    UserInfoModel.Data userInfo = data.getData();
                    // Caching the full user info means later launches take the cached-balance path
                    // in initUI.
                    mACache.put("user_info", userInfo);

                    String money = userInfo.getR2_Money();
                    if (type == 1) {
                        if (userInfo != null && userInfo.getR2_Money() != null) {
                            mTvBalance.setText(userInfo.getR2_Money());
                        }
                        // A balance of 0 or more enables refunds. For example, "0.00" parses to 0,
                        // which sets canRefund true; a missing balance leaves refunds off.
                        float balance = money == null ? -1 : Float.parseFloat(money);
                        if (balance >= 0) {
                            canRefund = true;
                        } else {
                            canRefund = false;
                        }
                    }
                }
            }
        });
    }

}
