/*
 * Holds one scanner's identity, connection type and session flags, and converts them to and from a
 * positional list for messaging.
 */
package us.branevia.zebra_android_sdk

/**
 * Wire type for an SDK scanner.
 */
data class ScannerInfoMsg(
    val scannerId: Long,
    val name: String,
    val modelNumber: String? = null,
    val serialNumber: String? = null,
    val connectionType: ConnectionType,
    val isActive: Boolean,
    val isAutoReconnectEnabled: Boolean
)
{
  /**
   * The order of fields here defines the list layout that fromList reads by index, so both must
   * change together.
   */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      scannerId,
      name,
      modelNumber,
      serialNumber,
      connectionType,
      isActive,
      isAutoReconnectEnabled,
    )
  }

  companion object {
    /**
     * Values are cast by position with no size or type checks, so a short list or a wrong element
     * type throws.
     */
    fun fromList(pigeonVar_list: List<Any?>): ScannerInfoMsg {
      val scannerId = pigeonVar_list[0] as Long
      val name = pigeonVar_list[1] as String
      val modelNumber = pigeonVar_list[2] as String?
      val serialNumber = pigeonVar_list[3] as String?
      val connectionType = pigeonVar_list[4] as ConnectionType
      val isActive = pigeonVar_list[5] as Boolean
      val isAutoReconnectEnabled = pigeonVar_list[6] as Boolean
      return ScannerInfoMsg(scannerId, name, modelNumber, serialNumber, connectionType, isActive, isAutoReconnectEnabled)
    }
  }
}
