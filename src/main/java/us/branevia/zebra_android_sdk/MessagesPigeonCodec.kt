/*
 * Extends Flutter's StandardMessageCodec so the plug-in's enums and message classes can cross the
 * channel. writeValue writes the type byte and then recurses on the raw Int or the field list.
 * readValueOfType turns that byte back into the matching type. Tags 129 to 132 are enums and 133
 * to 135 are messages, and every other value falls through to the standard encoding. The two when
 * blocks must stay in step with each other and with the Dart side's numbering.
 */
package us.branevia.zebra_android_sdk

import io.flutter.plugin.common.StandardMessageCodec
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer

/**
 * Codec of the plug-in's wire types: each enum travels as its raw value and each message class as
 * its toList(), behind its own type byte from 129 up.
 */
@Suppress("UNCHECKED_CAST")
internal open class MessagesPigeonCodec : StandardMessageCodec() {
  override fun readValueOfType(type: Byte, buffer: ByteBuffer): Any? {
    // Enum raw values are read as Number: Dart's Pigeon codec sends every int as 64-bit, while
    // this side writes the Int.
    return when (type) {
      129.toByte() -> {
        // A null payload decodes to null, and so does an unlisted raw value, through ofRaw.
        return (readValue(buffer) as Number?)?.let {
          OperationalMode.ofRaw(it.toInt())
        }
      }
      130.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          ConnectionType.ofRaw(it.toInt())
        }
      }
      131.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          SdkResult.ofRaw(it.toInt())
        }
      }
      132.toByte() -> {
        return (readValue(buffer) as Number?)?.let {
          SessionState.ofRaw(it.toInt())
        }
      }
      133.toByte() -> {
        // The safe cast turns a payload that is not a list into null instead of throwing, but
        // fromList still throws on a list that is too short.
        return (readValue(buffer) as? List<Any?>)?.let {
          ScannerInfoMsg.fromList(it)
        }
      }
      134.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          BarcodeEventMsg.fromList(it)
        }
      }
      135.toByte() -> {
        return (readValue(buffer) as? List<Any?>)?.let {
          CommandResultMsg.fromList(it)
        }
      }
      else -> super.readValueOfType(type, buffer)
    }
  }
  override fun writeValue(stream: ByteArrayOutputStream, value: Any?)   {
    when (value) {
      is OperationalMode -> {
        stream.write(129)
        // writeValue recurses, so the raw Int reaches the superclass branch and is written with
        // the standard int tag.
        writeValue(stream, value.raw)
      }
      is ConnectionType -> {
        stream.write(130)
        writeValue(stream, value.raw)
      }
      is SdkResult -> {
        stream.write(131)
        writeValue(stream, value.raw)
      }
      is SessionState -> {
        stream.write(132)
        writeValue(stream, value.raw)
      }
      is ScannerInfoMsg -> {
        stream.write(133)
        writeValue(stream, value.toList())
      }
      is BarcodeEventMsg -> {
        stream.write(134)
        writeValue(stream, value.toList())
      }
      is CommandResultMsg -> {
        stream.write(135)
        writeValue(stream, value.toList())
      }
      else -> super.writeValue(stream, value)
    }
  }
}
