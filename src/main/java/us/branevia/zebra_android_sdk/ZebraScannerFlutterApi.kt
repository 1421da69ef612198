/*
 * Sends scanner events from the native side to Dart, one BasicMessageChannel call per event. Each
 * method builds a channel name from a fixed prefix, the event name and the optional suffix, then
 * sends its arguments as a positional list through the shared codec. It reads the reply the same
 * way every time: a list with more than one element is an error, any other list is success, and a
 * non-list reply is a connection failure. The only state is the messenger and the suffix, so calls
 * can be made in any order.
 */
package us.branevia.zebra_android_sdk

import io.flutter.plugin.common.BasicMessageChannel
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MessageCodec

@Suppress("UNCHECKED_CAST")
class ZebraScannerFlutterApi(private val binaryMessenger: BinaryMessenger, private val messageChannelSuffix: String = "") {
  companion object {
    /** The codec used by ZebraScannerFlutterApi. */
    val codec: MessageCodec<Any?> by lazy {
      MessagesPigeonCodec()
    }
  }
    /**
     * Sends one ScannerInfoMsg and reports the outcome through callback once, when Dart replies.
     */
    fun onScannerAppeared(infoArg: ScannerInfoMsg, callback: (Result<Unit>) -> Unit)
{
      // For example, with suffix "a" this gives
      // "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onScannerAppeared.a".
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onScannerAppeared${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      // A new channel object is made per call; routing depends only on the name, so nothing has to
      // be kept between calls.
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(infoArg)) {
        if (it is List<*>) {
          // A reply longer than one element is taken as [code, message, details]; element 2 must
          // be a String or null, or the cast throws inside the reply handler.
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            // An empty or one-element list counts as success; its contents are ignored.
            callback(Result.success(Unit))
          }
        } else {
          // Any non-list reply, including the null Flutter gives when no Dart handler is
          // registered on this name, becomes a connection error naming the channel.
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * Only the scanner id is sent here, not a full ScannerInfoMsg, so Dart must match it to a
     * scanner it has already seen.
     */
    fun onScannerDisappeared(scannerIdArg: Long, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onScannerDisappeared${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(scannerIdArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * Same payload shape as onScannerAppeared but on its own channel name, so Dart can tell the
     * two events apart.
     */
    fun onSessionEstablished(infoArg: ScannerInfoMsg, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onSessionEstablished${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(infoArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * Like onScannerDisappeared, this carries only the id of the scanner whose session ended.
     */
    fun onSessionTerminated(scannerIdArg: Long, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onSessionTerminated${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(scannerIdArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * The whole BarcodeEventMsg goes as the single list element.
     */
    fun onBarcode(eventArg: BarcodeEventMsg, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onBarcode${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(eventArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * The list order [scannerId, imageData] is positional, so Dart must read the id at index 0 and
     * the bytes at index 1.
     */
    fun onImage(scannerIdArg: Long, imageDataArg: ByteArray, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onImage${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(scannerIdArg, imageDataArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * Video frames use the same two-element layout as onImage but a separate channel.
     */
    fun onVideo(scannerIdArg: Long, videoFrameArg: ByteArray, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onVideo${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(scannerIdArg, videoFrameArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * Same [id, bytes] layout as onImage and onVideo.
     */
    fun onBinaryData(scannerIdArg: Long, binaryDataArg: ByteArray, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onBinaryData${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(scannerIdArg, binaryDataArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * The topology scanner is sent first and the auxiliary scanner second; swapping them on either
     * side would mix them up.
     */
    fun onAuxScannerAppeared(topologyArg: ScannerInfoMsg, auxScannerArg: ScannerInfoMsg, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onAuxScannerAppeared${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      channel.send(listOf(topologyArg, auxScannerArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
    /**
     * The event type is sent as a raw Long, and message may be null.
     */
    fun onFirmwareUpdate(scannerIdArg: Long, eventTypeRawArg: Long, progressPercentArg: Long, messageArg: String?, callback: (Result<Unit>) -> Unit)
{
      val channelName = "dev.flutter.pigeon.zebra_android_sdk.ZebraScannerFlutterApi.onFirmwareUpdate${if (messageChannelSuffix.isNotEmpty()) ".$messageChannelSuffix" else ""}"
      val channel = BasicMessageChannel<Any?>(binaryMessenger, channelName, codec)
      // A null message stays in the list at index 3, so Dart always receives four elements.
      channel.send(listOf(scannerIdArg, eventTypeRawArg, progressPercentArg, messageArg)) {
        if (it is List<*>) {
          if (it.size > 1) {
            callback(Result.failure(ZebraScannerPigeonError(it[0] as String, it[1] as String, it[2] as String?)));
          } else {
            callback(Result.success(Unit))
          }
        } else {
          callback(Result.failure(createConnectionError(channelName)))
        } 
      }
  }
}
