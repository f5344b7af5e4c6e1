/*
 * Holds the lock's GATT identifiers that BluetoothLeService uses to find its service, write
 * commands and enable notifications. It also builds the filter that receives all four of the
 * service's broadcasts.
 */
package com.obroro.miya.controller.bluetooth;

import android.content.IntentFilter;

import java.util.UUID;

/**
 * The lock's GATT service and characteristics, and the broadcasts BluetoothLeService sends.
 */
public class SampleGattAttributes {
    /**
     * Each UUID is a 16-bit Bluetooth value expanded into the standard Bluetooth base UUID.
     */
    public static final UUID SERVICE = UUID.fromString("0000fee7-0000-1000-8000-00805f9b34fb");
    public static final UUID WRITE = UUID.fromString("000036f5-0000-1000-8000-00805f9b34fb");
    public static final UUID NOTIFY = UUID.fromString("000036f6-0000-1000-8000-00805f9b34fb");
    /**
     * 0x2902 is the standard Client Characteristic Configuration descriptor. Writing
     * ENABLE_NOTIFICATION_VALUE to it on NOTIFY turns on the lock's notifications.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Returns a new filter on each call. A receiver registered with it gets connect, disconnect,
     * services-discovered and data broadcasts.
     */
    public static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        filter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        filter.addAction(BluetoothLeService.ACTION_BLE_REAL_DATA);
        return filter;
    }
}
