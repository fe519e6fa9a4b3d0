/*
 * Gives the app values that identify the device: a MAC-style address from the first network
 * interface that has one, the system's ANDROID_ID, and a "su" string kept in the "deviceIdentity"
 * prefs.
 */
package com.cynorix.iptvsmarterstvbox.network;

import android.content.Context;
import android.provider.Settings;

import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceIdentity {
    private static final String PREFS = "deviceIdentity";

    public static String getMacAddress(Context context) {
        try {
            for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                byte[] mac = nif.getHardwareAddress();
                // Interfaces without a hardware address are skipped, and the first one that has an
                // address wins.
                if (mac == null || mac.length == 0) continue;
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(String.format("%02X:", b));
                }
                // Each byte becomes two upper-case hex digits plus a colon; for example 0x0A, 0xFF
                // gives "0A:FF:", and the substring drops the last colon.
                return sb.substring(0, sb.length() - 1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Reached when no interface has an address or enumeration throws, so the method never
        // returns null.
        return "02:00:00:00:00:00";
    }

    public static String getDeviceKey(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * apply writes asynchronously, though getSu in the same process already sees the new value.
     */
    public static void storeSu(Context context, String su) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("su", su).apply();
    }

    public static String getSu(Context context) {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("su", "");
    }
}
