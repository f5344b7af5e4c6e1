/*
 * Loads the user's invitation code and the number of invites sent, shows them, and lets the user
 * share a download link carrying that code to WeChat, WeChat Moments, QQ or Qzone through the
 * Umeng share SDK. invitation stays null until the request succeeds, and share taps before then
 * only repeat the request. The share link is built once from the code and reused for every
 * platform, and umShareListener reports each share's outcome with a toast.
 */
package com.obroro.miya.controller.my;

import android.view.View;
import android.widget.TextView;

import com.umeng.socialize.ShareAction;
import com.umeng.socialize.UMShareListener;
import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMWeb;
import com.obroro.miya.R;
import com.obroro.miya.common.BaseActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.core.HttpResponse;
import com.obroro.miya.model.MyInvitationModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.util.StatusUtil;

import java.net.URLEncoder;

import org.androidannotations.annotations.AfterViews;
import org.androidannotations.annotations.Click;
import org.androidannotations.annotations.EActivity;
import org.androidannotations.annotations.ViewById;

/**
 * 邀请好友 二级页面
 */
@EActivity(R.layout.actvityt_invite)
public class InviteFriendActivity extends BaseActivity {
    @ViewById(R.id.tv_invitation)
    TextView mTvInvitation;
    @ViewById(R.id.tv_invite_text)
    TextView mTvInviteText;
    private UMWeb web;
    /**
     * Null means the code has not arrived; it is set only on a successful response with code
     * 10000.
     */
    private String invitation=null;

    @AfterViews
    void initUI() {
        StatusUtil.setStatus(this, "#FFFFFF", true);
        getInvitation();
    }

    private void getInvitation() {
        // The user id is read from the cache on every call, so a retry from onClick uses whatever
        // is stored at that moment.
        String userId = ACache.get(this).getAsString("user_id");
        apiHelper.myInvitation(userId, getHttpUIDelegate(), "加载中", new ApiCallback<MyInvitationModel>() {

            @Override
            protected void onApiCallback(HttpResponse response, MyInvitationModel data) {
                super.onApiCallback(response, data);

                // A failed request or another code leaves invitation null and both text views
                // unchanged.
                if (response.isSuccessful() && data.code.equals("10000")) {
                    invitation = data.getData().getR1_Invitation();
                    mTvInvitation.setText(data.getData().getR1_Invitation());
                    String inviteNum = data.getData().getSendnum();
                    // The count sits between two string resources, e.g. first text + "5" + second
                    // text, giving one sentence about the invites sent.
                    mTvInviteText.setText(getText(R.string.invite_text_1).toString() + inviteNum + getText(R.string.invite_text_2).toString());
                }
            }
        });

    }

    @Click({R.id.iv_back, R.id.iv_weixin, R.id.iv_pengyou, R.id.iv_qq, R.id.iv_qq_zone})
    void onClick(View view) {
        // Sharing waits for the invitation code: a tap before it has come asks for it again.
        if (invitation == null && view.getId() != R.id.iv_back) {
            getInvitation();
            return;
        }
        switch (view.getId()) {
            case R.id.iv_back:
                this.finish();
                break;
            case R.id.iv_weixin:
                // Only the WeChat share also carries the plain code as text; the other platforms
                // get the link alone.
                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN).withMedia(getWeb()).withText(invitation).setCallback(umShareListener).share();
                break;
            case R.id.iv_pengyou:
                new ShareAction(this).setPlatform(SHARE_MEDIA.WEIXIN_CIRCLE).withMedia(getWeb()).setCallback(umShareListener).share();
                break;
            case R.id.iv_qq:
                new ShareAction(this).setPlatform(SHARE_MEDIA.QQ).withMedia(getWeb()).setCallback(umShareListener).share();
                break;
            case R.id.iv_qq_zone:
                new ShareAction(this).setPlatform(SHARE_MEDIA.QZONE).withMedia(getWeb()).setCallback(umShareListener).share();
                break;
            default:
                break;
        }
    }

    /**
     * Built once and cached. The code is URL-encoded into the link only; invitation keeps the
     * plain code for the WeChat text. Called only once the invitation request has succeeded.
     */
    public UMWeb getWeb() {
        if (web == null) {
            // e.g. a code containing a space, "AB 12", becomes "AB+12" in the link.
            String code = URLEncoder.encode(invitation);
            web = new UMWeb("http://app.rideshare.example/index.php?s=/home/Notice/index.html&file=share_download&code=" + code);
            web.setTitle("好友邀请");
            web.setDescription("结伴骑行，相约旧识的路。");
        }
        return web;
    }

    /**
     * Start is ignored; result, error and cancel each show a short toast.
     */
    private UMShareListener umShareListener = new UMShareListener() {
        @Override
        public void onStart(SHARE_MEDIA platform) {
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

}
