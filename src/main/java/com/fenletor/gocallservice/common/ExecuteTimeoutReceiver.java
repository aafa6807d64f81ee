/*
 * Runs a one-shot watchdog. setTimeout arms a device-waking alarm that broadcasts TIMEOUT_ACTION
 * back to this receiver, which then calls the registered OnTimeoutListener. The context
 * constructor registers the receiver and gets the alarm service, so it must be used before
 * setTimeout. Call stop once the guarded work ends, to cancel the alarm and unregister.
 */
package com.fenletor.gocallservice.common;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import java.util.Calendar;

public class ExecuteTimeoutReceiver extends BroadcastReceiver {

    private static final String TAG = ExecuteTimeoutReceiver.class.getSimpleName();
    public static final String TIMEOUT_ACTION = "com.fenletor.gomenu.TIMEOUT";
    /**
     * Five minutes: 5 × 60 × 1000 = 300 000 ms.
     */
    private static final long DEF_TIMEOUT = 5 * 60 * 1000;
    private OnTimeoutListener mOnTimeoutListener;
    private Context mContext;
    AlarmManager am;
    PendingIntent pi;

    public ExecuteTimeoutReceiver() {
        super();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Without a listener, a received timeout only logs.
        Log.d(TAG, "timeout!");
        if (this.mOnTimeoutListener != null) {
            this.mOnTimeoutListener.onTimeout();
        }
    }

    public ExecuteTimeoutReceiver(Context context) {
        super();
        mContext = context;
        am = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        context.registerReceiver(this, new IntentFilter(
                TIMEOUT_ACTION));
    }

    public void setTimeout() {
        setTimeout(DEF_TIMEOUT);
    }
    public void setTimeout(long timeout) {
        Calendar now = Calendar.getInstance();
        // The millisecond time, truncated to int, is the request code, so each call normally gets
        // its own PendingIntent.
        pi = PendingIntent.getBroadcast(mContext, (int) now.getTimeInMillis(), new Intent(TIMEOUT_ACTION), 0);
        am.set(AlarmManager.RTC_WAKEUP, now.getTimeInMillis() + timeout, pi);
        Log.d(TAG, String.format("if execution not finish within %1$dms, system will stop the current execution!", timeout));
    }

    /**
     * Exceptions are swallowed, so a repeated stop, whose second unregister throws, has no effect.
     */
    public void stop() {
        try {
            if (pi != null) {
                Log.d(TAG, "stop count time out");
                am.cancel(pi);
                mContext.unregisterReceiver(this);
            }
        } catch (Exception ignored) {
        }
    }

    public void setOnTimeoutListener(OnTimeoutListener onTimeoutListener) {
        mOnTimeoutListener = onTimeoutListener;
    }

    public interface OnTimeoutListener {
        void onTimeout();
    }

}
