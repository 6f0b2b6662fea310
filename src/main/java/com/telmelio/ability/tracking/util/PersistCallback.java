package com.telmelio.ability.tracking.util;

/** Receives UuidV7's last timestamp and counter each time an id is issued, so they can be stored. */
public interface PersistCallback {
    void save(long lastTs, int counter);
}
