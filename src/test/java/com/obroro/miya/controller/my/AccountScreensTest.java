/*
 * Drives the account screens (deposit, identity check, invite, handbook) under Robolectric against
 * the HTTP server that TestSupport.startServer starts, seeded with one rider whose ACache the
 * tests read and write. Each test clicks views, waits with TestSupport.idleMainUntil for the
 * asynchronous answer, then checks the latest toast, the next started activity, the cache and the
 * rider's record on the server. Alipay's answer is switched to paid through PaidAlipay, while
 * weChatAnswers plays the WeChat side by sending a PayResp to WXPayEntryActivity. A second
 * HttpServer, other, gives fixed JSON replies where a test needs one.
 */
package com.obroro.miya.controller.my;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PaidAlipay;
import com.obroro.miya.Config;
import com.obroro.miya.R;
import com.obroro.miya.TestSupport;
import com.obroro.miya.controller.callcenter.AllQuestionActivity_;
import com.obroro.miya.controller.login.LoginActivity_;
import com.obroro.miya.controller.wallet.PayResultActivity_;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;
import com.obroro.miya.wxapi.WXPayEntryActivity;
import com.sun.net.httpserver.HttpServer;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private ServerStandIn server;
    private ServerStandIn.User user;
    private ACache cache;
    /**
     * Only set by tests that call TestSupport.serverAnswering; null otherwise, hence the check
     * before stopping it in tearDown.
     */
    private HttpServer other;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.seedRider("13800000002");
        cache = TestSupport.logIn(user);
    }

    @After
    public void tearDown() {
        // PayTask's resultStatus is a static field that outlives a test, so it is reset here
        // together with stopping both servers.
        PaidAlipay.reset();
        server.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call consumes one start and
     * gives null when none is left.
     */
    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void depositByAlipayFailsUnpaidAndOpensTheResultWhenPaid() throws Exception {
        DepositActivity_ activity = Robolectric.setupActivity(DepositActivity_.class);
        // With Alipay chosen, the first pay click gets the unpaid answer, so the screen only
        // toasts 支付失败 and stays open; after PaidAlipay.paid() the same click must finish it and
        // open the result.
        activity.findViewById(R.id.layout_alipay).performClick();
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        PaidAlipay.paid();
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(activity::isFinishing);
        assertTheDepositResultOpens(activity);
    }

    @Test
    public void depositByWeChatOpensTheResultOnlyWhenWeChatAnswersPaid() throws Exception {
        LoginActivity_ login = Robolectric.setupActivity(LoginActivity_.class);
        ((EditText) login.findViewById(R.id.et_phone)).setText("13800000009");
        login.findViewById(R.id.btn_login).performClick();
        TestSupport.idleMainUntil(login::isFinishing);
        DepositActivity_ activity = Robolectric.setupActivity(DepositActivity_.class);
        // Alipay is not chosen here, so this click takes the WeChat path; the wait ends once the
        // WeChat order number is cached under wx_order_no.
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(() -> cache.getAsString("wx_order_no") != null);

        // A cancelled answer must toast, close the entry screen and start nothing after it.
        WXPayEntryActivity cancelled = weChatAnswers(BaseResp.ErrCode.ERR_USER_CANCEL);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        assertTrue(cancelled.isFinishing());
        assertNull(started(cancelled));

        WXPayEntryActivity paid = weChatAnswers(BaseResp.ErrCode.ERR_OK);
        TestSupport.idleMainUntil(paid::isFinishing);
        assertTheDepositResultOpens(paid);
        // The paid answer must also reach the server: the new rider's status there becomes "2".
        assertEquals("2", server.user("13800000009").status);
    }

    @Test
    public void depositSkipsARefusedOrderAndUnescapesWeChatsOrderInfo() throws Exception {
        DepositActivity_ activity = Robolectric.setupActivity(DepositActivity_.class);
        // The refused reply (code 10020) must close the loading dialog without leaving an order
        // number in the cache.
        other = TestSupport.serverAnswering("{\"code\":\"10020\",\"codeMsg\":\"金额有误\"}");
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertNull(cache.getAsString("wx_order_no"));

        // The refusing server is stopped before the accepting one starts, so the second click can
        // only get the new reply.
        other.stop(0);
        // After Java and then JSON unescaping, R1_OrderInfo arrives as {\'appid\':\'wx-app\'},
        // with backslashes before its quotes; the wait ends only when R2_OrderNo, P1, is cached.
        other = TestSupport.serverAnswering("{\"code\":\"10000\",\"data\":{\"R1_OrderInfo\":\"{\\\\'appid\\\\':\\\\'wx-app\\\\'}\",\"R2_OrderNo\":\"P1\"}}");
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(() -> "P1".equals(cache.getAsString("wx_order_no")));
    }

    /**
     * Both the Alipay and the WeChat deposit tests end here, so both expect the result screen with
     * the amount ServerStandIn.FOREGIFT and pay type "3".
     */
    private static void assertTheDepositResultOpens(Activity activity) {
        Intent result = started(activity);
        assertEquals(PayResultActivity_.class.getName(), result.getComponent().getClassName());
        OrderInfoModel.Data order = (OrderInfoModel.Data) result.getSerializableExtra("orderInfo");
        assertEquals(ServerStandIn.FOREGIFT, order.getP2_Amount());
        assertEquals("3", order.getP3_PayType());
    }

    /** WeChat's part: its answer to the PayReq, sent through the SDK's channel to the app's entry screen. */
    private static WXPayEntryActivity weChatAnswers(int errCode) {
        PayResp resp = new PayResp();
        resp.errCode = errCode;
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.bundle = new Bundle();
        // The PayResp is packed into the bundle the SDK sends, so the entry screen reads back the
        // errCode set just above.
        resp.toBundle(args.bundle);
        args.targetPkgName = RuntimeEnvironment.getApplication().getPackageName();
        args.targetClassName = WXPayEntryActivity.class.getName();
        args.content = "weixin://sendresp?appid=YOUR_WX_APP_ID";
        // send starts an activity on the application rather than delivering directly; Robolectric
        // records that intent, which is then taken from the application's shadow.
        MMessageActV2.send(RuntimeEnvironment.getApplication(), args);
        Intent answer = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token");
        // The recorded intent, with the wx_token_key extra added, is used to build and set up
        // WXPayEntryActivity, which gets it as its starting intent.
        return Robolectric.buildActivity(WXPayEntryActivity.class, answer).setup().get();
    }

    @Test
    public void identityCheckClearsABadNumberAndFinishesWithAGoodOne() throws Exception {
        // The rider's status is set to "2" both on the server and under cache key "0" before the
        // screen opens.
        user.status = "2";
        cache.put("0", "2");
        IdentityVerifyActivity_ activity = Robolectric.setupActivity(IdentityVerifyActivity_.class);
        EditText idCard = activity.findViewById(R.id.et_idcard);
        // This number's last character does not match its check character (the correct one is 3),
        // so confirming must toast incorrect_idcard and clear the field.
        idCard.setText("440304199001011234");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(activity.getString(R.string.incorrect_idcard), ShadowToast.getTextOfLatestToast());
        assertEquals("", idCard.getText().toString());

        ((EditText) activity.findViewById(R.id.et_realname)).setText("张三");
        // With a real name filled in and a matching check character, the screen must finish, open
        // VerifyFinishActivity_ and write "3" under cache key "0".
        idCard.setText("440304199001011233");
        activity.findViewById(R.id.btn_confirm).performClick();
        TestSupport.idleMainUntil(activity::isFinishing);
        assertEquals(VerifyFinishActivity_.class.getName(), started(activity).getComponent().getClassName());
        assertEquals("3", cache.getAsString("0"));
    }

    @Test
    public void inviteShowsTheCodeAndSharesTheLinkToWeixin() throws Exception {
        ComponentName weixin = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Registers an activity in package com.tencent.mm that accepts ACTION_SEND of text/plain,
        // so a share intent aimed at that package has a receiver in Robolectric's package manager.
        packages.addActivityIfNotPresent(weixin);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(weixin, filter);
        // The server reports two invited friends, which the screen must show as 已成功邀请2位好友.
        user.invited = 2;

        InviteFriendActivity_ activity = Robolectric.setupActivity(InviteFriendActivity_.class);
        TextView code = activity.findViewById(R.id.tv_invitation);
        // The invitation code is fetched asynchronously, so the test waits for the text view to
        // fill before comparing it with "MY" plus the rider's id.
        TestSupport.idleMainUntil(() -> code.getText().length() > 0);
        assertEquals("MY" + user.id, code.getText().toString());
        assertEquals("已成功邀请2位好友", ((TextView) activity.findViewById(R.id.tv_invite_text)).getText().toString());

        activity.findViewById(R.id.iv_weixin).performClick();
        Intent sent = started(activity);
        assertEquals("com.tencent.mm", sent.getPackage());
        // The shared text must end with the download link carrying the same code.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("file=share_download&code=MY" + user.id));
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void inviteFetchesTheCodeAgainWhenSharedBeforeItCame() throws Exception {
        String url = Config.SERVER_URL;
        // The screen is created against port 1, where nothing is expected to listen, so its first
        // fetch of the code fails; the URL is restored before the click.
        Config.SERVER_URL = "http://127.0.0.1:1/";
        InviteFriendActivity_ activity = Robolectric.setupActivity(InviteFriendActivity_.class);
        Config.SERVER_URL = url;
        activity.findViewById(R.id.iv_weixin).performClick();
        // Sharing before a code exists starts nothing, but the code must then appear, fetched
        // again from the restored server.
        assertNull(started(activity));
        TextView code = activity.findViewById(R.id.tv_invitation);
        TestSupport.idleMainUntil(() -> code.getText().length() > 0);
    }

    @Test
    public void handbookOpensAllQuestions() {
        HandbookActivity_ activity = Robolectric.setupActivity(HandbookActivity_.class);
        activity.findViewById(R.id.layout_allquestion).performClick();
        assertEquals(AllQuestionActivity_.class.getName(), started(activity).getComponent().getClassName());
    }
}
