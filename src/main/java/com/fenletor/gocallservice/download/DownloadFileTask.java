/*
 * Runs the downloads on the AsyncTask worker thread and hands the outcome to a ResponseListener on
 * the main thread. doInBackground walks the tasks in the given order, retrying each through
 * download, and stops at the first task that runs out of tries, so later tasks are never
 * attempted. onPostExecute then calls responseSuccessfully for a null result or responseFailed
 * with the reason, while a cancel leads to onCancelled instead.
 */
package com.fenletor.gocallservice.download;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.fenletor.gocallservice.common.ConfigManager;
import com.fenletor.gocallservice.common.ResponseListener;
import com.fenletor.gocallservice.common.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Downloads each task's URL to its downloadingPath, trying each up to DOWNLOAD_RETRY_COUNT times.
 * The result is null when all were had, else the reason of the first that was not.
 */
public class DownloadFileTask extends AsyncTask<DownloadTask, Integer, String> {
    private static final String TAG = DownloadFileTask.class.getSimpleName();

    public ProgressDialog progressDialog;
    private ResponseListener mResponseListener;

    /**
     * The dialog is only stored and made cancelable or not here; this class neither shows nor
     * dismisses it.
     */
    public DownloadFileTask(Context context, ProgressDialog progressDialog, boolean cancelable) {
        this.progressDialog = progressDialog;
        if (progressDialog != null) {
            progressDialog.setCancelable(cancelable);
        }
    }

    public void setResponseListener(ResponseListener responseListener) {
        mResponseListener = responseListener;
    }

    @Override
    protected String doInBackground(DownloadTask... tasks) {
        for (DownloadTask task : tasks) {
            String reason = null;
            // The cancel check stops retries between tries, not a transfer in progress; a
            // cancelled run ends in onCancelled rather than onPostExecute, so its null reason is
            // never reported as success.
            for (int i = 0; i < ConfigManager.DOWNLOAD_RETRY_COUNT && !isCancelled(); i++) {
                reason = download(task);
                if (reason == null) {
                    break;
                }
                Log.d(TAG, String.format("try %1$d of %2$s failed: %3$s", i + 1, task.url, reason));
            }
            // Example with a retry count of 3: three failed tries return the third reason, and the
            // remaining tasks are left undownloaded.
            if (reason != null) {
                return reason;
            }
        }
        return null;
    }

    private String download(DownloadTask task) {
        try {
            HttpURLConnection conn = Utils.openConnection(task.url);
            try {
                // Reading the status sends the request; anything but 200, redirects included, is a
                // failed try.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return task.url + " : HTTP " + conn.getResponseCode();
                }
                File file = new File(task.downloadingPath);
                // Creates the download directory if it is missing; an existing file is overwritten
                // by the stream below.
                file.getParentFile().mkdirs();
                // Both streams close before success is returned, so the file is complete when the
                // reason is null.
                try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                    Utils.copy(in, out);
                }
                return null;
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            // Every exception becomes a reason string instead of escaping, so the retry loop keeps
            // going.
            return task.url + " : " + e;
        }
    }

    @Override
    protected void onPostExecute(String reason) {
        if (mResponseListener == null) {
            return;
        }
        if (reason == null) {
            mResponseListener.responseSuccessfully();
        } else {
            mResponseListener.responseFailed(reason);
        }
    }

    @Override
    protected void onCancelled() {
        if (mResponseListener != null) {
            mResponseListener.onCancelled();
        }
    }
}
