/*
 * Wraps the user info answer; only the balance is bound, as a string.
 */
package com.obroro.miya.model;

import java.io.Serializable;

public class UserInfoModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * Serializable so it can be passed in an Intent extra or stored with ACache.put.
     */
    public static class Data implements Serializable {
        /**
         * Balance.
         */
        private String R2_Money;

        public String getR2_Money() {
            return R2_Money;
        }

        public void setR2_Money(String R2_Money) {
            this.R2_Money = R2_Money;
        }
    }
}
