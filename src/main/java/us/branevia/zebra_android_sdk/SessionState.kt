package us.branevia.zebra_android_sdk

/**
 * Wire enum for a scanner's session state.
 */
enum class SessionState(val raw: Int) {
  AVAILABLE(0), ACTIVE(1);

  companion object {
    /**
     * Returns null for any raw value other than 0 or 1.
     */
    fun ofRaw(raw: Int): SessionState? {
      for (e in values()) {
        if (e.raw == raw) return e
      }
      return null
    }
  }
}
