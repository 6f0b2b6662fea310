/*
 * Drives the auth_kit privacy channel from the Dart side of the Flutter engine that is cached
 * under game_toolbox_main once MainActivity is set up. It then checks the Android UI that each
 * call produces. Each test sends a call through DartCall and reads the reply's replied, value,
 * errorCode and notImplemented fields. It compares these with Robolectric shadows of the latest
 * dialog, the started intents and the agreement page.
 */
package com.telsarel.auth_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.talmevio.game.MainActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import java.util.Map;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testutil.DartCall;

@RunWith(RobolectricTestRunner.class)
public class AuthKitPluginTest {
    private static final String CHANNEL = "auth_kit/privacy";

    @After
    public void dropEngine() {
        // The cache is process-wide, so dropping the key makes each test look up the engine its
        // own activity setup cached.
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
    }

    private static FlutterEngine engine() {
        return FlutterEngineCache.getInstance().get("game_toolbox_main");
    }

    /**
     * The four strings sent here are the ones the dialog assertions below compare against.
     */
    private static DartCall showDialog() {
        return DartCall.call(engine(), CHANNEL, "showPrivacyDialog", Map.of("title", "隐私政策",
                "content", "请阅读", "agreeText", "同意并继续", "disagreeText", "暂不使用"));
    }

    /**
     * Idling the main looper runs the click's queued work, so the dismissal and the Dart reply
     * have both happened before the caller checks them.
     */
    private static void click(int button) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void privacyDialogAnswersWhetherTheUserAgreed() {
        Robolectric.buildActivity(MainActivity.class).setup();

        DartCall agreed = showDialog();
        // The reply is held back while the dialog is open; it is only sent once a button is
        // pressed.
        assertFalse(agreed.replied);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("隐私政策", shadowOf(dialog).getTitle().toString());
        assertEquals("请阅读", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals("同意并继续", dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals("暂不使用", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(AlertDialog.BUTTON_POSITIVE);
        // The positive button answers true; the negative one, pressed on a second dialog below,
        // answers false.
        assertEquals(true, agreed.value);

        DartCall refused = showDialog();
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(false, refused.value);
    }

    @Test
    public void privacyDialogNeedsAResumedActivity() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // A paused activity counts as not resumed, so the call fails with NO_ACTIVITY and no
        // dialog is created.
        controller.pause();

        DartCall call = showDialog();
        assertEquals("NO_ACTIVITY", call.errorCode);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void openAgreementShowsTheUrlUnderItsTitle() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        DartCall call = DartCall.call(engine(), CHANNEL, "openAgreement",
                Map.of("title", "用户协议", "url", "https://example.com/terms"));
        assertEquals(true, call.value);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AgreementWebViewActivity.class.getName(), intent.getComponent().getClassName());

        AgreementWebViewActivity page = Robolectric.buildActivity(AgreementWebViewActivity.class, intent).setup().get();
        // The page's root holds the header at index 0, a progress bar at 1 and the WebView at 2.
        // Inside the header, child 1 is the close control and child 2 the title.
        ViewGroup root = (ViewGroup) ((ViewGroup) page.findViewById(android.R.id.content)).getChildAt(0);
        ViewGroup header = (ViewGroup) root.getChildAt(0);
        assertEquals("用户协议", ((TextView) header.getChildAt(2)).getText().toString());
        WebView webView = (WebView) root.getChildAt(2);
        assertEquals("https://example.com/terms", shadowOf(webView).getLastLoadedUrl());

        ProgressBar progress = (ProgressBar) root.getChildAt(1);
        // A progress of 40 shows the bar at that value; 100 hides it with GONE.
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 40);
        assertEquals(40, progress.getProgress());
        assertEquals(View.VISIBLE, progress.getVisibility());
        shadowOf(webView).getWebChromeClient().onProgressChanged(webView, 100);
        assertEquals(View.GONE, progress.getVisibility());

        // Pressing the header's close control finishes the page.
        header.getChildAt(1).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void openAgreementRefusesAnEmptyUrlAndOtherMethodsAreUnknown() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

        // An empty url answers false without starting any activity.
        assertEquals(false, DartCall.call(engine(), CHANNEL, "openAgreement",
                Map.of("title", "用户协议", "url", "")).value);
        assertNull(shadowOf(main).getNextStartedActivity());
        // A method the channel does not handle gets notImplemented.
        assertTrue(DartCall.call(engine(), CHANNEL, "login", null).notImplemented);
    }
}
