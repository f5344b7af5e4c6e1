/*
 * Wraps the lock status answer: the base code fields plus a data object whose single int tells
 * whether the lock is open, so an absent key reads as 0, not open.
 */
package com.obroro.miya.model;

public class LockStatusModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * 1 when the lock is open.
         */
        private int R1_Status;

        public int getR1_Status() {
            return R1_Status;
        }

        public void setR1_Status(int R1_Status) {
            this.R1_Status = R1_Status;
        }
    }
}
