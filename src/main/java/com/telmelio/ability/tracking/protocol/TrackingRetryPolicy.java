package com.telmelio.ability.tracking.protocol;

import java.util.Set;

import kotlin.collections.SetsKt;

/** 埋点重传策略。
 *
 * - 退避表：1s, 2s, 4s, 8s, 16s, 32s（基数 1s，6 次）
 * - `MAX_ATTEMPTS = 6` */
public final class TrackingRetryPolicy {

    /**
     * Equals the length of BACKOFF_SECONDS, so change both together. The total wait across all six
     * delays is 1+2+4+8+16+32 = 63 s.
     */
    public static final int MAX_ATTEMPTS = 6;

    public static final TrackingRetryPolicy INSTANCE = new TrackingRetryPolicy();

    /** 退避超参（单位：秒），按 attempt 累积指数 = 2^(N-1)。 */
    private static final int[] BACKOFF_SECONDS = {1, 2, 4, 8, 16, 32};

    /** 可重试的 HTTP status 集。 */
    private static final Set<Integer> RETRYABLE_HTTP_STATUSES = SetsKt.setOf(new Integer[]{429, 500, 503});

    /** 不可重试的 HTTP status 集。 */
    private static final Set<Integer> NON_RETRYABLE_HTTP_STATUSES = SetsKt.setOf(new Integer[]{400, 401, 413, 415, 422});

    private TrackingRetryPolicy() {}

    /**
     * Returns the array itself, so writing into it changes the table for every caller.
     */
    public final int[] getBACKOFF_SECONDS() {
        return BACKOFF_SECONDS;
    }

    public final Set<Integer> getNON_RETRYABLE_HTTP_STATUSES() {
        return NON_RETRYABLE_HTTP_STATUSES;
    }

    public final Set<Integer> getRETRYABLE_HTTP_STATUSES() {
        return RETRYABLE_HTTP_STATUSES;
    }
}
