/*
 * Numbers the SDK's operational modes so the codec can send each one as its raw Int and read it
 * back with ofRaw.
 */
package us.branevia.zebra_android_sdk

/**
 * Wire enum for the SDK's operational modes (EnumMapping.toSdkMode maps each to the SDK's mode).
 */
enum class OperationalMode(val raw: Int) {
  SNAPI(0), USB_CDC(1), BT_NORMAL(2), BT_LE(3);

  companion object {
    /**
     * Returns null for any raw value not listed.
     */
    fun ofRaw(raw: Int): OperationalMode? {
      for (e in values()) {
        if (e.raw == raw) return e
      }
      return null
    }
  }
}
