// Stands in for the Flutter embedding: a channel of messages in a given codec.
package io.flutter.plugin.common;

/** Sends and receives messages of type T on a named channel, encoded with its codec. */
public final class BasicMessageChannel<T> {
    private final BinaryMessenger messenger;
    private final String name;
    private final MessageCodec<T> codec;
    private final BinaryMessenger.TaskQueue taskQueue;

    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec) {
        this(messenger, name, codec, null);
    }

    /** A channel whose handler runs on taskQueue's thread. */
    public BasicMessageChannel(BinaryMessenger messenger, String name, MessageCodec<T> codec, BinaryMessenger.TaskQueue taskQueue) {
        this.messenger = messenger;
        this.name = name;
        this.codec = codec;
        this.taskQueue = taskQueue;
    }

    /** Sends the message; callback gets the decoded reply (null when the other side has no handler). */
    public void send(T message, Reply<T> callback) {
        // A null callback throws once the reply comes; Flutter's channel accepts null and drops
        // the reply.
        messenger.send(name, codec.encodeMessage(message), reply -> callback.reply(codec.decodeMessage(reply)));
    }

    /** Sets (or, with null, clears) the handler of the messages that arrive. */
    public void setMessageHandler(MessageHandler<T> handler) {
        messenger.setMessageHandler(name, handler == null ? null
                : (message, reply) -> handler.onMessage(codec.decodeMessage(message),
                        answer -> reply.reply(codec.encodeMessage(answer))),
                taskQueue);
    }

    /** Handles the messages of a channel. */
    public interface MessageHandler<T> {
        void onMessage(T message, Reply<T> reply);
    }

    /** Receives a reply. */
    public interface Reply<T> {
        void reply(T reply);
    }
}
