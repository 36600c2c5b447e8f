package com.mbientlab.metawear;

/** Stand-in for the MetaWear SDK: one value a producer hands to its subscribers. */
public class Data {
    private final Object value;

    public Data(Object value) {
        this.value = value;
    }

    public <T> T value(Class<T> clazz) {
        return clazz.cast(value);
    }
}
