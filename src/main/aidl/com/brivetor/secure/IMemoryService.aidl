package com.brivetor.secure;

/**
 * Binder contract for the device's memory service, as called by Memory. Holds only the methods
 * the SDK calls. Transaction codes follow the order below (readSystemProperty first, as in the
 * other secure services).
 */
interface IMemoryService {
    String readSystemProperty(String key);

    /** Memory details as a JSON object string. */
    String getMemoryInfo();
}
