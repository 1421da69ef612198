// Stand-in for the secure app's MemoryService (com.brivetor.secure/.MemoryService): memory details from SecureAppStandIn's store.
package com.brivetor.secure.standin;

import static com.brivetor.secure.standin.SecureAppStandIn.get;

import com.brivetor.secure.IMemoryService;

/** Memory info is the JSON a test puts in the store ("{}" when none). */
public class MemoryService extends IMemoryService.Stub {
    @Override public String readSystemProperty(String key) { return get(key, ""); }
    @Override public String getMemoryInfo() { return get("MemoryInfo", "{}"); }
}
