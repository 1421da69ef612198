/*
 * Tests Memory.getMemoryInfo against the service that SecureAppStandIn installs. The MemoryInfo
 * value in the store is parsed as JSON only once Memory is bound and the main looper has delivered
 * the connection. The result is empty again after the service dies.
 */
package com.cybetra.sdk.memoryManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Memory's info, bound to the device's secure app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MemoryTest {

    @Test
    public void memoryInfoComesFromTheDeviceAsJson() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecureAppStandIn.install(app);
        SecureAppStandIn.store().put("MemoryInfo", "{\"totalRam\":4096,\"availRam\":1024}");
        Memory memory = new Memory();
        // Not yet bound: the result is empty even though the store already holds MemoryInfo.
        assertEquals(0, memory.getMemoryInfo().length());
        memory.bindService(app, new Connection(), "token");
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(4096, memory.getMemoryInfo().getInt("totalRam"));
        assertEquals(1024, memory.getMemoryInfo().getInt("availRam"));
    }

    @Test
    public void aLostServiceWithoutCallbackAndATokenRefusedOnADevice() {
        Application app = RuntimeEnvironment.getApplication();
        SecureAppStandIn.install(app);
        Memory memory = new Memory();
        memory.bindService(app, null, "token");
        shadowOf(Looper.getMainLooper()).idle();
        // The service dies with no callback registered; Memory must not throw and reads as empty
        // afterwards.
        Connection.serviceDied(app);
        assertEquals(0, memory.getMemoryInfo().length());

        assertTrue(Connection.refusedOnDevice(app, caller -> new Memory().bindService(app, caller, "token")));
    }
}
