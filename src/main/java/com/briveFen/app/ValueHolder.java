/*
 * Mutable float and int count, both starting at zero.
 */
package com.briveFen.app;

public class ValueHolder {
    public Float value = 0f;
    public int count = 0;
}
