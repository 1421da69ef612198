/*
 * Numbers the scanner connection kinds so the codec can send each one as its raw Int.
 */
package us.branevia.zebra_android_sdk

/**
 * Wire enum for how a scanner is connected; UNKNOWN stands for a scanner the SDK gave no type for.
 */
enum class ConnectionType(val raw: Int) {
  USB_SNAPI(0), USB_CDC(1), BT_NORMAL(2), BT_LE(3), UNKNOWN(4);

  companion object {
    /**
     * Returns null for any raw value not listed.
     */
    fun ofRaw(raw: Int): ConnectionType? {
      // An unlisted value such as 5 gives null, not UNKNOWN, which is only raw 4.
      for (e in values()) {
        if (e.raw == raw) return e
      }
      return null
    }
  }
}
