/*
 * Carries one route's details: bike number, distance, ride time and cost, all as strings.
 */
package com.obroro.miya.model;

import java.io.Serializable;

public class RouteDetailModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Serializable, so the whole data object can go into an Intent extra or be stored with
     * ACache.put.
     */
    public static class Data implements Serializable {
        private String R1_BikeNo;
        /**
         * Distance and time carry no unit here; the server's format decides how a screen must read
         * them.
         */
        private String R2_Distance;
        private String R3_RideTime;
        private String R4_Cost;

        public String getR1_BikeNo() {
            return R1_BikeNo;
        }

        public void setR1_BikeNo(String R1_BikeNo) {
            this.R1_BikeNo = R1_BikeNo;
        }

        public String getR2_Distance() {
            return R2_Distance;
        }

        public void setR2_Distance(String R2_Distance) {
            this.R2_Distance = R2_Distance;
        }

        public String getR3_RideTime() {
            return R3_RideTime;
        }

        public void setR3_RideTime(String R3_RideTime) {
            this.R3_RideTime = R3_RideTime;
        }

        public String getR4_Cost() {
            return R4_Cost;
        }

        public void setR4_Cost(String R4_Cost) {
            this.R4_Cost = R4_Cost;
        }
    }
}
