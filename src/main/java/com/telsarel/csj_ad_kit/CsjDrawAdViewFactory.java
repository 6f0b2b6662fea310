package com.telsarel.csj_ad_kit;

import android.content.Context;

import java.util.Map;

import unnamed.NativeView;
import unnamed.Provider;
import unnamed.StandardCodec;
import unnamed.ViewFactory;

public final class CsjDrawAdViewFactory extends ViewFactory {
  private final Provider activityProvider;

  public CsjDrawAdViewFactory(Provider activityProvider) {
    super(StandardCodec.INSTANCE);
    activityProvider.getClass();
    this.activityProvider = activityProvider;
  }

  @Override
  public NativeView create(Context context, int viewId, Object args) {
    context.getClass();
    Map map;
    Object handleId;
    if (args instanceof Map) {
      map = (Map) args;
    } else {
      map = null;
    }
    if (map != null) {
      handleId = map.get("handleId");
    } else {
      handleId = null;
    }
    String handleId2;
    if (handleId instanceof String) {
      handleId2 = (String) handleId;
    } else {
      handleId2 = null;
    }
    String handleId22 = handleId2 != null ? handleId2 : "";
    // The host context comes from activityProvider and may differ from the context passed in.
    Context hostContext = CsjExpressAdViewKt.resolveHostContext(this.activityProvider, context);
    return new CsjNativeAdPlatformView(hostContext, handleId22);
  }
}
