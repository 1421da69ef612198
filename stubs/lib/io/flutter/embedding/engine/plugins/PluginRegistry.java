// Stands in for the Flutter embedding: the engine's plug-ins.
package io.flutter.embedding.engine.plugins;

/** Adds plug-ins to an engine. */
public interface PluginRegistry {
    /** Adds the plug-in and attaches it to the engine (and to the engine's activity, if any). */
    void add(FlutterPlugin plugin);
}
