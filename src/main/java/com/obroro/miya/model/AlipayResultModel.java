/*
 * Wraps the result map from the Alipay SDK. Keys missing from the map leave their fields null, so
 * callers must allow for a null status.
 */
package com.obroro.miya.model;

import java.util.Map;

/**
 * The map that Alipay's PayTask.payV2 answers; resultStatus "9000" means paid.
 */
public class AlipayResultModel {
    private String resultStatus;
    private String result;
    private String memo;

    public AlipayResultModel(Map<String, String> rawResult) {
        resultStatus = rawResult.get("resultStatus");
        result = rawResult.get("result");
        memo = rawResult.get("memo");
    }

    public String getResultStatus() {
        return resultStatus;
    }

    public String getResult() {
        return result;
    }
}
