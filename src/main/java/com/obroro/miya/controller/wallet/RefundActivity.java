/*
 * Shows the cached "foregift" value and lets the user cancel a refund through cancelRefund. If the
 * server returns code "10000", the screen shows a toast, writes "3" under cache key "0" and
 * closes. Any other code shows the server's message, and a failed request does nothing here.
 */
package com.obroro.miya.controller.wallet;

import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.BaseDTOModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_refund)
public class RefundActivity extends BaseActivity{
    private String foregift;
    private String status;
    private ACache mACache;
    private String userId;
    @ViewById(R.id.tv_foregift)
    TextView mTvForegift;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        mACache = ACache.get(this);
        foregift = mACache.getAsString("foregift");
        status = mACache.getAsString("0");
        userId = mACache.getAsString("user_id");
        // The text view changes only when a value is cached; an empty or missing value leaves the
        // layout text.
        if (!TextUtils.isEmpty(foregift))
            mTvForegift.setText(foregift);
    }

    @Click({R.id.iv_back, R.id.btn_cancel_refund})
    void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_back:
                finish();
            break;

            case R.id.btn_cancel_refund:
                apiHelper.cancelRefund(userId,getHttpUIDelegate(),"取消中",new ApiCallback<BaseDTOModel>(){

                    @Override
                    protected void onApiCallback(HttpResponse response, BaseDTOModel data) {
                        super.onApiCallback(response, data);
                        if(response.isSuccessful()){
                            if (data.code.equals("10000")) {
                                toast("取消成功");
                                // This is the same key and value that PayResultActivity stores
                                // when the server reports status "3".
                                mACache.put("0","3");
                                finish();
                            } else {
                                toast(data.codeMsg);
                            }
                        }
                    }
                });
            break;
        }

    }
}
