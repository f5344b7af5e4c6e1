/*
 * Answer to ApiHelper.createBluetoothOrder. The order number sits two levels down, as
 * getData().getData().
 */
package com.obroro.miya.model;

public class BOderModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    /**
     * The inner object is null when the server sends no data field.
     */
    public static class Data {
        /**
         * The Bluetooth order number.
         */
        private String data;

        public String getData() {
            return data;
        }

        public void setData(String data) {
            this.data = data;
        }
    }
}
