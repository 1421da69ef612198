// Stands in for the Flutter embedding: a codec between messages and their bytes.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Turns messages of type T into bytes and back. */
public interface MessageCodec<T> {
    /** The message's bytes, before the returned buffer's position; null for a null message. */
    ByteBuffer encodeMessage(T message);

    /** The message read from the buffer's position on; null for a null buffer. */
    T decodeMessage(ByteBuffer message);
}
