/*
 * Builds the replies the host channels send back. wrapResult wraps a value as a one-element list,
 * and wrapError turns any Throwable into a three-element list. ZebraScannerPigeonError lets an
 * implementation choose the code, message and details that Dart receives.
 */
package us.branevia.zebra_android_sdk

import android.util.Log

/**
 * Error class for passing custom error details to Dart: [code], [message] and [details] travel as
 * the reply's error list.
 */
class ZebraScannerPigeonError (
  val code: String,
  override val message: String? = null,
  val details: Any? = null
) : Throwable()

/** The error reported when a Dart reply is not a list, e.g. the null reply of an unhandled channel. */
internal fun createConnectionError(channelName: String): ZebraScannerPigeonError {
  /**
   * The channel name is put into the message so the failing call can be identified, and details is
   * an empty string rather than null.
   */
  return ZebraScannerPigeonError("channel-error",  "Unable to establish connection on channel: '$channelName'.", "")
}

/** A successful reply: the result as a one-element list. */
internal fun wrapResult(result: Any?): List<Any?> {
  return listOf(result)
}

/**
 * An error reply: [code, message, details] of a [ZebraScannerPigeonError], else the exception's
 * class name, text and cause with stack trace.
 */
internal fun wrapError(exception: Throwable): List<Any?> {
  return if (exception is ZebraScannerPigeonError) {
    listOf(
      exception.code,
      exception.message,
      exception.details
    )
  } else {
    // Any other throwable uses its simple class name as the code; for example, an
    // IllegalStateException gives the code "IllegalStateException".
    listOf(
      exception.javaClass.simpleName,
      exception.toString(),
      "Cause: " + exception.cause + ", Stacktrace: " + Log.getStackTraceString(exception)
    )
  }
}
