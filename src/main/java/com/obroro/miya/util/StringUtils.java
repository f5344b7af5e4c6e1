package com.obroro.miya.util;

import java.util.regex.Pattern;

public class StringUtils {
    private static final int[] ID_WEIGHTS = {7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2};
    private static final char[] ID_CHECK_CODES = {'1', '0', 'X', '9', '8', '7', '6', '5', '4', '3', '2'};
    private static final Pattern ID_PATTERN = Pattern.compile("\\d{17}[0-9X]");
    private static final Pattern MAC_PATTERN = Pattern.compile("([0-9A-F]{2}:){5}[0-9A-F]{2}");

    /**
     * An 18-character resident ID number: 17 digits, then the check character computed from them
     * (an upper-case X stands for 10).
     */
    public static boolean checkIdCard(String idCard) {
        if (idCard == null || !ID_PATTERN.matcher(idCard).matches()) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < 17; i++) {
            sum += (idCard.charAt(i) - '0') * ID_WEIGHTS[i];
        }
        return ID_CHECK_CODES[sum % 11] == idCard.charAt(17);
    }

    /**
     * A Bluetooth address as BluetoothAdapter takes it, e.g. "C8:FD:19:4A:2B:01".
     */
    public static boolean checkMac(String mac) {
        return mac != null && MAC_PATTERN.matcher(mac).matches();
    }
}
