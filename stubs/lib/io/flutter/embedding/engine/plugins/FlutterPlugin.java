// Stands in for the Flutter embedding: a plug-in that the engine attaches.
package io.flutter.embedding.engine.plugins;

import android.content.Context;
import io.flutter.plugin.common.BinaryMessenger;

/** A plug-in: attached to an engine when added to it, detached when the engine is destroyed. */
public interface FlutterPlugin {
    void onAttachedToEngine(FlutterPluginBinding binding);

    void onDetachedFromEngine(FlutterPluginBinding binding);

    /** What the engine gives its plug-ins. */
    class FlutterPluginBinding {
        private final Context applicationContext;
        private final BinaryMessenger binaryMessenger;

        /**
         * Holds only the context and messenger; Flutter's binding also gives the engine, texture
         * registry, platform-view registry and assets.
         */
        public FlutterPluginBinding(Context applicationContext, BinaryMessenger binaryMessenger) {
            this.applicationContext = applicationContext;
            this.binaryMessenger = binaryMessenger;
        }

        public Context getApplicationContext() {
            return applicationContext;
        }

        /** The platform side of the engine's messenger. */
        public BinaryMessenger getBinaryMessenger() {
            return binaryMessenger;
        }
    }
}
