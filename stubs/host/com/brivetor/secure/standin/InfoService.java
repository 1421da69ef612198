// Stand-in for the secure app's InfoService (com.brivetor.secure/.InfoService): device details from SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;
import static com.brivetor.secure.standin.SecureAppStandIn.installed;

import com.brivetor.secure.IInfoService;

/** Device info and CPU usage are the JSON a test puts in the store ("{}" when none). */
public class InfoService extends IInfoService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public String getDeviceInfo() { return get("DeviceInfo", "{}"); }
    @Override public String getSystemCpuUsage() { return get("SystemCpuUsage", "{}"); }
    @Override public boolean isPackageInstalled(String packageName) { return installed(packageName); }
}
