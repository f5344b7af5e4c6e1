package com.obroro.miya;

import android.app.Application;

import com.umeng.socialize.utils.ContextUtil;

public class App extends Application {
    private static App instance;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ContextUtil.setContext(this);
    }

    public static App getInstance() {
        return instance;
    }
}
