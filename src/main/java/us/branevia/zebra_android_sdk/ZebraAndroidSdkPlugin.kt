package us.branevia.zebra_android_sdk

import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.embedding.engine.plugins.activity.ActivityAware
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding

/**
 * Flutter plugin entry point.
 *
 * Wiring stays minimal: on attach we instantiate the Dart API (for events)
 * and the [Bridge] (which implements the Host API), then bind the Host to
 * the engine's messenger. On detach we unbind. The current activity is
 * handed to the [Bridge] through [ActivityAware].
 */
class ZebraAndroidSdkPlugin : FlutterPlugin, ActivityAware {
  /**
   * Null before the engine attaches and after it detaches; every activity callback goes through
   * the safe call.
   */
  private var bridge: Bridge? = null

  override fun onAttachedToEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    val flutterApi = ZebraScannerFlutterApi(binding.binaryMessenger)
    val bridge = Bridge(binding.applicationContext, flutterApi)
    ZebraScannerHostApi.Companion.setUp(binding.binaryMessenger, bridge)
    this.bridge = bridge
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    // Unbind first so no further Dart calls reach the bridge while it is being torn down.
    ZebraScannerHostApi.Companion.setUp(binding.binaryMessenger, null)
    bridge?.teardown()
    bridge = null
  }

  override fun onAttachedToActivity(binding: ActivityPluginBinding) {
    bridge?.setActivity(binding.activity)
  }

  override fun onReattachedToActivityForConfigChanges(binding: ActivityPluginBinding) {
    bridge?.setActivity(binding.activity)
  }

  /**
   * The activity is cleared during a configuration change so the bridge holds no stale one; the
   * reattach callback supplies the new instance.
   */
  override fun onDetachedFromActivityForConfigChanges() {
    bridge?.setActivity(null)
  }

  override fun onDetachedFromActivity() {
    bridge?.setActivity(null)
  }
}
