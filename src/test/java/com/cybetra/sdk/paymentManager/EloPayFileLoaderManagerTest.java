package com.cybetra.sdk.paymentManager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.Connection;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The payment files and the secure whitelist mode, bound to the device's secure app stand-in. */
@RunWith(RobolectricTestRunner.class)
public class EloPayFileLoaderManagerTest {

    @Test
    public void signedFilesEapFileAndSecureWhitelistModeGoToTheDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SecureAppStandIn.install(app);
        Map<String, Object> device = SecureAppStandIn.store();
        EloPayFileLoaderManager pay = new EloPayFileLoaderManager();
        pay.bindService(app, new Connection(), "token");
        // Idling the main looper delivers the service connection before any call is made; without
        // it the manager would still be unbound.
        shadowOf(Looper.getMainLooper()).idle();
        byte[] signed = "signed file".getBytes(StandardCharsets.UTF_8);

        // The EAP file is created so that it exists, unlike the "/no/payment.eap" path below,
        // which answers "failure".
        String eap = File.createTempFile("payment", ".eap", app.getCacheDir()).getPath();

        assertEquals("success", pay.writeSignedFileToStorage(signed));
        assertEquals("success", pay.verifyFileSignature(signed));
        assertEquals("success", pay.installEAPFile(eap));
        // The store keys "SignedFile" and "EAPFile" hold exactly what the manager sent to the
        // device.
        assertArrayEquals(signed, (byte[]) device.get("SignedFile"));
        assertEquals(eap, device.get("EAPFile"));
        // Bytes that differ from the ones written earlier do not verify.
        assertEquals("failure", pay.verifyFileSignature("unsigned file".getBytes(StandardCharsets.UTF_8)));
        assertEquals("failure", pay.installEAPFile("/no/payment.eap"));

        // Whitelist mode is reported as the string "FALSE" until it is enabled, then as "TRUE".
        assertEquals("FALSE", pay.isSecureWhiteListModeEnabled());
        assertEquals("success", pay.enableSecureWhiteListMode());
        assertEquals("TRUE", pay.isSecureWhiteListModeEnabled());
    }

    @Test
    public void aLostServiceWithoutCallbackAndATokenRefusedOnADevice() {
        Application app = RuntimeEnvironment.getApplication();
        SecureAppStandIn.install(app);
        EloPayFileLoaderManager pay = new EloPayFileLoaderManager();
        // A null callback must not stop the bind or any later call.
        pay.bindService(app, null, "token");
        shadowOf(Looper.getMainLooper()).idle();
        // Once the service has died, calls answer "error", which is kept apart from the "failure"
        // of a refused file.
        Connection.serviceDied(app);
        assertEquals("error", pay.installEAPFile("/no/payment.eap"));

        // The helper is given a bind to run with its own callback and returns true when the
        // device's binding refuses that token.
        assertTrue(Connection.refusedOnDevice(app, caller -> new EloPayFileLoaderManager().bindService(app, caller, "token")));
    }
}
