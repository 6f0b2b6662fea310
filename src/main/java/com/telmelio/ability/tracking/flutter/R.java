package com.telmelio.ability.tracking.flutter;

/** Empty R stub. */
public final class R {
    private R() {}
}
