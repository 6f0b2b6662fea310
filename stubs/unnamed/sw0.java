// Stand-in for the app-log SDK's init config (served by no registry here): the app id and channel
// it is built with, and the switches the caller sets (e: the report endpoint config; c, f, h).
package unnamed;

public final class sw0 {
    public final String appId;
    public final String channel;
    public yj2 e;
    public boolean c;
    public boolean f;
    public boolean h;

    public sw0(String appId, String channel) {
        this.appId = appId;
        this.channel = channel;
    }
}
