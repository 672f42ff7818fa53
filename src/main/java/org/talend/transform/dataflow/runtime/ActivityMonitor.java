package org.talend.transform.dataflow.runtime;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This monitor handle activity. After a 'maxIdleTime's' period without activity it will call the associated
 * 'maxIdleTimeReached' listener
 * 
 * 
 * <br>
 */
@Deprecated
public class ActivityMonitor {

    public interface Listener {
        /**
         * Notifies that the maximum time without activity has been reached
         */
        void maxIdleTimeReached();
    }

    private final long _maxIdlePeriod;
    private final Timer _timer;
    private final Listener _listener;
    private volatile long _lastActivity;

    /**
     * Constructor
     * 
     * @param maxIdlePeriod
     *            the maximum time without activity, in milliseconds
     * @param listener
     *            the listener to be called if the time is reached
     */
    public ActivityMonitor(long maxIdlePeriod, Listener listener) {
        _maxIdlePeriod = maxIdlePeriod;
        _listener = listener;
        // The timer thread is a daemon, so a monitor that is never stopped does not keep the JVM
        // running.
        _timer = new Timer(true);

        start();
    }

    private void start() {
        _lastActivity = getTime();

        // The first check runs after maxIdlePeriod + 10 ms and then repeats at that interval. For
        // 30000 ms, checks run at 30010 and 60020 ms, and so on. The listener is called on every
        // check that finds the monitor still inactive, not just once.
        long timerSchedule = _maxIdlePeriod + 10l;
        _timer.scheduleAtFixedRate(new TimerTask() {

            @Override
            public void run() {
                if(isInactive()) {
                    _listener.maxIdleTimeReached();
                }
            }

        }, timerSchedule, timerSchedule);
    }

    public boolean isInactive() {
        // The comparison is strict, so exactly maxIdlePeriod without activity still counts as
        // active.
        return getTime() > _lastActivity + _maxIdlePeriod;
    }

    public synchronized void stop() {
        _timer.cancel();
    }

    /**
     * Register the current activity, reset the timer
     */
    public synchronized void registerActivity() {
        _lastActivity = getTime();
    }

    private long getTime() {
        return new Date().getTime();
    }

    public long getLastActivity() {
        return _lastActivity;
    }

    public long getMaxIdlePeriod() {
        return _maxIdlePeriod;
    }

    public Timer getTimer() {
        return _timer;
    }

}
