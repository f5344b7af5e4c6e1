/*
 * Drives the wallet screens (recharge, wallet, refund, pay result) under Robolectric against the
 * server from TestSupport.startServer and the logged-in rider's ACache. Tests set the rider's
 * status and refund type on both the server's User and cache key "0" before opening a screen. They
 * then click or tap, wait with TestSupport.idleMainUntil, and check toasts, the class of the next
 * started screen and the values written back to the server and cache.
 */
package com.obroro.miya.controller.wallet;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alipay.sdk.app.PaidAlipay;
import com.obroro.miya.Config;
import com.obroro.miya.R;
import com.obroro.miya.TestSupport;
import com.obroro.miya.controller.my.DepositActivity_;
import com.obroro.miya.model.OrderInfoModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WalletScreensTest {
    private ServerStandIn server;
    private ServerStandIn.User user;
    private ACache cache;
    private HttpServer other;

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        user = server.seedRider("13800000003");
        cache = TestSupport.logIn(user);
    }

    @After
    public void tearDown() {
        PaidAlipay.reset();
        server.stop();
        if (other != null) {
            other.stop(0);
        }
    }

    /**
     * Consumes the next started intent and gives its class name, or null when nothing was started.
     */
    private static String started(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void rechargeRefusesBadAmountsAndPaysAChosenPreset() throws Exception {
        RechargeActivity_ activity = Robolectric.setupActivity(RechargeActivity_.class);
        activity.findViewById(R.id.btn_pay).performClick();
        // No amount chosen or typed: the screen toasts and starts no payment.
        assertEquals("请选择或输入支付金额", ShadowToast.getTextOfLatestToast());
        EditText amount = activity.findViewById(R.id.et_amount);
        amount.setText("0.5");
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("最低金额不能小于1元", ShadowToast.getTextOfLatestToast());
        // A lone "." is handled like an empty amount, giving the same toast as no input at all.
        amount.setText(".");
        activity.findViewById(R.id.btn_pay).performClick();
        assertEquals("请选择或输入支付金额", ShadowToast.getTextOfLatestToast());
        // The typed amount is cleared so that the preset alone sets what is paid.
        amount.setText("");

        RecyclerView presets = activity.findViewById(R.id.rv_check);
        View twenty = presets.getChildAt(1);
        float x = twenty.getLeft() + twenty.getWidth() / 2f;
        float y = twenty.getTop() + twenty.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // The preset at index 1 is picked with a DOWN then an UP at its centre, both stamped with
        // the same time, so the pair reads as one quick tap rather than a press or scroll.
        presets.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        presets.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        activity.findViewById(R.id.layout_alipay).performClick();
        PaidAlipay.paid();
        activity.findViewById(R.id.btn_pay).performClick();
        TestSupport.idleMainUntil(activity::isFinishing);
        assertEquals(PayResultActivity_.class.getName(), started(activity));
        // After the paid recharge of the preset the rider's balance on the server must be 40.
        assertEquals(40, user.balance, 0.001);
    }

    @Test
    public void walletSendsAUserWithoutDepositToTheDepositScreen() throws Exception {
        user.status = "1";
        user.refundType = "1";
        cache.put("0", "1");
        MyWalletActivity_ activity = Robolectric.setupActivity(MyWalletActivity_.class);
        // The refund button is clicked only after refund_type "1" is cached, so the screen acts on
        // the server's answer, not on a blank state.
        TestSupport.idleMainUntil(() -> "1".equals(cache.getAsString("refund_type")));
        activity.findViewById(R.id.cv_refund).performClick();
        assertEquals(DepositActivity_.class.getName(), started(activity));
    }

    @Test
    public void walletWaitsForTheStatusAndTakesAnAnswerWithoutBalance() throws Exception {
        cache.remove("0");
        // Port 1 makes the status request fail, so neither pay nor refund may start a screen while
        // the status is unknown.
        Config.SERVER_URL = "http://127.0.0.1:1/";
        MyWalletActivity_ waiting = Robolectric.setupActivity(MyWalletActivity_.class);
        waiting.findViewById(R.id.btn_pay).performClick();
        waiting.findViewById(R.id.cv_refund).performClick();
        assertNull(started(waiting));

        // A reply with R1_Status and R3_Balance but no R2 field must still be taken, which shows
        // as a user_info object in the cache.
        other = TestSupport.serverAnswering("{\"code\":\"10000\",\"data\":{\"R1_Status\":\"3\",\"R3_Balance\":\"20.00\"}}");
        Robolectric.setupActivity(MyWalletActivity_.class);
        TestSupport.idleMainUntil(() -> cache.getAsObject("user_info") != null);
    }

    @Test
    public void aRefundRequestThroughTheDialogOpensTheRefundScreen() throws Exception {
        cache.put("riding_status", "2");
        MyWalletActivity_ activity = Robolectric.setupActivity(MyWalletActivity_.class);
        TestSupport.idleMainUntil(() -> cache.getAsObject("user_info") != null);
        activity.findViewById(R.id.cv_refund).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        // peekNextStartedActivity leaves the intent in place, so started() below can still consume
        // and check it.
        TestSupport.idleMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        assertEquals(RefundActivity_.class.getName(), started(activity));
        // Confirming the refund must change the rider on the server to status "1" and refund type
        // "2".
        assertEquals("1", user.status);
        assertEquals("2", user.refundType);
    }

    @Test
    public void cancellingTheRefundCachesStatusThree() throws Exception {
        user.status = "1";
        user.refundType = "2";
        cache.put("0", "1");
        RefundActivity_ activity = Robolectric.setupActivity(RefundActivity_.class);
        activity.findViewById(R.id.btn_cancel_refund).performClick();
        TestSupport.idleMainUntil(activity::isFinishing);
        assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
        // Cancelling the refund must toast 取消成功 and write "3" under cache key "0".
        assertEquals("3", cache.getAsString("0"));
    }

    @Test
    public void aRechargeResultLeadsBackToTheWallet() {
        OrderInfoModel.Data order = new OrderInfoModel.Data();
        order.setP2_Amount("20");
        order.setP3_PayType("1");
        order.setP4_PayTime("1500000000");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PayResultActivity_.class).putExtra("orderInfo", order);
        PayResultActivity_ activity = Robolectric.buildActivity(PayResultActivity_.class, intent).setup().get();
        // Pay type "1" must be shown as 充值, and confirming must lead back to MyWalletActivity_.
        assertEquals("充值", ((TextView) activity.findViewById(R.id.tv_type)).getText().toString());
        activity.findViewById(R.id.btn_confirm).performClick();
        assertEquals(MyWalletActivity_.class.getName(), started(activity));
    }
}
