package com.obroro.miya.model;

/**
 * Answer to the network unlock; only code and codeMsg are read.
 */
public class LockModel extends BaseDTOModel {

}
