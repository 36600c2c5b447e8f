package com.mbientlab.metawear;

import com.mbientlab.metawear.builder.RouteBuilder;
import com.mbientlab.metawear.builder.RouteComponent;

import java.util.ArrayList;
import java.util.List;

import bolts.Task;

/** Stand-in for the MetaWear SDK: a source of board data; its routes receive what the board hands on while it is started. */
public class DataProducer {
    private final List<Route> routes = new ArrayList<>();
    public boolean started;

    public Task<Route> addRouteAsync(RouteBuilder builder) {
        Route route = new Route();
        builder.configure(new RouteComponent(route));
        routes.add(route);
        return Task.forResult(route);
    }

    public void start() {
        started = true;
    }

    public void tearDown() {
        routes.clear();
    }

    public void deliver(Object value) {
        if (started) {
            send(value);
        }
    }

    protected void send(Object value) {
        for (Route route : new ArrayList<>(routes)) {
            for (Subscriber subscriber : route.subscribers) {
                subscriber.apply(new Data(value));
            }
        }
    }
}
