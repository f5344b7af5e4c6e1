/*
 * Runs one GATT link to a lock at a time, held in mBluetoothGatt. Callers must call initBluetooth
 * first and then connect. Connecting starts service discovery, and a successful discovery switches
 * on notifications from NOTIFY before the services-discovered broadcast. Only after that can
 * writeCharacteristic reach the WRITE characteristic. Each notification is broadcast as hex, and
 * decrypt is the static counterpart of the encryption used on writes.
 */
package com.obroro.miya.controller.bluetooth;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.obroro.miya.util.HexUtils;

import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The GATT link to a lock. Link changes and the lock's notifications are broadcast (the
 * notification's bytes as hex in extra "data"); commands are 16-byte blocks sent encrypted with
 * AES/ECB under the lock's key.
 */
public class BluetoothLeService extends Service {
    /**
     * These are the actions that SampleGattAttributes.makeGattUpdateIntentFilter registers for.
     */
    public static final String ACTION_GATT_CONNECTED = "com.nokelock..ACTION_GATT_CONNECTED";
    public static final String ACTION_GATT_DISCONNECTED = "com.nokelock..ACTION_GATT_DISCONNECTED";
    public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.nokelock..ACTION_GATT_SERVICES_DISCOVERED";
    public static final String ACTION_BLE_REAL_DATA = "com.nokelock..ACTION_BLE_REAL_DATA";

    /**
     * Clients in the same process bind and call getService to get this instance directly.
     */
    private final IBinder mBinder = new LocalBinder();
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * The current link. It is null until the first connect, and each later connect replaces it.
     */
    private BluetoothGatt mBluetoothGatt;

    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Connecting and disconnecting states are ignored. Discovery is started right away so
            // that onServicesDiscovered follows the connected broadcast.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                broadcast(ACTION_GATT_CONNECTED);
                gatt.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                broadcast(ACTION_GATT_DISCONNECTED);
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // If discovery fails, nothing is broadcast and notifications stay off.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // The lock answers through notifications: switch them on first.
                BluetoothGattCharacteristic notify = gatt.getService(SampleGattAttributes.SERVICE)
                        .getCharacteristic(SampleGattAttributes.NOTIFY);
                gatt.setCharacteristicNotification(notify, true);
                BluetoothGattDescriptor descriptor = notify.getDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                // The services-discovered broadcast below follows the descriptor write request,
                // not its completion callback.
                gatt.writeDescriptor(descriptor);
                broadcast(ACTION_GATT_SERVICES_DISCOVERED);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            Intent intent = new Intent(ACTION_BLE_REAL_DATA);
            // The bytes are forwarded as they arrive. A receiver turns the hex back into bytes and
            // can pass 16-byte blocks to decrypt with the lock's key.
            intent.putExtra("data", HexUtils.bytesToHexString(characteristic.getValue()));
            sendBroadcast(intent);
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * Must succeed before connect, which uses mBluetoothAdapter. It returns false when there is no
     * Bluetooth manager or no adapter.
     */
    public boolean initBluetooth() {
        BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
        if (bluetoothManager == null) {
            return false;
        }
        mBluetoothAdapter = bluetoothManager.getAdapter();
        return mBluetoothAdapter != null;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * mac must be a valid address string such as "01:23:45:67:89:AB", because getRemoteDevice
     * rejects anything else. autoConnect is false, so this makes one direct connection attempt.
     */
    public void connect(String mac) {
        if (mBluetoothGatt != null) {
            // Closing the old link releases its GATT client before a new one is opened.
            mBluetoothGatt.close();
        }
        mBluetoothGatt = mBluetoothAdapter.getRemoteDevice(mac).connectGatt(this, false, mGattCallback);
    }

    /**
     * The GATT object is kept after disconnecting. The callback then broadcasts the disconnect,
     * and the next connect closes the object.
     */
    public void disconnect() {
        if (mBluetoothGatt != null) {
            mBluetoothGatt.disconnect();
        }
    }

    /**
     * The link must be connected with services discovered, or getService finds nothing. command
     * must be a multiple of 16 bytes, and key must be 16, 24 or 32 bytes. For example, a 16-byte
     * command under a 16-byte key is sent as one 16-byte encrypted block.
     */
    public void writeCharacteristic(byte[] command, byte[] key) {
        BluetoothGattCharacteristic characteristic = mBluetoothGatt.getService(SampleGattAttributes.SERVICE)
                .getCharacteristic(SampleGattAttributes.WRITE);
        characteristic.setValue(aes(Cipher.ENCRYPT_MODE, command, key));
        mBluetoothGatt.writeCharacteristic(characteristic);
    }

    /**
     * Static, so a broadcast receiver can decrypt a notification without a reference to the
     * service.
     */
    public static byte[] decrypt(byte[] block, byte[] key) {
        return aes(Cipher.DECRYPT_MODE, block, key);
    }

    private void broadcast(String action) {
        sendBroadcast(new Intent(action));
    }

    /**
     * With ECB and no padding, each 16-byte block is processed on its own and the output length
     * equals the input length. For example, a 32-byte input gives two 16-byte blocks. A wrong key
     * length, or input that is not a multiple of 16 bytes, raises a GeneralSecurityException, and
     * the method then returns null.
     */
    private static byte[] aes(int mode, byte[] block, byte[] key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            return null;
        }
    }
}
