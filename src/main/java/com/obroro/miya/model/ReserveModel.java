/*
 * Wraps the reservation answer, whose data object holds only the expiry time.
 */
package com.obroro.miya.model;

public class ReserveModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * Reservation expiry in seconds since the epoch.
         */
        private Long R1_Timestamp;

        /**
         * Returns a boxed Long, null when the key is missing, so unboxing it straight away can
         * throw; multiply by 1000 before comparing with System.currentTimeMillis().
         */
        public Long getR1_Timestamp() {
            return R1_Timestamp;
        }

        public void setR1_Timestamp(Long R1_Timestamp) {
            this.R1_Timestamp = R1_Timestamp;
        }
    }
}
