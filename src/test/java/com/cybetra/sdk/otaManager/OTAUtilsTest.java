/*
 * Drives OTAUtils end to end against a fake V1 updater service bound under Robolectric, checking
 * both directions of the Messenger exchange. Every message the client sends is recorded in
 * updater.received and asserted by its what code. The fake's replies pass through OTAUtils to the
 * test Handler, which flattens each reply into the replies list. Each phase idles the main looper
 * so that queued binds, messages and broadcasts are delivered before anything is asserted. The one
 * test covers an update that asks for a reboot, a failed update that reuses the earlier URLs, and
 * unbinding after the remote binder has died.
 */
package com.cybetra.sdk.otaManager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.Parcel;
import android.os.RemoteException;

import com.brivetor.otaupdater.standin.EloOTAServiceV1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** OTAUtils against the V1 updater stand-in, as a client of the Messenger service uses it. */
@RunWith(RobolectricTestRunner.class)
public class OTAUtilsTest {
    private static final String CONFIG = "http://127.0.0.1:8089/ota/4.2.5/elo-ota-config.json";
    private static final String PACKAGE = "http://127.0.0.1:8089/ota/4.2.5/elo-i-series-4_0-perf-ota.zip";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<String> replies = new ArrayList<>();
    /**
     * Each reply is stored as "what: text", reading the text from the bundle key equal to the
     * decimal what, so a what of 31 is read from key "31".
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), message -> replies.add(
            message.what + ": " + message.getData().getString(Integer.toString(message.what))));

    @Test
    public void handshakeThenProgressStatusAndErrorsReachTheHandler() throws Exception {
        // The fake must be installed before startOtaService, so that the bind resolves to it.
        EloOTAServiceV1 updater = EloOTAServiceV1.install(app);
        OTAUtils.getInstance(app, CONFIG, PACKAGE, handler).startOtaService();
        shadowOf(Looper.getMainLooper()).idle();
        // Connecting triggers a four-message handshake, and the second of those messages (index 1)
        // carries both URLs.
        assertEquals(Arrays.asList(1, 2, 3, 4), whats(updater.received));
        Bundle urls = updater.received.get(1).getData();
        assertEquals(CONFIG, urls.getString("OTA_CONFIG_URL"));
        assertEquals(PACKAGE, urls.getString("OTA_PACKAGE_URL"));

        // send takes the what code, a status string and a number.
        updater.send(7, "DOWNLOADING", 40);
        updater.send(7, "VERIFYING", 60);
        updater.send(6, "UPDATED", 52);
        shadowOf(Looper.getMainLooper()).idle();
        // The VERIFYING 60 update does not appear among the handler replies; it is checked below
        // as a broadcast instead.
        assertEquals(Arrays.asList("10: READY", "31: progress update: Progress: 40",
                "31: Status update: Progress: 52/status: UPDATED"), replies);
        // Index 1 is the second broadcast, the one raised for the VERIFYING update.
        Intent progress = shadowOf(app).getBroadcastIntents().get(1);
        assertEquals(OTAUtils.ACTION_OTA_PROGRESS, progress.getAction());
        assertEquals("VERIFYING 60", progress.getStringExtra("status") + " " + progress.getIntExtra("progress", 0));
        // Code 52 asks for a reboot: the client unregisters (5) with REBOOT_AND_UPDATE and unbinds.
        Message unregister = updater.received.get(4);
        assertEquals(5, unregister.what);
        assertTrue(unregister.getData().getBoolean(OTAUtils.REBOOT_AND_UPDATE));

        replies.clear();
        // Empty URLs and a null handler still produce the CONFIG URL and replies in the list, so
        // the instance keeps its earlier settings. Indexes 0 to 4 hold the first session, and the
        // new handshake fills 5 to 8, which puts its URL message at 6.
        OTAUtils.getInstance(app, "", "", null).startOtaService();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CONFIG, updater.received.get(6).getData().getString("OTA_CONFIG_URL"));
        updater.send(9, "FAILED", 7);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList("10: READY", "35: Error Status: FAILED/status code: 7"), replies);
        Message last = updater.received.get(updater.received.size() - 1);
        assertEquals(5, last.what);
        // After a failure, the unregister message carries no reboot flag.
        assertFalse(last.getData().containsKey(OTAUtils.REBOOT_AND_UPDATE));

        // The updater died before the client heard of it: unbinding still releases the binding.
        OTAUtils utils = OTAUtils.getInstance(app, CONFIG, PACKAGE, handler);
        utils.startOtaService();
        shadowOf(Looper.getMainLooper()).idle();
        // The static messenger is swapped for a binder that throws DeadObjectException on every
        // transaction, so any send made while unbinding fails.
        ReflectionHelpers.setStaticField(OTAUtils.class, "serviceMessenger", new Messenger(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                throw new DeadObjectException();
            }
        }));
        int unbound = shadowOf(app).getUnboundServiceConnections().size();
        utils.unbindOtaService(app);
        // The count still grows by exactly one, so the connection is released even though the send
        // failed.
        assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
    }

    /**
     * Reduces the recorded messages to their what codes, in the order they were sent.
     */
    private static List<Integer> whats(List<Message> messages) {
        return messages.stream().map(m -> m.what).collect(Collectors.toList());
    }
}
