// Stand-in for androidx.browser's CustomTabsServiceConnection (androidx is not served by the registry): the base of AppAuth's service connection.
package androidx.browser.customtabs;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

/**
 * A ServiceConnection that hands its subclass a CustomTabsClient once the browser's service is
 * bound. Subclasses implement onCustomTabsServiceConnected and onServiceDisconnected.
 */
public abstract class CustomTabsServiceConnection implements ServiceConnection {

    public abstract void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient client);

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is ignored here, whereas androidx wraps it so that the client can reach the
        // browser's service.
        onCustomTabsServiceConnected(name, new CustomTabsClient());
    }
}
