/*
 * Submits a real name and ID card number for identity verification. The input is checked on the
 * device first, and the request is sent only when a user id and an access token are cached;
 * otherwise the login screen opens. On code 10000 the returned certification is cached and the
 * finish screen replaces this one.
 */
package com.obroro.miya.controller.my;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.controller.login.LoginActivity_;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.AlipayModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;
import com.obroro.miya.util.StringUtils;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

@EActivity(R.layout.activity_identity)
public class IdentityVerifyActivity extends BaseBackActivity {


    @ViewById(R.id.et_realname)
    EditText mEtRealName;
    @ViewById(R.id.et_idcard)
    EditText mEtIdCard;

    @AfterViews
    void initUI() {
        // mACache must be set here because onClick reads the user id, the token and later stores
        // the certification through it.
        mACache = ACache.get(this);
        StatusUtil.setStatus(this,"#ff5d4d",false);
    }

    @Override
    @Click(R.id.btn_confirm)
    public void onClick(View view) {
        super.onClick(view);
        switch (view.getId()) {
            case R.id.btn_confirm:
                String userID = mACache.getAsString("user_id");
                String realName = mEtRealName.getText().toString();
                String idCard = mEtIdCard.getText().toString();
                // Only input ending in lowercase x is changed, and then every x becomes X, e.g.
                // "…123x" turns into "…123X" before the ID check.
                if (idCard.endsWith("x")){
                    idCard = idCard.replace('x','X');
                }
                // The ID is checked before the name, and a failing ID clears its field, so with
                // both a bad ID and an empty name only the ID message shows.
                if (!StringUtils.checkIdCard(idCard)) {
                    toast(R.string.incorrect_idcard);
                    mEtIdCard.setText("");
                    return;
                }
                if (TextUtils.isEmpty(realName)) {
                    toast(R.string.not_complete);
                    return;
                }
                // Both the user id and the access token must be cached; without either, nothing is
                // sent and login opens.
                if (userID != null && mACache.getAsString("access_token") != null) {
                    apiHelper.getIdVerify(userID, realName, idCard, getHttpUIDelegate(), "认证中", new ApiCallback<AlipayModel>() {
                        @Override
                        protected void onApiCallback(HttpResponse response, AlipayModel data) {
                            super.onApiCallback(response, data);
                            if (response.isSuccessful()) {
                                if (data.code.equals("10000")) {
                                    String certification = data.getData().getR1_Certification();
                                    mACache.put("0",certification);
                                    startActivity(new Intent(IdentityVerifyActivity.this, VerifyFinishActivity_.class));
                                    finish();
                                } else {
                                    // Any code other than 10000 shows the server's codeMsg and
                                    // keeps the entered data for another try.
                                    toast(data.codeMsg);
                                }
                            }
                        }
                    });
                } else {
                    toast(R.string.not_login);
                    gotoLogin();
                }
                break;
        }

    }

    private String logPath = "    IdentityVerifyActivity  ";

    private void gotoLogin() {
        Intent intent = new Intent(this, LoginActivity_.class);
        // SINGLE_TOP reuses a login activity already on top instead of stacking another; this
        // screen is not finished, so it is still there after login.
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
    }

    private ACache mACache;
}
