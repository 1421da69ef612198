package com.cybetra.sdk.systemManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;

import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import com.cybetra.sdk.MainLooper;
import com.cybetra.sdk.R;
import com.cybetra.sdk.infoManager.Info;
import com.cybetra.sdk.memoryManager.Memory;
import com.cybetra.sdk.packageManager.Package;
import com.cybetra.sdk.paymentManager.EloPayFileLoaderManager;
import com.cybetra.sdk.peripheralManager.Peripheral;
import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** System's settings groups and local rules, bound to the device's secure app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SystemTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> device = SecureAppStandIn.store();
    /**
     * Every callback appends to this shared list in arrival order.
     */
    private final List<String> events = new ArrayList<>();
    private System system;

    @Before
    public void bindToTheDevice() {
        SecureAppStandIn.install(app);
        system = new System();
        system.bindService(app, callback("System"), "token");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void settingsGroupsGoToTheDeviceAndComeBack() {
        // Binding produces exactly one event, the connect.
        assertEquals(Arrays.asList("System connected"), events);
        system.setBrightness(180);
        system.setDpi(240);
        system.setTimeZone("Europe/Berlin");
        system.setLanguage("de-DE");
        system.setVolumeLevel("music", 7);
        system.setBluetoothEnabled(true);
        system.setWifiEnabled(true);
        assertEquals(0, system.setLockType("pin", "1234"));
        // The status bar setter's answer is checked with this property already set to "true".
        device.put("persist.sys.stdandroid", "true");
        assertTrue(system.setStatusBarEnabled(true));
        system.setNavigationBarEnabled(true);

        assertEquals(180, system.getBrightness());
        assertEquals(240, system.getDpi());
        assertEquals("Europe/Berlin", system.getTimeZone());
        assertEquals("de-DE", system.getLanguage());
        assertEquals(7, device.get("VolumeLevel:music"));
        assertTrue(system.getBluetoothEnabled() && system.getWifiEnabled());
        assertEquals("pin", system.getLockType());
        assertTrue(system.getStatusBarEnabled() && system.getNavigationBarEnabled());
    }

    @Test
    public void captureScreenShotNamesAPngAndRefusesPaymentModels() {
        // The name is trimmed, its inner spaces are removed and ".png" is appended, so " my shot "
        // becomes "/sdcard/Pictures/myshot.png".
        assertTrue(system.captureScreenShot(" my shot "));
        assertEquals("/sdcard/Pictures/myshot.png", device.get("captureScreenShot"));
        // In "core" device mode the directory changes to /sdcard/elo/screenshot, and a name that
        // already ends in ".png" is kept as it is.
        device.put("persist.sys.devicemode", "core");
        assertTrue(system.captureScreenShot("a.png"));
        assertEquals("/sdcard/elo/screenshot/a.png", device.get("captureScreenShot"));
        assertFalse(system.captureScreenShot(""));

        // The key is removed so that the null check below proves the refused calls wrote nothing.
        device.remove("captureScreenShot");
        ShadowBuild.setModel("M60-Pay");
        assertFalse(system.captureScreenShot("shot"));
        ShadowBuild.setModel("7in-I-Series-Pay");
        assertFalse(system.captureScreenShot("shot"));
        // A System that was never bound refuses as well.
        assertFalse(new System().captureScreenShot("shot")); // not bound yet
        assertNull(device.get("captureScreenShot"));
        // With prjname set to "AOSP", the same payment model, 7in-I-Series-Pay, now accepts the
        // screenshot.
        device.put("ro.vendor.build.oem.prjname", "AOSP");
        assertTrue(system.captureScreenShot("shot"));
    }

    @Test
    public void lockScreenPasswordAndPinAreRefusedInSingleAppMode() {
        // Multi-app mode 0 together with device mode "core" counts as single-app mode. Both lock
        // calls are refused there and nothing is stored.
        Settings.Secure.putInt(app.getContentResolver(), "cybetra_multiapp_mode", 0);
        Settings.Secure.putString(app.getContentResolver(), "elo_device_mode", "core");
        assertEquals(System.ERROR_SINGLE_APP_MODE, system.setLockScreenPassword(app, "secret", false));
        assertEquals(System.ERROR_SINGLE_APP_MODE, system.changeLockScreenPin(app, "1111", "2222", false));
        assertNull(device.get("LockScreenPassword"));

        // In "connect" mode the same password is accepted.
        Settings.Secure.putString(app.getContentResolver(), "elo_device_mode", "connect");
        assertEquals(System.SUCCESS_CODE, system.setLockScreenPassword(app, "secret", false));
        // An unbound System answers ERROR_OTHER rather than the single-app code.
        assertEquals(System.ERROR_OTHER, new System().setLockScreenPin(app, "3333", false));
        Settings.Secure.putString(app.getContentResolver(), "elo_device_mode", "core");
        // Back in "core" mode with multi-app still 0, setting persist.sys.stdandroid to "true"
        // lets the PIN through.
        device.put("persist.sys.stdandroid", "true");
        assertEquals(System.SUCCESS_CODE, system.setLockScreenPin(app, "2222", false));
        assertEquals("secret", device.get("LockScreenPassword"));
        assertEquals("2222", device.get("LockScreenPin"));
    }

    @Test
    public void ntpFloorWakeUpRangeAndCacheListSplitApplyBeforeTheDevice() throws Exception {
        // The floor is 900000: one below it is refused and never sent, while 900000 itself is
        // stored and read back.
        assertFalse(system.setNtpPollInterval(899_999L, false));
        assertNull(device.get("NtpPollInterval"));
        assertTrue(system.setNtpPollInterval(900_000L, false));
        assertEquals(900_000L, system.getNtpPollInterval());

        system.setScreenWakeUp(0);
        ShadowBuild.setModel("M60-Pay");
        // On M60-Pay the wake-up value reaches the device as the long 5000.
        system.setScreenWakeUp(5000);
        assertEquals(5000L, device.get("ScreenWakeUp"));
        ShadowBuild.setModel("22in-I-Series-5");
        // On this model a small wake-up value turns the backlight on in the background, so the
        // test waits for it instead of asserting at once.
        system.setScreenWakeUp(10);
        MainLooper.await(() -> Boolean.TRUE.equals(device.get("Backlight")));

        // The list is split on commas and each name is trimmed, and the empty item after the
        // trailing comma is dropped. An empty string still succeeds and sends an empty list.
        assertTrue(system.clearAppCacheUserData("com.a, com.b ,com.c,"));
        assertEquals(Arrays.asList("com.a", "com.b", "com.c"), device.get("clearAppCacheUserData"));
        assertTrue(system.clearAppCacheUserData(""));
        assertEquals(Arrays.asList(), device.get("clearAppCacheUserData"));
    }

    @Test
    public void shrinkingTheReservedLogSpacePrunesTheOldestLogs() throws Exception {
        // logsDir is a private static field, read by reflection so the test writes into the same
        // directory System prunes.
        Field logsDir = System.class.getDeclaredField("logsDir");
        logsDir.setAccessible(true);
        File logs = new File((String) logsDir.get(null));
        assertTrue(logs.isDirectory() || logs.mkdirs());
        for (int i = 0; i < 6; i++) {
            File log = new File(logs, "log" + i + ".txt");
            assertTrue(log.createNewFile());
            // Modification times rise by 1,000,000 ms per file, so log0 is the oldest and log5 the
            // newest.
            assertTrue(log.setLastModified(1_000_000L * (i + 1)));
        }

        // With the device already at 4, setting 4 changes nothing, and after a short pause all six
        // files remain.
        device.put("persist.sys.reserved_log_space", "4");
        system.setReservedLogSpace(4);
        Thread.sleep(100);
        assertEquals(6, logs.list().length);
        // Shrinking to 2 keeps the two newest files by modification time. Pruning runs in the
        // background, hence the wait.
        system.setReservedLogSpace(2);
        MainLooper.await(() -> logs.list().length == 2);
        assertArrayEquals(new String[] {"log4.txt", "log5.txt"}, sorted(logs.list()));
        assertEquals(2, system.getReservedLogSpace());
    }

    @Test
    public void startActivityFromForegroundServicePostsItsNotificationAndStartsTheActivity() {
        Service service = Robolectric.setupService(ForegroundService.class);
        Intent activity = new Intent(Intent.ACTION_VIEW).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The service is put in the foreground with a notification on "ForegroundServiceChannel"
        // using ic_stat_name, and then the activity is started. FLAG_ACTIVITY_NEW_TASK is needed
        // because the activity is started from a context that is not an Activity.
        system.startActivityFromForegroundService(app, activity, service);

        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("ForegroundServiceChannel", notification.getChannelId());
        assertEquals(R.drawable.ic_stat_name, notification.getSmallIcon().getResId());
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aRefusedTokenFailsEveryManagerAndItsCallsAnswerTheirFallbacks() {
        SecureAppStandIn.refuse(app);
        events.clear();
        System refusedSystem = new System();
        Peripheral peripheral = new Peripheral();
        Package pkg = new Package();
        Info info = new Info();
        Memory memory = new Memory();
        EloPayFileLoaderManager pay = new EloPayFileLoaderManager();
        refusedSystem.bindService(app, callback("System"), "");
        peripheral.bindService(app, callback("Peripheral"), "");
        pkg.bindService(app, callback("Package"), "");
        info.bindService(app, callback("Info"), "");
        memory.bindService(app, callback("Memory"), "");
        pay.bindService(app, callback("Pay"), "");
        shadowOf(Looper.getMainLooper()).idle();

        // Each manager's callback hears onTokenVerifyFailed exactly once, in bind order, and never
        // a connect.
        assertEquals(Arrays.asList("System refused", "Peripheral refused", "Package refused",
                "Info refused", "Memory refused", "Pay refused"), events);
        // Each refused call answers its fallback: -1, -4, -1, the two Package codes, an empty JSON
        // result and "error".
        assertEquals(-1, refusedSystem.getBrightness());
        assertEquals(-4, refusedSystem.setLockType("pin", "1"));
        assertEquals(-1, peripheral.getUsbAudioDevice());
        assertEquals(Package.PACKAGE_EXCEPTION, pkg.getPackageStatus("com.android.settings"));
        assertEquals(Package.PACKAGE_SERVICE_NULL, pkg.autoLaunchPackage("com.example.app", true));
        assertEquals(0, info.getDeviceInfo().length());
        assertEquals(0, memory.getMemoryInfo().length());
        assertEquals("error", pay.installEAPFile("/sdcard/a.eap"));
    }

    @Test
    public void aNullBindingOnTheDeviceFailsTheTokenAndReleasesTheBinding() {
        assertTrue(Connection.refusedOnDevice(app, caller -> new System().bindService(app, caller, "")));
    }

    /** A Service the SDK can start in the foreground. */
    public static class ForegroundService extends Service {
        @Override
        public IBinder onBind(Intent intent) {
            // The service is only started, never bound, so it needs no binder.
            return null;
        }
    }

    /**
     * The name prefixes every event, which lets one list hold the events of several managers in
     * order.
     */
    private ServiceConnectionCallback callback(String name) {
        return new ServiceConnectionCallback() {
            @Override
            public void onServiceConnected() {
                events.add(name + " connected");
            }

            @Override
            public void onServiceDisconnected() {
                events.add(name + " disconnected");
            }

            @Override
            public void onTokenVerifyFailed() {
                events.add(name + " refused");
            }
        };
    }

    private static String[] sorted(String[] names) {
        // File.list gives no guaranteed order, so the names are sorted in place before they are
        // compared.
        Arrays.sort(names);
        return names;
    }
}
