/*
 * Tests MainActivity with a rider logged in, the device at TestSupport's default point and every
 * geocode answering one street. setUp waits until the bikes and the ride check have answered.
 * Tests then read the AMap markers and circles, tap markers, buttons and dialogs, and check the
 * screens started, the cache and the rider's reservation on the server. The scan test generates a
 * QR preview frame and feeds it to MipcaCaptureActivity's camera.
 */
package com.obroro.miya.controller.main;

import android.app.Dialog;
import android.content.Intent;
import android.hardware.SensorManager;
import android.location.Address;
import android.location.Geocoder;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.TextView;

import com.amap.api.maps.AMap;
import com.amap.api.maps.AMapUtils;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.Marker;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.obroro.miya.R;
import com.obroro.miya.TestSupport;
import com.obroro.miya.controller.callcenter.BugSubmitActivity_;
import com.obroro.miya.controller.callcenter.IllegallyParkActivity_;
import com.obroro.miya.controller.callcenter.UnlockingActivity_;
import com.obroro.miya.controller.callcenter.UserServiceActivity_;
import com.obroro.miya.controller.lock.LockingActivity_;
import com.obroro.miya.controller.my.DepositActivity_;
import com.obroro.miya.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.miya.http.ApiCallback;
import com.obroro.miya.http.ApiHelper;
import com.obroro.miya.model.BookRoute;
import com.obroro.miya.model.ReserveModel;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;
import com.obroro.miya.util.AMapUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Installs ShadowAddressGeocoder for every test in this class.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainActivityTest.ShadowAddressGeocoder.class)
public class MainActivityTest {
    private static final String PHONE = "13800000000";
    /**
     * Expected in both tv_location and tv_address, whatever point is geocoded.
     */
    private static final String ADDRESS = "深圳市福田区福华一路";
    private ServerStandIn server;
    private ServerStandIn.User user;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private AMap map;

