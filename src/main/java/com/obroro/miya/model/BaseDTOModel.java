package com.obroro.miya.model;

import java.io.Serializable;

/**
 * Common part of every server answer: {"code":"10000","codeMsg":"...","data":{...}}; "10000" is
 * success.
 */
public class BaseDTOModel implements Serializable {

    public String code;
    public String codeMsg;

}
