package com.telmelio.ability.tracking;

/** Empty R stub. */
public final class R {
    private R() {}
}
