/*
 * Keeps the running Application in a static field, set in onCreate, so any code can reach it
 * through getInstance. It also holds the BluetoothLeService that callers store with the setter and
 * read back with the getter.
 */
package com.obroro.miya;

import android.app.Application;

import com.obroro.miya.controller.bluetooth.BluetoothLeService;
import com.umeng.socialize.utils.ContextUtil;

public class App extends Application {
    private static App instance;
    private BluetoothLeService bluetoothLeService;

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this line has run.
        instance = this;
        ContextUtil.setContext(this);
    }

    public static App getInstance() {
        return instance;
    }

    public BluetoothLeService getBluetoothLeService() {
        return bluetoothLeService;
    }

    public void setBluetoothLeService(BluetoothLeService bluetoothLeService) {
        this.bluetoothLeService = bluetoothLeService;
    }
}
