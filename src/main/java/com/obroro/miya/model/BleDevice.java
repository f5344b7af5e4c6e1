/*
 * Declares a type with no fields or methods; nothing here gives it state or behaviour.
 */
package com.obroro.miya.model;

public class BleDevice {

}
