// Stand-in for the Flutter embedding (the host program, served by no registry here). The same
// class serves the platform side and the Dart side: each end holds its own messenger.
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicBoolean;

public class MethodChannel {

    public interface Result {
        void success(Object result);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void notImplemented();
    }

    public interface MethodCallHandler {
        void onMethodCall(MethodCall call, Result result);
    }

    private final BinaryMessenger messenger;
    private final String name;

    public MethodChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        // No codec is kept: unlike Flutter, no constructor takes one, and messages are not
        // encoded.
        messenger.setMessageHandler(name, handler == null ? null : (message, reply) -> {
            Result result = replyOnce(reply);
            try {
                // The call arrives as the sender's own MethodCall object, not decoded from bytes
                // as in Flutter, so both ends share its arguments.
                handler.onMethodCall((MethodCall) message, result);
            } catch (RuntimeException e) {
                // As the host does: a handler that fails answers an error instead.
                result.error("error", e.getMessage(), null);
            }
        });
    }

    public void invokeMethod(String method, Object arguments) {
        invokeMethod(method, arguments, null);
    }

    public void invokeMethod(String method, Object arguments, Result callback) {
        messenger.send(name, new MethodCall(method, arguments),
                callback == null ? null : reply -> deliver(reply, callback));
    }

    /** Envelopes: {"success", value} or {"error", code, message, details}; null for notImplemented. */
    static void deliver(Object reply, Result callback) {
        Object[] envelope = (Object[]) reply;
        if (envelope == null) {
            callback.notImplemented();
        } else if ("error".equals(envelope[0])) {
            callback.error((String) envelope[1], (String) envelope[2], envelope[3]);
        } else {
            callback.success(envelope[1]);
        }
    }

    private static Result replyOnce(BinaryMessenger.BinaryReply reply) {
        AtomicBoolean done = new AtomicBoolean();
        return new Result() {
            @Override
            public void success(Object result) {
                send(new Object[] {"success", result});
            }

            @Override
            public void error(String errorCode, String errorMessage, Object errorDetails) {
                send(new Object[] {"error", errorCode, errorMessage, errorDetails});
            }

            @Override
            public void notImplemented() {
                send(null);
            }

            private void send(Object[] envelope) {
                if (done.getAndSet(true)) {
                    throw new IllegalStateException("Reply already submitted");
                }
                reply.reply(envelope);
            }
        };
    }
}
