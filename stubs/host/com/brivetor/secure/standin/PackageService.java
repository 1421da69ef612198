// Stand-in for the secure app's PackageService (com.brivetor.secure/.PackageService): package settings kept in SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.installed;
import static com.brivetor.secure.standin.SecureAppStandIn.put;

import com.brivetor.secure.IPackageService;

import java.util.Arrays;

/**
 * A package's status is what changePackageStatus set ("PackageStatus:<name>", 1 enabled, 0
 * disabled), else 1 when the host's package manager has it and -1 (not found) when it does not.
 * Install and uninstall only record the request; their result broadcasts are not sent.
 */
public class PackageService extends IPackageService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public int getPackageStatus(String packageName) { return get("PackageStatus:" + packageName, installed(packageName) ? 1 : -1); }
    @Override public boolean changePackageStatus(String packageName, boolean enable, boolean status) { return put("PackageStatus:" + packageName, enable ? 1 : 0); }
    @Override public int autoLaunchPackage(String packageName, boolean autoStart) { put("AutoLaunchPackage", autoStart ? packageName : null); return 0; }
    @Override public boolean blockPackageUpdate(String packageName) { return put("BlockPackageUpdate:" + packageName, true); }
    @Override public boolean unblockPackageUpdate(String packageName) { return put("BlockPackageUpdate:" + packageName, false); }
    @Override public boolean setWhitelistAppPermission(String packageNames) { return put("WhitelistAppPermission", packageNames); }
    @Override public boolean clearWhitelistAppPermission(String packageNames, boolean avoidTauth) { return put("clearWhitelistAppPermission", packageNames); }
    @Override public boolean setWhitelistRule(String rule, boolean value) { return put("WhitelistRule", Arrays.asList(rule, value)); }
    @Override public boolean grantNotificationAccess(String packageName, boolean grant) { return put("NotificationAccess:" + packageName, grant); }
    @Override public boolean killPackage(String processName) { return put("killPackage", processName); }
    @Override public boolean setPackageNameAndPermission(String str, String str2) { return put("PackageNameAndPermission", Arrays.asList(str, str2)); }
    @Override public String getAppAutoStartPinnedStatus() { return get("AppAutoStartPinned", ""); }
    @Override public boolean setAppAutoStartPinned(String str, String str2, String str3) { return put("AppAutoStartPinned", str3); }
    @Override public boolean removeAppAutostartPinned(String str, boolean z) { return put("AppAutoStartPinned", null); }
    @Override public boolean silentInstall(String str, String str2) { return put("silentInstall", Arrays.asList(str, str2)); }
    @Override public boolean silentUninstall(String str, String str2) { return put("silentUninstall", Arrays.asList(str, str2)); }
}
