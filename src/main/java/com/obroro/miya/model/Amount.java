package com.obroro.miya.model;

/**
 * A preset recharge amount and whether it is the chosen one.
 */
public class Amount {
    private int num;
    private boolean isCheck;

    public Amount(int num, boolean check) {
        this.num = num;
        this.isCheck = check;
    }

    public int getNum() {
        return num;
    }

    public boolean isCheck() {
        return isCheck;
    }

    public void setCheck(boolean check) {
        isCheck = check;
    }
}
