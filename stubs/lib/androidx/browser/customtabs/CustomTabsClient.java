// Stand-in for androidx.browser's CustomTabsClient (androidx is not served by the registry): the members AppAuth's CustomTabManager calls.
package androidx.browser.customtabs;

import android.content.Context;
import android.content.Intent;

/**
 * The connection to a browser's custom tabs service. The service is bound for real; the stand-in
 * speaks none of the service's protocol, so it warms nothing up and opens no session.
 */
public class CustomTabsClient {

    CustomTabsClient() {
    }

    /**
     * Binds the custom tabs service of the browser package; the connection hears when it is up.
     * Returns false when the service can't be bound.
     */
    public static boolean bindCustomTabsService(Context context, String packageName,
                                                CustomTabsServiceConnection connection) {
        Intent intent = new Intent("android.support.customtabs.action.CustomTabsService");
        intent.setPackage(packageName);
        // Binds with BIND_AUTO_CREATE alone, whereas androidx's bindCustomTabsService also passes
        // BIND_WAIVE_PRIORITY.
        return context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Asks the browser to start up in the background; false: not done.
     */
    public boolean warmup(long flags) {
        return false;
    }

    /**
     * A new session with the browser, or null when none is opened (always, here).
     */
    public CustomTabsSession newSession(CustomTabsCallback callback) {
        return null;
    }
}