    /** Every point lies in the same street. */
    @Implements(Geocoder.class)
    public static class ShadowAddressGeocoder {
        /**
         * Ignores the point and maxResults and returns a single address whose first line is
         * ADDRESS.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            Address address = new Address(Locale.CHINA);
            address.setAddressLine(0, ADDRESS);
            return Collections.singletonList(address);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = TestSupport.startServer();
        // PHONE is seeded past the deposit and the identity check, so scanning opens the scanner.
        user = server.seedRider(PHONE);
        ACache cache = TestSupport.logIn(user);
        // The device is placed before the activity starts, so the first location is the default
        // point.
        TestSupport.placeDevice();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // The bikes have come once the range circle is drawn; the ride check has answered once
        // riding_status is set.
        TestSupport.idleMainUntil(() -> !map.getCircles().isEmpty() && cache.getAsString("riding_status") != null);
    }

    @After
    public void tearDown() {
        // Closes the activity before the server stops, so its requests end with the screen.
        controller.pause().stop().destroy();
        server.stop();
    }

    @Test
    public void theBikesWithinOneKilometreAndTheRangeCircleShow() {
        List<String> titles = map.getMapScreenMarkers().stream().map(Marker::getTitle).collect(Collectors.toList());
        // The default point has bikes 0755000001 to 0755000005 within 1 km. The test checks they
        // are marked and that 0006 and 0007 are not.
        assertTrue(titles.containsAll(Arrays.asList("0755000001", "0755000002", "0755000003", "0755000004", "0755000005")));
        assertFalse(titles.contains("0755000006"));
        assertFalse(titles.contains("0755000007"));
        // The range circle has a radius of 1000 m.
        assertEquals(1000, map.getCircles().get(0).getRadius(), 0);
        assertEquals(ADDRESS, text(R.id.tv_location));
    }

    @Test
    public void tappingABikeShowsTheWalkToIt() throws Exception {
        Marker bike = tapBike("0755000002");
        // The device's own marker, whose title is CamelBikeFragment.LOCATION_MARKER_FLAG.
        Marker me = marker(CamelBikeFragment.LOCATION_MARKER_FLAG);
        assertEquals(ADDRESS, text(R.id.tv_address));
        // The distance shown is the straight line from device to bike, cut to whole metres and
        // then formatted by getFriendlyLength.
        assertEquals(AMapUtil.getFriendlyLength((int) AMapUtils.calculateLineDistance(me.getPosition(), bike.getPosition())),
                text(R.id.tv_distance));
        assertFalse(text(R.id.tv_time).isEmpty());
        // The marker titled 起点 lies within 1 m of the device, so the walk is drawn from where the
        // device is.
        assertTrue(AMapUtils.calculateLineDistance(me.getPosition(), marker("起点").getPosition()) < 1);
    }

    @Test
    public void aReservationCountsDownUntilCancelled() throws Exception {
        tapBike("0755000002");
        activity.findViewById(R.id.btn_reserve).performClick();
        View countDown = activity.findViewById(R.id.layout_count_down);
        TestSupport.idleMainUntil(() -> countDown.getVisibility() == View.VISIBLE);
        // The server records the reservation for the tapped bike.
        assertEquals("0755000002", user.reservation.bike.number);
        assertEquals("0755000002", text(R.id.tv_reserve_bike));

        activity.findViewById(R.id.btn_cancel_book).performClick();
        // Cancelling needs the confirm button of the dialog that follows.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_confirmd).performClick();
        TestSupport.idleMainUntil(() -> countDown.getVisibility() == View.GONE);
        assertNull(user.reservation);
        // Cancelling also removes the cached booking.
        assertNull(ACache.get(activity).getAsObject("book_flag"));
    }

    @Test
    public void aReservationHeldOnlyOnTheServerIsShownWhenTheMapLoads() throws Exception {
        Marker bike = marker("0755000002");
        // Reserves through ApiHelper, bypassing the screen, so only the server knows of the
        // reservation.
        new ApiHelper(activity).reserveBike(user.id, bike.getTitle(), null, "", new ApiCallback<ReserveModel>());
        TestSupport.idleMainUntil(() -> user.reservation != null);
        // The map loads before the ride check has answered.
        ACache cache = ACache.get(activity);
        // Removing riding_status makes onMapLoaded run as if the ride check had not yet answered.
        cache.remove("riding_status");
        ((CamelBikeFragment) activity.getSupportFragmentManager().getFragments().get(0)).onMapLoaded();
        TestSupport.idleMainUntil(() -> activity.findViewById(R.id.layout_count_down).getVisibility() == View.VISIBLE);
        BookRoute booked = (BookRoute) cache.getAsObject("book_flag");
        // The booked target matches the bike's marker position within 1 m.
        assertEquals(0, AMapUtils.calculateLineDistance(bike.getPosition(), new LatLng(booked.getTargetLatitude(), booked.getTargetLongitude())), 1);
    }

    @Test
    public void bikesLoadOnRefreshAfterLoggingIn() throws Exception {
        ACache cache = ACache.get(activity);
        // The activity is rebuilt without user_id and access_token.
        cache.remove("user_id");
        cache.remove("access_token");
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        map = ((MapView) activity.findViewById(R.id.map)).getMap();
        // Waits for the geocoded address, showing that location has been handled while logged out.
        TestSupport.idleMainUntil(() -> ADDRESS.equals(text(R.id.tv_location)));
        TestSupport.logIn(user);
        // After logging in again, the refresh button must load the bikes.
        activity.findViewById(R.id.iv_refresh).performClick();
        TestSupport.idleMainUntil(() -> map.getMapScreenMarkers().stream().anyMatch(m -> "0755000001".equals(m.getTitle())));
    }

    @Test
    public void theOrientationSensorIsReleasedWhilePaused() {
        ShadowSensorManager sensors = shadowOf(activity.getSystemService(SensorManager.class));
        controller.pause();
        // Pausing unregisters every sensor listener, and resuming registers again.
        assertTrue(sensors.getListeners().isEmpty());
        controller.resume();
        assertFalse(sensors.getListeners().isEmpty());
    }

    @Test
    public void scanningOpensTheScannerOrTheDepositAndACodeGoesToTheUnlock() throws Exception {
        // This rider is past the deposit, so scanning opens the scanner.
        Intent scan = scan();
        assertEquals(MipcaCaptureActivity.class.getName(), scan.getComponent().getClassName());
        String code = "http://app.rideshare.example/bike/0755000001";
        MipcaCaptureActivity scanner = Robolectric.buildActivity(MipcaCaptureActivity.class, scan).setup().get();
        // Creating the surface must start the camera's preview on that holder.
        SurfaceHolder preview = TestSupport.createSurface(scanner.findViewById(R.id.preview_view));
        assertSame(preview, shadowOf(scanner.camera).getPreviewDisplay());
        // One preview frame carrying the code is enough to start the unlock screen and finish the
        // scanner.
        shadowOf(scanner.camera).invokePreviewCallback(frame(code));
        Intent unlock = shadowOf(scanner).getNextStartedActivity();
        assertEquals(LockingActivity_.class.getName(), unlock.getComponent().getClassName());
        assertEquals(code, unlock.getStringExtra("url"));
        assertTrue(scanner.isFinishing());

        // Both values are changed on the server's user. At the next scan the server answers these,
        // and the scan opens DepositActivity_ instead.
        user.status = "1";
        user.refundType = "1";
        assertEquals(DepositActivity_.class.getName(), scan().getComponent().getClassName());
    }

    @Test
    public void eachServiceRowOpensItsScreen() {
        int[] rows = {R.id.layout_unlocking, R.id.layout_trouble, R.id.layout_illegally_park, R.id.layout_more};
        Class<?>[] screens = {UnlockingActivity_.class, BugSubmitActivity_.class, IllegallyParkActivity_.class, UserServiceActivity_.class};
        // Keeps the intent opened by the row at index 1 (layout_trouble) to open the report screen
        // afterwards.
        Intent trouble = null;
        for (int i = 0; i < rows.length; i++) {
            // The sheet closes after each row, so it is opened again each time.
            activity.findViewById(R.id.iv_service).performClick();
            Dialog sheet = ShadowDialog.getLatestDialog();
            sheet.findViewById(rows[i]).performClick();
            Intent opened = shadowOf(activity).getNextStartedActivity();
            assertEquals(screens[i].getName(), opened.getComponent().getClassName());
            assertFalse(sheet.isShowing());
            // Only i == 1 replaces the kept intent. All other rows keep it as it was.
            trouble = i == 1 ? opened : trouble;
        }
        BugSubmitActivity_ report = Robolectric.buildActivity(BugSubmitActivity_.class, trouble).setup().get();
        // The report shows the position formatted by R.string.position from the intent's latitude
        // and longitude. A missing extra reads as 0.
        assertEquals(report.getString(R.string.position, trouble.getDoubleExtra("latitude", 0), trouble.getDoubleExtra("longitude", 0)),
                ((TextView) report.findViewById(R.id.tv_info)).getText().toString());
    }

    private Marker tapBike(String number) throws Exception {
        Marker bike = marker(number);
        map.performMarkerClick(bike);
        // Waits for the pop-up and for a non-empty tv_address, which appears only once the geocode
        // has answered.
        TestSupport.idleMainUntil(() -> activity.findViewById(R.id.layout_pop).getVisibility() == View.VISIBLE
                && !text(R.id.tv_address).isEmpty());
        return bike;
    }

    private Intent scan() throws Exception {
        activity.findViewById(R.id.layout_scancode).performClick();
        // Scanning can wait on a server answer before a screen starts.
        TestSupport.idleMainUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    private Marker marker(String title) {
        // Fails with NoSuchElementException if no marker has this title.
        return map.getMapScreenMarkers().stream().filter(m -> title.equals(m.getTitle())).findFirst().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** An NV21 preview frame (640 x 480, the camera's default) showing the code as a QR code. */
    private static byte[] frame(String code) throws Exception {
        // A 640 by 480 frame. The 400 by 400 QR code sits in its top-left corner.
        int width = 640;
        int height = 480;
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 400, 400);
        // NV21 holds luminance for each pixel, then chroma at a quarter resolution: 640 × 480 × 3
        // / 2 = 460800 bytes.
        byte[] nv21 = new byte[width * height * 3 / 2];
        // A value of 128 makes the chroma neutral, so the frame is grey-scale.
        Arrays.fill(nv21, (byte) 128);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // This writes only the first 307200 bytes, the luminance plane. Dark modules are
                // 0, and light modules and everything outside the code are 255.
                nv21[y * width + x] = (byte) (x < 400 && y < 400 && matrix.get(x, y) ? 0 : 255);
            }
        }
        return nv21;
    }
}
