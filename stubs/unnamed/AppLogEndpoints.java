// Stand-in for the app-log SDK's report endpoint configs (served by no registry here): DEFAULT,
// the default one.
package unnamed;

public final class AppLogEndpoints {
    public static final AppLogEndpoints DEFAULT = new AppLogEndpoints();

    private AppLogEndpoints() {
    }
}
