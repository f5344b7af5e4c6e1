/*
 * Holds the current ride: distance in kilometres, time in minutes, cost, a saving value, a riding
 * flag and the bike number. The data object is Serializable, so it can go into an Intent extra or
 * be stored with ACache.put.
 */
package com.obroro.miya.model;

import java.io.Serializable;

public class RidingModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data implements Serializable {
        /**
         * Distance ridden, in kilometres.
         */
        private String R1_Distance;
        /**
         * Ride time, in minutes.
         */
        private String R2_RideTime;
        /**
         * Cost as text; its format and currency come from the server.
         */
        private String R3_RideCost;
        /**
         * Kept as text as sent; nothing here parses it.
         */
        private String R4_Save;
        /**
         * 0 not riding, 1 riding.
         */
        private int R5_Status;
        /**
         * Bike number as a string, which keeps any leading zeros.
         */
        private String R6_BikeNo;

        public String getR1_Distance() {
            return R1_Distance;
        }

        public void setR1_Distance(String R1_Distance) {
            this.R1_Distance = R1_Distance;
        }

        public String getR2_RideTime() {
            return R2_RideTime;
        }

        public void setR2_RideTime(String R2_RideTime) {
            this.R2_RideTime = R2_RideTime;
        }

        public String getR3_RideCost() {
            return R3_RideCost;
        }

        public void setR3_RideCost(String R3_RideCost) {
            this.R3_RideCost = R3_RideCost;
        }

        public String getR4_Save() {
            return R4_Save;
        }

        public void setR4_Save(String R4_Save) {
            this.R4_Save = R4_Save;
        }

        /**
         * An int, so an answer without this key reads as 0, the same as not riding.
         */
        public int getR5_Status() {
            return R5_Status;
        }

        public void setR5_Status(int R5_Status) {
            this.R5_Status = R5_Status;
        }

        public String getR6_BikeNo() {
            return R6_BikeNo;
        }

        public void setR6_BikeNo(String R6_BikeNo) {
            this.R6_BikeNo = R6_BikeNo;
        }
    }
}
