/*
 * Adapts CsjAdKitPlugin.dispatchEvent into a Kotlin one-argument function bound to a plugin
 * instance, so the draw loader can report event maps.
 */
package com.telsarel.csj_ad_kit;

import java.util.Map;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.FunctionReferenceImpl;

final class DrawEventFunction extends FunctionReferenceImpl implements Function1 {
    DrawEventFunction(Object obj) {
        super(1, obj, CsjAdKitPlugin.class, "dispatchEvent", "dispatchEvent(Ljava/util/Map;)V", 0);
    }

    public final void invoke(Map<String, ? extends Object> map) {
        ((CsjAdKitPlugin) this.receiver).dispatchEvent(map);
    }

    @Override
    public Object invoke(Object obj) {
        // Casts the untyped argument to a Map and returns Unit to meet the Function1 contract.
        invoke((Map) obj);
        return Unit.INSTANCE;
    }
}
