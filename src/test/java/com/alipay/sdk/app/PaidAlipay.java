package com.alipay.sdk.app;

/**
 * Test code: makes the PayTask stand-in answer paid; reset() after each test.
 */
public class PaidAlipay {

    public static void paid() {
        PayTask.resultStatus = "9000";
    }

    public static void reset() {
        PayTask.resultStatus = "6001";
    }
}
