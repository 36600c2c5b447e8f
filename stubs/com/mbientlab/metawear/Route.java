package com.mbientlab.metawear;

import java.util.ArrayList;
import java.util.List;

/** Stand-in for the MetaWear SDK: a route keeps the subscribers that its builder streamed to. */
public class Route {
    public final List<Subscriber> subscribers = new ArrayList<>();
}
