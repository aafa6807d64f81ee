/*
 * Checks a download server for a newer build of this app and installs it. A worker thread fetches
 * a revision file and compares its versionCode with the installed one. Only when the server's
 * version is newer does the worker start the download task. The task's ResponseListener then moves
 * the fetched file into place, checks the archive's version and signatures again, and installs it,
 * silently through a root shell where possible and otherwise through the system installer. A
 * five-minute ExecuteTimeoutReceiver watchdog, the progress dialog and the worker thread are
 * shared by the callbacks. The success, failure and cancel paths stop the watchdog and close the
 * dialog.
 */
package com.fenletor.gocallservice.common;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Looper;
import android.util.Log;

import com.stericson.RootShell.execution.Command;
import com.stericson.RootTools.RootTools;
import com.fenletor.gocallservice.R;
import com.fenletor.gocallservice.download.DownloadFileTask;
import com.fenletor.gocallservice.download.DownloadTask;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class UIManager {
    private final static String TAG = UIManager.class.getSimpleName();

    /**
     * Returns at once; the result arrives later through the worker thread, the download callbacks
     * or the timeout.
     */
    public static void checkApplicationUpdate(final Context mContext) {
        
        try {
            final ProgressDialog checkUpdate = new ProgressDialog(mContext);
            checkUpdate.setMessage("Checking update....");
            // Not cancelable, so only the worker, a callback or the timeout listener closes it.
            checkUpdate.setCancelable(false);
            checkUpdate.show();

            final SharedPreferences configPref = mContext.getSharedPreferences(ConfigManager.PREF_NAME, ConfigManager.PRIVATE_MODE);
            final String serverUrl = configPref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_URL, ConfigManager.DEF_SERVER_DOWNLOAD_URL);
            final String serverFolder = configPref.getString(ConfigManager.PREF_SERVER_DOWNLOAD_FOLDER, ConfigManager.DEF_SERVER_DOWNLOAD_FOLDER);

            // Registers the timeout receiver now; the alarm itself is armed only at the end, after
            // its listener is set.
            final ExecuteTimeoutReceiver executeTimeoutReceiver = new ExecuteTimeoutReceiver(mContext);

            // Example with the default folder: serverUrl, then "/files", the remote apk folder and
            // the apk file name; the revision file sits beside the APK in the same folder.
            final String apkUrl = serverFolder + ConfigManager.REMOTE_APK_FOLDER + ConfigManager.APK_FILE_NAME;
            final String apkPath = ConfigManager.LOCAL_APK_DIR + ConfigManager.APK_FILE_NAME;
            final String apkPathUri = "file://" + apkPath;
            // One-entry list; the success callback walks it to move each finished download into
            // place.
            final DownloadTask[] downloadTaskList = new DownloadTask[]{
                    new DownloadTask(serverUrl + apkUrl, ConfigManager.LOCAL_APK_FOLDER),
            };

            final DownloadFileTask mDownloadFileTask = new DownloadFileTask(mContext, checkUpdate, false);
            mDownloadFileTask.setResponseListener(new ResponseListener() {
                @Override
                public void responseSuccessfully() {
                    // Renames each entry's downloadingPath file to its destinationPath. The rename
                    // result is not checked, so a failed move is caught only by the existence
                    // check below.
                    for (int i = 0; i < downloadTaskList.length; ++i) {
                        File dl = new File(downloadTaskList[i].downloadingPath);
                        File f = new File(downloadTaskList[i].destinationPath);
                        Log.d(TAG, "replace file to : " + f.getAbsolutePath());
                        dl.renameTo(f);
                    }

                    try {
                        File apkFile = new File(apkPath);
                        // apkPath must be where the renamed file lands; if no file is there, the
                        // "APK not exist" branch stops the watchdog and closes the dialog.
                        if (apkFile.exists()) {
                            PackageManager mPackageManager = mContext.getPackageManager();
                            // Reads the archive's version and signing certificates without
                            // installing it, so they can be compared with the running package.
                            PackageInfo dlPackageInfo = mPackageManager.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
                            PackageInfo curPackageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), PackageManager.GET_SIGNATURES);
                            final ProgressDialog installProgress = new ProgressDialog(mContext);

                            int dlPackageVersionCode = dlPackageInfo.versionCode;
                            int curPackageVersionCode = curPackageInfo.versionCode;
                            // Installs only a strictly newer build: installed 3 with downloaded 3
                            // is skipped, while downloaded 4 goes on to the signature check.
                            if (curPackageVersionCode >= dlPackageVersionCode) {
                                Log.d(TAG, String.format("Current package is the latest version!\nCurrent Version : %1$s(%2$d)!", curPackageInfo.versionName, curPackageVersionCode));
                            } else if (!hasSameSignatures(dlPackageInfo, curPackageInfo)) {
                                Log.d(TAG, "Downloaded package signature does not match the installed package!");
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(Intent.ACTION_VIEW);
                                intent.setDataAndType(Uri.parse(apkPathUri), "application/vnd.android.package-archive");
                                // NEW_TASK lets the installer start even when mContext is not an
                                // Activity.
                                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                                // Silent install needs API 17 or later and root on the device;
                                // otherwise the system installer is opened.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 && RootTools.isRootAvailable()) {
                                    try {
                                        installProgress.setMessage(mContext.getString(R.string.sys_updateApp_installing));
                                        installProgress.setCancelable(false);
                                        installProgress.show();

                                        // pm install -r replaces the installed app and -d permits
                                        // a lower version code. The callbacks below run when the
                                        // shell command finishes.
                                        Command command = new Command(0, "pm install -r -d " + apkPath) {
                                            @Override
                                            public void commandCompleted(int id, int exitcode) {
                                                super.commandCompleted(id, exitcode);
                                                // A nonzero exit code is routed to
                                                // commandTerminated, which closes the dialog and
                                                // opens the system installer instead.
                                                if (exitcode != 0) {
                                                    commandTerminated(id, "exit code " + exitcode);
                                                    return;
                                                }
                                                Log.d("Install", "Install success");
                                                if (installProgress != null)
                                                    installProgress.dismiss();
                                                Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                                                // After a successful install, starts the app's
                                                // launcher activity again through am start.
                                                Command restart = new Command(0, "am start -n " + launchIntent.getComponent().flattenToString());
                                                try {
                                                    RootTools.runShellCommand(RootTools.getShell(true), restart);
                                                } catch (Exception e) {
                                                    e.printStackTrace();
                                                }
                                            }

                                            @Override
                                            public void commandTerminated(int id, String reason) {
                                                super.commandTerminated(id, reason);
                                                Log.d("Install", "Install terminated");
                                                if (installProgress != null)
                                                    installProgress.dismiss();
                                                mContext.startActivity(intent);
                                            }
                                        };

                                        // Queues the install in the root shell; the command's
                                        // callbacks report how it ended.
                                        RootTools.runShellCommand(RootTools.getShell(true), command);

                                        Intent launchIntent = mContext.getPackageManager().getLaunchIntentForPackage(mContext.getPackageName());
                                        Command restart = new Command(0, "am start -n " + launchIntent.getComponent().flattenToString());
                                        RootTools.runShellCommand(RootTools.getShell(true), restart);

                                    } catch (Exception e) {
                                        // A failure while setting up the root install falls back
                                        // to the system installer.
                                        e.printStackTrace();
                                        mContext.startActivity(intent);
                                    }
                                } else {
                                    mContext.startActivity(intent);
                                }
                            }
                            // Reached after any of the three outcomes above: skip, signature
                            // mismatch or install. The watchdog is stopped and both dialogs are
                            // closed.
                            executeTimeoutReceiver.stop();
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            if (installProgress.isShowing())
                                installProgress.dismiss();

                        } else {
                            Log.d(TAG, "APK not exist!");
                            executeTimeoutReceiver.stop();
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                        }
                    } catch (Exception e) {
                        // A null archive info (unreadable file) or a failed package lookup ends
                        // here: it is logged, the watchdog is stopped and the dialog closed.
                        Log.e(TAG, "", e);
                        executeTimeoutReceiver.stop();
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                    }
                }

                @Override
                public void responseFailed(String str) {
                    Log.d(TAG, "Update Fail! Apk not exist on server!");
                    // Any failure reported by the download task ends the check: the watchdog is
                    // stopped and the dialog closed.
                    executeTimeoutReceiver.stop();
                    if (checkUpdate.isShowing()) {
                        checkUpdate.dismiss();
                    }
                }

                @Override
                public void onCancelled() {
                    // Cancellation cleans up the same way as a failure.
                    executeTimeoutReceiver.stop();
                    if (checkUpdate.isShowing()) {
                        checkUpdate.dismiss();
                    }
                }
            });

            final Thread checkUpdateThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    Looper.prepare();

                    String URLName = serverUrl + serverFolder + ConfigManager.REMOTE_APK_FOLDER + ConfigManager.REVISION_FILE_NAME;
                    Log.d(TAG, URLName);
                    // The revision file is checked first, so a missing file ends the check before
                    // any download starts.
                    if (!Utils.checkUrlExistable(URLName)) {
                        Log.d(TAG, URLName + " not exists!");
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                        executeTimeoutReceiver.stop();
                        return;
                    } else {
                        Log.d(TAG, URLName + " exists!");
                    }

                    // The response must be a JSON object with an integer versionCode, e.g.
                    // {"versionCode": 4}.
                    String json = Utils.getUrlResponse(URLName);
                    boolean needDownload = false;
                    try {
                        int versionCode = new JSONObject(json).getInt("versionCode");

                        PackageManager mPackageManager = mContext.getPackageManager();
                        PackageInfo curPackageInfo = mPackageManager.getPackageInfo(mContext.getPackageName(), 0);

                        int curPackageVersionCode = curPackageInfo.versionCode;
                        // Downloads only when the server's code is strictly greater: server 4
                        // against installed 3 downloads, and 3 against 3 stops here.
                        if (versionCode > curPackageVersionCode) {
                            needDownload = true;
                        }

                        if (needDownload) {
                            // From here the download task runs, and the ResponseListener above
                            // handles cleanup.
                            mDownloadFileTask.execute(downloadTaskList);
                        } else {
                            if (checkUpdate.isShowing()) {
                                checkUpdate.dismiss();
                            }
                            executeTimeoutReceiver.stop();
                            Log.d(TAG, String.format("Current package is the latest version!\nCurrent Version : %1$d(%2$s)!", curPackageVersionCode, curPackageInfo.versionName));
                        }
                    } catch (JSONException e) {
                        Log.e(TAG, "parse json error", e);
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        Log.e(TAG, "get package error", e);
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                    } catch (NullPointerException e) {
                        Log.e(TAG, "parse json error", e);
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }
                    }

                    // nothing is posted to this thread's looper, so it ends with the check
                    Looper.myLooper().quitSafely();
                    Looper.loop();
                }
            });
            checkUpdateThread.start();

            // The listener is set before the alarm is armed below, so a fired timeout always finds
            // it.
            executeTimeoutReceiver.setOnTimeoutListener(new ExecuteTimeoutReceiver.OnTimeoutListener() {
                @Override
                public void onTimeout() {
                    try {
                        if (checkUpdate.isShowing()) {
                            checkUpdate.dismiss();
                        }

                        // A running download is cancelled and its own dialog closed; a task that
                        // is pending or finished is left alone.
                        if (mDownloadFileTask.getStatus() == AsyncTask.Status.RUNNING) {
                            if (mDownloadFileTask.progressDialog.isShowing()) {
                                mDownloadFileTask.progressDialog.dismiss();
                            }
                            mDownloadFileTask.cancel(true);
                        }

                        if (checkUpdateThread.isAlive())
                            checkUpdateThread.interrupt();

                        executeTimeoutReceiver.stop();
                    } catch (Exception e) {
                        Log.e(TAG, e.toString(), e);
                    }
                }
            });

            // Arms the default 300 000 ms watchdog last, once the worker and the listener both
            // exist.
            executeTimeoutReceiver.setTimeout();
        } catch (Exception e) {
            // Setup failures are only logged; the watchdog is armed only if setup reached its last
            // step.
            Log.e(TAG, e.toString(), e);
        }
    }

    /**
     * Compares signing certificates as sets, so order and duplicates do not matter. A missing or
     * empty array on either side counts as a mismatch, which blocks the install.
     */
    private static boolean hasSameSignatures(PackageInfo a, PackageInfo b) {
        if (a == null || b == null || a.signatures == null || b.signatures == null
                || a.signatures.length == 0 || b.signatures.length == 0) {
            return false;
        }
        return new HashSet<Signature>(Arrays.asList(a.signatures))
                .equals(new HashSet<Signature>(Arrays.asList(b.signatures)));
    }
}
