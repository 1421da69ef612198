// Stands in for the Flutter embedding: the engine's messenger, in process, with a second side that plays Dart.
package io.flutter.embedding.engine.dart;

import android.util.Log;
import io.flutter.plugin.common.BinaryMessenger;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Joins two messengers: the platform's ({@link #getBinaryMessenger()}) and Dart's
 * ({@link #getDartSide()}). A message sent on one side reaches the other side's handler of that
 * channel, and the handler's reply reaches the sender's callback; with no handler, the reply is null.
 */
public class DartExecutor {
    private static final String TAG = "DartExecutor";
    private final Side platform = new Side();
    private final Side dart = new Side();

    public DartExecutor() {
        platform.peer = dart;
        dart.peer = platform;
    }

    /** The platform's messenger: the app's channels and plug-ins register and send here. */
    public BinaryMessenger getBinaryMessenger() {
        return platform;
    }

    /** Dart's messenger: it sends to the platform's handlers and receives what the platform sends. */
    public BinaryMessenger getDartSide() {
        return dart;
    }

    /** A handler and the queue it runs on (null: the sender's thread). */
    private record Registration(BinaryMessenger.BinaryMessageHandler handler, SerialQueue queue) {}

    /** One side's handlers; its sends go to the peer's handlers. */
    private static final class Side implements BinaryMessenger {
        private final Map<String, Registration> handlers = new ConcurrentHashMap<>();
        private Side peer;

        @Override
        public TaskQueue makeBackgroundTaskQueue() {
            return new SerialQueue();
        }

        @Override
        public void send(String channel, ByteBuffer message, BinaryReply callback) {
            BinaryReply reply = answer -> callback.reply(copy(answer));
            Registration target = peer.handlers.get(channel);
            if (target == null) {
                // Replied at once on the caller's thread; Flutter's messenger answers a channel
                // with no handler later, not inside send.
                reply.reply(null);
                return;
            }
            ByteBuffer copy = copy(message);
            Runnable delivery = () -> {
                try {
                    target.handler().onMessage(copy, reply);
                } catch (RuntimeException e) {
                    // As the engine does: log the handler's exception and reply with nothing.
                    Log.e(TAG, "Uncaught exception in the handler of " + channel, e);
                    reply.reply(null);
                }
            };
            if (target.queue() == null) {
                // The handler runs inside send on the caller's thread, so the callback may fire
                // before send returns; Flutter runs handlers set without a queue on the main
                // thread and replies asynchronously.
                delivery.run();
            } else {
                target.queue().executor.execute(delivery);
            }
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler, TaskQueue taskQueue) {
            if (handler == null) {
                handlers.remove(channel);
            } else {
                // Any other TaskQueue implementation throws ClassCastException here; Flutter's
                // messenger rejects a queue it did not make with IllegalArgumentException.
                handlers.put(channel, new Registration(handler, (SerialQueue) taskQueue));
            }
        }
    }

    /** At most one background thread, taking the queue's tasks in order; it ends when idle. */
    private static final class SerialQueue implements BinaryMessenger.TaskQueue {
        private final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 1, TimeUnit.SECONDS,
                new LinkedBlockingQueue<>(), r -> {
                    Thread thread = new Thread(r, "flutter-task-queue");
                    thread.setDaemon(true);
                    return thread;
                });

        SerialQueue() {
            executor.allowCoreThreadTimeOut(true);
        }
    }

    /**
     * A fresh buffer at position 0 holding the message's bytes: those before its position, as
     * Flutter's codecs leave a message, or up to its limit when it is at position 0.
     */
    private static ByteBuffer copy(ByteBuffer message) {
        if (message == null) {
            return null;
        }
        ByteBuffer source = message.duplicate();
        source.limit(source.position() > 0 ? source.position() : source.limit());
        source.position(0);
        ByteBuffer copy = ByteBuffer.allocateDirect(source.remaining());
        copy.put(source);
        copy.flip();
        return copy;
    }
}
