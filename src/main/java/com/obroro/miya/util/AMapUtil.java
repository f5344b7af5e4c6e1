/*
 * Turns seconds and metres into short Chinese texts for display.
 */
package com.obroro.miya.util;

/**
 * Friendly texts for route durations and lengths.
 */
public class AMapUtil {
    public static String getFriendlyTime(int second) {
        // Hours appear only above one hour: 3600 gives "60分钟", and 3725 gives "1小时2分钟".
        if (second > 3600) {
            int hour = second / 3600;
            int minute = (second % 3600) / 60;
            return hour + "小时" + minute + "分钟";
        }
        if (second >= 60) {
            return second / 60 + "分钟";
        }
        return second + "秒";
    }

    public static String getFriendlyLength(int lenMeter) {
        if (lenMeter > 10000) {
            return lenMeter / 1000 + "公里";
        }
        if (lenMeter > 1000) {
            return String.format("%.1f公里", lenMeter / 1000f);
        }
        if (lenMeter > 100) {
            // From 101 to 1000 metres the value rounds down to 50: 999 gives "950米".
            return lenMeter / 50 * 50 + "米";
        }
        int dis = lenMeter / 10 * 10;
        // Up to 100 metres the value rounds down to 10, with a floor of 10: 5 gives "10米".
        if (dis == 0) {
            dis = 10;
        }
        return dis + "米";
    }
}
