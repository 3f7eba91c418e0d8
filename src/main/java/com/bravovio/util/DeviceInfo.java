/*
 * Static helpers that read device and app facts from Android system services and hand them back as
 * strings or booleans. The network checks query ConnectivityManager, but only after confirming
 * ACCESS_NETWORK_STATE. The identity helpers read the wlan0 interface, TelephonyManager and
 * package meta-data. The storage helpers test a directory by creating and deleting a child, and
 * scan the output of the mount command for a writable removable volume. The class keeps no fields;
 * getSiteName caches its answer through PreferenceUtils, so the first manifest value it finds
 * decides every later call. Many methods return false, an empty string or null instead of
 * throwing.
 */
package com.bravovio.util;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.NetworkInterface;
import java.util.Collections;

public class DeviceInfo {

    public static String getSystemVersion() {
        // The release string is joined with no separator, so release "9" gives "Android9".
        return "Android" + Build.VERSION.RELEASE;
    }

    // check the network is available or not
    @SuppressLint("MissingPermission")
    public static boolean isNetworkConnected(Context context) {
        if (context == null) return false;

        // Without the permission the method answers false and never calls the service.
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        // Any exception from the service lookup is swallowed and read as not connected.
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo[] infos = connectivityManager.getAllNetworkInfo();
            if (infos != null) {
                // Returns true as soon as any network of any type reports CONNECTED; a network
                // that is still connecting does not count.
                for (NetworkInfo info : infos) {
                    if (info.getState() == NetworkInfo.State.CONNECTED) {
                        return true;
                    }
                }
            }

        } catch (Exception e) { }

