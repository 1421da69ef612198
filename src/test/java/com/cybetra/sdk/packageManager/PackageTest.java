/*
 * Exercises Package's calls to the device against a fake secure app service and a fake cloud under
 * Robolectric. Setup always runs in the same order: it starts the cloud, installs the fake
 * service, verifies a signed token, waits for that result, then binds. Outcomes are checked three
 * ways: return values, handler messages recorded as "what text", and the shared device map. The
 * fake service writes into that map what it was told, under keys such as "BlockPackageUpdate:"
 * plus the package name. Tests idle the main looper before they assert on messages, so that the
 * result broadcasts have been delivered. The cloud is stopped after every test.
 */
package com.cybetra.sdk.packageManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.Looper;

import com.brivetor.secure.standin.PackageService;
import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import com.cybetra.sdk.MainLooper;
import com.cybetra.sdk.accountManager.AccountManager;
import com.cybetra.standin.CloudStandIn;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Package's calls through the device's secure app stand-in. As a caller does, the token is
 * verified first (the SDK acts on the device's result broadcasts only then), then the service is
 * bound.
 */
@RunWith(RobolectricTestRunner.class)
public class PackageTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The device map is shared with the fake service: tests seed package statuses into it and read
     * back the recorded calls.
     */
    private final Map<String, Object> device = SecureAppStandIn.store();
    private final List<String> messages = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> {
        // Each message is stored as "what text", with the text read from the bundle key equal to
        // the decimal what.
        messages.add(message.what + " " + message.getData().getString(Integer.toString(message.what)));
        return true;
    });
    private final Package pkg = new Package();
    private final Connection connection = new Connection();

    @Before
    public void verifyTheTokenAndBind() throws Exception {
        CloudStandIn.start();
        SecureAppStandIn.install(app);
        pkg.verifyEloToken(app, CloudStandIn.jwt("user-1", "org-1"), handler);
        // The token result arrives asynchronously, so the test waits for it. The list is then
        // cleared so that later assertions see only each test's own messages.
        MainLooper.await(() -> !messages.isEmpty());
        assertEquals(Arrays.asList(AccountManager.TOKEN_VERIFY_SUCCESS + " TOKEN VERIFIED"), messages);
        messages.clear();
        pkg.bindService(app, connection, "token");
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void stopTheCloud() {
        CloudStandIn.stop();
    }

    @Test
    public void silentUninstallAndInstallResultsReachTheHandler() throws Exception {
        assertTrue(connection.connected);
        // Seeding a status of 1 makes the package present for the uninstall; afterwards its status
        // reads -1.
        device.put("PackageStatus:com.example.old", 1);
        assertTrue(pkg.silentPackageUninstall(app, "", "com.example.old", handler));
        shadowOf(Looper.getMainLooper()).idle();
        // A real temporary file gives the install an existing path.
        File apk = File.createTempFile("app", ".apk");
        assertTrue(pkg.silentPackageInstall(app, apk.getPath(), "com.example.app", handler));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList(Package.INSTALLER_RESULT_CODE + " Package Uninstallation Success",
                Package.INSTALLER_RESULT_CODE + " Package Installation Success"), messages);
        assertEquals(-1, pkg.getPackageStatus("com.example.old"));
        assertEquals(1, pkg.getPackageStatus("com.example.app"));
    }

    @Test
    public void enableAndDisableFollowTheStatusAndRefuseTheSettingsApp() {
        install("com.example.app");
        install("com.android.settings");
        // An uninstalled package is refused outright, and the installed app reports "already
        // enabled" rather than a result.
        assertFalse(pkg.enablePackage(app, "com.example.missing", handler));
        assertTrue(pkg.enablePackage(app, "com.example.app", handler));
        assertFalse(pkg.disablePackage(app, "com.android.settings", handler));
        assertTrue(pkg.disablePackage(app, "com.example.app", handler));
        // Idling applies the first disable, so the repeated disable below reports "already
        // disabled".
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pkg.disablePackage(app, "com.example.app", handler));
        // Unlike disablePackage, this path disables the settings app, which is why the status
        // reads 0 at the end.
        pkg.setSettingsPackageEnabled(app, false, handler);
        shadowOf(Looper.getMainLooper()).idle();

        int change = Package.PACKAGE_STATUS_CHANGE_CODE;
        int result = Package.PACKAGE_STATUS_RESULT_CODE;
        assertEquals(Arrays.asList(
                change + " com.example.missing is not installed or Invalid package name was provided",
                change + " Package is already enabled",
                change + " Don't disable this package as it's part of default whitelist :: com.android.settings",
                result + " com.example.app successfully disabled",
                change + " Package is already disabled.",
                result + " com.android.settings successfully disabled"), messages);
        assertEquals(0, pkg.getPackageStatus("com.android.settings"));
    }

    @Test
    public void whitelistRuleIsConfirmedByTheDevicesBroadcast() {
        assertTrue(pkg.enableWhitelistPackages(app, "carrier-a", handler));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(pkg.disableWhitelistPackages(app, handler));
        shadowOf(Looper.getMainLooper()).idle();

        String done = Package.SET_WHITELIST_RULE_RESULT_CODE + " Setting Whitelist rule successful";
        assertEquals(Arrays.asList(done, done), messages);
        // The disable call overwrites the recorded rule with an empty rule and false.
        assertEquals(Arrays.asList("", false), device.get("WhitelistRule"));
    }

    @Test
    public void packageControlsReachTheDevice() {
        install("com.example.app");
        assertTrue(pkg.stopPackage(app, "com.example.app"));
        // stopPackage returns false for a package the package manager does not have.
        assertFalse(pkg.stopPackage(app, "com.example.missing"));
        assertEquals("com.example.app", device.get("killPackage"));

        assertEquals(Package.BLOCK_PACKAGE_SUCCESS, pkg.blockPackageUpdate("com.example.app"));
        assertEquals(true, device.get("BlockPackageUpdate:com.example.app"));
        // The name is trimmed, so " com.example.app " updates the same device key that was set by
        // the block.
        assertTrue(pkg.unblockPackageUpdate(" com.example.app "));
        assertEquals(false, device.get("BlockPackageUpdate:com.example.app"));

        // Blank input is rejected with PACKAGE_INPUT_EMPTY before the device is contacted.
        assertEquals(Package.PACKAGE_INPUT_EMPTY, pkg.autoLaunchPackage(" ", true));
        assertEquals(Package.LAUNCH_PACKAGE_SUCCESS, pkg.autoLaunchPackage("com.example.app", true));
        assertEquals("com.example.app", device.get("AutoLaunchPackage"));

        assertTrue(pkg.setAppAutostartPinned("com.example.app", "pinned", "com.example.app"));
        assertEquals("com.example.app", pkg.getAppAutoStartPinnedStatus());
        // Removing the pin clears the pinned status to an empty string.
        assertTrue(pkg.removeAppAutostartPinned("com.example.app", true));
        assertEquals("", pkg.getAppAutoStartPinnedStatus());

        assertTrue(pkg.grantNotificationAccess(" com.example.app ", true));
        assertEquals(true, device.get("NotificationAccess:com.example.app"));
        assertTrue(pkg.setPackageNameAndPermission("android.permission.CAMERA", "com.example.app"));
        assertEquals(Arrays.asList("android.permission.CAMERA", "com.example.app"), device.get("PackageNameAndPermission"));
    }

    @Test
    public void requestsTheDeviceDoesNotTakeLeaveNoReceiverBehind() {
        // The device app refuses the install and its other calls throw (Binder hands a service's
        // IllegalStateException on to the caller).
        ComponentName component = new ComponentName("com.brivetor.secure", "com.brivetor.secure.PackageService");
        // The binding for the secure service component is replaced by a service whose install
        // returns false and whose other calls throw.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component, new PackageService() {
            @Override public boolean silentInstall(String apkFilePath, String packageName) { return false; }
            @Override public boolean silentUninstall(String apkFilePath, String packageName) { throw new IllegalStateException(); }
            @Override public boolean changePackageStatus(String packageName, boolean enable, boolean status) { throw new IllegalStateException(); }
            @Override public boolean setWhitelistRule(String rule, boolean value) { throw new IllegalStateException(); }
        });
        // A fresh Package is used so that it binds to the failing service rather than to the one
        // bound in setup.
        Package failing = new Package();
        failing.bindService(app, new Connection(), "token");
        shadowOf(Looper.getMainLooper()).idle();
        install("com.example.app");

        // Each call returns false whether the device refuses the request or throws.
        assertFalse(failing.silentPackageInstall(app, "/no/app.apk", "com.example.app", handler));
        assertFalse(failing.silentPackageUninstall(app, "", "com.example.app", handler));
        assertFalse(failing.disablePackage(app, "com.example.app", handler));
        assertFalse(failing.enableWhitelistPackages(app, "carrier-a", handler));
        // After the failures, no receiver remains registered for any of the four result actions.
        for (String action : new String[] {"com.elotouch.ic.athens.action.PACKAGE_ADDED_STATUS", "com.brivetor.secure.action.PACKAGE_REMOVED_STATUS",
                "com.elotouch.ic.athens.action.PACKAGE_DISABLED", "com.elotouch.ic.athens.action.WHITELIST_RULE_SUCCEED"}) {
            assertFalse(action, shadowOf(app).hasReceiverForIntent(new Intent(action)));
        }
    }

    @Test
    public void aLostServiceWithoutCallbackAndATokenRefusedOnADevice() {
        Package lost = new Package();
        // Binding with a null connection is accepted; once the service dies, calls return
        // PACKAGE_SERVICE_NULL.
        lost.bindService(app, null, "token");
        shadowOf(Looper.getMainLooper()).idle();
        Connection.serviceDied(app);
        assertEquals(Package.PACKAGE_SERVICE_NULL, lost.autoLaunchPackage("com.example.app", false));

        assertTrue(Connection.refusedOnDevice(app, caller -> new Package().bindService(app, caller, "token")));
    }

    private void install(String packageName) {
        // The package is registered with the shadow package manager, so the install checks in
        // Package find it.
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(info);
    }
}
