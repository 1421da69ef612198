/*
 * Tests Info against the service that SecureAppStandIn installs. Before each test, Info is bound
 * with a Connection and a token, and the main looper is idled so the binding completes. Values put
 * into the store map are what the device reports, so each assertion sets a key and reads it back
 * through Info. The tests also cover the result codes for registering and unregistering the device
 * info receiver, and the empty results after the service dies.
 */
package com.cybetra.sdk.infoManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Info's device details and device-info receiver, bound to the device's secure app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class InfoTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, Object> device = SecureAppStandIn.store();
    private final Info info = new Info();
    private final Connection connection = new Connection();

    @Before
    public void bindToTheDevice() {
        SecureAppStandIn.install(app);
        info.bindService(app, connection, "token");
        // The bind is delivered through the main looper; without idling, connection.connected
        // would still be false.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void deviceInfoCpuUsageAndSdkSupportComeFromTheDevice() throws Exception {
        assertTrue(connection.connected);
        // Support depends on an installed package named com.brivetor.secure, so it turns true only
        // after the package manager lists one.
        assertFalse(info.isSDKSupported());
        PackageInfo secureApp = new PackageInfo();
        secureApp.packageName = "com.brivetor.secure";
        shadowOf(app.getPackageManager()).installPackage(secureApp);
        assertTrue(info.isSDKSupported());

        device.put("DeviceInfo", "{\"serial\":\"E0123\"}");
        device.put("SystemCpuUsage", "{\"total\":12.5}");
        assertEquals("E0123", info.getDeviceInfo().getString("serial"));
        assertEquals(12.5, info.getSystemCpuUsage().getDouble("total"), 0);
        // A value that is not JSON yields an empty object instead of an exception.
        device.put("DeviceInfo", "not json");
        assertEquals(0, info.getDeviceInfo().length());
    }

    @Test
    public void deviceInfoReceiverRegistersOutsideStandardAndroidAndUnregistersWhatItRegistered() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        // With persist.sys.stdandroid set to true, registration is refused with
        // REGISTERED_EXCEPTION_CODE.
        device.put("persist.sys.stdandroid", "true");
        assertEquals(Info.REGISTERED_EXCEPTION_CODE, info.registerDeviceInfoReceiver(app, receiver));
        device.put("persist.sys.stdandroid", "false");
        // A null context has its own code, while a null receiver falls under the exception code.
        assertEquals(Info.REGISTER_CTX_NULL_CODE, info.registerDeviceInfoReceiver(null, receiver));
        assertEquals(Info.REGISTERED_EXCEPTION_CODE, info.registerDeviceInfoReceiver(app, null));
        assertEquals(Info.REGISTERED_SUCCESSFULLY_CODE, info.registerDeviceInfoReceiver(app, receiver));
        // The broadcast reaches the receiver only after the main looper runs.
        app.sendBroadcast(new Intent("com.elotouch.ic.athens.SET_DEVICE_INFO"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, received.size());

        // No device mode is set, as the registration found it.
        assertEquals(Info.UNREGISTER_CTX_NULL_CODE, info.unregisterDeviceInfoReceiver(null, receiver));
        assertEquals(Info.UNREGISTERED_SUCCESSFULLY_CODE, info.unregisterDeviceInfoReceiver(app, receiver));
        assertFalse(shadowOf(app).hasReceiverForIntent(new Intent("com.elotouch.ic.athens.SET_DEVICE_INFO")));
        // Unregistering a receiver that is already gone reports UNREGISTERED_EXCEPTION_CODE.
        assertEquals(Info.UNREGISTERED_EXCEPTION_CODE, info.unregisterDeviceInfoReceiver(app, receiver));
    }

    @Test
    public void aLostServiceWithoutCallbackAndATokenRefusedOnADevice() {
        Info lost = new Info();
        lost.bindService(app, null, "token");
        shadowOf(Looper.getMainLooper()).idle();
        // Connection.serviceDied ends the binding; with a null callback, Info must not throw and
        // must answer with an empty result.
        Connection.serviceDied(app);
        assertEquals(0, lost.getDeviceInfo().length());

        // Connection.refusedOnDevice hands the lambda a caller, and the assertion expects true for
        // a fresh Info bound with that caller and a token.
        assertTrue(Connection.refusedOnDevice(app, caller -> new Info().bindService(app, caller, "token")));
    }
}
