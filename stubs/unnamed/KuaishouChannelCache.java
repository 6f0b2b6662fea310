// Stand-in for the Kuaishou SDK's channel cache (served by no registry here): whether the channel
// was read from the installed APK (read) and the reading (channel), kept for the rest of the process.
package unnamed;

public final class KuaishouChannelCache {
    public static boolean read;
    public static String channel;

    private KuaishouChannelCache() {
    }
}
