// Stands in for the Flutter embedding: the messenger between the platform and Dart.
package io.flutter.plugin.common;

import java.nio.ByteBuffer;

/** Sends byte messages on named channels and hands the messages that arrive to each channel's handler. */
public interface BinaryMessenger {
    /** A serial queue with its own background thread. */
    interface TaskQueue {}

    /** A new serial queue; handlers set with it run on its thread, one message at a time. */
    TaskQueue makeBackgroundTaskQueue();

    /** Sends a message on the channel; callback gets the reply, or null when the other side has no handler. */
    void send(String channel, ByteBuffer message, BinaryReply callback);

    /** Sets (or, with null, clears) the channel's handler; it runs on the sender's thread. */
    default void setMessageHandler(String channel, BinaryMessageHandler handler) {
        // Flutter runs a handler set without a queue on the platform's main thread, not the
        // sender's.
        setMessageHandler(channel, handler, null);
    }

    /** Sets (or, with null, clears) the channel's handler; it runs on taskQueue's thread, or the sender's without one. */
    void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue);

    /** Receives the messages of a channel. */
    interface BinaryMessageHandler {
        void onMessage(ByteBuffer message, BinaryReply reply);
    }

    /** Receives a reply. */
    interface BinaryReply {
        void reply(ByteBuffer reply);
    }
}
