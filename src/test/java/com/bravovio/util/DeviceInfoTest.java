/*
 * Checks DeviceInfo under Robolectric by setting up the platform state each answer depends on,
 * then reading the answer back. Network and telephony state are set through shadows, and
 * permissions are granted or denied on the shadowed Application. Storage checks run against a
 * JUnit TemporaryFolder, and the removable-card scan reads a mount-table file written just before
 * each call. The advertising-ID lookup is run on a worker thread while the test thread drives the
 * main looper that delivers the service connection.
 */
package com.bravovio.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.bravovio.stubs.AdvertisingIdService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * RobolectricTestRunner gives each test a fresh Application, so permissions, network infos and
 * telephony values set in one test don't carry over to the next.
 */
@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    @Rule
    public final TemporaryFolder folder = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Installs a NetworkInfo for one connection type, with a detailed state matching the coarse
     * one and marked available. Calling it again for the same type replaces the earlier info,
     * which is how the tests switch networks off.
     */
    private void network(int type, NetworkInfo.State state) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.DetailedState detailed = state == NetworkInfo.State.CONNECTED
                ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        // Arguments are detailed state, type, subtype 0, available true, coarse state.
        shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(detailed, type, 0, true, state));
    }

    private TelephonyManager telephony() {
        return (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
    }

    @Test
    public void networkStateFollowsTheConnectedNetworks() {
        // Both permissions are granted first, because aDeniedPermissionGivesFalseOrEmpty shows
        // DeviceInfo answers false or empty without them.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        assertTrue(DeviceInfo.isNetworkConnected(app));
        assertTrue(DeviceInfo.isWifiConnected(app));
        assertEquals("wifi", DeviceInfo.getNetworkType2(app));

        // Wifi is marked disconnected before mobile connects; otherwise wifi would still count as
        // connected and the type would stay "wifi".
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.DISCONNECTED);
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.CONNECTED);
        // With mobile the only connected network, the type string comes from the telephony network
        // type, so LTE gives "lte".
        shadowOf(telephony()).setNetworkType(TelephonyManager.NETWORK_TYPE_LTE);
        assertFalse(DeviceInfo.isWifiConnected(app));
        assertEquals("lte", DeviceInfo.getNetworkType2(app));

        // With every type disconnected, connectivity is false and the type is the empty string.
        network(ConnectivityManager.TYPE_MOBILE, NetworkInfo.State.DISCONNECTED);
        assertFalse(DeviceInfo.isNetworkConnected(app));
        assertEquals("", DeviceInfo.getNetworkType2(app));
    }

    @Test
    public void aDeniedPermissionGivesFalseOrEmpty() {
        // Wifi is connected and a device id is set, so the denied permissions are the only reason
        // for the false and empty results.
        network(ConnectivityManager.TYPE_WIFI, NetworkInfo.State.CONNECTED);
        shadowOf(telephony()).setDeviceId("356938035643809");
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.READ_PHONE_STATE);
        assertFalse(DeviceInfo.isNetworkConnected(app));
        assertFalse(DeviceInfo.isWifiConnected(app));
        assertEquals("", DeviceInfo.getNetworkType2(app));
        assertEquals("", DeviceInfo.getImei(app));
    }

    @Test
    public void storageWritabilityIsTriedForReal() throws Exception {
        // None of these directories exist yet, so isDirWritable returning true means it created
        // them and wrote there.
        File dir = new File(folder.getRoot(), "made/for/the/run");
        assertTrue(DeviceInfo.isDirWritable(dir));
        assertTrue(DeviceInfo.isPathWritable(dir.getPath()));
        // The probe file test_tmp must be gone afterwards.
        assertFalse(new File(dir, "test_tmp").exists());
        // A directory can't be created under a regular file, so the path is reported unwritable;
        // empty and null paths are unwritable too.
        assertFalse(DeviceInfo.isPathWritable(folder.newFile("plain").getPath() + "/sub"));
        assertFalse(DeviceInfo.isPathWritable(""));
        assertFalse(DeviceInfo.isDirWritable(null));
    }

    /** Runs the scan over a mount table that the stand-in `mount` in stubs/ prints. */
    private String scanMounts(String... lines) throws Exception {
        // MOUNT_TABLE must be set for the run: new File(null) throws NullPointerException.
        File table = new File(System.getenv("MOUNT_TABLE"));
        Files.write(table.toPath(), Arrays.asList(lines), StandardCharsets.UTF_8);
        try {
            return DeviceInfo.getRemovableStoragePath("com.bravovio.emojikeyboard");
        } finally {
            // Deleted in finally so a throwing scan doesn't leave a table for the next call.
            table.delete();
        }
    }

    @Test
    public void theMountScanFindsTheRemovableCard() throws Exception {
        String root = folder.getRoot().getPath();
        String card = root + "/storage/sdcard1";
        // Only sdcard1 is created on disk. The primary external-storage line, the emulated,
        // secure-asec and fuse lines are all expected to be passed over, leaving sdcard1.
        new File(card).mkdirs();
        String primary = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(card, scanMounts(
                "/dev/block/vold/179:1 " + primary + " vfat rw",
                "/dev/block/vold/179:2 " + card + " vfat rw",
                "/dev/block/vold/179:3 " + root + "/storage/emulated/1 vfat rw",
                "/dev/block/vold/179:4 " + root + "/mnt/secure/asec vfat rw",
                "/dev/fuse " + root + "/storage/emulated/0 fuse rw"));
        // With only the primary storage mounted, no removable card is found.
        assertNull(scanMounts("/dev/block/vold/179:1 " + primary + " vfat rw"));

        // A mount point that can't be written is taken from the line that mounts it elsewhere.
        String media = root + "/mnt/media_rw/missing";
        assertEquals(root + "/storage/sdcard2", scanMounts(
                "/dev/block/vold/179:5 " + media + " vfat rw",
                media + " " + root + "/storage/sdcard2 sdcardfs rw"));
    }

    @Test
    public void identityComesFromTelephonyTheNetworkAndPlayServices() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(telephony()).setDeviceId("356938035643809");
        shadowOf(telephony()).setSimOperator("46000");
        assertEquals("356938035643809", DeviceInfo.getImei(app));
        assertEquals("46000", DeviceInfo.getSimOperator(app));
        // The MAC is six uppercase hex pairs joined by colons, or the empty string (the trailing
        // "|" in the pattern).
        assertTrue(DeviceInfo.getWifiMacAddress(app).matches("([0-9A-F]{2}:){5}[0-9A-F]{2}|"));

        // bindService with this action and package is answered with the given binder, so getAdInfo
        // talks to AdvertisingIdService.
        Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START")
                .setPackage("com.google.android.gms");
        AdvertisingIdService service = new AdvertisingIdService();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName("com.google.android.gms", "AdvertisingIdService"), service);
        AdInfoProvider.AdInfo info = adInfoOffTheMainThread();
        // The id is the binder's random one; limit tracking is false because the binder answers 0.
        assertEquals(service.id, info.getId());
        assertFalse(info.isLimitAdTrackingEnabled());
        // A non-empty unbound list shows getAdInfo unbinds after reading.
        assertTrue(shadowOf(app).getUnboundServiceConnections().size() > 0);
    }

    @Test
    public void adInfoIsNullWithoutPlayServices() throws Exception {
        // No binder is registered for the intent here, so the bind can't connect and null is
        // expected.
        assertNull(adInfoOffTheMainThread());
    }

    private AdInfoProvider.AdInfo adInfoOffTheMainThread() throws Exception {
        ExecutorService background = Executors.newSingleThreadExecutor();
        Future<AdInfoProvider.AdInfo> info = background.submit(new Callable<AdInfoProvider.AdInfo>() {
            @Override
            public AdInfoProvider.AdInfo call() {
                return DeviceInfo.getAdInfo(app);
            }
        });
        // The service connection arrives on the main looper, which the test thread runs.
        while (!info.isDone()) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // Shutdown ends the worker thread; get rethrows any failure of getAdInfo as
        // ExecutionException.
        background.shutdown();
        return info.get();
    }

    @Test
    public void siteNameIsTheStoredOneThenTheManifestsThenTheDefault() throws Exception {
        // Neither a stored nor a manifest value exists yet, so the default is returned.
        assertEquals("examplesite", DeviceInfo.getSiteName(app));

        Bundle metaData = new Bundle();
        metaData.putString("com.qianxun.site", "manifestsite");
        // Meta-data is set on the package manager's own package info, so later application-info
        // lookups see the manifest key.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = metaData;
        assertEquals("manifestsite", DeviceInfo.getSiteName(app));
        // The manifest value is also written to preferences under qx_site_name.
        assertEquals("manifestsite", PreferenceUtils.getString("qx_site_name", null));

        // A stored value wins over the manifest one.
        PreferenceUtils.putString("qx_site_name", "storedsite");
        assertEquals("storedsite", DeviceInfo.getSiteName(app));
    }

    @Test
    public void appAndScreenDetailsComeFromTheHost() {
        assertEquals("1.0", DeviceInfo.getAppVersionName(app));
        assertEquals("com.bravovio.emojikeyboard", DeviceInfo.getPackageName(app));
        assertEquals("Android15", DeviceInfo.getSystemVersion());
        // Resolution is width then height in pixels, joined by a comma.
        assertEquals(app.getResources().getDisplayMetrics().widthPixels + ","
                + app.getResources().getDisplayMetrics().heightPixels, DeviceInfo.getScreenResolution(app));
    }
}
