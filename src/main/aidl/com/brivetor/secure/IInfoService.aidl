package com.brivetor.secure;

/**
 * Binder contract for the device's info service, as called by Info. Holds only the methods the
 * SDK calls. Transaction codes follow the order below (readSystemProperty first, as in the other
 * secure services; the rest alphabetical).
 */
interface IInfoService {
    String readSystemProperty(String key);

    /** Device details as a JSON object string. */
    String getDeviceInfo();
    /** CPU usage as a JSON object string. */
    String getSystemCpuUsage();
    boolean isPackageInstalled(String packageName);
}
