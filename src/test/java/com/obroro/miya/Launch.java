package com.obroro.miya;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obroro.miya.controller.zxing.scan.MipcaCaptureActivity;
import com.obroro.miya.server.ServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the host would: the server stand-in, a device position, then the activity
 * named by -Dactivity (with -Durl as its "url" extra), lets it run, prints the texts on screen and
 * writes target/screenshot.png. -Drider=true starts logged in as a user past the deposit and the
 * identity check. LockingActivity_ with the url of a bike gets the Bluetooth path and that bike's
 * lock. Run: mvn -q test -Dtest=Launch [-Dactivity=...] [-Durl=...] [-Drider=true]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Launch {
    @Test
    public void run() throws Exception {
        ServerStandIn server = TestSupport.startServer();
        Application app = RuntimeEnvironment.getApplication();
        if (Boolean.getBoolean("rider")) {
            TestSupport.logIn(server.seedRider("13800000000"));
        }
        TestSupport.placeDevice();

        Class<?> type = Class.forName(System.getProperty("activity", "com.obroro.miya.controller.main.MainActivity"));
        Intent intent = new Intent(app, type);
        if (System.getProperty("url") != null) {
            String url = System.getProperty("url");
            intent.putExtra("url", url);
            String bike = url.substring(Math.max(0, url.length() - 10));
            if (type.getSimpleName().equals("LockingActivity_") && server.bike(bike) != null) {
                TestSupport.serveBluetooth(server, bike);
            }
        }
        @SuppressWarnings("unchecked")
        Activity activity = Robolectric.buildActivity((Class<Activity>) type, intent).setup().get();
        if (activity instanceof MipcaCaptureActivity) {
            TestSupport.createSurface(activity.findViewById(R.id.preview_view));
        }
        for (int i = 0; i < 30; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        View decor = activity.getWindow().getDecorView();
        System.out.println("On screen of " + type.getSimpleName() + ":");
        printTexts(decor);
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screenshot.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + file.getAbsolutePath());
        server.stop();
    }

    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString() : String.valueOf(text.getHint());
            if (!"null".equals(shown)) {
                System.out.println("  " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
