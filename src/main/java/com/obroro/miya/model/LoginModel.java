/*
 * Holds the login answer: besides the base code fields, its data object carries the user id, an
 * access token, the user status and the deposit amount, all kept as strings as the server sends
 * them.
 */
package com.obroro.miya.model;

public class LoginModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The fields keep the server's key names, prefix included, and are bound through their
     * setters, so renaming a field or its setter changes what gets filled.
     */
    public static class Data {
        private String R1_UserId;
        private String R2_AccessToken;
        /**
         * User status, as UserStatusModel's R1_Status.
         */
        private String R3_Status;
        /**
         * Deposit amount.
         */
        private String R4_Foregift;

        public String getR1_UserId() {
            return R1_UserId;
        }

        public void setR1_UserId(String R1_UserId) {
            this.R1_UserId = R1_UserId;
        }

        public String getR2_AccessToken() {
            return R2_AccessToken;
        }

        public void setR2_AccessToken(String R2_AccessToken) {
            this.R2_AccessToken = R2_AccessToken;
        }

        public String getR3_Status() {
            return R3_Status;
        }

        public void setR3_Status(String R3_Status) {
            this.R3_Status = R3_Status;
        }

        public String getR4_Foregift() {
            return R4_Foregift;
        }

        public void setR4_Foregift(String R4_Foregift) {
            this.R4_Foregift = R4_Foregift;
        }
    }
}
