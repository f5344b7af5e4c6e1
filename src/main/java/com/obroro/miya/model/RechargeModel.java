/*
 * Wraps a list of recharge items on top of BaseDTOModel; each item holds an id, two float amounts
 * and a check flag.
 */
package com.obroro.miya.model;

import java.util.ArrayList;

public class RechargeModel extends BaseDTOModel {


    /**
     * Stays null until setData is called; getData hands back this same list reference, not a copy.
     */
    private ArrayList<RechargeItem> data;

    public ArrayList<RechargeItem> getData() {
        return data;
    }

    public void setData(ArrayList<RechargeItem> data) {
        this.data = data;
    }

    /**
     * A non-static inner class, so every item needs an enclosing RechargeModel instance to be
     * created.
     */
    public class RechargeItem{
        private String id;
        private float renum;
        private float giftnum;


        /**
         * Defaults to false; its accessors are isCheck and setCheck.
         */
        private boolean isCheck;

        public String getId() {
            return id;
        }

        public void setId(String id) {
            this.id = id;
        }

        public float getRenum() {
            return renum;
        }

        public void setRenum(float renum) {
            this.renum = renum;
        }

        public float getGiftnum() {
            return giftnum;
        }

        public void setGiftnum(float giftnum) {
            this.giftnum = giftnum;
        }

        public boolean isCheck() {
            return isCheck;
        }

        public void setCheck(boolean check) {
            isCheck = check;
        }
    }
}
