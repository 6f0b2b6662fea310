// Stand-in for the CSJ ad network SDK (an ad service no registry serves): the start settings,
// with the privacy flags the app grants the SDK.
package com.bytedance.sdk.openadsdk;

public final class AdConfig {
    public final String appId;
    public final String appName;
    public final boolean useMediation;
    public final boolean debug;
    public final boolean supportMultiProcess;
    public final boolean allowShowNotify;
    public final Privacy privacy;

    public AdConfig(String appId, String appName, boolean useMediation, boolean debug,
            boolean supportMultiProcess, boolean allowShowNotify, Privacy privacy) {
        this.appId = appId;
        this.appName = appName;
        this.useMediation = useMediation;
        this.debug = debug;
        this.supportMultiProcess = supportMultiProcess;
        this.allowShowNotify = allowShowNotify;
        this.privacy = privacy;
    }

    public static final class Privacy {
        public final boolean canUseLocation;
        public final boolean alist;
        public final boolean canUsePhoneState;
        public final boolean canUseWifiState;
        public final boolean canUseWriteExternal;
        public final boolean canUseAndroidId;

        public Privacy(boolean canUseLocation, boolean alist, boolean canUsePhoneState,
                boolean canUseWifiState, boolean canUseWriteExternal, boolean canUseAndroidId) {
            this.canUseLocation = canUseLocation;
            this.alist = alist;
            this.canUsePhoneState = canUsePhoneState;
            this.canUseWifiState = canUseWifiState;
            this.canUseWriteExternal = canUseWriteExternal;
            this.canUseAndroidId = canUseAndroidId;
        }
    }
}