        return false;
    }

    // check 目录是否可用
    public static boolean isDirWritable(File dir) {
        // The directory qualifies only if it already is a writable directory or mkdirs creates it
        // now; an existing directory that can't be written fails, because mkdirs returns false for
        // it.
        if (dir != null
                && ((dir.exists() && dir.isDirectory() && dir.canWrite()) || dir.mkdirs())) {
            // create and delete a test directory
            String path = dir.getAbsolutePath() + "/test_tmp";
            File file = new File(path);
            // A leftover test_tmp is deleted first; a non-empty leftover can't be deleted, so the
            // result is false, as it is when the mkdirs or the final delete fails.
            if ((!file.exists() || file.delete()) && file.mkdirs() && file.delete()) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPathWritable(String path) {
        // A null or empty path gives false without touching the file system.
        if (TextUtils.isEmpty(path)) return false;
        return isDirWritable(new File(path));
    }

    /**
     * 获取SD卡的完整路径
     * 这将扫描所有SD卡挂载点，尝试找到可写路径
     *
     * @param packageName 包名
     * @return external private storage path
     */
    public static String getRemovableStoragePath(String packageName) {
        String extAbsPath = Environment.getExternalStorageDirectory()
                .getAbsolutePath();
        // The trailing slash is dropped so this path can be compared exactly with mount points
        // below and skipped.
        if (extAbsPath.endsWith("/")) {
            extAbsPath = extAbsPath.substring(0, extAbsPath.length() - 1);
        }
        // mountRootPath is overwritten by each later line that qualifies, so the last match in the
        // mount output wins. unWritablePath keeps the latest mount point that could not be
        // written.
        String mountRootPath = null;
        String unWritablePath = null;
        try {
            Runtime runtime = Runtime.getRuntime();
            // Each line of mount output is split on single spaces, with parts[0] read as the
            // source and parts[1] as the mount point.
            Process proc = runtime.exec("mount");
            InputStream is = proc.getInputStream();
            InputStreamReader isr = new InputStreamReader(is);
            String line;
            BufferedReader br = new BufferedReader(isr);
            while ((line = br.readLine()) != null) {
                // Lines containing "secure" or "asec" are skipped before any other test.
                if (line.contains("secure"))
                    continue;
                if (line.contains("asec"))
                    continue;

                // a mount whose source was found unwritable before: use its mount point
                if (unWritablePath != null && line.contains(unWritablePath)) {
                    String[] parts = line.split(" ");
                    // Example: an earlier fat line left unWritablePath "/mnt/media_rw/card". A
                    // later line "/mnt/media_rw/card /storage/card fuse ..." then sets
                    // mountRootPath to "/storage/card", with no write check.
                    if (parts.length > 1
                            && unWritablePath.equals(parts[0].trim())) {
                        mountRootPath = parts[1];
                    }
                }
                // A candidate line must mention fat and a /mnt/ or /storage/ path, and must not
                // mention emulated.
                if (line.contains("fat")
                        && (line.contains("/mnt/") || line.contains("/storage/"))
                        && !line.contains("emulated")) {
                    String[] parts = line.split(" ");
                    if (parts.length > 1) {
                        // The primary external storage mount is skipped, so only other volumes can
                        // be returned.
                        if (extAbsPath.trim().equals(parts[1].trim())) {
                            continue;
                        }
                        // A writable mount point is taken as it is. Otherwise the app's
                        // Android/data/<package>/ folder on it is tried. If neither can be
                        // written, the mount point is remembered for the source match above.
                        if (new File(parts[1]).canWrite()) {
                            mountRootPath = parts[1];
                        } else {
                            String dataPath = parts[1] + "/Android/data/" + packageName + "/";
                            if (new File(dataPath).canWrite()) {
                                mountRootPath = dataPath;
                            } else {
                                unWritablePath = parts[1];
                            }
                        }
                    }
                } else if (line.contains("fuse")
                        && (line.contains("/mnt/") || line.contains("/storage/"))
                        && !line.contains("emulated")) {
                    String[] parts = line.split(" ");
                    if (parts.length > 1) {
                        if (extAbsPath.trim().equals(parts[1].trim())) {
                            continue;
                        }
                        if (new File(parts[1]).canWrite()) {
                            mountRootPath = parts[1];
                        } else {
                            String dataPath = parts[1] + "/Android/data/" + packageName + "/";
                            if (new File(dataPath).canWrite()) {
                                mountRootPath = dataPath;
                            } else {
                                unWritablePath = parts[1];
                            }
                        }
                    }
                }
            }
            br.close();
            proc.destroy();
        } catch (Exception e) {
        }
        // Any exception, including a failed exec, is swallowed; the path found so far is returned,
        // or null if none qualified.
        return mountRootPath;
    }

    @SuppressLint("MissingPermission")
    public static boolean isWifiConnected(Context context) {
        if (context == null) return false;

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Only the Wi-Fi network is checked, so a connected mobile network still gives false;
            // a null context, a missing permission or any exception also give false.
            NetworkInfo wifiNetworkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (wifiNetworkInfo != null && wifiNetworkInfo.getState() == NetworkInfo.State.CONNECTED) {
                return true;
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static String getSiteName(Context context) {
        // A null context yields the default name without reading preferences.
        if (context == null) return "examplesite";

        // A stored name takes precedence over meta-data, so once one is cached, a changed manifest
        // value is not seen.
        String preferenceSiteName = PreferenceUtils.getString("qx_site_name", null);

        if (preferenceSiteName == null) {
            try {
                ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
                if (appInfo.metaData != null) {
                    // Only a non-null meta-data value is cached; when the key is absent, the
                    // package manager is asked again on every call.
                    String siteName = appInfo.metaData.getString("com.qianxun.site");
                    if (siteName != null) {
                        PreferenceUtils.putString("qx_site_name", siteName);
                        return siteName;
                    } else {
                        return "examplesite";
                    }
                } else {
                    return "examplesite";
                }
            } catch (PackageManager.NameNotFoundException e) {
                return "examplesite";
            }
        } else {
            return preferenceSiteName;
        }
    }


    public static String getWifiMacAddress(Context context) {
        String macAddress = null;
        // On M and later, the hardware address of the interface named wlan0 is read directly.
        // Older versions ask WifiManager, which needs ACCESS_WIFI_STATE and a non-null context.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                for (NetworkInterface networkInterface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                    if (!networkInterface.getName().equalsIgnoreCase("wlan0")) continue;
                    byte[] macBytes = networkInterface.getHardwareAddress();
                    // If wlan0 exists but has no hardware address, an empty string is returned,
                    // not the fixed fallback below.
                    if (macBytes == null) {
                        macAddress = "";
                        return macAddress;
                    }

                    StringBuilder macBuilder = new StringBuilder();
                    for (byte b : macBytes) {
                        // Each byte becomes two uppercase hex digits and a colon, with negative
                        // bytes printed unsigned; the last colon is then removed. For example,
                        // bytes 0x0A, 0x1B, -1 give "0A:1B:FF".
                        macBuilder.append(String.format("%02X:", b));
                    }
                    if (macBuilder.length() > 0) {
                        macBuilder.deleteCharAt(macBuilder.length() - 1);
                    }
                    macAddress = macBuilder.toString();
                    return macAddress;
                }
            } catch (Exception e) {
            }
            // Reached when no interface is named wlan0 or the enumeration throws; the same fixed
            // string is returned in both cases.
            macAddress = "02:00:00:00:00:00";
        } else {
            // Without the permission the pre-M branch leaves macAddress null.
            if (context.checkCallingOrSelfPermission(Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
                WifiManager wm = (WifiManager) context.getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE);
                macAddress = wm.getConnectionInfo().getMacAddress();
            }
        }

        return macAddress;
    }

    // get the imei as the device identity
    @SuppressLint({"MissingPermission", "HardwareIds"})
    public static String getImei(Context context) {
        // A null context, a missing READ_PHONE_STATE, a missing service or a null device id all
        // yield "", so callers see one empty value for every failure.
        if (context == null) {
            return "";
        }
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            String result = telephonyManager.getDeviceId();
            return result != null ? result : "";
        }
        return "";
    }

    // 获取sim卡运营商信息
    public static String getSimOperator(Context context) {
        // A null context gives "", but a missing TelephonyManager gives null, and the operator
        // value is passed back unchanged, so callers must handle both.
        if (context == null) return "";
        TelephonyManager telephonyMgr = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyMgr != null) {
            String simOperator = telephonyMgr.getSimOperator();
            return simOperator;
        }
        return null;
    }

    public static String getScreenResolution(Context context) {
        if (context == null) return "";
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width comes first, then height, in pixels, comma-separated, for example "1080,1920".
        return dm.widthPixels + "," + dm.heightPixels;
    }

    // 包名
    public static String getPackageName(Context context) {
        // There is no null check; a null context throws NullPointerException.
        return context.getPackageName();
    }

    public static String getAppVersionName(Context context) {
        try {
            // A null context or a failed package lookup gives ""; the versionName field itself may
            // be null.
            return context == null ? "" : context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_CONFIGURATIONS).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return "";
    }

    @SuppressLint("MissingPermission")
    public static String getNetworkType2(Context context) {
        // Returns "wifi", or a lowercase mobile radio token, or "" when the context is null, the
        // permission is missing or neither network is connected.
        if (context == null) return "";

        if (ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_NETWORK_STATE) != PackageManager.PERMISSION_GRANTED) {
            return "";
        }

        String result = "";
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // Wi-Fi is tested first, so a device connected to both networks reports "wifi".
        if (networkInfo != null && NetworkInfo.State.CONNECTED == networkInfo.getState()) {
            result = "wifi";
        } else {
            networkInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (networkInfo == null || NetworkInfo.State.CONNECTED != networkInfo.getState()) {
                return "";
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            // Radio types without a case below, such as newer generations, all map to "other".
            switch (tm.getNetworkType()) {
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    result = "unknow";
                    break;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                    result = "gprs";
                    break;
                case TelephonyManager.NETWORK_TYPE_EDGE:
                    result = "edge";
                    break;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                    result = "umts";
                    break;
                case TelephonyManager.NETWORK_TYPE_CDMA:
                    result = "cdma";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    result = "evdo_0";
                    break;
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    result = "evdo_A";
                    break;
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                    result = "1xrtt";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                    result = "hsdpa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                    result = "hsupa";
                    break;
                case TelephonyManager.NETWORK_TYPE_HSPA:
                    result = "hspa";
                    break;
                case TelephonyManager.NETWORK_TYPE_IDEN:
                    result = "iden";
                    break;
                case TelephonyManager.NETWORK_TYPE_LTE:
                    result = "lte";
                    break;
                default:
                    result = "other";
                    break;
            }
        }
        return result;
    }

    public static AdInfoProvider.AdInfo getAdInfo(Context context) {
        try {
            // Any exception from AdInfoProvider is swallowed and turned into null.
            return AdInfoProvider.getAdInfo(context);
        } catch (Exception e) {
        }
        return null;
    }
}
