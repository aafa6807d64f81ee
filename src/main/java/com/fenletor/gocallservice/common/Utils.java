/*
 * Static helpers: a root shell call for the system bar, HTTP requests, stream copying, listing
 * files by pattern and a network check. openConnection is the one place that sets the timeouts,
 * and checkUrlExistable, getUrlResponse and DownloadFileTask build on it; copy moves the bytes for
 * both getUrlResponse and the downloader.
 */
package com.fenletor.gocallservice.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;

public class Utils {
    private static final String TAG = Utils.class.getSimpleName();

    /**
     * Hides (false) or shows (true) the system bar. Only a root shell can do it; without root
     * nothing changes.
     */
    public static void setCombinedBarVisibility(boolean visible) {
        // RootTools checks for root before any shell is opened.
        if (!RootTools.isRootAvailable()) {
            Log.d(TAG, "no root, system bar left as it is");
            return;
        }
        String cmd = visible
                ? "am startservice -n com.android.systemui/.SystemUIService"
                : "service call activity 42 s16 com.android.systemui";
        try {
            // getShell(true) asks for a root shell; any failure is logged and swallowed, so the
            // caller never learns whether the bar changed.
            RootTools.runShellCommand(RootTools.getShell(true), new Command(0, cmd));
        } catch (Exception e) {
            Log.e(TAG, "system bar", e);
        }
    }

    public static HttpURLConnection openConnection(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        // The same limit covers connecting and each read, in milliseconds; a stalled server ends
        // in a SocketTimeoutException instead of hanging.
        conn.setConnectTimeout(ConfigManager.ASYNC_WEBSERVICE_CALL_TIMEOUT);
        conn.setReadTimeout(ConfigManager.ASYNC_WEBSERVICE_CALL_TIMEOUT);
        return conn;
    }

    public static boolean checkUrlExistable(String url) {
        try {
            HttpURLConnection conn = openConnection(url);
            // HEAD fetches only the status line and headers, so no body is sent.
            conn.setRequestMethod("HEAD");
            try {
                // Only 200 counts; a redirect, a 404, an error or a timeout gives false.
                return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, url + " : " + e);
            return false;
        }
    }

    /** The body of the answer as text, or null when there is none. */
    public static String getUrlResponse(String url) {
        try {
            HttpURLConnection conn = openConnection(url);
            // getInputStream throws on an error status such as 404, which the outer catch turns
            // into null.
            try (InputStream in = conn.getInputStream()) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                // An empty body gives an empty string, not null.
                return out.toString("UTF-8");
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            Log.d(TAG, url + " : " + e);
            return null;
        }
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buf = new byte[8192];
        // Loops until read returns -1 at the end of the stream; neither stream is closed here, so
        // the caller owns both.
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
    }

    /** The files in dir whose names match regex, sorted by name; empty when there are none. */
    public static File[] listFilesMatching(File dir, final String regex) {
        File[] files = dir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File d, String name) {
                return name.matches(regex);
            }
        });
        if (files == null) {
            // listFiles gives null when dir is missing, is not a directory or cannot be read.
            return new File[0];
        }
        // File compares by path, so within one directory this sorts by name.
        Arrays.sort(files);
        return files;
    }

    public static boolean isNetworkAvailable(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A network that exists but is still connecting counts as unavailable.
        return info != null && info.isConnected();
    }
}
