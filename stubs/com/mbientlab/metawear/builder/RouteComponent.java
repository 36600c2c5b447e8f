package com.mbientlab.metawear.builder;

import com.mbientlab.metawear.Route;
import com.mbientlab.metawear.Subscriber;

/** Stand-in for the MetaWear SDK: the source of a route being built. */
public class RouteComponent {
    private final Route route;

    public RouteComponent(Route route) {
        this.route = route;
    }

    public RouteComponent stream(Subscriber subscriber) {
        route.subscribers.add(subscriber);
        return this;
    }
}
