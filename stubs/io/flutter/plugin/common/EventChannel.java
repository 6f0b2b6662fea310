// Stand-in for the Flutter embedding (the host program, served by no registry here). The platform
// side sets a StreamHandler; the Dart side listens with listen() and cancel().
package io.flutter.plugin.common;

import java.util.concurrent.atomic.AtomicReference;

public final class EventChannel {

    public interface StreamHandler {
        void onListen(Object arguments, EventSink events);

        void onCancel(Object arguments);
    }

    public interface EventSink {
        void success(Object event);

        void error(String errorCode, String errorMessage, Object errorDetails);

        void endOfStream();
    }

    private final BinaryMessenger messenger;
    private final String name;

    public EventChannel(BinaryMessenger messenger, String name) {
        this.messenger = messenger;
        this.name = name;
    }

    public void setStreamHandler(StreamHandler handler) {
        if (handler == null) {
            messenger.setMessageHandler(name, null);
            return;
        }
        AtomicReference<EventSink> active = new AtomicReference<>();
        new MethodChannel(messenger, name).setMethodCallHandler((call, result) -> {
            if ("listen".equals(call.method)) {
                EventSink sink = new EventSink() {
                    @Override
                    public void success(Object event) {
                        emit(this, new Object[] {"success", event});
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        emit(this, new Object[] {"error", errorCode, errorMessage, errorDetails});
                    }

                    @Override
                    public void endOfStream() {
                        emit(this, null);
                    }

                    // Unlike Flutter's sink, this one still sends after endOfStream, for as long
                    // as it stays the active sink.
                    private void emit(EventSink sink, Object[] envelope) {
                        if (active.get() == sink) {
                            messenger.send(name, envelope, null);
                        }
                    }
                };
                // A new listen ends the stream that is still going, as the host does.
                if (active.getAndSet(sink) != null) {
                    // Flutter logs a failing onCancel and goes on; here the exception ends the
                    // call with an error before onListen runs.
                    handler.onCancel(null);
                }
                // A failing onListen leaves this sink active, whereas Flutter clears it before
                // answering the error.
                handler.onListen(call.arguments, sink);
                result.success(null);
            } else if ("cancel".equals(call.method)) {
                if (active.getAndSet(null) == null) {
                    result.error("error", "No active stream to cancel", null);
                    return;
                }
                handler.onCancel(call.arguments);
                result.success(null);
            } else {
                result.notImplemented();
            }
        });
    }

    /** Dart side: receives the stream's events in {@code events} and starts it. */
    public void listen(Object arguments, EventSink events) {
        // Flutter's Java EventChannel has no listen or cancel; these two methods are the stub's
        // own Dart side.
        messenger.setMessageHandler(name, (message, reply) -> {
            if (message == null) {
                events.endOfStream();
            } else {
                MethodChannel.deliver(message, new MethodChannel.Result() {
                    @Override
                    public void success(Object event) {
                        events.success(event);
                    }

                    @Override
                    public void error(String errorCode, String errorMessage, Object errorDetails) {
                        events.error(errorCode, errorMessage, errorDetails);
                    }

                    @Override
                    public void notImplemented() {
                    }
                });
            }
            reply.reply(null);
        });
        new MethodChannel(messenger, name).invokeMethod("listen", arguments);
    }

    /** Dart side: ends the stream. */
    public void cancel(Object arguments) {
        messenger.setMessageHandler(name, null);
        new MethodChannel(messenger, name).invokeMethod("cancel", arguments);
    }
}
