/*
 * Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask (billing can't be had here).
 * This is a stand-in: payV2 answers unpaid (resultStatus 6001, the user cancelled). Only test code
 * in package com.alipay.sdk.app may set resultStatus to "9000" (paid); the app never does.
 */
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    static String resultStatus = "6001";

    public PayTask(Activity activity) {
    }

    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", resultStatus);
        result.put("result", "");
        result.put("memo", "6001".equals(resultStatus) ? "用户取消" : "");
        return result;
    }
}
