package com.obroro.miya.controller.bluetooth;

import java.util.Arrays;

/**
 * Reads a Bluetooth LE advertisement: a run of records, each a length byte, a type byte and
 * length - 1 bytes of value.
 */
public class ParseLeAdvData {

    /**
     * The value of the first record of the given type, or null when there is none.
     */
    public static byte[] adv_report_parse(short type, byte[] scanRecord) {
        int i = 0;
        while (i < scanRecord.length) {
            int length = scanRecord[i] & 0xFF;
            if (length == 0 || i + length >= scanRecord.length) {
                break;
            }
            if ((scanRecord[i + 1] & 0xFF) == type) {
                return Arrays.copyOfRange(scanRecord, i + 2, i + 1 + length);
            }
            i += length + 1;
        }
        return null;
    }
}
