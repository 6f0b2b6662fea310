// Stand-in for the app-log SDK's report endpoint configs (served by no registry here): a, the
// default one.
package unnamed;

public final class yj2 {
    public static final yj2 a = new yj2();

    private yj2() {
    }
}
