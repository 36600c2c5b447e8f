package com.mbientlab.metawear;

/** Stand-in for the MetaWear SDK: receives the data of a route. */
public interface Subscriber {
    void apply(Data data, Object... env);
}
