/*
 * Describes the end of a ride: amount charged, ride time, route id, the bike's red packet amount,
 * balance, end position, destination POI types and the red packet search radius. All but the
 * position are strings; the position is a nested object of two doubles.
 */
package com.obroro.miya.model;

public class RideFinishModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String R1_Amount;
        private String R2_RideTime;
        /**
         * Route id of the finished ride, kept as the string the server sends; nothing here checks
         * it.
         */
        private String R3_RouteId;
        /**
         * Red packet amount of the bike; "0" when it has none.
         */
        private String R4_Gift;
        /**
         * Balance as text, unparsed.
         */
        private String R5_Balance;
        /**
         * Null when the answer has no position key, so callers must check it before reading
         * latitude or longitude.
         */
        private Position R6_Position;
        /**
         * Destination POI types, comma separated.
         */
        private String R7_Destination;
        /**
         * Radius of the red packet search around R6_Position, in metres.
         */
        private String R8_Range;

        public String getR1_Amount() {
            return R1_Amount;
        }

        public void setR1_Amount(String R1_Amount) {
            this.R1_Amount = R1_Amount;
        }

        public String getR2_RideTime() {
            return R2_RideTime;
        }

        public void setR2_RideTime(String R2_RideTime) {
            this.R2_RideTime = R2_RideTime;
        }

        public String getR3_RouteId() {
            return R3_RouteId;
        }

        public void setR3_RouteId(String R3_RouteId) {
            this.R3_RouteId = R3_RouteId;
        }

        public String getR4_Gift() {
            return R4_Gift;
        }

        public void setR4_Gift(String R4_Gift) {
            this.R4_Gift = R4_Gift;
        }

        public String getR5_Balance() {
            return R5_Balance;
        }

        public void setR5_Balance(String R5_Balance) {
            this.R5_Balance = R5_Balance;
        }

        public Position getR6_Position() {
            return R6_Position;
        }

        public void setR6_Position(Position R6_Position) {
            this.R6_Position = R6_Position;
        }

        public String getR7_Destination() {
            return R7_Destination;
        }

        public void setR7_Destination(String R7_Destination) {
            this.R7_Destination = R7_Destination;
        }

        /**
         * Returns the radius as text, for example "500" for 500 metres; callers parse it, and a
         * non-numeric value fails at that point.
         */
        public String getR8_Range() {
            return R8_Range;
        }

        public void setR8_Range(String R8_Range) {
            this.R8_Range = R8_Range;
        }

        /**
         * Position where the ride ended.
         */
        public static class Position {
            /**
             * Doubles default to 0.0, so a position object missing a key reads as 0 rather than
             * failing.
             */
            private double latitude;
            private double longitude;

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
        }
    }
}
