/*
 * Static state and helpers for the device's Wi-Fi. setWifiNetwork loads the network list from the
 * project folder into wifiNetworks, and addWifiConfigures then hands each entry to WifiManager and
 * saves, so it adds nothing unless the list was loaded first. setChannelMapping fills a fixed
 * table of channel frequencies, and getLocalIpAddress finds an IPv4 address of this device. The
 * shared statics have no locking.
 */
package com.fenletor.gocallservice.network;

import android.content.res.Resources;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.SparseIntArray;

import com.fenletor.gocallservice.common.ConfigManager;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The Wi-Fi networks this tablet may join. goMenu/wificonfig.json holds them as a JSON array:
 * [{"SSID":"...","password":"...","securityMode":"WPA|WEP|NONE"}, ...]
 */
public class WifiHelper {
    private static final String TAG = WifiHelper.class.getSimpleName();

    /**
     * Rebuilt by each setWifiNetwork call; stays empty when the file is missing.
     */
    static List<WifiNetwork> wifiNetworks = new ArrayList<WifiNetwork>();
    /** 2.4 GHz channel number to its centre frequency in MHz. */
    static SparseIntArray channelMapping = new SparseIntArray();

    public static void setWifiNetwork() {
        // Cleared before the file check, so a missing file leaves no stale networks.
        wifiNetworks.clear();
        File file = new File(ConfigManager.LOCAL_PROJECT_DIR + ConfigManager.WIFI_CONFIG_FILE_NAME);
        if (!file.exists()) {
            return;
        }
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Reads the whole file in one go; its length must fit in an int.
            byte[] data = new byte[(int) file.length()];
            in.readFully(data);
            // A parse error, such as an entry with no SSID, stops the loop, and the entries added
            // before it stay in the list.
            JSONArray networks = new JSONArray(new String(data, "UTF-8"));
            for (int i = 0; i < networks.length(); i++) {
                JSONObject n = networks.getJSONObject(i);
                // password defaults to an empty string and securityMode to NONE when absent.
                wifiNetworks.add(new WifiNetwork(n.getString("SSID"), n.optString("password"),
                        n.optString("securityMode", "NONE")));
            }
        } catch (Exception e) {
            Log.e(TAG, "read " + file, e);
        }
    }

    public static void setChannelMapping(Resources res) {
        channelMapping.clear();
        for (int channel = 1; channel <= 13; channel++) {
            // Channels 1 to 13 are 5 MHz apart: channel 1 is 2407 + 5 = 2412 and channel 13 is
            // 2472.
            channelMapping.put(channel, 2407 + 5 * channel);
        }
        // Channel 14 is off that spacing, at 2484.
        channelMapping.put(14, 2484);
    }

    @SuppressWarnings("deprecation")
    public static void addWifiConfigures(WifiManager wifiManager) {
        for (WifiNetwork network : wifiNetworks) {
            WifiConfiguration conf = new WifiConfiguration();
            // WifiConfiguration takes the SSID and keys in double quotes when they are text rather
            // than hex.
            conf.SSID = "\"" + network.SSID + "\"";
            // The match is a case-sensitive prefix, so any mode starting with WPA uses a
            // pre-shared key, and a mode such as lowercase wep falls through to an open network.
            if (network.securityMode.startsWith("WPA")) {
                conf.preSharedKey = "\"" + network.password + "\"";
            } else if (network.securityMode.equals("WEP")) {
                // WEP uses key slot 0 with no key management and the WEP40 group cipher.
                conf.wepKeys[0] = "\"" + network.password + "\"";
                conf.wepTxKeyIndex = 0;
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                conf.allowedGroupCiphers.set(WifiConfiguration.GroupCipher.WEP40);
            } else {
                conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
            }
            // addNetwork returns the new network's id, or -1 when it fails.
            int netId = wifiManager.addNetwork(conf);
            Log.d(TAG, "added " + conf.SSID + " as " + netId);
            // false enables this network without disabling the others, so the device may join any
            // of them.
            wifiManager.enableNetwork(netId, false);
        }
        // Saved once, after all the additions, so they persist.
        wifiManager.saveConfiguration();
    }

    /** This device's IPv4 address, or null when it has none but loopback. */
    public static String getLocalIpAddress() {
        try {
            // Returns the first non-loopback IPv4 address in interface order, and IPv6 addresses
            // are skipped.
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress address : Collections.list(nif.getInetAddresses())) {
                    if (!address.isLoopbackAddress() && address instanceof Inet4Address) {
                        return address.getHostAddress();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "local address", e);
        }
        return null;
    }
}
