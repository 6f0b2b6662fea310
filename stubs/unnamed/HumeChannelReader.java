// Stand-in for the Hume SDK's channel reader (ByteDance's channel packaging, served by no registry
// here): reads the channel written into the installed APK, a UTF-8 value under the ID 0x48554d45
// ("HUME") of the APK signing block.
package unnamed;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class HumeChannelReader {
    private static final int CHANNEL_ID = 0x48554d45;

    private HumeChannelReader() {
    }

    /** The channel written into the installed APK, or null where none is written. */
    public static String readChannel(Context context) throws IOException {
        byte[] value = ApkSigningBlock.value(new File(context.getApplicationInfo().sourceDir), CHANNEL_ID);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
