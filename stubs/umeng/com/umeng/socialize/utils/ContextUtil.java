/*
 * Stand-in for the Umeng share SDK's com.umeng.socialize.utils.ContextUtil (the SDK is not served).
 * This is a stand-in: it only holds the application context that App sets.
 */
package com.umeng.socialize.utils;

import android.content.Context;

public class ContextUtil {
    private static Context context;

    public static Context getContext() {
        return context;
    }

    public static void setContext(Context context) {
        ContextUtil.context = context;
    }
}
