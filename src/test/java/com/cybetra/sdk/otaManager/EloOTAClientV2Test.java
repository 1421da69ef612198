/*
 * Tests the static EloOTAClientV2 against EloOTAServiceV2, installed into Robolectric as the
 * updater service. The client's otaService and otaVerified static fields survive between tests, so
 * they are cleared by reflection, and tearDown unbinds. The updater records each call as text and
 * keeps the registered callbacks. The tests drive progress and status through it and check what
 * the client forwards, that apply happens once, and that an unbind inside a callback or a dead
 * updater breaks nothing.
 */
package com.cybetra.sdk.otaManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.DeadObjectException;
import android.os.Looper;
import android.os.RemoteException;

import com.brivetor.otaupdater.standin.EloOTAServiceV2;
import com.cybetra.sdk.otaManager.interfaces.IOTAClientResponses2_0;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** EloOTAClientV2 against the V2 updater stand-in, as a client of the service uses it. */
@RunWith(RobolectricTestRunner.class)
public class EloOTAClientV2Test {
    private static final String CONFIG = "http://127.0.0.1:8089/ota/4.2.5/elo-ota-config.json";
    private static final String PACKAGE = "http://127.0.0.1:8089/ota/4.2.5/elo-i-series-4_0-perf-ota.zip";
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        // Unbinding ends the static binding so the next test binds to its own updater.
        EloOTAClientV2.unbindOtaService(app);
    }

    @Test
    public void initOtaChecksThenForwardsTheUpdatersCallbacksAndAppliesOnce() throws Exception {
        // Clearing otaService and otaVerified makes initOTA bind and check anew.
        ReflectionHelpers.setStaticField(EloOTAClientV2.class, "otaService", null);
        ReflectionHelpers.setStaticField(EloOTAClientV2.class, "otaVerified", false);
        EloOTAServiceV2 updater = EloOTAServiceV2.install(app);
        List<String> heard = new ArrayList<>();
        EloOTAClientV2.initOTA(app, CONFIG, PACKAGE, new IOTAClientResponses2_0() {
            @Override
            public void responseOTAStatus(boolean failed, int status, String msg, String clientMsg) {
                heard.add("status " + failed + " " + status + " " + msg);
            }

            @Override
            public void responseOTAProgress(int percent, String stage, String progress) {
                heard.add("progress " + percent + " " + stage + " " + progress);
            }
        });
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, the bind has completed, and the updater has seen exactly one check with
        // both URLs and one registered callback.
        assertEquals(Arrays.asList("checkForOTA " + CONFIG + " " + PACKAGE), updater.calls);
        assertEquals(1, updater.callbacks.size());

        updater.progress(30, "verifying");
        updater.status(100, "Metadata verified", "Verified");
        updater.status(103, "Device is up to date", "Up to date");
        // Progress passes the stage as both the stage and the progress text; status 100 arrives
        // with failed false and 103 with failed true.
        assertEquals(Arrays.asList("progress 30 verifying verifying", "status false 100 Metadata verified",
                "status true 103 Device is up to date"), heard);
        // After these callbacks, the client counts the OTA as verified.
        assertTrue(EloOTAClientV2.isOTAVerified());

        assertFalse(EloOTAClientV2.isOTARunning());
        // The first applyOTA marks the OTA as running and calls the updater; the second adds no
        // call, so the list stays at two.
        EloOTAClientV2.applyOTA();
        assertTrue(EloOTAClientV2.isOTARunning());
        EloOTAClientV2.applyOTA();
        assertEquals("applyOTA " + CONFIG + " " + PACKAGE, updater.calls.get(1));
        assertEquals(2, updater.calls.size());
        // The running state is also kept in the ELO shared preferences under OTA_STATUS.
        assertEquals("RUNNING", app.getSharedPreferences("ELO", Context.MODE_PRIVATE).getString("OTA_STATUS", ""));

        // Codes 0 and 52 count as success; 105 does not.
        assertTrue(EloOTAClientV2.isUpdateSucceeded(0) && EloOTAClientV2.isUpdateSucceeded(52));
        assertFalse(EloOTAClientV2.isUpdateSucceeded(105));
    }

    @Test
    public void aCancelDuringProgressReleasesTheUpdaterAndAGoneUpdaterCrashesNothing() throws Exception {
        ReflectionHelpers.setStaticField(EloOTAClientV2.class, "otaService", null);
        EloOTAServiceV2 first = EloOTAServiceV2.install(app);
        List<String> heard = new ArrayList<>();
        IOTAClientResponses2_0 cancelling = new IOTAClientResponses2_0() {
            @Override
            public void responseOTAStatus(boolean failed, int status, String msg, String clientMsg) {
            }

            @Override
            public void responseOTAProgress(int percent, String stage, String progress) {
                heard.add(stage);
                // Unbinding from inside the callback must not break the dispatch, so only the one
                // stage is heard.
                EloOTAClientV2.unbindOtaService(app); // the user cancels
            }
        };
        EloOTAClientV2.initOTA(app, CONFIG, PACKAGE, cancelling);
        shadowOf(Looper.getMainLooper()).idle();
        first.progress(10, "downloading");
        assertEquals(Arrays.asList("downloading"), heard);

        // initOTA after the cancel binds again, to the updater that now answers.
        EloOTAServiceV2 second = EloOTAServiceV2.install(app);
        EloOTAClientV2.initOTA(app, CONFIG, PACKAGE, cancelling);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, first.calls.size());
        assertEquals(1, second.calls.size());

        // An updater whose process died before its check: the client goes on.
        EloOTAClientV2.unbindOtaService(app);
        // This component's checkForOTA throws DeadObjectException; the test passes if idling lets
        // nothing escape.
        ComponentName component = new ComponentName("com.brivetor.otaupdaterV2", "com.brivetor.otaupdaterV2.EloOTAService");
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent().setComponent(component), component,
                new EloOTAServiceV2() {
                    @Override
                    public void checkForOTA(String configUrl, String packageUrl) throws RemoteException {
                        throw new DeadObjectException();
                    }
                });
        EloOTAClientV2.initOTA(app, CONFIG, PACKAGE, cancelling);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
