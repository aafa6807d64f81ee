/*
 * Defines the app's storage layout and preference keys, and fills the app's private
 * SharedPreferences store. Paths are built by plain concatenation from the external storage root,
 * which works because every folder and file constant starts with the path separator. Constructing
 * an instance stores the context in a static field and imports settings from a config.xml in the
 * project folder. InitConfig then uses that context to copy the download folder setting over from
 * the default preferences. initProjectFolders creates the local folders, and removeFiles deletes
 * only the imported config.xml.
 */
package com.fenletor.gocallservice.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.fenletor.gocallservice.R;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigManager {
    /**
     * External storage root, read once when the class loads; every local path below is derived
     * from it.
     */
    public static final String LOCAL_BASE_DIR = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
    public static final String LOCAL_PROJECT_FOLDER = File.separator + "goMenu";
    public static final String LOCAL_PROJECT_DIR = LOCAL_BASE_DIR + LOCAL_PROJECT_FOLDER;
    public static final String LOCAL_APK_FOLDER = File.separator + "apk";
    /**
     * Example: with root R, this is R + project folder + "/apk", and the download dir is the same
     * with "/dl".
     */
    public static final String LOCAL_APK_DIR = LOCAL_PROJECT_DIR + LOCAL_APK_FOLDER;
    public static final String APK_FILE_NAME = File.separator + "goCallService.apk";
    public static final String REMOTE_APK_FOLDER = File.separator + "goCallService_apk";
    public static final String REVISION_FILE_NAME = File.separator + "revision.txt";
    public static final String LOCAL_DOWNLOAD_FOLDER = File.separator + "dl";
    public static final String LOCAL_DOWNLOAD_DIR = LOCAL_PROJECT_DIR + LOCAL_DOWNLOAD_FOLDER;
    public static final String CONFIG_FILE_NAME = File.separator + "config.xml";
    public static final String WIFI_CONFIG_FILE_NAME = File.separator + "wificonfig.json";
    public static final int DOWNLOAD_RETRY_COUNT = 6;
    /**
     * Ten minutes in milliseconds: 10 × 60 × 1000 = 600 000.
     */
    public static final int APK_VERSION_CHECKER_TIMER_INTERVAL = 10 * 60 * 1000;
    public static final int ASYNC_WEBSERVICE_CALL_TIMEOUT = 10000;

    private static final String TAG = ConfigManager.class.getSimpleName();
    public static String PREF_NAME = "goCallService";
    public static int PRIVATE_MODE = Context.MODE_PRIVATE;

    public static String PREF_MQTT_BROKER_URL = "mqttBrokerUrl";
    public static String DEF_MQTT_BROKER_URL = "tcp://10.0.0.52:1883";

    public static String PREF_USE_MQTT = "useMqtt";

    public static String PREF_SERVER_DOWNLOAD_URL = "serverDownloadUrl";
    public static String DEF_SERVER_DOWNLOAD_URL = "http://10.0.0.52";

    public static String PREF_SERVER_DOWNLOAD_FOLDER = "serverDownloadFolder";
    public static String DEF_SERVER_DOWNLOAD_FOLDER = File.separator + "files";

    public static String PREF_SCHEDULE_PING_INTERVAL = "schedulePingInterval";
    public static long DEF_SCHEDULE_PING_INTERVAL = 15;

    /**
     * Static, so it holds the context of the most recently constructed instance, which InitConfig
     * reads.
     */
    private static Context mContext = null;

    public ConfigManager(Context context) {
        mContext = context;
        File file = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);
        if (!file.exists()) {
            Log.d(TAG, "Config file not found");
        } else {
            try {
                DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
                DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
                Document doc = docBuilder.parse(file);

                // normalize text representation
                doc.getDocumentElement().normalize();

                // Each config element names one setting in its name attribute. Only mqttBrokerUrl
                // and schedulePingInterval are copied and other names are ignored; if a name
                // repeats, the later element wins.
                NodeList nodeList = doc.getElementsByTagName("config");

                SharedPreferences pref = context.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
                SharedPreferences.Editor editor = pref.edit();

                for (int i = 0; i < nodeList.getLength(); i++) {
                    Element eNode = (Element) nodeList.item(i);
                    String key = eNode.getAttribute("name");
                    if (key.equals(PREF_MQTT_BROKER_URL)) {
                        editor.putString(PREF_MQTT_BROKER_URL, eNode.getTextContent());
                    } else if (key.equals(PREF_SCHEDULE_PING_INTERVAL)) {
                        // A non-numeric interval is logged and skipped, which keeps the stored
                        // value, while the other elements still apply.
                        try {
                            editor.putLong(PREF_SCHEDULE_PING_INTERVAL, Long.parseLong(eNode.getTextContent()));
                        } catch (NumberFormatException e) {
                            Log.d(TAG, e.toString());
                        }
                    }
                }
                // Committed once, after the loop; if parsing throws before this point, nothing is
                // written.
                editor.commit();

            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    public static void initProjectFolders() {
        // make local folder
        if (!new File(LOCAL_DOWNLOAD_DIR).exists()) {
            // mkdirs also creates the missing project folder above it; the result is not checked.
            new File(LOCAL_DOWNLOAD_DIR).mkdirs();
        }
        if (!new File(LOCAL_APK_DIR).exists()) {
            new File(LOCAL_APK_DIR).mkdirs();
        }

        // mkdir creates only the last level of the shared Downloads folder and returns false if it
        // already exists.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdir();
    }

    /**
     * Deletes only config.xml; preferences already imported from it stay in the store.
     */
    public static void removeFiles() {
        File file = new File(LOCAL_PROJECT_DIR + CONFIG_FILE_NAME);
        file.delete();
    }

    public void InitConfig() {
        Resources mRes = mContext.getResources();
        SharedPreferences pref = mContext.getSharedPreferences(PREF_NAME, PRIVATE_MODE);
        SharedPreferences defPref = PreferenceManager.getDefaultSharedPreferences(mContext);
        SharedPreferences.Editor editor = pref.edit();
        // The key and fallback for the default preferences come from string resources; the value
        // lands in the PREF_NAME store that UIManager reads as the server folder.
        editor.putString(PREF_SERVER_DOWNLOAD_FOLDER,
                defPref.getString(mRes.getString(R.string.pref_serverDownloadFolder), mRes.getString(R.string.def_serverDownloadFolder)));
        editor.commit();
    }

}
