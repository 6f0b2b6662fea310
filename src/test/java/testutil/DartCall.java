package testutil;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodChannel;

/** The Dart side of a test: calls a platform channel and keeps its reply. */
public final class DartCall implements MethodChannel.Result {
    public boolean replied;
    public Object value;
    public String errorCode;
    public String errorMessage;
    public boolean notImplemented;

    /** Calls the channel, then runs the main looper so that replies posted there arrive. */
    public static DartCall call(FlutterEngine engine, String channel, String method, Object arguments) {
        DartCall reply = new DartCall();
        new MethodChannel(engine.getDartExecutor().getDartSide(), channel)
                .invokeMethod(method, arguments, reply);
        shadowOf(Looper.getMainLooper()).idle();
        return reply;
    }

    @Override
    public void success(Object result) {
        replied = true;
        value = result;
    }

    @Override
    public void error(String code, String message, Object details) {
        replied = true;
        errorCode = code;
        errorMessage = message;
    }

    @Override
    public void notImplemented() {
        replied = true;
        notImplemented = true;
    }
}
