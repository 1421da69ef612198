// Stand-in for the device's V1 OTA updater (com.brivetor.otaupdater/.EloOTAService): the Messenger service that answers the client's handshake.
package com.brivetor.otaupdater.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps every message the client sends (a copy, with its data) and the client's reply Messenger
 * from the register message. It answers register (1), metadata (2) and pre-OTA verification (3)
 * with the same code and a STATUS of REGISTERED, VERIFIED and READY; the host's part sends the
 * rest (progress 7, status 6, error 9, complete 8) with {@link #send}.
 */
public class EloOTAServiceV1 extends Handler {
    private static final String[] REPLIES = {null, "REGISTERED", "VERIFIED", "READY"};
    /** Messages from the client, in order. */
    public final List<Message> received = new CopyOnWriteArrayList<>();
    private Messenger client;

    private EloOTAServiceV1() {
        super(Looper.getMainLooper());
    }

    /** Registers a fresh updater for the SDK's bind intent. */
    public static EloOTAServiceV1 install(Application application) {
        EloOTAServiceV1 service = new EloOTAServiceV1();
        ComponentName component = new ComponentName("com.brivetor.otaupdater", "com.brivetor.otaupdater.EloOTAService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, new Messenger(service).getBinder());
        return service;
    }

    @Override
    public void handleMessage(Message msg) {
        received.add(Message.obtain(msg));
        if (msg.replyTo != null) {
            client = msg.replyTo;
        }
        if (msg.what >= 1 && msg.what <= 3) {
            try {
                send(msg.what, REPLIES[msg.what], 0);
            } catch (RemoteException e) {
                client = null;
            }
        }
    }

    /** Sends the client a message with STATUS and DATA, as the updater reports. */
    public void send(int what, String status, int data) throws RemoteException {
        Message message = Message.obtain(null, what);
        Bundle bundle = new Bundle();
        bundle.putString("STATUS", status);
        bundle.putInt("DATA", data);
        message.setData(bundle);
        client.send(message);
    }
}
