/*
 * Answers method calls for MainActivity, one instance per channel. The kind given at construction
 * gates which method names are answered, and any other name or kind gets notImplemented. The
 * brightness methods share MainActivity's brightness field: setBrightness writes it and
 * getBrightness reads it back, so the value last set is reported instead of the system's.
 */
package unnamed;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;
import android.view.WindowManager;

import com.github.gzuliyujiang.oaid.DeviceIdentifier;
import com.talmevio.game.MainActivity;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

/** Serves MainActivity's channels; the kind picks the channel: 0 oaid, 1 brightness, 2 dialer. */
public final class ActivityCallHandler implements MethodChannel.MethodCallHandler {

    private final MainActivity activity;

    private final int kind;

    public ActivityCallHandler(MainActivity activity, int kind) {
        this.activity = activity;
        this.kind = kind;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        if (kind == 0 && "getOaid".equals(call.method)) {
            String oaid = DeviceIdentifier.getOAID(activity);
            // A null identifier is sent back as an empty string, so this reply is always a String.
            result.success(oaid != null ? oaid : "");
        } else if (kind == 1 && "setBrightness".equals(call.method)) {
            Number brightness = call.argument("brightness");
            if (brightness == null) {
                result.success(false);
                return;
            }
            // -1 gives the screen back to the system's brightness.
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            params.screenBrightness = brightness.floatValue();
            activity.getWindow().setAttributes(params);
            activity.brightness = brightness.floatValue();
            result.success(true);
        } else if (kind == 1 && "getBrightness".equals(call.method)) {
            // A negative stored value, such as the -1 that hands control back to the system, makes
            // the reply come from the system setting instead.
            if (activity.brightness >= 0) {
                result.success((double) activity.brightness);
            } else {
                int system = Settings.System.getInt(activity.getContentResolver(),
                        Settings.System.SCREEN_BRIGHTNESS, 255);
                // The system setting is scaled from 0..255 to 0..1, with 255 used when it cannot
                // be read; for example, 128 gives about 0.502.
                result.success(system / 255.0);
            }
        } else if (kind == 2 && "dial".equals(call.method)) {
            String phone = call.argument("phone");
            // A null or blank number answers false without starting anything. The number is
            // trimmed before it goes into the tel: uri.
            if (phone == null || phone.trim().isEmpty()) {
                result.success(false);
                return;
            }
            try {
                // ACTION_DIAL only fills in the dialer, so no call permission is needed.
                activity.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phone.trim())));
                result.success(true);
            } catch (ActivityNotFoundException e) {
                // When no dialer is installed the reply is false rather than an error.
                result.success(false);
            }
        } else {
            result.notImplemented();
        }
    }
}
