/*
 * Holds the user status answer: a status code for riding rights, a refund type and a balance, all
 * strings.
 */
package com.obroro.miya.model;

public class UserStatusModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * 1 no deposit or refunding, 2 deposit paid and not verified, 3 may ride.
         */
        private String R1_Status;
        /**
         * 1 no deposit, 2 refund pending, 3 refunded.
         */
        private String R2_RefundType;
        private String R3_Balance;

        /**
         * Compare as text, with "3".equals(...) rather than ==, and expect null when the key is
         * absent.
         */
        public String getR1_Status() {
            return R1_Status;
        }

        public void setR1_Status(String R1_Status) {
            this.R1_Status = R1_Status;
        }

        public String getR2_RefundType() {
            return R2_RefundType;
        }

        public void setR2_RefundType(String R2_RefundType) {
            this.R2_RefundType = R2_RefundType;
        }

        /**
         * Balance as text; parse it before doing arithmetic.
         */
        public String getR3_Balance() {
            return R3_Balance;
        }

        public void setR3_Balance(String R3_Balance) {
            this.R3_Balance = R3_Balance;
        }
    }
}
