// Stand-in for the GDT (Tencent ads) user-action SDK (served by no registry here): takes the init,
// refuses an empty user action set id or secret key, and keeps what it was given.
package unnamed;

import android.content.Context;

public final class GdtUserAction {
    public static final GdtUserAction INSTANCE = new GdtUserAction();
    public String userActionSetId;
    public String secretKey;
    public String sourceChannel;
    public String channelId;

    private GdtUserAction() {
    }

    public Boolean init(String userActionSetId, String secretKey, String sourceChannel, String channelId, Context context) {
        if (context == null || userActionSetId.isEmpty() || secretKey.isEmpty()) {
            return false;
        }
        this.userActionSetId = userActionSetId;
        this.secretKey = secretKey;
        this.sourceChannel = sourceChannel;
        this.channelId = channelId;
        return true;
    }
}
