package com.fenletor.gocallservice.ui;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.widget.TextView;

import com.fenletor.gocallservice.BuildConfig;
import com.fenletor.gocallservice.R;
import com.fenletor.gocallservice.network.WifiHelper;

/**
 * Shows the app's version and this device's IP address on the main screen, anew on each network
 * change, for as long as its receiver is registered.
 */
public class AboutInfo extends BroadcastReceiver {
    private final Context mContext;

    public AboutInfo(Context context) {
        mContext = context;
        context.registerReceiver(this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        show();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        show();
    }

    private void show() {
        TextView about = (TextView) ((Activity) mContext).findViewById(R.id.about_info);
        about.setText(String.format("v%1$s  IP %2$s", BuildConfig.VERSION_NAME, WifiHelper.getLocalIpAddress()));
    }

    public void unregisterReceiver() {
        mContext.unregisterReceiver(this);
    }
}
