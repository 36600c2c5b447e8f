package com.mbientlab.metawear.builder;

/** Stand-in for the MetaWear SDK: says what a new route does with its source's data. */
public interface RouteBuilder {
    void configure(RouteComponent source);
}
