/*
 * Logs the user in with a phone number. It rejects an empty entry, then sends the number through
 * apiHelper.login with this screen's UI delegate. When the server answers with code "10000", it
 * caches the user id, access token, status and deposit value and closes the screen. Any other code
 * shows the server's message and keeps the screen open.
 */
package com.obroro.miya.controller.login;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.obroro.miya.R;
import com.obroro.miya.common.BaseBackActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.LoginModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 登录：手机号登录，缓存其他页面读取的用户信息
 */
@EActivity(R.layout.activity_login)
public class LoginActivity extends BaseBackActivity {
    @ViewById(R.id.et_phone)
    EditText mEtPhone;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
    }

    @Override
    @Click({R.id.iv_back, R.id.btn_login})
    public void onClick(View view) {
        // The base handler finishes the screen for iv_back, and the login check below then does
        // not match.
        super.onClick(view);
        if (view.getId() == R.id.btn_login) {
            String phone = mEtPhone.getText().toString().trim();
            // Input is trimmed first, so an entry of only spaces counts as empty.
            if (TextUtils.isEmpty(phone)) {
                toast(R.string.phone_empty);
                return;
            }
            // The callback runs once the request finishes, with the HTTP response and the parsed
            // LoginModel.
            apiHelper.login(phone, getHttpUIDelegate(), "登录中", new ApiCallback<LoginModel>() {
                @Override
                protected void onApiCallback(HttpResponse response, LoginModel data) {
                    super.onApiCallback(response, data);
                    // Only a successful HTTP response is inspected here. Otherwise this callback
                    // does nothing beyond the base handling.
                    if (response.isSuccessful()) {
                        if (data.code.equals("10000")) {
                            // The keys every screen reads: who is logged in, and the user status
                            // under "0".
                            ACache cache = ACache.get(LoginActivity.this);
                            // BaseFragment.checkLogin treats the user as logged in once both
                            // user_id and access_token are non-empty.
                            cache.put("user_id", data.getData().getR1_UserId());
                            cache.put("access_token", data.getData().getR2_AccessToken());
                            cache.put("0", data.getData().getR3_Status());
                            cache.put("foregift", data.getData().getR4_Foregift());
                            toast("登录成功");
                            // Closes the login screen and returns to the one that opened it.
                            finish();
                        } else {
                            toast(data.codeMsg);
                        }
                    }
                }
            });
        }
    }
}
