/*
 * Stand-in for the Bluetooth lock on a bike (a device, which can't be had here). Through Robolectric's
 * Bluetooth shadows it offers the lock's GATT service at the bike's MAC, connects when the app calls
 * connectGatt, decrypts every 16-byte block the app writes (AES/ECB/NoPadding under the lock's key, the
 * one the server stand-in hands out) and answers with an encrypted 16-byte notification:
 * token request 0601 -> 0602 with the token at bytes 3..6; state query 050E -> 050F0101 closed, 050F0100
 * open; unlock 0501 with password and token -> the lock opens, 05020100 (05020101 refused); reset 050C ->
 * 050D0100. close() shuts it: 05080100 to the app, and the ride's end to the server stand-in.
 */
package com.obroro.miya.lock;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.os.Handler;
import android.os.Looper;

import com.obroro.miya.controller.bluetooth.SampleGattAttributes;
import com.obroro.miya.server.ServerStandIn;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import static org.robolectric.Shadows.shadowOf;

public class LockStandIn {
    private final ServerStandIn server;
    private final ServerStandIn.Bike bike;
    private final BluetoothGattService service = new BluetoothGattService(SampleGattAttributes.SERVICE,
            BluetoothGattService.SERVICE_TYPE_PRIMARY);
    private final BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(SampleGattAttributes.NOTIFY,
            BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
    private final byte[] token = new byte[4];
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    /** Whether the shackle is open. */
    public boolean open;

    /** Puts the lock of the given bike within reach of the device's Bluetooth adapter. */
    public LockStandIn(ServerStandIn server, String number) {
        this.server = server;
        bike = server.bike(number);
        new Random().nextBytes(token);
        service.addCharacteristic(new BluetoothGattCharacteristic(SampleGattAttributes.WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE));
        notify.addDescriptor(new BluetoothGattDescriptor(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        BluetoothManager manager = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class);
        shadowOf(manager.getAdapter().getRemoteDevice(bike.mac)).setGattConnectionInterceptor(this::connect);
    }

    /** The rider closes the lock: it tells the app it is shut, and the server that the ride is over. */
    public void close() {
        open = false;
        if (gatt != null) {
            report(0x05, 0x08, 0x01, 0x00);
        }
        server.closeLock(bike.number);
    }

    private void connect(BluetoothGatt newGatt) {
        gatt = newGatt;
        final ShadowBluetoothGatt shadow = shadowOf(newGatt);
        shadow.addDiscoverableService(service);
        shadow.allowCharacteristicNotification(notify);
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                app.onCharacteristicWrite(g, c, status);
                answer(aes(Cipher.DECRYPT_MODE, c.getValue()));
            }
        });
        new Handler(Looper.getMainLooper()).post(() -> shadow.notifyConnection(bike.mac));
    }

    private void answer(byte[] c) {
        if (c[0] == 0x06 && c[1] == 0x01) {
            report(0x06, 0x02, 0x04, token[0], token[1], token[2], token[3]);
        } else if (c[0] == 0x05 && c[1] == 0x0E) {
            report(0x05, 0x0F, 0x01, open ? 0x00 : 0x01);
        } else if (c[0] == 0x05 && c[1] == 0x01) {
            boolean match = Arrays.equals(Arrays.copyOfRange(c, 3, 9), bike.password)
                    && Arrays.equals(Arrays.copyOfRange(c, 9, 13), token);
            open |= match;
            report(0x05, 0x02, 0x01, match ? 0x00 : 0x01);
        } else if (c[0] == 0x05 && c[1] == 0x0C) {
            report(0x05, 0x0D, 0x01, 0x00);
        }
    }

    /** Sends the block starting with these bytes, zero-filled to 16 and encrypted, as a notification. */
    private void report(int... head) {
        byte[] block = new byte[16];
        for (int i = 0; i < head.length; i++) {
            block[i] = (byte) head[i];
        }
        notify.setValue(aes(Cipher.ENCRYPT_MODE, block));
        app.onCharacteristicChanged(gatt, notify, notify.getValue());
    }

    private byte[] aes(int mode, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(mode, new SecretKeySpec(bike.key, "AES"));
            return cipher.doFinal(block);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }
}
