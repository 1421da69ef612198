// Stands in for the Flutter embedding: registration of the app's generated plug-ins.
package io.flutter.embedding.engine.plugins.util;

import android.util.Log;
import io.flutter.embedding.engine.FlutterEngine;

/** Finds the app's generated registrant by name, as the Flutter tool names it. */
public final class GeneratedPluginRegister {
    private static final String TAG = "GeneratedPluginRegister";

    private GeneratedPluginRegister() {}

    /** Calls io.flutter.plugins.GeneratedPluginRegistrant.registerWith(engine); logs when that fails. */
    public static void registerGeneratedPlugins(FlutterEngine flutterEngine) {
        try {
            Class.forName("io.flutter.plugins.GeneratedPluginRegistrant")
                    .getDeclaredMethod("registerWith", FlutterEngine.class)
                    .invoke(null, flutterEngine);
        } catch (Exception e) {
            Log.e(TAG, "Could not register the generated plug-ins with " + flutterEngine, e);
        }
    }
}
