package com.mbientlab.metawear.module;

import com.mbientlab.metawear.DataProducer;

/** Stand-in for the MetaWear SDK: the board's accelerometer; it keeps its configuration and streams samples while started. */
public class Accelerometer {
    public class ConfigEditor {
        public ConfigEditor odr(float hertz) {
            odr = hertz;
            return this;
        }

        public ConfigEditor range(float g) {
            range = g;
            return this;
        }

        /**
         * Empty here, whereas the SDK's commit writes the configuration to the board.
         */
        public void commit() {
        }
    }

    private final DataProducer acceleration = new DataProducer();
    public float odr;
    public float range;
    public boolean started;

    public ConfigEditor configure() {
        return new ConfigEditor();
    }

    public DataProducer acceleration() {
        return acceleration;
    }

    public void start() {
        started = true;
    }

    public void stop() {
        started = false;
    }
}
