/*
 * Shows a splash image that fades in and out while a background thread prepares Wi-Fi and works
 * out where to fetch configuration from, then hands over to MainActivity. The worker thread
 * imports a wificonfig XML from Downloads, adds network profiles, turns Wi-Fi on and waits for a
 * connection. It then derives the download server URL and stores it in both the config preferences
 * and the default preferences. If that URL matches the one stored before and the config file
 * exists, it runs InitCheckAsync on the UI thread. Otherwise it downloads the config file: success
 * restarts the process, while failure or cancellation runs InitCheckAsync, which initialises
 * config and opens MainActivity.
 */
package com.fenletor.gocallservice.ui;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.Toast;

import com.fenletor.gocallservice.R;
import com.fenletor.gocallservice.common.ConfigManager;
import com.fenletor.gocallservice.common.ResponseListener;
import com.fenletor.gocallservice.common.Utils;
import com.fenletor.gocallservice.download.DownloadFileTask;
import com.fenletor.gocallservice.download.DownloadTask;
import com.fenletor.gocallservice.network.WifiHelper;
import com.fenletor.gocallservice.network.WifiScanReceiver;

import java.io.File;

public class SplashScreen extends Activity {

    static final String TAG = SplashScreen.class.getSimpleName();

    protected int _splashTime = 5000;
    /**
     * Created in onCreate and executed by whichever branch of the worker thread ends setup; an
     * AsyncTask instance can be executed only once, and the download success path restarts the
     * process instead of running it.
     */
    private InitCheckAsync initCheckTask = null;

