/*
 * Watches the device light sensor and reports low or normal light to a listener, on the thread
 * that created this object. register attaches only when the settings enable it and a sensor
 * exists, and unregister detaches. Readings are turned into an on/off signal with two thresholds.
 */
package unnamed;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;

public final class ProximitySensorHandler implements SensorEventListener {
    public Context context;
    public LightLevelListener listener;
    public Handler handler;
    public Sensor sensor;
    public SensorPreferences settings;

    public ProximitySensorHandler(Context context, LightLevelListener listener, SensorPreferences settings) {
        this.context = context;
        this.listener = listener;
        this.settings = settings;
        // The no-argument Handler binds to the constructing thread's Looper, so this object must
        // be built on a thread that has one.
        this.handler = new Handler();
    }

    public static LightLevelListener getListener(ProximitySensorHandler sensorHandler) {
        return sensorHandler.listener;
    }

    public void register() {
        if (this.settings.isLightSensorEnabled()) {
            SensorManager sensorManager = (SensorManager) this.context.getSystemService("sensor");
            // 5 = Sensor.TYPE_LIGHT
            this.sensor = sensorManager.getDefaultSensor(5);
            if (this.sensor != null) {
                sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_NORMAL);
            }
        }
    }

    public void unregister() {
        if (this.sensor != null) {
            ((SensorManager) this.context.getSystemService("sensor")).unregisterListener(this);
            // Clearing the sensor makes a repeated unregister, or one without an earlier
            // successful register, do nothing.
            this.sensor = null;
        }
    }

    @Override // android.hardware.SensorEventListener
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override // android.hardware.SensorEventListener
    public void onSensorChanged(SensorEvent sensorEvent) {
        float f = sensorEvent.values[0];
        if (this.listener == null) {
            return;
        }
        // A reading of 45 or below reports low light and 450 or above reports normal light.
        // Anything in between, such as 100, sends nothing, so readings that hover near one
        // threshold don't toggle the state.
        if (f <= 45.0f) {
            notifyLowLight(true);
        } else if (f >= 450.0f) {
            notifyLowLight(false);
        }
    }

    public final void notifyLowLight(final boolean lowLight) {
        this.handler.post(new Runnable() {
            @Override // java.lang.Runnable
            public final void run() {
                ProximitySensorHandler.getListener(ProximitySensorHandler.this).onLowLight(lowLight);
            }
        });
    }

}
