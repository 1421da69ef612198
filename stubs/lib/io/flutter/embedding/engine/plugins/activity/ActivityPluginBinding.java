// Stands in for the Flutter embedding: what ActivityAware plug-ins get.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** The activity attached to the engine. */
public interface ActivityPluginBinding {
    /**
     * Flutter's binding also registers activity-result and permission listeners.
     */
    Activity getActivity();
}
