package unnamed;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.FlutterEngineCache;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import com.talmevio.game.MainActivity;
import testutil.DartCall;

@RunWith(RobolectricTestRunner.class)
public class ChannelKitPluginTest {
    private static final String CHANNEL = "com.telsarel.channel_kit/channel";
    private static final int TENCENT = 0x881155ff;
    private static final int KUAISHOU = 0x4b534348;
    private static final int HUME = 0x48554d45;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private ActivityController<MainActivity> controller;
    private Activity activity;

    @Before
    public void start() {
        // A new process: the Kuaishou channel is not read yet.
        KuaishouChannelCache.read = false;
        KuaishouChannelCache.channel = null;
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @After
    public void dropEngine() {
        FlutterEngineCache.getInstance().remove("game_toolbox_main");
    }

    private static Object call(String method, Object arguments) {
        FlutterEngine engine = FlutterEngineCache.getInstance().get("game_toolbox_main");
        DartCall reply = DartCall.call(engine, CHANNEL, method, arguments);
        assertTrue(reply.replied);
        return reply.notImplemented ? "notImplemented" : reply.value;
    }

    // Installs an APK with the given ZIP comment and (id, value) pairs in its signing block.
    private void install(byte[] comment, Object... idValues) throws IOException {
        ByteBuffer b = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        b.put("entries".getBytes(UTF_8));
        if (idValues.length > 0) {
            int start = b.position();
            b.putLong(0);
            for (int i = 0; i < idValues.length; i += 2) {
                byte[] value = ((String) idValues[i + 1]).getBytes(UTF_8);
                b.putLong(value.length + 4).putInt((Integer) idValues[i]).put(value);
            }
            long size = b.position() - start + 16;
            b.putLong(start, size).putLong(size).put("APK Sig Block 42".getBytes(UTF_8));
        }
        int centralDirectory = b.position();
        b.putInt(0x06054b50).putLong(0).putInt(0).putInt(centralDirectory)
                .putShort((short) comment.length).put(comment);
        File apk = folder.newFile();
        Files.write(apk.toPath(), Arrays.copyOf(b.array(), b.position()));
        activity.getApplicationInfo().sourceDir = apk.getPath();
    }

    @Test
    public void userAgentIsTheSystemsOrEmptyAndUnknownMethodsAreNotImplemented() {
        System.setProperty("http.agent", "Dalvik/2.1.0 (Linux; U; Android 15)");
        assertEquals("Dalvik/2.1.0 (Linux; U; Android 15)", call("getSystemUserAgent", null));
        System.clearProperty("http.agent");
        assertEquals("", call("getSystemUserAgent", null));
        assertEquals("notImplemented", call("getChannel", null));
    }

    private void addAsset(String sourceChannel) throws IOException {
        File assets = folder.newFile();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(assets))) {
            zip.putNextEntry(new ZipEntry("assets/source_channel"));
            zip.write(sourceChannel.getBytes(UTF_8));
        }
        activity.getAssets().addAssetPath(assets.getPath());
    }

    @Test
    public void storeChannelComesFromTheAssetElseTheManifest() throws IOException {
        assertEquals("", call("getStoreChannel", null));

        Bundle metaData = new Bundle();
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName())
                .applicationInfo.metaData = metaData;
        metaData.putString("CHANNEL", "KP_STORE_CHANNEL");
        assertEquals("", call("getStoreChannel", null));
        metaData.putString("CHANNEL", " huawei\n");
        assertEquals("huawei", call("getStoreChannel", null));

        addAsset("KP_STORE_CHANNEL\n");
        assertEquals("huawei", call("getStoreChannel", null));
        addAsset(" xiaomi\n");
        assertEquals("xiaomi", call("getStoreChannel", null));
    }

    @Test
    public void eachReaderReadsItsOwnIdFromTheInstalledApk() throws IOException {
        install(new byte[0], KUAISHOU, "ks_01", TENCENT, " yyb ", HUME, "hume_7");
        assertEquals("yyb", call("getTencentChannel", null));
        assertEquals("ks_01", call("getKuaishouChannel", null));
        assertEquals("hume_7", call("getHumeChannel", null));

        // The Kuaishou channel is read once; the others are read again, from the app context
        // once the activity is gone.
        controller.pause().stop().destroy();
        install(new byte[0], TENCENT, "Unknown");
        assertEquals("", call("getTencentChannel", null));
        assertEquals("ks_01", call("getKuaishouChannel", null));
        assertEquals("", call("getHumeChannel", null));
    }

    @Test
    public void tencentFallsBackToTheCommentTrailerAndNoneGivesEmpty() throws IOException {
        ByteBuffer trailer = ByteBuffer.allocate(13).order(ByteOrder.LITTLE_ENDIAN);
        trailer.put("360".getBytes(UTF_8)).putShort((short) 3).put("ltlovezh".getBytes(UTF_8));
        install(trailer.array());
        assertEquals("360", call("getTencentChannel", null));

        install("no channel".getBytes(UTF_8));
        assertEquals("", call("getTencentChannel", null));
        assertEquals("", call("getKuaishouChannel", null));
        assertEquals("", call("getHumeChannel", null));
    }

    @Test
    public void initAppLogNeedsAnAppIdAndTheActivity() {
        Map<String, Object> args = new HashMap<>();
        args.put("appId", " 10001 ");
        args.put("channel", "ks_01");
        assertEquals(true, call("initAppLog", args));
        assertEquals("10001", AppLog.config.appId);
        assertEquals("ks_01", AppLog.config.channel);
        assertSame(activity, AppLogActivityTracker.tracked);

        args.put("appId", " ");
        assertEquals(false, call("initAppLog", args));
        args.put("appId", "10002");
        controller.pause().stop().destroy();
        assertEquals(false, call("initAppLog", args));
        assertEquals("10001", AppLog.config.appId);
    }

    @Test
    public void initGdtActionIsAcceptedWithIdAndKeyOnly() {
        Map<String, Object> args = new HashMap<>();
        args.put("userActionSetId", "1200");
        args.put("sourceChannel", "yyb");
        assertEquals(false, call("initGdtAction", args));
        args.put("secretKey", "k3y");
        assertEquals(true, call("initGdtAction", args));
        assertEquals("1200", GdtUserAction.INSTANCE.userActionSetId);
        assertEquals("k3y", GdtUserAction.INSTANCE.secretKey);
        assertEquals("yyb", GdtUserAction.INSTANCE.sourceChannel);
        assertEquals("", GdtUserAction.INSTANCE.channelId);
    }
}
