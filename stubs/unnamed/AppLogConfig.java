// Stand-in for the app-log SDK's init config (served by no registry here): the app id and channel
// it is built with, and the switches the caller sets (endpoints: the report endpoint config; c, f, h).
package unnamed;

public final class AppLogConfig {
    public final String appId;
    public final String channel;
    public AppLogEndpoints endpoints;
    public boolean c;
    public boolean f;
    public boolean h;

    public AppLogConfig(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }
}
