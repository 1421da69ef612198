/*
 * Carries a command's SdkResult and optional output XML across the Flutter channel as a
 * two-element list, which fromList reads back by position.
 */
package us.branevia.zebra_android_sdk

/**
 * Wire type for the result of a scanner command and its output XML.
 */
data class CommandResultMsg(
    val result: SdkResult,
    val outXml: String? = null
)
{
  /** List order is the wire order that fromList reads. */
  fun toList(): List<Any?> {
    return listOf<Any?>(
      result,
      outXml,
    )
  }

  companion object {
    fun fromList(pigeonVar_list: List<Any?>): CommandResultMsg {
      val result = pigeonVar_list[0] as SdkResult
      // The nullable cast lets missing XML come back as null, while a null result fails the cast
      // above.
      val outXml = pigeonVar_list[1] as String?
      return CommandResultMsg(result, outXml)
    }
  }
}
