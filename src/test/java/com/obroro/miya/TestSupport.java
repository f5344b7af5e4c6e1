package com.obroro.miya;

import android.os.Looper;

import com.obroro.miya.server.ServerStandIn;

import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: the server stand-in behind Config.SERVER_URL, and running the main looper
 * until a server answer has arrived.
 */
public class TestSupport {

    public static ServerStandIn startServer() throws Exception {
        ServerStandIn server = new ServerStandIn();
        Config.SERVER_URL = server.start();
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
