/*
 * Maps integer result codes to names in both directions: raw gives the number for an entry, and
 * ofRaw finds the entry for a number.
 */
package us.branevia.zebra_android_sdk

/**
 * Wire enum for SDK result codes, plus the plugin's own error codes.
 */
enum class SdkResult(val raw: Int) {
  SUCCESS(0), FAILURE(1), SCANNER_NOT_AVAILABLE(2), SCANNER_NOT_ACTIVE(3), INVALID_PARAMS(4), RESPONSE_TIMEOUT(5), OPCODE_NOT_SUPPORTED(6), SCANNER_ALREADY_ACTIVE(7), FIRMWARE_UPDATE_IN_PROGRESS(8), FIRMWARE_UPDATE_ABORTED(9), SCALE_NOT_PRESENT(10), FIRMWARE_UPDATE_FAILED_LOW_BATTERY(11), FIRMWARE_UPDATE_FAILED_COMMANDS_OUT_OF_SYNC(12), FIRMWARE_UPDATE_FAILED_OVERLAPPING_ADDRESS(13), FIRMWARE_UPDATE_FAILED_LOAD_COUNT_ERROR(14), INVALID_CONFIG_FILE(15), INCOMPATIBLE_CONFIG_FILE(16), BLUETOOTH_ADAPTER_DISABLED(17),
  /**
   * Codes 18 to 20 are the plugin's own errors, and their names match the error strings thrown by
   * PairingBarcodeRenderer.
   */
  ERR_SDK_NOT_INITIALIZED(18), ERR_NO_ACTIVITY(19), ERR_PLUGIN_INTERNAL(20);

  companion object {
    /**
     * Scans every entry in order and returns null for any unlisted value, such as 21 or -1.
     */
    fun ofRaw(raw: Int): SdkResult? {
      for (e in values()) {
        if (e.raw == raw) return e
      }
      return null
    }
  }
}
