package com.obroro.miya.util;

/**
 * A mutable holder, so that one Toast can be replaced by the next from several places.
 */
public class Refer<T> {
    private T value;

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
