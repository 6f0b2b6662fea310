/*
 * Builds platform views for draw ads. It reads "handleId" from the creation arguments, resolves
 * the host context through the activity provider via CsjExpressAdViewKt.resolveHostContext, and
 * wraps both in a CsjNativeAdPlatformView.
 */
package com.telsarel.csj_ad_kit;

import android.content.Context;

import android.app.Activity;

import java.util.Map;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import kotlin.jvm.functions.Function0;

public final class CsjDrawAdViewFactory extends PlatformViewFactory {
  private final Function0<Activity> activityProvider;

  public CsjDrawAdViewFactory(Function0<Activity> activityProvider) {
    // StandardMessageCodec decodes the Dart-side creation parameters, which arrive here as the Map
    // read below.
    super(StandardMessageCodec.INSTANCE);
    activityProvider.getClass();
    this.activityProvider = activityProvider;
  }

  @Override
  public PlatformView create(Context context, int viewId, Object args) {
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
    // Arguments that are not a map, a missing key, or a non-string handle all fall back to an
    // empty handle id rather than failing.
    String handleIdText = handleId instanceof String ? (String) handleId : "";
    Context hostContext = CsjExpressAdViewKt.resolveHostContext(this.activityProvider, context);
    return new CsjNativeAdPlatformView(hostContext, handleIdText);
  }
}
