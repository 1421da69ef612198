/*
 * Declares the scanner operations the Dart side may call and binds each one to its own named
 * BasicMessageChannel. For every method, setUp builds a channel from a fixed name and an optional
 * suffix. Its handler reads the positional argument list that the shared codec has already
 * decoded, calls the implementation, and replies with wrapResult or wrapError. Calling setUp again
 * with a null api detaches every handler on the same names.
 */
package us.branevia.zebra_android_sdk

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

/**
 * Handles the calls from Dart. Each method has its own channel; its arguments arrive as a
 * positional list, and it answers a one-element list of its result or an error list.
 */
interface ZebraScannerHostApi {
  /** Starts the SDK in [mode]; a second, different mode is INVALID_PARAMS. */
  fun initialize(mode: OperationalMode)
  /** Closes the SDK; initialize may be called again. */
  fun shutdown()
  /** Turns detection of available scanners on or off. */
  fun enableScannerDetection(enable: Boolean)
  /** The available scanners, auxiliaries included. */
  fun getAvailableScanners(): List<ScannerInfoMsg>
  /** The scanners with a session, auxiliaries included. */
  fun getActiveScanners(): List<ScannerInfoMsg>
  /** Opens a session with the scanner. */
  fun connect(scannerId: Long): SdkResult
  /** Closes the scanner's session. */
  fun disconnect(scannerId: Long): SdkResult
  /** Turns the scanner's automatic session re-establishment on or off. */
  fun setAutoReconnect(scannerId: Long, enable: Boolean): SdkResult
  /** Runs an SDK command by its opcode's raw value. */
  fun executeCommand(opCodeRaw: Long, inXml: String, scannerId: Long): CommandResultMsg
  /** Runs an SSI command by its opcode's raw value. */
  fun executeSsiCommand(opCodeRaw: Long, inXml: String, scannerId: Long): CommandResultMsg
  /** The USB-SNAPI pairing barcode as a PNG. */
  fun getSnapiPairingBarcodePng(width: Long, height: Long): ByteArray

  companion object {
    /** The codec used by ZebraScannerHostApi. */
    val codec: MessageCodec<Any?> by lazy {
      MessagesPigeonCodec()
    }
    /**
     * Sets up an instance of `ZebraScannerHostApi` to handle messages through the `binaryMessenger`;
     * a null [api] clears the handlers. The handlers run on one background queue, off the main
     * thread, since the bridge waits there for work it posts to the main thread.
     */
    @Suppress("UNCHECKED_CAST")
    fun setUp(binaryMessenger: BinaryMessenger, api: ZebraScannerHostApi?, messageChannelSuffix: String = "") {
      // A suffix such as "left" turns the initialize channel into "...initialize.left", so several
      // instances can register side by side; an empty suffix leaves the names unchanged.
      val separatedMessageChannelSuffix = if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""
      // One queue serves all the channels created here, so calls from Dart are handled one at a
      // time, in arrival order, on a background thread.
      val taskQueue = binaryMessenger.makeBackgroundTaskQueue()
      run {
        // This name must match the one the Dart side sends on, or its calls get no handler.
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.initialize$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The codec has already turned tag 129 into an OperationalMode, so the argument list
            // holds the enum itself.
            val modeArg = args[0] as OperationalMode
            // Catching Throwable turns errors as well as exceptions into an error list, instead of
            // letting them reach the messenger's thread.
            val wrapped: List<Any?> = try {
              api.initialize(modeArg)
              // initialize returns nothing, so success is the list [null].
              wrapResult(null)
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            // A reply goes back once per message, and both branches above produce exactly one list
            // for it.
            reply.reply(wrapped)
          }
        } else {
          // With no handler, the messenger answers null, which is the reply createConnectionError
          // describes.
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.shutdown$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          // shutdown takes no arguments, so the incoming message is ignored.
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              api.shutdown()
              wrapResult(null)
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.enableScannerDetection$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Booleans need no custom tag because the standard codec decodes them as Boolean.
            val enableArg = args[0] as Boolean
            val wrapped: List<Any?> = try {
              api.enableScannerDetection(enableArg)
              wrapResult(null)
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.getAvailableScanners$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // The returned list is encoded element by element, with each ScannerInfoMsg under
              // tag 133.
              wrapResult(api.getAvailableScanners())
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.getActiveScanners$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { _, reply ->
            val wrapped: List<Any?> = try {
              // Same shape as getAvailableScanners; only the list returned differs.
              wrapResult(api.getActiveScanners())
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.connect$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // This relies on Dart ints arriving as 64-bit, as the codec notes, so the argument is
            // cast straight to Long.
            val scannerIdArg = args[0] as Long
            val wrapped: List<Any?> = try {
              // The SdkResult goes back under tag 131 with its raw value, so Dart receives the
              // enum rather than a bare number.
              wrapResult(api.connect(scannerIdArg))
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.disconnect$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val scannerIdArg = args[0] as Long
            val wrapped: List<Any?> = try {
              // Mirrors connect, with one Long argument and an SdkResult reply.
              wrapResult(api.disconnect(scannerIdArg))
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.setAutoReconnect$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val scannerIdArg = args[0] as Long
            // Arguments are read by position, scannerId first and then enable, in the same order
            // as the interface parameters.
            val enableArg = args[1] as Boolean
            val wrapped: List<Any?> = try {
              wrapResult(api.setAutoReconnect(scannerIdArg, enableArg))
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.executeCommand$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // The opcode travels as a bare Long, and no range or value check is made before the
            // implementation gets it.
            val opCodeRawArg = args[0] as Long
            val inXmlArg = args[1] as String
            val scannerIdArg = args[2] as Long
            val wrapped: List<Any?> = try {
              // The CommandResultMsg is written under tag 135 as [result, outXml], nested inside
              // the one-element reply list.
              wrapResult(api.executeCommand(opCodeRawArg, inXmlArg, scannerIdArg))
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.executeSsiCommand$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            val opCodeRawArg = args[0] as Long
            val inXmlArg = args[1] as String
            val scannerIdArg = args[2] as Long
            val wrapped: List<Any?> = try {
              // Takes the same path as executeCommand; only the implementation method called
              // differs.
              wrapResult(api.executeSsiCommand(opCodeRawArg, inXmlArg, scannerIdArg))
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
      run {
        val channel = BasicMessageChannel<Any?>(binaryMessenger, "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerHostApi.getSnapiPairingBarcodePng$separatedMessageChannelSuffix", codec, taskQueue)
        if (api != null) {
          channel.setMessageHandler { message, reply ->
            val args = message as List<Any?>
            // Width and height reach the implementation unchecked, so zero or negative sizes are
            // left to it.
            val widthArg = args[0] as Long
            val heightArg = args[1] as Long
            val wrapped: List<Any?> = try {
              // The PNG bytes use the standard codec's byte-array encoding, not a custom tag.
              wrapResult(api.getSnapiPairingBarcodePng(widthArg, heightArg))
            } catch (exception: Throwable) {
              wrapError(exception)
            }
            reply.reply(wrapped)
          }
        } else {
          channel.setMessageHandler(null)
        }
      }
    }
  }
}
