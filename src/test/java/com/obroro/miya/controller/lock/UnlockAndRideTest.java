/*
 * Drives unlocking, riding and the ride summary against ServerStandIn. Each test gets a fresh
 * server, a seeded rider and that rider's login in ACache, then opens LockingActivity_,
 * MainActivity, TimerService, RideFinishActivity_ or BluetoothLeService and waits on the main
 * looper for a visible result. Bluetooth tests go through the LockStandIn that
 * TestSupport.serveBluetooth returns. Tests without it press btn_canceld on the first dialog. Two
 * waits are used: run moves the looper clock on, so timed polls and countdowns fire, while
 * TestSupport.idleMainUntil only runs tasks already due.
 */
package com.obroro.miya.controller.lock;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothGatt;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.model.LatLng;
import com.amap.api.services.core.LatLonPoint;
import com.obroro.miya.Config;
import com.obroro.miya.R;
import com.obroro.miya.TestSupport;
import com.obroro.miya.controller.bluetooth.BluetoothLeService;
import com.obroro.miya.controller.main.MainActivity;
import com.obroro.miya.controller.my.RouteDetailActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.ApiHelper;
import com.obroro.miya.lock.LockStandIn;
import com.obroro.miya.model.LockModel;
import com.obroro.miya.model.RouteDetailModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;
import com.obroro.miya.util.GCJ2WGS;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UnlockAndRideTest {
    /**
     * unlock and startRide append a bike number to this prefix to form the scanned url.
     */
    private static final String URL = "http://app.rideshare.example/bike?no=";
    /**
     * A bike that no test starts a ride on beforehand, so the server will open it.
     */
    private static final String BIKE = "0755000001";
    /** Red packet 2.5, found at a bus stop. */
    private static final String GIFT_BIKE = "0755000002";
    /**
     * A fresh server per test. setUp points Config.SERVER_URL at it, which also undoes the tests
     * that redirect it to port 1.
     */
    private ServerStandIn server;
    /**
     * The rider seeded in setUp. Tests read its id and balance, which the server changes in place.
     */
    private ServerStandIn.User user;
    private Application app;
    /**
     * The login cache that TestSupport.logIn filled. Tests read what the unlock writes into it.
     */
    private ACache cache;
    /**
     * Stays null unless a test needs the home screen. tearDown only closes it when it was built.
     */
    private ActivityController<MainActivity> home;

    @Before
    public void setUp() throws Exception {
        // startServer must come first, because seedRider and every request need the running
        // server.
        server = TestSupport.startServer();
        user = server.seedRider("13800000000");
        app = RuntimeEnvironment.getApplication();
        // Caching the login lets each screen start as this rider without going through
        // LoginActivity.
        cache = TestSupport.logIn(user);
    }

    @After
    public void tearDown() {
        // Destroys the home screen before the server stops, so its polls stop with the activity.
        if (home != null) {
            home.pause().stop().destroy();
        }
        server.stop();
    }

    @Test
    public void bluetoothUnlockOpensTheLockAndTheHomeScreenStartsTheRide() throws Exception {
        // The home screen is built first so it is alive to receive UNLOCKING_SUCCESS when the lock
        // opens.
        home = home();
        LockStandIn lock = TestSupport.serveBluetooth(server, BIKE);
        LockingActivity_ activity = unlock(BIKE);
        // Ten-millisecond clock steps let the Bluetooth exchange and the server calls advance
        // together within run's 20 s deadline.
        run(() -> "开锁成功".equals(text(activity, R.id.tv_msg)), 10);
        assertTrue(lock.open);
        // A cached p2_LogId shows the unlock recorded a ride log. The is-open test expects it to
        // stay null.
        assertNotNull(cache.getAsString(Config.p2_LogId));
        assertEquals(BIKE, cache.getAsString("denumber"));
        // The server has started the ride: the bike is out.
        assertTrue(server.bike(BIKE).open);
        // UNLOCKING_SUCCESS has reached the home screen, which starts the ride's timer.
        assertTrue(shadowOf(app).getAllStartedServices().stream()
                .anyMatch(started -> TimerService.class.getName().equals(started.getComponent().getClassName())));
    }

    @Test
    public void networkUnlockSucceedsOnceThePollFindsTheLockOpen() throws Exception {
        // No serveBluetooth here, so the Bluetooth path is not served.
        LockingActivity_ activity = unlock(BIKE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_canceld).performClick();
        // idleMainUntil never moves the clock, so this passes only on tasks already due.
        TestSupport.idleMainUntil(() -> "开锁成功".equals(text(activity, R.id.tv_msg)));
        // riding_status "1" is what the home screen reads as a ride in progress.
        assertEquals("1", cache.getAsString("riding_status"));
        assertEquals(BIKE, cache.getAsString("denumber"));
        assertTrue(server.bike(BIKE).open);
    }

    @Test
    public void anOrderUpdateThatFailsAfterTheLockOpensShowsTheFailureAndCountsDown() throws Exception {
        // The lock is served so it can open. The receiver below cuts the server off at that
        // moment.
        LockStandIn lock = TestSupport.serveBluetooth(server, BIKE);
        LockingActivity_ activity = unlock(BIKE);
        // The server becomes unreachable once the lock has opened, before the app reports it.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (lock.open) {
                    Config.SERVER_URL = "http://127.0.0.1:1/";
                }
            }
        }, new IntentFilter("com.nokelock..ACTION_BLE_REAL_DATA"));
        // tv_skip becoming visible marks the countdown after a failure. The message must then be
        // unlock_failed.
        run(() -> activity.findViewById(R.id.tv_skip).getVisibility() == View.VISIBLE, 10);
        assertEquals(activity.getString(R.string.unlock_failed), text(activity, R.id.tv_msg));
    }

    @Test
    public void aLockThatStaysClosedIsPolledEveryTwoSecondsFourteenTimes() throws Exception {
        // The rider is already out on another bike, so the server leaves this one closed.
        startRide(GIFT_BIKE);
        // BIKE stays closed on the server because GIFT_BIKE is already out for this rider.
        LockingActivity_ activity = unlock(BIKE);
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_canceld).performClick();
        // Uses the looper's clock, which only run moves, not wall time.
        long start = SystemClock.uptimeMillis();
        // Steps of 100 ms keep fourteen 2 s polls, 28000 ms of looper time, to about 280 loops.
        // With each loop's 10 ms sleep that fits inside run's 20 s wall deadline.
        run(() -> showsTheRetryDialog(activity), 100);
        assertTrue(SystemClock.uptimeMillis() - start >= 28000);
    }

    @Test
    public void startingTheRideTimerAgainKeepsOnePollingThread() throws Exception {
        // Flag "3" on both starts. A second start must not add a second polling thread.
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class,
                new Intent(app, TimerService.class).putExtra("flags", "3")).create();
        timer.startCommand(0, 1);
        timer.startCommand(0, 2);
        // Gives the polling threads time to start before the threads are listed.
        Thread.sleep(200);
        // Counts live threads with a stack frame in a nested or anonymous TimerService class, i.e.
        // a class name starting with TimerService$.
        Thread[] polling = Thread.getAllStackTraces().keySet().stream().filter(thread -> Arrays.stream(thread.getStackTrace())
                .anyMatch(frame -> frame.getClassName().startsWith(TimerService.class.getName() + "$"))).toArray(Thread[]::new);
        // Stops the service and interrupts the threads before asserting, so a failed count does
        // not leave threads running into later tests.
        timer.destroy();
        Arrays.stream(polling).forEach(Thread::interrupt);
        assertEquals(1, polling.length);
    }

    @Test
    public void theHomePanelShowsTheRideLengthUntilTheLockClosesAndTheSummarySearchesAtItsEnd() throws Exception {
        // The rider unlocks standing at the bike; riding_status as the network unlock leaves it.
        ServerStandIn.Bike bike = server.bike(GIFT_BIKE);
        // The device starts at the bike, so the ride length counts from zero.
        TestSupport.placeDevice(bike.latitude, bike.longitude);
        startRide(GIFT_BIKE);
        // startRide alone does not set riding_status, so it is put as the network unlock leaves
        // it.
        cache.put("riding_status", "1");
        // Built after the ride has started, so the home screen finds a ride to show.
        home = Robolectric.buildActivity(MainActivity.class).setup();
        // TimerService's polls, one at a time.
        ServiceController<TimerService> timer = Robolectric.buildService(TimerService.class,
                new Intent(app, TimerService.class).putExtra("flags", TimerService.CHECK_RIDING_ONCE)).create();
        MainActivity activity = home.get();
        View panel = activity.findViewById(R.id.layout_riding);
        // One poll brings up the riding panel.
        timer.startCommand(0, 1);
        TestSupport.idleMainUntil(() -> panel.getVisibility() == View.VISIBLE);
        assertEquals(GIFT_BIKE, text(activity, R.id.tv_ride_no));

        // Five moves 30-80 m apart; the device and the lock report each, the panel follows.
        settle();
        // Each step moves from the previous point. Even i moves north by 0.0003, 0.0005 and 0.0007
        // degrees (about 33, 55 and 78 m). Odd i moves east by 0.0005 degrees (about 51 m at this
        // latitude). That is about 268 m in all.
        LatLng at = new LatLng(bike.latitude, bike.longitude);
        // A one-element array, because the lambda below must read a running total that it cannot
        // capture as a changing local.
        double[] path = {0};
        for (int i = 0; i < 5; i++) {
            LatLng next = new LatLng(at.latitude + (i % 2 == 0 ? 0.0003 + 0.0001 * i : 0), at.longitude + (i % 2 == 0 ? 0 : 0.0005));
            path[0] += AMapUtils.calculateLineDistance(at, next);
            at = next;
            TestSupport.placeDevice(at.latitude, at.longitude);
            // Both the device and the lock report the same point before the next poll.
            server.reportLockPosition(GIFT_BIKE, at.latitude, at.longitude);
            timer.startCommand(0, 1);
            // Allows 10 m between the shown length and the summed straight-line distances.
            TestSupport.idleMainUntil(() -> Math.abs(shownMetres(activity) - path[0]) <= 10);
            settle();
        }

        // Closing the lock ends the ride on the next poll. That poll starts the summary and hides
        // the panel.
        server.closeLock(GIFT_BIKE);
        timer.startCommand(0, 1);
        TestSupport.idleMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent summary = shadowOf(activity).getNextStartedActivity();
        assertEquals(RideFinishActivity_.class.getName(), summary.getComponent().getClassName());
        assertEquals(View.GONE, panel.getVisibility());
        // Stopped before the summary opens, so no further polls run.
        timer.destroy();
        RideFinishActivity_ finish = Robolectric.buildActivity(RideFinishActivity_.class, summary).setup().get();
        // Reads the private latLng field through reflection, because the search start point is not
        // otherwise exposed.
        Field searchStart = RideFinishActivity.class.getDeclaredField("latLng");
        searchStart.setAccessible(true);
        TestSupport.idleMainUntil(() -> get(searchStart, finish) != null);
        LatLonPoint start = (LatLonPoint) get(searchStart, finish);
        // The last point was placed in WGS-84. Converting it to GCJ-02 gives the coordinates the
        // search start must match within 1 m.
        LatLng end = GCJ2WGS.gps84_To_Gcj02(at.latitude, at.longitude);
        assertTrue(AMapUtils.calculateLineDistance(end, new LatLng(start.getLatitude(), start.getLongitude())) < 1);
    }

    /** Lets the position that the last poll uploads reach the server before the bike moves on. */
    private static void settle() throws InterruptedException {
        // Wall-clock time, because idleMainUntil never moves the looper clock. The main looper
        // keeps idling for half a second.
        long quiet = System.currentTimeMillis() + 500;
        TestSupport.idleMainUntil(() -> System.currentTimeMillis() > quiet);
    }

    private static double shownMetres(Activity activity) {
        // Strips the kilometre suffix and scales it, so "0.27千米" gives 270.0.
        return Double.parseDouble(text(activity, R.id.tv_ride_dis).replace("千米", "")) * 1000;
    }

    private static Object get(Field field, Object owner) {
        try {
            // Returns the field's value on owner. The lambdas that call this cannot throw checked
            // exceptions.
            return field.get(owner);
        } catch (IllegalAccessException e) {
            // Turns the checked exception into an assertion failure.
            throw new AssertionError(e);
        }
    }

    @Test
    public void theSummaryFindsTheRedPacketWhichTheGiftDialogClaims() throws Exception {
        // Registers an activity in the com.tencent.mm package that accepts ACTION_SEND with
        // text/plain. The share dialog's iv_weixin button then has a target to start.
        ComponentName weixin = new ComponentName("com.tencent.mm", "com.tencent.mm.ShareActivity");
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        packages.addActivityIfNotPresent(weixin);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataType("text/plain");
        packages.addIntentFilterForActivity(weixin, filter);
        // A ride on GIFT_BIKE that has ended, so the summary finds its red packet.
        startRide(GIFT_BIKE);
        server.closeLock(GIFT_BIKE);
        // Read before the claim, to check the 2.5 added by the server.
        double balance = user.balance;

        // Opened with no intent, so the summary takes the last ride from the server.
        RideFinishActivity_ activity = Robolectric.setupActivity(RideFinishActivity_.class);
        // Steps of 100 ms until the gift text reads 未领取 from the server's answer.
        run(() -> "未领取".equals(text(activity, R.id.tv_gift)), 100);
        activity.findViewById(R.id.layout_gift).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_open).performClick();
        TestSupport.idleMainUntil(() -> "已领取".equals(text(activity, R.id.tv_gift)));
        assertEquals(balance + 2.5, user.balance, 0.001);

        activity.findViewById(R.id.layout_route).performClick();
        TestSupport.idleMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent route = shadowOf(activity).getNextStartedActivity();
        assertEquals(RouteDetailActivity.class.getName(), route.getComponent().getClassName());
        // The route screen gets the ride's detail as a serializable extra carrying the bike
        // number.
        assertEquals(GIFT_BIKE, ((RouteDetailModel.Data) route.getSerializableExtra("detail")).getR1_BikeNo());

        activity.findViewById(R.id.tv_share).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.iv_weixin).performClick();
        Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getPackage());
        // The shared text ends with the rider's invite code, MY followed by the user id.
        assertTrue(sent.getStringExtra(Intent.EXTRA_TEXT).endsWith("code=MY" + user.id));
    }

    @Test
    public void aBlockTheServiceWritesDecryptsUnderTheLockKeyToTheCommand() throws Exception {
        ServerStandIn.Bike bike = server.bike(BIKE);
        // Builds a LockStandIn for BIKE without TestSupport.serveBluetooth. The object is not
        // kept.
        new LockStandIn(server, BIKE);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        // initBluetooth comes before connect, and idling lets connect's posted work run before the
        // write.
        service.initBluetooth();
        service.connect(bike.mac);
        shadowOf(Looper.getMainLooper()).idle();
        // Sixteen bytes, exactly one AES block, as NoPadding requires.
        byte[] command = {0x05, 0x0e, 0x01, 0x01, 1, 2, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0};
        service.writeCharacteristic(command, bike.key);

        // The first GATT opened to the bike's mac holds the bytes the service last wrote.
        BluetoothGatt gatt = shadowOf(service.getBluetoothAdapter().getRemoteDevice(bike.mac)).getBluetoothGatts().get(0);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(bike.key, "AES"));
        // Decrypting the written bytes with bike.key under AES/ECB/NoPadding must give back the
        // command.
        assertArrayEquals(command, aes.doFinal(shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void aLockThatReportsItselfOpenEndsInIsOpen() throws Exception {
        // The lock reports itself open before any unlock command.
        TestSupport.serveBluetooth(server, BIKE).open = true;
        LockingActivity_ activity = unlock(BIKE);
        run(() -> activity.getString(R.string.is_open).equals(text(activity, R.id.tv_msg)), 10);
        // No p2_LogId is cached, unlike a successful unlock.
        assertNull(cache.getAsString(Config.p2_LogId));
    }

    @Test
    public void aServerThatDoesNotAnswerEndsInTheRetryDialog() throws Exception {
        // The activity is set up while the server still answers. Only the calls after the dialog
        // go to port 1.
        LockingActivity_ activity = unlock(BIKE);
        Config.SERVER_URL = "http://127.0.0.1:1/";
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_canceld).performClick();
        // Steps of 200 ms move quickly past the timeouts and retries to the final dialog.
        run(() -> showsTheRetryDialog(activity), 200);
    }

    private static boolean showsTheRetryDialog(Activity activity) {
        // Requires the latest dialog to be showing and its tv_message to equal
        // unlock_failed_not_sure.
        return ShadowDialog.getLatestDialog().isShowing() && activity.getString(R.string.unlock_failed_not_sure)
                .equals(text(ShadowDialog.getLatestDialog().findViewById(R.id.tv_message)));
    }

    private ActivityController<MainActivity> home() {
        // The device is placed before MainActivity starts, so the default position is there when
        // the screen first runs.
        TestSupport.placeDevice();
        return Robolectric.buildActivity(MainActivity.class).setup();
    }

    private LockingActivity_ unlock(String bike) {
        // The url extra is URL plus the bike number, as a scan would give it.
        Intent intent = new Intent(app, LockingActivity_.class).putExtra("url", URL + bike);
        // setup() takes the activity through resume, so the unlock flow begins at once.
        return Robolectric.buildActivity(LockingActivity_.class, intent).setup().get();
    }

    /** A network unlock as the app sends it, without the screen. */
    private void startRide(String bike) throws Exception {
        // An empty callback, because only the server side of the unlock matters here.
        new ApiHelper(app).unlocking(user.id, URL + bike, null, "", new ApiCallback<LockModel>() {
        });
        // Returns once the server has the bike out.
        TestSupport.idleMainUntil(() -> server.bike(bike).open);
    }

    /** Runs the main looper, its clock moving on stepMs every 10 ms at most, until the condition holds. */
    private static void run(BooleanSupplier condition, int stepMs) throws InterruptedException {
        // A wall-clock limit of 20 s for the whole wait.
        long deadline = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Moves the main looper's clock on stepMs and runs every task due by then.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMs));
            // Sleeps 10 ms so background threads, such as HTTP calls, can post their answers.
            Thread.sleep(10);
        }
    }

    private static String text(Activity activity, int id) {
        return text(activity.findViewById(id));
    }

    private static String text(View view) {
        // Assumes the view is a TextView. Any other view fails with a ClassCastException.
        return ((TextView) view).getText().toString();
    }
}
