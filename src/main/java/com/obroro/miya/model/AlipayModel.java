/*
 * Answer to ApiHelper.getIdVerify: the common code and codeMsg plus a data object holding the user
 * status after the check.
 */
package com.obroro.miya.model;

public class AlipayModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * fastjson fills this object through its setter. The whole object stays null when the answer
     * has no data.
     */
    public static class Data {
        /**
         * The user status after the check ("3" once verified); cached under key "0".
         */
        private String R1_Certification;

        public String getR1_Certification() {
            return R1_Certification;
        }

        public void setR1_Certification(String R1_Certification) {
            this.R1_Certification = R1_Certification;
        }
    }
}
