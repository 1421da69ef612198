// Stands in for the Flutter embedding: a plug-in that gets the engine's activity.
package io.flutter.embedding.engine.plugins.activity;

/** A plug-in told when the engine's activity is attached and detached. */
public interface ActivityAware {
    void onAttachedToActivity(ActivityPluginBinding binding);

    void onDetachedFromActivityForConfigChanges();

    void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding);

    void onDetachedFromActivity();
}
