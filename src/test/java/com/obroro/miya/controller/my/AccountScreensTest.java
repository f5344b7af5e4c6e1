package com.obroro.miya.controller.my;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PaidAlipay;
import com.obroro.miya.R;
import com.obroro.miya.TestSupport;
import com.obroro.miya.controller.callcenter.AllQuestionActivity_;
import com.obroro.miya.controller.wallet.PayResultActivity_;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {
    private ServerStandIn server;
    private ServerStandIn.User user;
    private ACache cache;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.seedRider("13800000002");
        cache = TestSupport.logIn(user);
    }

    @After
    public void tearDown() {
        PaidAlipay.reset();
        server.stop();
    }

    private static Intent started(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void depositByAlipayFailsUnpaidAndOpensTheResultWhenPaid() throws Exception {
        DepositActivity_ activity = Robolectric.setupActivity(DepositActivity_.class);
        activity.findViewById(R.id.layout_alipay).performClick();
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(() -> "支付失败".equals(ShadowToast.getTextOfLatestToast()));

        PaidAlipay.paid();
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(activity::isFinishing);
        Intent result = started(activity);
        assertEquals(PayResultActivity_.class.getName(), result.getComponent().getClassName());
        OrderInfoModel.Data order = (OrderInfoModel.Data) result.getSerializableExtra("orderInfo");
        assertEquals(ServerStandIn.FOREGIFT, order.getP2_Amount());
        assertEquals("3", order.getP3_PayType());
    }

    @Test
    public void identityCheckClearsABadNumberAndFinishesWithAGoodOne() throws Exception {
        user.status = "2";
        cache.put("0", "2");
        IdentityVerifyActivity_ activity = Robolectric.setupActivity(IdentityVerifyActivity_.class);
        EditText idCard = activity.findViewById(R.id.et_idcard);
        idCard.setText("440304199001011234");
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(activity.getString(R.string.incorrect_idcard), ShadowToast.getTextOfLatestToast());
        assertEquals("", idCard.getText().toString());

        ((EditText) activity.findViewById(R.id.et_realname)).setText("张三");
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
        packages.addActivityIfNotPresent(weixin);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(weixin, filter);
        user.invited = 2;

        InviteFriendActivity_ activity = Robolectric.setupActivity(InviteFriendActivity_.class);
        TextView code = activity.findViewById(R.id.tv_invitation);
        TestSupport.idleMainUntil(() -> code.getText().length() > 0);
        assertEquals("MY" + user.id, code.getText().toString());
        assertEquals("已成功邀请2位好友", ((TextView) activity.findViewById(R.id.tv_invite_text)).getText().toString());

        activity.findViewById(R.id.iv_weixin).performClick();
        Intent sent = started(activity);
        assertEquals("com.tencent.mm", sent.getPackage());
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("file=share_download&code=MY" + user.id));
        assertEquals("分享成功啦", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void handbookOpensAllQuestions() {
        HandbookActivity_ activity = Robolectric.setupActivity(HandbookActivity_.class);
        activity.findViewById(R.id.layout_allquestion).performClick();
        assertEquals(AllQuestionActivity_.class.getName(), started(activity).getComponent().getClassName());
    }
}
