package com.sonyericsson.android.ambienttime.util;

import android.content.Context;
import android.content.res.Configuration;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

import java.util.ArrayList;

/**
 * Class that is notified shake driven by the sensor.
 *
 */
public class DeviceShakeDetector implements SensorListener {

    /** Listener that is notified occurrence of event. */
    private ArrayList<ShakeListener> _listeners = null;

    /** Previous acceleration. */
    private float[] _oldAcc = null;

    /** Time of the last shake per axis. */
    private long[] _beforTimes = null;

    /** Context. */
    private Context _context = null;

    /** Waiting time after orientation change. */
    private static final int ORIENTATION_SKIP_TIME = 2000;
    /** Length of data. */
    private static final int DATA_LENGTH = 3;
    /** Index of X axis. */
    private static final int DATA_X_AXIS = 0;
    /** Index of Y axis. */
    private static final int DATA_Y_AXIS = 1;
    /** Index of Z axis. */
    private static final int DATA_Z_AXIS = 2;

    /** Sign that is overlooked shaking. */
    public static final int SHAKE_NO = 0xF0000000;
    /** Sign that shaking is driven in X direction. */
    public static final int SHAKE_X_DIRECTION = DATA_X_AXIS;
    /** Sign that shaking is driven in Y direction. */
    public static final int SHAKE_Y_DIRECTION = DATA_Y_AXIS;
    /** Sign that shaking is driven in Z direction. */
    public static final int SHAKE_Z_DIRECTION = DATA_Z_AXIS;

    /** Start time. */
    private long _startTime = 0;

    /**
     * These are the mode values passed to changeScreenOrientatoin, matching the interface's 1 and
     * 0.
     */
    private static final int PORTRAIT = 1;
    private static final int LANDSCAPE = 0;

    private int _nowOrientation;
    private int _changedCount;

    /**
     * Event listener.
     */
    public interface ShakeListener {
        /**
         * Process on shaking.
         * @param direction 0:Shake in X axis direction, 1:Shake in Y axis direction
         *                  2:Shake in Z axis direction
         * @param currentAcc Current acceleration.
         */
        void onShake(int direction, float[] currentAcc);

        /**
         * Notify the changes of view mode.
         * @param mode View mode. 1:Vartical,0:Horizontal.
         */
        void changeScreenOrientatoin(int mode);
    }

    /**
     * Constructor
     * @param context Context
     */
    public DeviceShakeDetector(Context context) {
        // Registration with the accelerometer starts here. destory() must be called to unregister,
        // even when no listener was added.
        _context = context;
        _listeners = new ArrayList<ShakeListener>();
        init();
    }

    /**
     * Initialize
     */
    private void init() {
        _oldAcc = new float[DeviceShakeDetector.DATA_LENGTH];
        _beforTimes = new long[DeviceShakeDetector.DATA_LENGTH];

        SensorManager sm = (SensorManager)_context.getSystemService(Context.SENSOR_SERVICE);
        sm.registerListener(this, SensorManager.SENSOR_ACCELEROMETER,
                SensorManager.SENSOR_DELAY_GAME);
    }

    /**
     * Register listener.
     * @param listener Event listener.
     */
    public void register(ShakeListener listener) {
        _listeners.add(listener);
        // Each registration re-reads the configuration, which resets the tracked mode for all
        // listeners.
        int or = _context.getResources().getConfiguration().orientation;
        switch (or) {
        case Configuration.ORIENTATION_LANDSCAPE:
            _nowOrientation = LANDSCAPE;
            break;
        default:
            _nowOrientation = PORTRAIT;
            break;
        }

        // Every new listener gets mode 2 first, then the current mode.
        listener.changeScreenOrientatoin(2);
        listener.changeScreenOrientatoin(_nowOrientation);
    }

    /**
     * UnRegister listener.
     * @param listener Event listener.
     */
    public void unRegister(ShakeListener listener) {
        _listeners.remove(listener);
    }

    /**
     * Detroy this object.
     */
    public void destory() {
        _listeners.clear();
        SensorManager sm = (SensorManager)_context.getSystemService(Context.SENSOR_SERVICE);
        sm.unregisterListener(this);
    }

