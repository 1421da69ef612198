/*
 * The test checks that cleanUpEloNetworkConfig and resetNetworks each send one broadcast to the
 * device, in call order, with the actions WIFI_CLEAR_SSID and RESET_NETWORK_CFG.
 */
package com.cybetra.sdk.systemManager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The requests EloNetworkConfiguration sends the device. */
@RunWith(RobolectricTestRunner.class)
public class EloNetworkConfigurationTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void cleanUpAndResetAreSentToTheDevice() {
        EloNetworkConfiguration.cleanUpEloNetworkConfig(app);
        EloNetworkConfiguration.resetNetworks(app);

        List<String> actions = new ArrayList<>();
        // Robolectric records the broadcasts the application sends in order. The whole list is
        // compared, so an extra or reordered broadcast fails the test; extras inside an intent are
        // not checked.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            actions.add(intent.getAction());
        }
        assertEquals(Arrays.asList("com.brivetor.secure.action.WIFI_CLEAR_SSID",
                "com.brivetor.secure.action.RESET_NETWORK_CFG"), actions);
    }
}
