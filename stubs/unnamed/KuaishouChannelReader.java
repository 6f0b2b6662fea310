// Stand-in for the Kuaishou SDK's channel reader (served by no registry here): reads the channel
// that Kuaishou's channel packaging wrote into an APK file, a UTF-8 value under the ID 0x4b534348
// ("KSCH") of the APK signing block.
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public final class KuaishouChannelReader {
    private static final int CHANNEL_ID = 0x4b534348;

    private KuaishouChannelReader() {
    }

    /** The channel written into the APK file, or null where none is written. */
    public static String readChannel(File apk) throws IOException {
        byte[] value = ApkSigningBlock.value(apk, CHANNEL_ID);
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }
}
