package com.obroro.miya.model;

public class CreateOrderModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        /**
         * The order string for the payment SDK: WXPayModel's fields as JSON for WeChat, the signed order for Alipay.
         */
        private String R1_OrderInfo;
        private String R2_OrderNo;

        public String getR1_OrderInfo() {
            return R1_OrderInfo;
        }

        public void setR1_OrderInfo(String R1_OrderInfo) {
            this.R1_OrderInfo = R1_OrderInfo;
        }

        public String getR2_OrderNo() {
            return R2_OrderNo;
        }

        public void setR2_OrderNo(String R2_OrderNo) {
            this.R2_OrderNo = R2_OrderNo;
        }
    }
}
