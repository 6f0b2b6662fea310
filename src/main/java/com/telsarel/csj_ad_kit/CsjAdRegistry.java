/*
 * Keeps a process-wide table of live ads keyed by generated string ids, backed by a
 * ConcurrentHashMap and an AtomicLong counter shared by all callers. nextId mints ids, put, get
 * and remove manage entries, and destroy and destroyAll take entries out of the table before
 * calling each ad's own destroy. Only the Express and Draw variants of RegisteredAd are handled;
 * any other subtype throws NoWhenBranchMatchedException.
 */
package com.telsarel.csj_ad_kit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import kotlin.NoWhenBranchMatchedException;

public final class CsjAdRegistry {
    public static final CsjAdRegistry INSTANCE = new CsjAdRegistry();

    private static final ConcurrentHashMap<String, RegisteredAd> ads = new ConcurrentHashMap<>();

    private static final AtomicLong seq = new AtomicLong(0L);

    private CsjAdRegistry() {
    }

    /**
     * The counter starts at 0 and is shared across prefixes, so calling with "draw" twice and then
     * "express" yields "draw_1", "draw_2", "express_3".
     */
    public final String nextId(String prefix) {

        // Throws a NullPointerException for a null prefix rather than producing "null_N".
        prefix.getClass();
        long j = seq.incrementAndGet();
        return prefix + "_" + j;
    }

    public final void put(String id, RegisteredAd ad) {
        ads.put(id, ad);
    }

    public final RegisteredAd get(String id) {
        return ads.get(id);
    }

    public final RegisteredAd remove(String id) {
        return ads.remove(id);
    }

    /**
     * Returns true whether or not the id was present, so an unknown or already-destroyed id is a
     * no-op.
     */
    public final boolean destroy(String id) {
        // Removing before destroying means no other caller can fetch an ad that is being torn
        // down.
        RegisteredAd ad = ads.remove(id);
        if (ad == null) {
            return true;
        }
        if (ad instanceof RegisteredAd.Express) {
            ((RegisteredAd.Express) ad).destroy();
        } else if (ad instanceof RegisteredAd.Draw) {
            ((RegisteredAd.Draw) ad).destroy();
        } else {
            throw new NoWhenBranchMatchedException();
        }
        return true;
    }

    public final void destroyAll() {

        ConcurrentHashMap<String, RegisteredAd> concurrentHashMap = ads;

        // 逐个移出到快照，然后逐个销毁；移出后才放入的广告留在表中
        List<RegisteredAd> snapshot = new ArrayList<>();
        for (Map.Entry<String, RegisteredAd> entry : concurrentHashMap.entrySet()) {
            // The two-argument remove succeeds only if the key still maps to this exact ad, so an
            // ad that another thread removes or replaces meanwhile is not taken and destroyed
            // twice here.
            if (concurrentHashMap.remove(entry.getKey(), entry.getValue())) {
                snapshot.add(entry.getValue());
            }
        }
        // If one entry throws, the remaining snapshot entries are not destroyed, though they have
        // already left the map.
        for (RegisteredAd ad : snapshot) {
            if (ad instanceof RegisteredAd.Express) {
                ((RegisteredAd.Express) ad).destroy();
            } else if (ad instanceof RegisteredAd.Draw) {
                ((RegisteredAd.Draw) ad).destroy();
            } else {
                throw new NoWhenBranchMatchedException();
            }
        }
    }
}
