/*
 * Single shared countdown that reports inactivity. startIdleTimer schedules a one-shot task, user
 * interaction restarts it, and on expiry the listener is called on the main thread. The Timer
 * field also acts as the running flag: starting does nothing while a timer is pending, and
 * stopping clears the field.
 */
package com.fenletor.gocallservice.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.util.Timer;
import java.util.TimerTask;

public class IdleTimer implements ActiveActivityUserInteractionCallbackListener {
    private static final String TAG = IdleTimer.class.getSimpleName();

    private static IdleTimer instance = null;
    Context context;
    IdleTimerCallbackListener idleTimerCallbackListener = null;
    Timer idleTimer = null;
    private int time_ms_to_go_idle;

    public static synchronized IdleTimer getInstance () {
        return instance;
    }

    /**
     * Creates the instance on the first call. Every call replaces the context and resets the delay
     * to 10 × 1000 = 10 000 ms. The no-argument form returns null until this has run.
     */
    public static synchronized IdleTimer getInstance (Context _context) {
        if(instance == null) {
            instance = new IdleTimer();
        }

        instance.context = _context;

        _context.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
        instance.time_ms_to_go_idle = 10 * 1000;
        return instance;
    }

    public void stopIdleTimer() {
        if (idleTimer != null) {
            idleTimer.cancel();
            idleTimer = null;
            Log.d(TAG, "STOP TIMER");
        }
    }

    public void startIdleTimer() {
        if (idleTimer == null) {
            idleTimer = new Timer();
            TimerTask idleTimerAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the Timer thread; this handler moves the callback onto the
                    // main thread.
                    Handler mHandler = new Handler(Looper.getMainLooper()) {
                        @Override
                        public void handleMessage(Message msg) {
                            if (idleTimerCallbackListener != null) {
                                idleTimerCallbackListener.idleTimeoutOccurred();

                                // Clearing the field lets the next startIdleTimer schedule again.
                                // With no listener the field stays set, and later starts do
                                // nothing until a stop or reset.
                                stopIdleTimer();
                            }
                            super.handleMessage(msg);
                        }
                    };
                    mHandler.sendMessage(mHandler.obtainMessage());
                }
            };
            idleTimer.schedule(idleTimerAsynchronousTask, time_ms_to_go_idle);
            Log.d(TAG, "START TIMER");
        }
    }

    public void resetIdleTimer() {
        stopIdleTimer();
        startIdleTimer();
    }

    public IdleTimerCallbackListener getIdleTimerCallbackListener() {
        return idleTimerCallbackListener;
    }

    public void setIdleTimerCallbackListener(IdleTimerCallbackListener idleTimerCallbackListener) {
        this.idleTimerCallbackListener = idleTimerCallbackListener;
    }

    @Override
    public void activeActivityUserInteractionOccurred() {
        // Interaction only restarts a running countdown. Example: a touch 7 s into a 10 s
        // countdown moves expiry to 10 s after the touch.
        if (idleTimer != null) {
            Log.d(TAG, "RESET TIMER");
            resetIdleTimer();
        }
    }
}
