/*
 * Carries one barcode scan across the Flutter channel as a four-element list, so toList and
 * fromList must keep the same positions.
 */
package us.branevia.zebra_android_sdk

/**
 * Wire type for one scanned barcode.
 */
data class BarcodeEventMsg(
    val fromScannerId: Long,
    val data: ByteArray,
    val type: Long,
    val timestamp: Long
)
{
  /** List order is the wire order that fromList reads. */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      fromScannerId,
      data,
      type,
      timestamp,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): BarcodeEventMsg {
      // A list shorter than four, or a null or wrongly typed element, throws here rather than
      // giving a partial message.
      val fromScannerId = pigeonVar_list[0] as Long
      val data = pigeonVar_list[1] as ByteArray
      val type = pigeonVar_list[2] as Long
      val timestamp = pigeonVar_list[3] as Long
      return BarcodeEventMsg(fromScannerId, data, type, timestamp)
    }
  }
}