    /**
     * All work happens on the UI thread: doInBackground is empty, so the task only serves to run
     * onPreExecute and then onPostExecute in sequence.
     */
    public class InitCheckAsync extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs after the worker thread has finished its checks, so config initialisation sees
            // any config file the download callbacks renamed into place.
            ConfigManager config = new ConfigManager(SplashScreen.this);
            config.InitConfig();
            new WifiScanReceiver(getApplicationContext());
        }

        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            SharedPreferences sharedPref = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            SharedPreferences.Editor defEditor = sharedPref.edit();

            // commit writes synchronously, so the flag is stored before MainActivity starts.
            defEditor.putBoolean("initialized", true).commit();

            // Start next activity
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            // CLEAR_TOP removes any activities above an existing MainActivity in the task instead
            // of stacking another copy on them.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreen.this.finish();
            SplashScreen.this.startActivity(i);
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled() {
            // Cancellation also goes to MainActivity, but without setting the "initialized" flag.
            super.onCancelled();
            Intent i = new Intent(getBaseContext(), MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            SplashScreen.this.finish();
            SplashScreen.this.startActivity(i);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        initCheckTask = new InitCheckAsync();
        // Project folders are created before the worker thread moves or checks files inside them.
        ConfigManager.initProjectFolders();

        Thread welcomeThread = new Thread(new Runnable() {

            @Override
            public void run() {
                // The thread needs its own Looper because it calls Toast.makeText, which requires
                // one on the calling thread; Looper.loop at the end keeps the thread servicing
                // messages.
                Looper.prepare();

                // check wificonfig file exist
                // if yes, take over the wifi configuration and move it
                // into the project folder

                File[] wificonfigfiles = Utils.listFilesMatching(
                        Environment
                                .getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                        "wificonfig([0-9-]+|).xml");
                // The pattern accepts wificonfig.xml or a name with digits and hyphens before the
                // extension, such as wificonfig-2.xml. Only the last file in the returned array is
                // moved into the project folder; any others stay in Downloads.
                if (wificonfigfiles.length > 0) {
                    Log.d(TAG, "wificonfig found!");
                    for (File f : wificonfigfiles)
                        Log.d(TAG, f.getAbsolutePath());
                    File s = wificonfigfiles[wificonfigfiles.length - 1];
                    File d = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
                    s.renameTo(d);
                }

                WifiHelper.setWifiNetwork();
                WifiHelper.setChannelMapping(getResources());

                // setup wifi configuration
                WifiManager w = (WifiManager) getSystemService(Context.WIFI_SERVICE);
                // Network profiles are added only when no network is available, then the thread
                // pauses 500 ms before checking the active network.
                if (!Utils.isNetworkAvailable(getApplicationContext()))
                {
                    WifiHelper.addWifiConfigures(w);
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();

                    }
                }

                // check current connection
                boolean checkNetwork = false;
                ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                NetworkInfo networkInfo = cm.getActiveNetworkInfo();

                // if connected to wifi, continue
                if (networkInfo != null) {
                    try {
                        checkNetwork = networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
                    } catch (Exception e) {
                        Log.e(TAG, "check wifi", e);
                        checkNetwork = true;
                    }
                }

                // not on wifi, turn wifi on
                if (!checkNetwork) {
                    Log.d(TAG, "turn on wifi");
                    boolean enabling = w.setWifiEnabled(true);

                    // wait until wifi enabled, unless enabling it was refused
                    while (enabling && !w.isWifiEnabled()) {
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    // check if we must connect to pre-setted network
                    if (networkInfo != null) {
                        Log.d(TAG, "connecting to wifi");
                        while (networkInfo != null && !networkInfo.isConnected()) {
                            try {
                                Thread.sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                            networkInfo = cm.getActiveNetworkInfo();
                        }
                    }
                }

                // retrieve download url
                SharedPreferences configPref = getSharedPreferences(ConfigManager.PREF_NAME,
                        ConfigManager.PRIVATE_MODE);
                SharedPreferences sharedPref = PreferenceManager
                        .getDefaultSharedPreferences(SplashScreen.this);

                SharedPreferences.Editor confEditor = configPref.edit();
                SharedPreferences.Editor defEditor = sharedPref.edit();

                boolean useLocalSettings = sharedPref.getBoolean(
                        getString(R.string.pref_useLocalSettings), false);
                String prefDownloadUrl = sharedPref.getString(
                        getString(R.string.pref_serverDownloadUrl),
                        getString(R.string.def_serverDownloadUrl));
                // This is the URL saved by the previous run, read before it is overwritten below,
                // so comparing it with tempUrl detects a change of server.
                String downloadUrl = configPref.getString(
                        ConfigManager.PREF_SERVER_DOWNLOAD_URL,
                        getString(R.string.def_serverDownloadUrl));

                String tempUrl = prefDownloadUrl;
                Log.d(TAG, "downloadUrl : " + tempUrl);
                // use gateway address
                if (!useLocalSettings && Utils.isNetworkAvailable(SplashScreen.this)) {
                    String localNetwork = WifiHelper.getLocalIpAddress();
                    if (localNetwork != null && !localNetwork.isEmpty()) {
                        tempUrl = "http://" + localNetwork.replaceFirst(
                                ".[0-9]+$",getString(R.string.default_ip));
                        Log.d(TAG, String.format("tempUrl : %1$s", tempUrl));
                    }
                }
                // The same URL goes into both preference files, so the next run reads it from
                // either one.
                confEditor.putString(
                        ConfigManager.PREF_SERVER_DOWNLOAD_URL,
                        tempUrl).commit();
                defEditor.putString(
                        getString(R.string.pref_serverDownloadUrl),
                        tempUrl).commit();
                Toast.makeText(getApplicationContext(), "Connected to " + tempUrl,
                        Toast.LENGTH_LONG).show();

                // if url unchanged and config file exists, skip download
                File f = new File (ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.CONFIG_FILE_NAME);
                // Example: on a first run the config preferences lack the URL, so downloadUrl is
                // the default; unless tempUrl equals that default and the config file already
                // exists, the download branch runs.
                if (downloadUrl.equals(tempUrl) && f.exists())
                {
                    // AsyncTask.execute must be called on the main thread, hence the hop from this
                    // worker thread.
                    runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                            initCheckTask.execute();
                        }
                    });
                }
                else
                {// get the latest config file from download server
                    // The commit above has already stored tempUrl, so serverUrl equals tempUrl
                    // here; the folder comes from the config preferences or its default.
                    String serverUrl = configPref.getString(
                            ConfigManager.PREF_SERVER_DOWNLOAD_URL,
                            ConfigManager.DEF_SERVER_DOWNLOAD_URL
                    );
                    String serverFolder = configPref.getString(
                            ConfigManager.PREF_SERVER_DOWNLOAD_FOLDER,
                            ConfigManager.DEF_SERVER_DOWNLOAD_FOLDER
                    );

                    final DownloadTask[] downloadTaskList =
                    {
                        new DownloadTask(serverUrl + serverFolder + ConfigManager.CONFIG_FILE_NAME, ""),
                    };

                    DownloadFileTask downloadFileTask = new DownloadFileTask(SplashScreen.this, null, false);
                    downloadFileTask.setResponseListener(new ResponseListener() {

                        @Override
                        public void responseSuccessfully() {
                            // rename downloading file to actual name
                            for (int i = 0; i < downloadTaskList.length; ++i) {
                                File dl = new File(downloadTaskList[i].downloadingPath);
                                File f = new File(downloadTaskList[i].destinationPath);
                                Log.d(TAG, "replace file to : " + f.getAbsolutePath());
                                dl.renameTo(f);
                            }

                            // After a successful download the process exits and an RTC alarm
                            // relaunches SplashScreen about 100 ms later, so the new config file
                            // is read by a fresh start. InitCheckAsync does not run on this path.
                            // FLAG_CANCEL_CURRENT replaces any pending intent with the same
                            // request code.
                            Intent mStartActivity = new Intent(SplashScreen.this, SplashScreen.class);
                            int mPendingIntentId = 123456;
                            PendingIntent mPendingIntent = PendingIntent.getActivity(SplashScreen.this, mPendingIntentId, mStartActivity,
                                    PendingIntent.FLAG_CANCEL_CURRENT);
                            AlarmManager mgr = (AlarmManager)SplashScreen.this.getSystemService(Context.ALARM_SERVICE);
                            mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
                            System.exit(0);
                        }

                        @Override
                        public void responseFailed(String note) {
                            // rename downloading file to actual name
                            for (int i = 0; i < downloadTaskList.length; ++i) {
                                File dl = new File(downloadTaskList[i].downloadingPath);
                                File f = new File(downloadTaskList[i].destinationPath);
                                Log.d(TAG, "replace file to : " + f.getAbsolutePath());
                                dl.renameTo(f);
                            }
                            // Failure still continues to MainActivity, using whatever config file
                            // is present.
                            initCheckTask.execute();
                        }

                        @Override
                        public void onCancelled() {
                            // rename downloading file to actual name
                            for (int i = 0; i < downloadTaskList.length; ++i) {
                                File dl = new File(downloadTaskList[i].downloadingPath);
                                File f = new File(downloadTaskList[i].destinationPath);
                                Log.d(TAG, "replace file to : " + f.getAbsolutePath());
                                dl.renameTo(f);
                            }
                            initCheckTask.execute();
                        }
                    });
                    downloadFileTask.execute(downloadTaskList);
                }
                // Blocks for the life of the thread, handling messages for the Toast and anything
                // else created on it.
                Looper.loop();
            }

        });
        welcomeThread.start();

        final ImageView splash = (ImageView) findViewById(R.id.splash);
        Animation fadein = new AlphaAnimation(0, 1);
        Animation fadeout = new AlphaAnimation(1, 0);

        fadein.setDuration(2000);
        // Each animation starts the other when it ends, so the image keeps fading in and out for
        // 2000 ms each way while the activity lives; the cycle begins with a fade-out.
        fadein.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                splash.startAnimation(fadeout);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

        });

        fadeout.setDuration(2000);
        fadeout.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationEnd(Animation animation)
            {
                splash.startAnimation(fadein);
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public void onAnimationStart(Animation animation)
            {
            }

        });

        splash.startAnimation(fadeout);
    }	
}
