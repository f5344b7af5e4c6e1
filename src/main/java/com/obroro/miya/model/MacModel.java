package com.obroro.miya.model;

public class MacModel extends BaseDTOModel {

    private Data data;

    public Data getData() {
        return data;
    }

    public void setData(Data data) {
        this.data = data;
    }

    public static class Data {
        private String macaddress;
        /**
         * Lock password; fastjson reads a byte[] from a Base64 string.
         */
        private byte[] pass;
        /**
         * AES key of the lock; fastjson reads a byte[] from a Base64 string.
         */
        private byte[] key;

        public String getMacaddress() {
            return macaddress;
        }

        public void setMacaddress(String macaddress) {
            this.macaddress = macaddress;
        }

        public byte[] getPass() {
            return pass;
        }

        public void setPass(byte[] pass) {
            this.pass = pass;
        }

        public byte[] getKey() {
            return key;
        }

        public void setKey(byte[] key) {
            this.key = key;
        }
    }
}
