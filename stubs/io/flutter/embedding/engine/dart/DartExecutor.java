// Stand-in for the Flutter engine (the host program, served by no registry here): it runs no Dart
// code, but routes messages in-process between the platform side (this messenger) and a Dart side
// that code can hold (getDartSide()). A message to a channel with no handler answers null, which a
// MethodChannel reads as notImplemented.
package io.flutter.embedding.engine.dart;

import io.flutter.plugin.common.BinaryMessenger;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DartExecutor implements BinaryMessenger {
    private final Map<String, BinaryMessageHandler> platformHandlers = new ConcurrentHashMap<>();
    private final Map<String, BinaryMessageHandler> dartHandlers = new ConcurrentHashMap<>();
    private final BinaryMessenger dartSide = new BinaryMessenger() {
        @Override
        public void send(String channel, Object message, BinaryReply callback) {
            deliver(platformHandlers, channel, message, callback);
        }

        @Override
        public void setMessageHandler(String channel, BinaryMessageHandler handler) {
            register(dartHandlers, channel, handler);
        }
    };

    public BinaryMessenger getBinaryMessenger() {
        return this;
    }

    public BinaryMessenger getDartSide() {
        return dartSide;
    }

    @Override
    public void send(String channel, Object message, BinaryReply callback) {
        deliver(dartHandlers, channel, message, callback);
    }

    @Override
    public void setMessageHandler(String channel, BinaryMessageHandler handler) {
        register(platformHandlers, channel, handler);
    }

    private static void register(Map<String, BinaryMessageHandler> handlers, String channel,
            BinaryMessageHandler handler) {
        if (handler == null) {
            handlers.remove(channel);
        } else {
            handlers.put(channel, handler);
        }
    }

    private static void deliver(Map<String, BinaryMessageHandler> handlers, String channel,
            Object message, BinaryReply callback) {
        BinaryReply reply = callback != null ? callback : r -> { };
        BinaryMessageHandler handler = handlers.get(channel);
        if (handler == null) {
            reply.reply(null);
        } else {
            handler.onMessage(message, reply);
        }
    }
}
