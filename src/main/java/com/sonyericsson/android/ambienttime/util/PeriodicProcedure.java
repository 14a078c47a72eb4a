package com.sonyericsson.android.ambienttime.util;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Callback support class.
 */
public class PeriodicProcedure extends TimerTask {
    private static final String CLASS_NAME = "PeriodicProcedure";
    /**
     * Callback interface.
     */
    public interface PeriodicObserver {
        /**
         * Periodic callback function.
         * @param elapsed elapsed_time
         */
        void periodic(int elapsed);
    }

    private static PeriodicProcedure _this = null;

    protected Timer _timer;

    /**
     * observerInfo.
     */
    protected class ObserverInfo {
        public PeriodicObserver _obs;
        public int _priodic;
        public long _aftertime;
    }

    protected Vector<ObserverInfo> _callbacks = new Vector<ObserverInfo>();

    /**
     * constructor.
     */
    protected PeriodicProcedure() {

    }

    /**
     * Get instance.
     * @return self instance
     */
    public static PeriodicProcedure getInstance() {
        if (null == _this) {
            _this = new PeriodicProcedure();
        }
        return _this;
    }

    /**
     * Get new instance.
     * @return self instance
     */
    public static PeriodicProcedure getNewInstance() {
        PeriodicProcedure.destroy();
        return PeriodicProcedure.getInstance();
    }

    /**
     * Destroy.
     */
    public static void destroy() {
        if (null != _this) {
            _this.stopTimer();
            _this._callbacks.clear();
        }
        _this = null;
    }

    /**
     * start timer.
     */
    public void startTimer() {
        long t = System.currentTimeMillis();
        if (null == _timer) {
            _timer = new Timer(CLASS_NAME);
            try {
                _timer.scheduleAtFixedRate(newTask(), 1, 2);
            } catch (Exception e) {
                // first attempt failed, retry with a new timer
                _timer.cancel();
                this.cancel();
                System.gc();
                _timer = new Timer();
                try {
                    _timer.scheduleAtFixedRate(newTask(), 1, 2);
                } catch (Exception ee) {
                    Common.traceException(CLASS_NAME, ee);
                }
                Common.traceException(CLASS_NAME, e);
            }

            /* reset observer at time */
            Iterator<ObserverInfo> it = _callbacks.iterator();
            while (it.hasNext()) {
                ObserverInfo info = it.next();
                info._aftertime = t;
            }
        }
    }

    /**
     * A task runs on one timer only and not again once cancelled, so each start gets its own.
     * @return task running this procedure
     */
    private TimerTask newTask() {
        return new TimerTask() {
            @Override
            public void run() {
                PeriodicProcedure.this.run();
            }
        };
    }

    /**
     * stop timer.
     */
    public void stopTimer() {
        if (null != _timer) {
            _timer.purge();
            _timer.cancel();
            this.cancel();
            _timer = null;
            System.gc();
        }
    }

    /**
     * Check callback with.
     * @param obs Callback
     * @return seted
     */
    public boolean isAdd(PeriodicObserver obs) {
        int size = _callbacks.size();
        boolean isFind = false;
        for (int i = 0; i < size; i++) {
            ObserverInfo info = _callbacks.elementAt(i);
            if (info._obs.equals(obs)) {
                isFind = true;
                break;
            }
        }
        return isFind;
    }

    /**
     * Add callback.
     * @param observer Callback
     * @param priodic period millisecond
     */
    public void addObserver(PeriodicObserver observer, int priodic) {
        if (false == isAdd(observer)) {
            ObserverInfo info = new ObserverInfo();
            info._obs = observer;
            info._priodic = priodic;
            long t = System.currentTimeMillis();
            info._aftertime = t;
            _callbacks.add(info);
        }
    }

    /**
     * Remove callback.
     * @param observer Callback
     */
    public void removeObserver(PeriodicObserver observer) {
        int size = _callbacks.size();
        for (int i = 0; i < size; i++) {
            ObserverInfo info = _callbacks.elementAt(i);
            if (info._obs.equals(observer)) {
                _callbacks.remove(i);
                break;
            }
        }
        if (0 >= _callbacks.size()) {
            this.stopTimer();
        }
    }

    /**
     * Check whether running.
     * @return true:run false:stop
     */
    public boolean isRun() {
        boolean isRun = false;
        if (0 < _callbacks.size()) {
            isRun = true;
        }
        return isRun;
    }

    @Override
    public void run() {
        try {
            long t;
            Thread.currentThread().setPriority(Thread.NORM_PRIORITY - 1);
            t = System.currentTimeMillis();
            // The size is read on each pass, since another thread may remove an observer.
            for (int i = 0; i < _callbacks.size(); i++) {
                ObserverInfo info = _callbacks.get(i);
                if (info._priodic + info._aftertime <= t) {
                    info._obs.periodic((int) (t - info._aftertime));
                    info._aftertime = t;
                    t = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        } catch (Error er) {
            Common.traceError(CLASS_NAME, er);
        }

        try {
            Thread.yield();
        } catch (Exception ex) {
            Common.traceException(CLASS_NAME, ex);
        }
    }

}
