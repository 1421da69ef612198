// Stand-in for the device's secure app (com.brivetor.secure): registers its bound services with Robolectric and keeps their settings.
package com.brivetor.secure.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.shadows.ShadowApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The host's part registers the device app before the SDK binds: {@link #install} answers every
 * bind with the service's binder (the token is accepted), {@link #refuse} answers with the null
 * binder (the token is refused). Robolectric picks the binder by the bind intent's component, so
 * the choice is made per test, not per token.
 */
public final class SecureAppStandIn {
    /** The device app's package; each service is the component PACKAGE/PACKAGE.Name. */
    private static final String PACKAGE = "com.brivetor.secure";
    private static final String[] SERVICES = {"SystemService", "PeripheralService", "PackageService",
            "InfoService", "MemoryService", "NetworkService", "PaymentService"};

    /** Settings by name (setX/getX share "X"), system properties by key, other calls by method name. */
    private static final Map<String, Object> store = Collections.synchronizedMap(new HashMap<>());
    private static Application app;

    private SecureAppStandIn() {
    }

    /** Registers every service with a fresh store; each bind then connects with its binder. */
    public static void install(Application application) {
        store.clear();
        app = application;
        register(application, "SystemService", new SystemService());
        register(application, "PeripheralService", new PeripheralService());
        register(application, "PackageService", new PackageService());
        register(application, "InfoService", new InfoService());
        register(application, "MemoryService", new MemoryService());
        register(application, "NetworkService", new NetworkService());
        register(application, "PaymentService", new PaymentService());
    }

    /** Registers the null binder for every service: the SDK reads it as a refused access token. */
    public static void refuse(Application application) {
        for (String name : SERVICES) {
            register(application, name, null);
        }
    }

    /** The device's state: tests read what the SDK set and put what the device should report. */
    public static Map<String, Object> store() {
        return store;
    }

    private static void register(Application application, String name, IBinder binder) {
        // As on a device, unbinding (the SDK unbinds a refused service) calls no onServiceDisconnected.
        shadowOf(application).setUnbindServiceCallsOnServiceDisconnected(false);
        ComponentName component = new ComponentName(PACKAGE, PACKAGE + "." + name);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
                new Intent().setComponent(component), component, binder);
    }

    /**
     * Sends the device app's broadcast to the app on its main thread. It comes from another app,
     * so, as on a device, only the receivers registered with RECEIVER_EXPORTED get it.
     */
    static void broadcast(Application application, Intent intent) {
        for (ShadowApplication.Wrapper receiver : shadowOf(application).getRegisteredReceivers()) {
            // Only the action is matched and the intent's package is ignored, so every exported
            // receiver with that action gets it, unlike Android, which delivers a broadcast with a
            // package set only to receivers in that package and also matches the filter's
            // categories and data.
            if ((receiver.flags & Context.RECEIVER_EXPORTED) != 0 && receiver.intentFilter.matchAction(intent.getAction())) {
                // Every receiver runs on the main looper, even one registered with its own
                // scheduler Handler, which Android would run on that Handler's thread.
                new Handler(Looper.getMainLooper()).post(() -> receiver.broadcastReceiver.onReceive(receiver.context, intent));
            }
        }
    }

    /** Keeps a value; true, the plain success of a setter. */
    static boolean put(String name, Object value) {
        store.put(name, value);
        return true;
    }

    /** The kept value, or the default when nothing was set. */
    @SuppressWarnings("unchecked")
    static <T> T get(String name, T defaultValue) {
        Object value = store.get(name);
        return value != null ? (T) value : defaultValue;
    }

    /** Whether the host's package manager knows the package (Robolectric's installed packages). */
    static boolean installed(String packageName) {
        try {
            app.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return false;
        }
    }
}
