package com.mbientlab.metawear.module;

import com.mbientlab.metawear.DataProducer;

/** Stand-in for the MetaWear SDK: the board's settings module; a battery read hands on the charge the bracelet reported. */
public class Settings {
    public static class BatteryState {
        public final int charge;

        public BatteryState(int charge) {
            this.charge = charge;
        }
    }

    public class Battery extends DataProducer {
        public Integer charge;

        public void read() {
            if (charge != null) {
                send(new BatteryState(charge));
            }
        }
    }

    private final Battery battery = new Battery();

    public Battery battery() {
        return battery;
    }
}
