package com.obroro.miya;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.ComponentName;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.obroro.miya.controller.bluetooth.BluetoothLeService;
import com.obroro.miya.lock.LockStandIn;
import com.obroro.miya.pref.ACache;
import com.obroro.miya.server.ServerStandIn;
import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in behind Config.SERVER_URL, a logged-in user, the
 * device's position, a preview surface, a server with one fixed answer, and running the main
 * looper until a server answer has arrived.
 */
public class TestSupport {

    public static ServerStandIn startServer() throws Exception {
        ServerStandIn server = new ServerStandIn();
        Config.SERVER_URL = server.start();
        return server;
    }

    /**
     * Caches what LoginActivity caches for the user.
     */
    public static ACache logIn(ServerStandIn.User user) {
        ACache cache = ACache.get(RuntimeEnvironment.getApplication());
        cache.put("user_id", user.id);
        cache.put("access_token", user.token);
        cache.put("0", user.status);
        cache.put("foregift", ServerStandIn.FOREGIFT);
        return cache;
    }

    /**
     * A GPS fix (WGS-84) near the stand-in's bikes: 5 within 1 km, 2 beyond.
     */
    public static void placeDevice() {
        placeDevice(22.5431, 114.0540);
    }

    /** A GPS fix (WGS-84) at the given point. */
    public static void placeDevice(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(10);
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(location);
    }

    /**
     * The host's part of the Bluetooth path: the adapter on, location granted, BluetoothLeService
     * bound when asked for, and the lock of the given bike within reach.
     */
    public static LockStandIn serveBluetooth(ServerStandIn server, String lockNumber) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
        return new LockStandIn(server, lockNumber);
    }

    /** The host's part of a SurfaceView: its surface is created; returns its holder. */
    public static SurfaceHolder createSurface(SurfaceView view) {
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
        }
        return holder;
    }

    /** Points the app at a server that gives every call this answer; the caller stops it. */
    public static HttpServer serverAnswering(String json) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = json.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        Config.SERVER_URL = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        return server;
    }

    public static void idleMainUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            if (!condition.getAsBoolean()) {
                Thread.sleep(10);
            }
        }
    }
}
