/*
 * Carries one string value, num, on top of BaseDTOModel's fields.
 */
package com.obroro.miya.model;

public class DepositModel extends BaseDTOModel {

    String num;


    public String getNum() {
        return num;
    }

    public void setNum(String num) {
        this.num = num;
    }


}
