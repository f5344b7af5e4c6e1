package com.obroro.miya;

public class Config {
    /**
     * ACache key of the Bluetooth ride order id.
     */
    public static final String p2_LogId = "p2_LogId";
    /**
     * Base address of the operator's server; runs and tests point it at the local stand-in.
     */
    public static String SERVER_URL = "http://127.0.0.1:8080/";
}
