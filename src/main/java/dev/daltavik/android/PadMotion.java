/*
 * Sends accelerometer and gyroscope readings from game controllers that expose sensors through
 * Android to Native.padMotion. attach probes a device once and records a Pad under its id, or null
 * when either sensor is missing. resume and pause register or unregister every known pad, and
 * attach registers at once while the tracker is on. Sensor callbacks run on one HandlerThread that
 * is created on the first registration. pads and on have no locking, so all these public calls
 * must come from a single thread.
 */
package dev.daltavik.android;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.InputDevice;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class PadMotion {
    /**
     * The sampling period in microseconds: 5000 µs asks for about 200 events per second.
     */
    private static final int PERIOD_US = 5000;
    private volatile Handler handler;
    private boolean on;
    private final Map<Integer, Pad> pads = new HashMap();
    private volatile HandlerThread thread;

    private void register(Pad pad) {
        if (pad.registered) {
            return;
        }
        if (this.thread == null) {
            HandlerThread handlerThread = new HandlerThread("pad motion");
            this.thread = handlerThread;
            handlerThread.start();
            this.handler = new Handler(this.thread.getLooper());
        }
        // Both sensors report to the same Pad listener on the shared handler, and a report latency
        // of 0 asks for no batching.
        boolean registerListener = pad.sm.registerListener(pad, pad.acc, PERIOD_US, 0, this.handler);
        boolean registerListener2 = pad.sm.registerListener(pad, pad.gyro, PERIOD_US, 0, this.handler);
        // The pad counts as registered if either sensor succeeded, so unregister still runs later.
        // A failure of one or both is only noted.
        pad.registered = registerListener || registerListener2;
        if (registerListener && registerListener2) {
            return;
        }
        Native.note("padmotion: " + pad.name + ": the sensors did not register (accelerometer " + registerListener + ", gyroscope " + registerListener2 + ")");
    }

    private void unregister(Pad pad) {
        pad.sm.unregisterListener(pad);
        pad.registered = false;
    }

    public void attach(int deviceId, int handle) {
        // Repeat attaches are ignored, including for devices stored as null.
        if (this.pads.containsKey(Integer.valueOf(deviceId)))
            return;
        InputDevice device = InputDevice.getDevice(deviceId);
        if (device == null)
            return;
        SensorManager sm = device.getSensorManager();
        // Type 1 is TYPE_ACCELEROMETER, 4 is TYPE_GYROSCOPE, and the -1 passed to getSensorList
        // below is TYPE_ALL.
        Sensor acc = sm == null ? null : sm.getDefaultSensor(1);
        Sensor gyro = sm == null ? null : sm.getDefaultSensor(4);
        if (acc == null || gyro == null) {
            List<Sensor> all = sm == null ? null : sm.getSensorList(-1);
            // The note names the gyroscope whenever it is missing, even when both sensors are
            // absent.
            Native.note("padmotion: " + device.getName() + " has no " + (gyro == null ? "gyroscope" : "accelerometer") + " through Android (sensors: " + (all == null || all.isEmpty() ? "none" : Integer.valueOf(all.size())) + ")");
            // The null entry stops later attaches from probing again, and pause and resume skip
            // it.
            this.pads.put(Integer.valueOf(deviceId), null);
            return;
        }
        Pad pad = new Pad(handle, device.getName(), sm, acc, gyro);
        this.pads.put(Integer.valueOf(deviceId), pad);
        Native.note("padmotion: " + pad.name + ": gyroscope " + gyro.getName() + ", accelerometer " + acc.getName());
        if (this.on)
            register(pad);
    }

    public void detach(int deviceId) {
        // This also removes a null entry, so a later attach probes the device again.
        Pad pad = this.pads.remove(Integer.valueOf(deviceId));
        if (pad != null) {
            unregister(pad);
        }
    }

    /**
     * Does nothing when already off; registering and unregistering are kept in step with on.
     */
    public void pause() {
        if (!this.on) {
            return;
        }
        this.on = false;
        Iterator<Pad> it = this.pads.values().iterator();
        while (it.hasNext()) {
            Pad pad = it.next();
            if (pad != null) {
                unregister(pad);
            }
        }
    }

    public void resume() {
        if (this.on) {
            return;
        }
        this.on = true;
        Iterator<Pad> it = this.pads.values().iterator();
        while (it.hasNext()) {
            Pad pad = it.next();
            if (pad != null) {
                register(pad);
            }
        }
    }

    public void release() {
        // pause runs first so listeners are removed before the thread quits. A later registration
        // would start a new thread.
        pause();
        this.pads.clear();
        HandlerThread handlerThread = this.thread;
        if (handlerThread != null) {
            handlerThread.quitSafely();
            this.thread = null;
            this.handler = null;
        }
    }

    public final class Pad implements SensorEventListener {
        final Sensor acc;
        /**
         * Set once Native.padMotion returns false, after which every event is dropped.
         */
        private boolean dead;
        final Sensor gyro;
        private volatile boolean registered;
        final String name;
        final SensorManager sm;
        final int id;
        /**
         * Holds the latest accelerometer sample; each gyroscope event is sent paired with it.
         */
        private final float[] accelValues = new float[3];

        public Pad(int id, String name, SensorManager sm, Sensor acc, Sensor gyro) {
            this.id = id;
            this.name = name;
            this.sm = sm;
            this.acc = acc;
            this.gyro = gyro;
        }

        private boolean haveA;

        @Override // android.hardware.SensorEventListener
        public void onSensorChanged(SensorEvent sensorEvent) {
            if (this.dead)
                return;
            // An accelerometer event is only stored. A gyroscope event is sent only after at least
            // one accelerometer sample has arrived, so gyroscope events that come before any
            // accelerometer sample are dropped.
            if (sensorEvent.sensor.getType() == 1) {
                System.arraycopy(sensorEvent.values, 0, this.accelValues, 0, 3);
                this.haveA = true;
                return;
            }
            if (sensorEvent.sensor.getType() != 4 || !this.haveA)
                return;
            int id = this.id;
            float[] accel = this.accelValues;
            float ax = accel[0];
            float ay = accel[1];
            float az = accel[2];
            float[] gyroValues = sensorEvent.values;
            // When the native side refuses, the pad stops itself: dead is set, and unregister is
            // posted to the handler rather than called inside this callback.
            if (!Native.padMotion(id, gyroValues[0], gyroValues[1], gyroValues[2], ax, ay, az)) {
                this.dead = true;
                Handler handler = PadMotion.this.handler;
                if (handler != null) {
                    handler.post(() -> PadMotion.this.unregister(this));
                }
            }
        }

        @Override // android.hardware.SensorEventListener
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    }
}
