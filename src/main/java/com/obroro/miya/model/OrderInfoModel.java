/*
 * Holds a checked order: its amount, type and payment time, all as strings.
 */
package com.obroro.miya.model;

import java.io.Serializable;

public class OrderInfoModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Serializable so the data object can travel in an Intent extra, as WXPayEntryActivity puts it
     * under orderInfo for the result page.
     */
    public static class Data implements Serializable {
        /**
         * Amount as the server formats it; it stays text, so no rounding happens here.
         */
        private String P2_Amount;
        /**
         * The order's type: "1" recharge, "3" deposit, "7" adoption.
         */
        private String P3_PayType;
        /**
         * Payment time in seconds since the epoch.
         */
        private String P4_PayTime;

        public String getP2_Amount() {
            return P2_Amount;
        }

        public void setP2_Amount(String P2_Amount) {
            this.P2_Amount = P2_Amount;
        }

        public String getP3_PayType() {
            return P3_PayType;
        }

        public void setP3_PayType(String P3_PayType) {
            this.P3_PayType = P3_PayType;
        }

        public String getP4_PayTime() {
            return P4_PayTime;
        }

        public void setP4_PayTime(String P4_PayTime) {
            this.P4_PayTime = P4_PayTime;
        }
    }
}
