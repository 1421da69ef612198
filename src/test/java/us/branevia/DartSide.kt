/*
 * The handlers the plug-in calls for its Flutter API events go into a shared list. The calls the
 * tests make go through the Pigeon codec or a method channel codec. Both kinds of call share one
 * send path, which blocks until the reply arrives.
 */
package us.branevia

import android.os.Looper
import com.cybetra.sdk.MainLooper
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.StandardMethodCodec
import java.nio.ByteBuffer
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import org.robolectric.Shadows.shadowOf
import us.branevia.zebra_android_sdk.ZebraScannerHostApi

/**
 * Plays Dart over an engine's messenger, as the host's part: calls the platform's channels, waiting
 * while the main looper runs, and records each event the plug-in sends to Dart.
 */
class DartSide(engine: FlutterEngine) {
  /**
   * This is the messenger end Dart would own, so a message sent here reaches the plug-in's
   * handlers.
   */
  private val dart = engine.dartExecutor.dartSide
  /**
   * Using the plug-in's own codec makes encoded messages and replies match what the plug-in
   * expects.
   */
  private val codec = ZebraScannerHostApi.codec

  /** Events the plug-in sent, as (method, arguments), in arrival order. */
  val events: MutableList<Pair<String, List<Any?>>> = CopyOnWriteArrayList()

  init {
    for (event in EVENTS) {
      // Each event has its own channel, named FLUTTER_API followed by "." and the event name.
      dart.setMessageHandler("$FLUTTER_API.$event") { message, reply ->
        events.add(event to codec.decodeMessage(message) as List<Any?>)
        // The reply [null] is the success envelope for a void call, so the plug-in's send
        // completes.
        reply.reply(codec.encodeMessage(listOf(null)))
      }
    }
  }

  /** Calls a Pigeon host method; the reply is `[result]` or the error triple `[code, message, details]`. */
  fun pigeon(method: String, vararg args: Any?): List<Any?> =
    codec.decodeMessage(send("$HOST_API.$method", codec.encodeMessage(args.toList()))) as List<Any?>

  /** Calls a method channel; an error reply throws FlutterException, notImplemented answers NOT_IMPLEMENTED. */
  fun method(channel: String, name: String, args: Map<String, Any?>? = null): Any? {
    val reply = send(channel, StandardMethodCodec.INSTANCE.encodeMethodCall(MethodCall(name, args)))
    // A method channel signals notImplemented with an empty reply, which arrives here as null.
    return if (reply == null) NOT_IMPLEMENTED else StandardMethodCodec.INSTANCE.decodeEnvelope(reply)
  }

  /** Runs the main looper for about 100 ms so that events posted to it reach Dart. */
  fun settle() {
    // The 20 rounds of idle and a 5 ms sleep make up the 100 ms. Repeating them lets work posted
    // from other threads during a sleep run on the next idle.
    repeat(20) {
      shadowOf(Looper.getMainLooper()).idle()
      Thread.sleep(5)
    }
  }

  fun eventsOf(method: String): List<List<Any?>> = events.filter { it.first == method }.map { it.second }

  private fun send(channel: String, message: ByteBuffer): ByteBuffer? {
    val latch = CountDownLatch(1)
    // The reply callback stores the answer before it counts down the latch, so the answer is set
    // once the wait ends.
    var answer: ByteBuffer? = null
    dart.send(channel, message) { answer = it; latch.countDown() }
    MainLooper.await { latch.count == 0L }
    return answer
  }

  companion object {
    const val HOST_API = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi"
    const val FLUTTER_API = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi"
    /**
     * A fresh object is compared by identity, so it cannot clash with any decoded result, null
     * included.
     */
    val NOT_IMPLEMENTED = Any()
    /**
     * A handler is registered for each of these names only; an event outside this list has no
     * handler and is not recorded.
     */
    private val EVENTS = listOf(
      "onScannerAppeared", "onScannerDisappeared", "onSessionEstablished", "onSessionTerminated", "onBarcode",
      "onImage", "onVideo", "onBinaryData", "onAuxScannerAppeared", "onFirmwareUpdate",
    )
  }
}