    /**
     * Check data
     * @param currentAcc Current acceleration.
     * @return Direction you want to know that shaking occurred. DeviceShakeDetector.SHAKE_NO:
     *             Do not shake
     *             DeviceShakeDetector.SHAKE_X_DIRECTION: Shaking in X direction.
     *             DeviceShakeDetector.SHAKE_Y_DIRECTION: Shaking in Y direction.
     *             DeviceShakeDetector.SHAKE_Z_DIRECTION: Shaking in Z direction.
     */
    private int checkAlteration(float[] currentAcc) {
        int ret = DeviceShakeDetector.SHAKE_NO;

        // Can not get data during waiting time.
        boolean skip = false;
        // The first sample, with all previous values at zero, would look like a large jump, so it
        // is ignored. The 2000 ms after an orientation change are ignored too. The previous values
        // are still updated during a skip.
        if ((_oldAcc[DATA_X_AXIS] == 0 && _oldAcc[DATA_Y_AXIS] == 0 && _oldAcc[DATA_Z_AXIS] == 0)
                || (System.currentTimeMillis() - _startTime) < ORIENTATION_SKIP_TIME) {
            skip = true;
        }


        do {
            // Arrays shorter than three values leave the stored values untouched and report no
            // shake.
            if (currentAcc.length < DeviceShakeDetector.DATA_LENGTH) {
                break;
            }

            float z = _oldAcc[DATA_Z_AXIS] - currentAcc[DATA_Z_AXIS];
            // A change above 3 on an axis counts as a shake; Z going from 9.8 to 5.0 differs by
            // 4.8. Axes are checked Z, Y, X, so when several exceed the limit, X wins over Y and Y
            // over Z.
            if (z > 3 || z < -3) {
                ret = DeviceShakeDetector.DATA_Z_AXIS;
                _beforTimes[DeviceShakeDetector.DATA_Z_AXIS] = System.currentTimeMillis();
            }
            _oldAcc[DATA_Z_AXIS] = currentAcc[DATA_Z_AXIS];

            float y = _oldAcc[DATA_Y_AXIS] - currentAcc[DATA_Y_AXIS];
            if (y > 3 || y < -3) {
                ret = DeviceShakeDetector.DATA_Y_AXIS;
                _beforTimes[DeviceShakeDetector.DATA_Y_AXIS] = System.currentTimeMillis();
            }
            _oldAcc[DATA_Y_AXIS] = currentAcc[DATA_Y_AXIS];

            float x = _oldAcc[DATA_X_AXIS] - currentAcc[DATA_X_AXIS];
            if (x > 3 || x < -3) {
                ret = DeviceShakeDetector.DATA_X_AXIS;
                _beforTimes[DeviceShakeDetector.DATA_X_AXIS] = System.currentTimeMillis();
            }
            _oldAcc[DATA_X_AXIS] = currentAcc[DATA_X_AXIS];

            // Changed values from the acceleration value to the acceleration.
            currentAcc[DATA_X_AXIS] = x;
            // The caller's array is overwritten in place, so listeners receive the deltas, not the
            // raw readings.
            currentAcc[DATA_Y_AXIS] = y;
            currentAcc[DATA_Z_AXIS] = z;

        } while (false);

        if (skip == true) {
            ret = DeviceShakeDetector.SHAKE_NO;
        }

        return ret;
    }

    /* (non-Javadoc)
     * @see android.hardware.SensorListener#onAccuracyChanged(int, int)
     */
    @Override
    public void onAccuracyChanged(int sensor, int accuracy) {

    }

    /* (non-Javadoc)
     * @see android.hardware.SensorListener#onSensorChanged(int, float[])
     */
    @Override
    public void onSensorChanged(int sensor, float[] values) {
        // This must run before checkAlteration, which overwrites values with deltas, because the
        // orientation check needs the raw readings.
        checkScreenOrientation(values);
        int result = checkAlteration(values);
        if (result != DeviceShakeDetector.SHAKE_NO) {
            // Only a detected shake reaches listeners.
            int size = _listeners.size();
            for (int i = 0; i < size; i++) {
                ShakeListener listener = _listeners.get(i);
                listener.onShake(result, values);
            }
        }
    }

    /**
     * Check screen orientation.
     * @param values Data by acceleration sensor.
     */
    @SuppressWarnings("deprecation")
    protected void checkScreenOrientation(float[] values) {
        // Portrait switches to landscape after three consecutive samples with X between -g and
        // -0.75g (about -9.81 to -7.36). Landscape returns to portrait on X between 0.75g and g.
        // Any sample outside the range resets the count.
        int nextori = _nowOrientation;
        if (_nowOrientation == PORTRAIT) {
            if (values[0] >= SensorManager.GRAVITY_EARTH * -1.0f &&
                    values[0] <= SensorManager.GRAVITY_EARTH * -0.75f ) {
                _changedCount++;
                if (_changedCount >= 3) {
                    nextori = LANDSCAPE;
                }
            } else {
                _changedCount = 0;
            }
        } else {
            if (values[0] <= SensorManager.GRAVITY_EARTH  &&
                    values[0] >= SensorManager.GRAVITY_EARTH * 0.75f) {
                _changedCount++;
                if (_changedCount >= 3) {
                    nextori = PORTRAIT;
                }
            } else {
                _changedCount = 0;
            }
        }

        if (nextori != _nowOrientation) {
            _nowOrientation = nextori;
            // The count restarts for the new mode, and setting _startTime opens the 2000 ms window
            // in which shakes are ignored.
            _changedCount = 0;

            int size = _listeners.size();
            for (int i = 0; i < size; i++) {
                ShakeListener listener = _listeners.get(i);
                listener.changeScreenOrientatoin(nextori);
            }
            _startTime = System.currentTimeMillis();
        }
    }
}
