/*
 * Sets the status bar colour and icon shade; the string overload parses the colour and delegates
 * to the int one.
 */
package com.obroro.miya.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

/**
 * Colours the status bar; dark icons are asked for on light bars.
 */
public class StatusUtil {
    public static void setStatus(Activity activity, String color, boolean darkIcons) {
        // parseColor takes forms such as "#RRGGBB" and throws IllegalArgumentException for text it
        // does not know.
        setStatus(activity, Color.parseColor(color), darkIcons);
    }

    public static void setStatus(Activity activity, int color, boolean darkIcons) {
        // setStatusBarColor exists from API 21, so older devices keep their default bar.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }
        Window window = activity.getWindow();
        // The colour only shows when the translucent flag is off and the window draws the bar
        // background.
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(color);
        if (Build.VERSION.SDK_INT >= 23) {
            View decor = window.getDecorView();
            // Read-modify-write keeps the other visibility flags; only the light-status-bar bit,
            // available from API 23, is set or cleared.
            int flags = decor.getSystemUiVisibility();
            if (darkIcons) {
                flags |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                flags &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decor.setSystemUiVisibility(flags);
        }
    }
}
