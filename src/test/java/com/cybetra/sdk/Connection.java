/*
 * Serves tests as the callback an SDK manager reports binding events to, recording them in two
 * public flags. Its static helpers drive Robolectric's recorded bindings to imitate a device. The
 * helpers act on whichever connection and started-service intent were recorded last, so they must
 * run right after the bind they target and before any other bind.
 */
package com.cybetra.sdk;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;

import com.brivetor.secure.standin.SecureAppStandIn;
import com.cybetra.sdk.systemManager.ServiceConnectionCallback;

import java.util.List;
import java.util.function.Consumer;

/** Records what an SDK manager reports of its binding to the device's secure app. */
public class Connection implements ServiceConnectionCallback {
    /**
     * Set by onServiceConnected and cleared by onServiceDisconnected; it starts false.
     */
    public boolean connected;
    public boolean refused;

    @Override
    public void onServiceConnected() {
        connected = true;
    }

    @Override
    public void onServiceDisconnected() {
        connected = false;
    }

    @Override
    public void onTokenVerifyFailed() {
        refused = true;
    }

    /** Tells the connection that the SDK bound last that the service's process died, as a device does. */
    public static void serviceDied(Application app) {
        // Calls the SDK's own ServiceConnection directly, so the SDK's disconnect handling runs on
        // the test thread.
        lastBound(app).onServiceDisconnected(lastComponent(app));
    }

    /**
     * Binds through bind while the device refuses the token, and answers as a device does, with
     * onNullBinding (Robolectric would call onServiceConnected with a null binder instead). True
     * when the SDK told the caller and released the binding.
     */
    public static boolean refusedOnDevice(Application app, Consumer<Connection> bind) {
        // Must come before the bind so the refusal is already in place when the SDK connects.
        SecureAppStandIn.refuse(app);
        Connection caller = new Connection();
        bind.accept(caller);
        ServiceConnection connection = lastBound(app);
        connection.onNullBinding(lastComponent(app));
        return caller.refused && shadowOf(app).getUnboundServiceConnections().contains(connection);
    }

    private static ServiceConnection lastBound(Application app) {
        List<ServiceConnection> bound = shadowOf(app).getBoundServiceConnections();
        // Throws IndexOutOfBoundsException when nothing has been bound yet, because size() - 1 is
        // then -1.
        return bound.get(bound.size() - 1);
    }

    private static ComponentName lastComponent(Application app) {
        List<Intent> binds = shadowOf(app).getAllStartedServices();
        // Like lastBound, this fails on an empty record, and it reads the component from the most
        // recent entry.
        return binds.get(binds.size() - 1).getComponent();
    }
}
