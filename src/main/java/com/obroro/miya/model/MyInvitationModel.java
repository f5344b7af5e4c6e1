/*
 * Carries the invitation answer: an invitation value and the count of invited friends, both as
 * strings.
 */
package com.obroro.miya.model;

public class MyInvitationModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String R1_Invitation;
        /**
         * How many friends were invited.
         */
        private String sendnum;

        public String getR1_Invitation() {
            return R1_Invitation;
        }

        public void setR1_Invitation(String R1_Invitation) {
            this.R1_Invitation = R1_Invitation;
        }

        /**
         * The count arrives as text; a caller needing a number must parse it and handle null when
         * the key is absent.
         */
        public String getSendnum() {
            return sendnum;
        }

        public void setSendnum(String sendnum) {
            this.sendnum = sendnum;
        }
    }
}
