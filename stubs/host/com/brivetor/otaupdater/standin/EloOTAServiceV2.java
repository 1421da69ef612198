// Stand-in for the device's V2 OTA updater (com.brivetor.otaupdaterV2/.EloOTAService): the IEloOTAService binder, its client callbacks and the requests it gets.
package com.brivetor.otaupdater.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.RemoteException;

import com.brivetor.otaupdaterV2.IEloOTACallbacks;
import com.brivetor.otaupdaterV2.IEloOTAService;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The host's part plays the updater's results through {@link #status} and {@link #progress},
 * which reach every registered client callback. applyOTA starts an update: the current status
 * becomes 3 (in progress).
 */
public class EloOTAServiceV2 extends IEloOTAService.Stub {
    /** Requests in order: "checkForOTA configUrl packageUrl", "applyOTA configUrl packageUrl". */
    public final List<String> calls = new CopyOnWriteArrayList<>();
    /** The registered client callbacks. */
    public final List<IEloOTACallbacks> callbacks = new CopyOnWriteArrayList<>();
    private volatile int currentStatus;

    /** Registers a fresh updater for the SDK's bind intent. */
    public static EloOTAServiceV2 install(Application application) {
        EloOTAServiceV2 service = new EloOTAServiceV2();
        ComponentName component = new ComponentName("com.brivetor.otaupdaterV2", "com.brivetor.otaupdaterV2.EloOTAService");
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, service);
        return service;
    }

    @Override public void registerCallback(IEloOTACallbacks callback) { callbacks.add(callback); }
    @Override public void unregisterCallback(IEloOTACallbacks callback) { callbacks.remove(callback); }
    @Override public void checkForOTA(String configUrl, String packageUrl) throws RemoteException { calls.add("checkForOTA " + configUrl + " " + packageUrl); }
    @Override public int getCurrentOTAStatus() { return currentStatus; }

    @Override
    public void applyOTA(String configUrl, String packageUrl) {
        calls.add("applyOTA " + configUrl + " " + packageUrl);
        currentStatus = 3;
    }

    /** Reports a status to the clients. */
    public void status(int status, String msg, String translateClientMsg) throws RemoteException {
        for (IEloOTACallbacks callback : callbacks) {
            callback.onOTAStatus(status, msg, translateClientMsg);
        }
    }

    /** Reports progress to the clients. */
    public void progress(int percent, String description) throws RemoteException {
        for (IEloOTACallbacks callback : callbacks) {
            callback.onOTAProgress(percent, description);
        }
    }
}
