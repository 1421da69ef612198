// Stand-in for the secure app's EloAPIService (com.brivetor.secure/.EloAPIService): answers the SDK's offline token verification.
package com.brivetor.secure.standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

/**
 * The SDK starts this service with VERIFY_OFFLINE_TOKEN (extras TOKEN, PACKAGE_NAME); Robolectric
 * only records the start, so the host's part calls {@link #answer} to deliver it. The device accepts
 * an offline token it issued for the asking package ({@link #offlineToken}) and replies with the
 * VERIFY_OFFLINE_TOKEN_RESPONSE broadcast to that package, extra VALID_TOKEN.
 */
public final class EloAPIService {
    /** The marker of an offline token: OFFLINE_TOKEN_MAGIC in the SDK's sdk.properties. */
    private static final String MAGIC = "offline-token:";

    private EloAPIService() {
    }

    /** An offline token that the device accepts from the package. */
    public static String offlineToken(String packageName) {
        return MAGIC + packageName;
    }

    /**
     * Takes the services the app started so far, answers each verification request among them with
     * its reply broadcast, and returns how many it answered.
     */
    public static int answer(Application app) {
        int answered = 0;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if ("com.brivetor.secure.action.VERIFY_OFFLINE_TOKEN".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("PACKAGE_NAME");
                boolean valid = packageName != null && offlineToken(packageName).equals(intent.getStringExtra("TOKEN"));
                SecureAppStandIn.broadcast(app, new Intent("com.brivetor.secure.action.VERIFY_OFFLINE_TOKEN_RESPONSE")
                        .setPackage(packageName).putExtra("VALID_TOKEN", valid));
                answered++;
            }
        }
        return answered;
    }
}
