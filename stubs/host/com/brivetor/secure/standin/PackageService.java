// Stand-in for the secure app's PackageService (com.brivetor.secure/.PackageService): package settings kept in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.installed;
import static com.brivetor.secure.standin.SecureAppStandIn.put;

import android.content.Intent;

import com.brivetor.secure.IPackageService;

import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

/**
 * A package's status is what changePackageStatus set ("PackageStatus:<name>", 1 enabled, 0
 * disabled), else 1 when the host's package manager has it and -1 (not found) when it does not.
 * Status changes, whitelist rules, installs and uninstalls answer with the device app's result
 * broadcast: an install succeeds ("RET_CODE" "1") when the APK file exists, an uninstall when the
 * package is known; each success sets the package's status.
 */
public class PackageService extends IPackageService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public int getPackageStatus(String packageName) { return get("PackageStatus:" + packageName, installed(packageName) ? 1 : -1); }
    @Override public int autoLaunchPackage(String packageName, boolean autoStart) { put("AutoLaunchPackage", autoStart ? packageName : null); return 0; }
    @Override public boolean blockPackageUpdate(String packageName) { return put("BlockPackageUpdate:" + packageName, true); }
    @Override public boolean unblockPackageUpdate(String packageName) { return put("BlockPackageUpdate:" + packageName, false); }
    @Override public boolean setWhitelistAppPermission(String packageNames) { return put("WhitelistAppPermission", packageNames); }
    @Override public boolean clearWhitelistAppPermission(String packageNames, boolean avoidTauth) { return put("clearWhitelistAppPermission", packageNames); }
    @Override public boolean grantNotificationAccess(String packageName, boolean grant) { return put("NotificationAccess:" + packageName, grant); }
    @Override public boolean killPackage(String processName) { return put("killPackage", processName); }
    @Override public boolean setPackageNameAndPermission(String str, String str2) { return put("PackageNameAndPermission", Arrays.asList(str, str2)); }
    @Override public String getAppAutoStartPinnedStatus() { return get("AppAutoStartPinned", ""); }
    @Override public boolean setAppAutoStartPinned(String str, String str2, String str3) { return put("AppAutoStartPinned", str3); }
    @Override public boolean removeAppAutostartPinned(String str, boolean z) { return put("AppAutoStartPinned", null); }

    @Override
    public boolean changePackageStatus(String packageName, boolean enable, boolean status) {
        put("PackageStatus:" + packageName, enable ? 1 : 0);
        return send(new Intent(enable ? "com.elotouch.ic.athens.action.PACKAGE_ENABLED"
                : "com.elotouch.ic.athens.action.PACKAGE_DISABLED").putExtra("PACKAGE_NAME", packageName));
    }

    /** Keeps the rule and answers with the whitelist's next revision. */
    @Override
    public boolean setWhitelistRule(String rule, boolean value) {
        put("WhitelistRule", Arrays.asList(rule, value));
        int revision = get("WhitelistRevision", 0) + 1;
        put("WhitelistRevision", revision);
        return send(new Intent("com.elotouch.ic.athens.action.WHITELIST_RULE_SUCCEED")
                .putExtra("WHITELIST_REVISION", String.valueOf(revision)));
    }

    /** str is the APK's path, str2 the package (the order Package sends them in). */
    @Override
    public boolean silentInstall(String str, String str2) {
        boolean done = new File(str).isFile();
        if (done) put("PackageStatus:" + str2, 1);
        return send(new Intent("com.elotouch.ic.athens.action.PACKAGE_ADDED_STATUS")
                .putExtra("PACKAGE_NAME", str2).putExtra("RET_CODE", done ? "1" : "0"));
    }

    @Override
    public boolean silentUninstall(String str, String str2) {
        boolean done = getPackageStatus(str2) >= 0;
        if (done) put("PackageStatus:" + str2, -1);
        return send(new Intent("com.brivetor.secure.action.PACKAGE_REMOVED_STATUS")
                .putExtra("PACKAGE_NAME", str2).putExtra("RET_CODE", done ? "1" : "0"));
    }

    /** Sends the device app's result broadcast to the app; true, the request was taken. */
    private static boolean send(Intent result) {
        SecureAppStandIn.broadcast(RuntimeEnvironment.getApplication(), result);
        return true;
    }
}
