package com.cybetra.sdk.peripheralManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

/** Peripheral's USB calls and port counts, bound to the device's secure app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PeripheralTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> device = SecureAppStandIn.store();
    private final Peripheral peripheral = new Peripheral();
    private final Connection connection = new Connection();

    @Before
    public void bindToTheDevice() {
        SecureAppStandIn.install(app);
        peripheral.bindService(app, connection, "token");
        // Idling delivers the connection, so each test starts with the connected flag already set.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void usbPortsWhitelistAndAudioGoToTheDeviceAndComeBack() throws Exception {
        assertTrue(connection.connected);
        assertTrue(peripheral.setUSBPorts("1:on,2:off"));
        assertTrue(peripheral.updateUsbWhiteList(new String[] {"0x0c2e", "0x05e0"}, true));
        // With false, the listed ids are removed. Two ids were added just above, so the device's
        // set ends up holding only "0x05e0".
        assertTrue(peripheral.updateUsbWhiteList(new String[] {"0x0c2e"}, false));
        assertTrue(peripheral.setUsbAudioDevice(2));
        // These values are not set through the SDK; they stand for what the device reports, and
        // the getters below must return them.
        device.put("AllUsbAudioDevices", Arrays.asList("Headset", "Speaker"));
        device.put("AttachedPeripheralDetails", "{\"scanner\":\"DS8178\"}");

        assertEquals("1:on,2:off", peripheral.getUSBPorts());
        assertEquals(new LinkedHashSet<>(Arrays.asList("0x05e0")), device.get("UsbWhiteList"));
        assertEquals(2, peripheral.getUsbAudioDevice());
        assertEquals(Arrays.asList("Headset", "Speaker"), peripheral.getAllUsbAudioDevices());
        assertEquals("DS8178", peripheral.getAttachedPeripheralDetails().getString("scanner"));
    }

    @Test
    public void aLostServiceWithoutCallbackAndATokenRefusedOnADevice() {
        Peripheral lost = new Peripheral();
        lost.bindService(app, null, "token");
        shadowOf(Looper.getMainLooper()).idle();
        Connection.serviceDied(app);
        // A lost service makes the port query answer an empty string, not null.
        assertEquals("", lost.getUSBPorts());

        assertTrue(Connection.refusedOnDevice(app, caller -> new Peripheral().bindService(app, caller, "token")));
    }

    @Test
    public void maxUsbPortsFollowTheModelAndTheHubType() {
        // The model name alone picks the count: the USB-C variant gives 1, plain "15in-I-Series-4"
        // gives 6, "Backpack-4" gives 5 and an unlisted model gives 0.
        ShadowBuild.setModel("15in-I-Series-4-USB-C");
        assertEquals(1, peripheral.getMaxUSBPort());
        ShadowBuild.setModel("15in-I-Series-4");
        assertEquals(6, peripheral.getMaxUSBPort());
        ShadowBuild.setModel("Backpack-4");
        assertEquals(5, peripheral.getMaxUSBPort());
        ShadowBuild.setModel("unlisted");
        assertEquals(0, peripheral.getMaxUSBPort());

        // When elo_hub_type has not been set, the external count is -1.
        assertEquals(-1, peripheral.getMaxExtUSBPort(app));
        // Each pair is a hub type and its expected external count. Types 2, 3 and 23 give 6, 4 and
        // 2, type -1 gives 0, and the unlisted type 7 falls back to -1.
        int[][] hubPorts = {{2, 6}, {3, 4}, {23, 2}, {-1, 0}, {7, -1}};
        for (int[] hub : hubPorts) {
            Settings.Secure.putInt(app.getContentResolver(), "elo_hub_type", hub[0]);
            assertEquals("hub type " + hub[0], hub[1], peripheral.getMaxExtUSBPort(app));
        }

        // On this model both counts come from the device's "MaxUsbPorts" value, so 3 overrides
        // both the model rule and the hub type.
        ShadowBuild.setModel("22in-I-Series-5");
        device.put("MaxUsbPorts", 3);
        assertEquals(3, peripheral.getMaxUSBPort());
        assertEquals(3, peripheral.getMaxExtUSBPort(app));
    }
}
