// Stand-in for the Kuaishou SDK's channel cache (served by no registry here): whether the channel
// was read from the installed APK (g) and the reading (h), kept for the rest of the process.
package unnamed;

public final class et2 {
    public static boolean g;
    public static String h;

    private et2() {
    }
}
