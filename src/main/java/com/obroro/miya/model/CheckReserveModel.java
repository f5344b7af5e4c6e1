/*
 * Answer to ApiHelper.checkReserve: the reserved bike's number and position and the reservation
 * expiry, nested under data.
 */
package com.obroro.miya.model;

public class CheckReserveModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Null when the server sends no data field, so callers must check it before reading the
     * fields.
     */
    public static class Data {
        private String R1_BikeNo;
        /**
         * Latitude and longitude arrive as strings and must be parsed, e.g. with
         * Double.parseDouble, before they can build a LatLng.
         */
        private String R2_Latitude;
        private String R3_Longitude;
        /**
         * Reservation expiry in seconds since the epoch.
         */
        private Long R4_Timestamp;

        public String getR1_BikeNo() {
            return R1_BikeNo;
        }

        public void setR1_BikeNo(String R1_BikeNo) {
            this.R1_BikeNo = R1_BikeNo;
        }

        public String getR2_Latitude() {
            return R2_Latitude;
        }

        public void setR2_Latitude(String R2_Latitude) {
            this.R2_Latitude = R2_Latitude;
        }

        public String getR3_Longitude() {
            return R3_Longitude;
        }

        public void setR3_Longitude(String R3_Longitude) {
            this.R3_Longitude = R3_Longitude;
        }

        /**
         * Boxed, so it is null if the server leaves the field out.
         */
        public Long getR4_Timestamp() {
            return R4_Timestamp;
        }

        public void setR4_Timestamp(Long R4_Timestamp) {
            this.R4_Timestamp = R4_Timestamp;
        }
    }
}
