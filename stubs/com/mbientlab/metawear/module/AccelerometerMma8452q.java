package com.mbientlab.metawear.module;

import com.mbientlab.metawear.DataProducer;
import com.mbientlab.metawear.data.CartesianAxis;

/** Stand-in for the MetaWear SDK: the MMA8452Q accelerometer, which also detects shakes. */
public class AccelerometerMma8452q extends Accelerometer {
    /**
     * Only one rate and one range exist here, whereas the SDK's enums list several.
     */
    public enum OutputDataRate {
        ODR_1_56_HZ(1.56f);
        final float hertz;
        OutputDataRate(float hertz) { this.hertz = hertz; }
    }

    public enum FullScaleRange {
        FSR_8G(8f);
        final float g;
        FullScaleRange(float g) { this.g = g; }
    }

    public class ConfigEditor extends Accelerometer.ConfigEditor {
        public ConfigEditor odr(OutputDataRate rate) {
            odr(rate.hertz);
            return this;
        }

        public ConfigEditor range(FullScaleRange range) {
            range(range.g);
            return this;
        }
    }

    public class Shake extends DataProducer {
        public CartesianAxis axis;

        public Shake configure() {
            return this;
        }

        public Shake axis(CartesianAxis axis) {
            this.axis = axis;
            return this;
        }

        /**
         * Empty here, whereas the SDK's commit writes the shake settings to the board.
         */
        public void commit() {
        }
    }

    private final Shake shake = new Shake();

    @Override
    public ConfigEditor configure() {
        return new ConfigEditor();
    }

    public Shake shake() {
        return shake;
    }
}
