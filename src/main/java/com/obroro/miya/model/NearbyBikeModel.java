/*
 * Describes the nearby bikes answer: a data object holding a list of bikes, each with its number,
 * a WGS-84 position, a gift flag, destination POI types and a power value. The nested list type
 * shares its name with the field, so the field's getter and setter deal in lists of that nested
 * class.
 */
package com.obroro.miya.model;

import java.util.List;

public class NearbyBikeModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * Bikes near the asked point, coordinates in WGS-84.
         */
        private List<R1_BikeList> R1_BikeList;

        public List<R1_BikeList> getR1_BikeList() {
            return R1_BikeList;
        }

        public void setR1_BikeList(List<R1_BikeList> R1_BikeList) {
            this.R1_BikeList = R1_BikeList;
        }

        /**
         * One entry per bike; latitude and longitude are doubles, so a missing key leaves 0.0
         * rather than null, and a map drawing in GCJ-02 must convert them first, as
         * GCJ2WGS.gps84_To_Gcj02 does.
         */
        public static class R1_BikeList {
            private String bikeNo;
            private double latitude;
            private double longitude;
            /**
             * "0" when the bike carries no gift.
             */
            private String hasGift;
            /**
             * Destination POI types, comma separated.
             */
            private String destination;
            /**
             * Kept as the text the server sends; nothing here parses it or checks its range.
             */
            private String power;

            public String getBikeNo() {
                return bikeNo;
            }

            public void setBikeNo(String bikeNo) {
                this.bikeNo = bikeNo;
            }

            public double getLatitude() {
                return latitude;
            }

            public void setLatitude(double latitude) {
                this.latitude = latitude;
            }

            public double getLongitude() {
                return longitude;
            }

            public void setLongitude(double longitude) {
                this.longitude = longitude;
            }

            public String getHasGift() {
                return hasGift;
            }

            public void setHasGift(String hasGift) {
                this.hasGift = hasGift;
            }

            public String getDestination() {
                return destination;
            }

            public void setDestination(String destination) {
                this.destination = destination;
            }

            public String getPower() {
                return power;
            }

            public void setPower(String power) {
                this.power = power;
            }
        }
    }
}
