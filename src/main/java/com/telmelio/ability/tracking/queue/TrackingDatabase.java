/*
 * Opens the ability_tracking.db SQLite database at version 1 and, on first creation, builds the
 * tables the event queue reads and writes: tracking_event with its (state, row_id) index,
 * tracking_dead_letter and tracking_kv. Corruption goes through CorruptionReporter, which passes a
 * message to the caller's callback and then hands the database to Android's default handler.
 */
package com.telmelio.ability.tracking.queue;

import android.content.Context;
import android.database.DatabaseErrorHandler;
import android.database.DefaultDatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.functions.Function1;
import kotlin.Unit;

public final class TrackingDatabase extends SQLiteOpenHelper {

    public static final Companion Companion = new Companion(null);

    public static final String DB_NAME = "ability_tracking.db";
    public static final int DB_VERSION = 1;

    public TrackingDatabase(Context context, final Function1<String, Unit> report) {
        // The application context keeps the helper from holding a shorter-lived context; a null
        // cursor factory selects the default cursors.
        super(context.getApplicationContext(), DB_NAME, (SQLiteDatabase.CursorFactory) null, DB_VERSION, new CorruptionReporter(report));
    }

    private static final Unit discardNotice(String message) {
        message.getClass();
        return Unit.INSTANCE;
    }

    /**
     * Default report callback; it accepts a non-null message and does nothing with it.
     */
    public static Unit discardReport(String message) {
        return discardNotice(message);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // The UNIQUE event_id is what lets enqueue ignore duplicates, and the AUTOINCREMENT row_id
        // records insert order.
        database.execSQL("CREATE TABLE IF NOT EXISTS tracking_event (\n    row_id      INTEGER PRIMARY KEY AUTOINCREMENT,\n    event_id    TEXT    NOT NULL UNIQUE,\n    created_at  INTEGER NOT NULL,\n    payload     TEXT    NOT NULL,\n    state       INTEGER NOT NULL,\n    batch_id    TEXT\n)");
        // Serves the state filter together with row_id ordering used by peekPending.
        database.execSQL("CREATE INDEX IF NOT EXISTS idx_event_state_row ON tracking_event(state, row_id)");
        // event_id is not unique here, so the same event can be dead-lettered more than once.
        database.execSQL("CREATE TABLE IF NOT EXISTS tracking_dead_letter (\n    row_id      INTEGER PRIMARY KEY AUTOINCREMENT,\n    event_id    TEXT    NOT NULL,\n    created_at  INTEGER NOT NULL,\n    failed_at   INTEGER NOT NULL,\n    reason      TEXT    NOT NULL,\n    error_codes TEXT,\n    payload     TEXT    NOT NULL\n)");
        // The k primary key is the conflict target for putKv's replace.
        database.execSQL("CREATE TABLE IF NOT EXISTS tracking_kv (\n    k TEXT PRIMARY KEY,\n    v TEXT NOT NULL\n)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
    }

    // Uses a no-op corruption report when none is passed (bit 2 of the mask).
    public TrackingDatabase(Context context, Function1<String, Unit> report, int mask, DefaultConstructorMarker marker) {
        this(context, (mask & 2) != 0 ? (Function1<String, Unit>) TrackingDatabase::discardReport : report);
    }

    public static final class CorruptionReporter implements DatabaseErrorHandler {
        private final DefaultDatabaseErrorHandler fallback = new DefaultDatabaseErrorHandler();
        private final Function1<String, Unit> report;

        public CorruptionReporter(Function1<String, Unit> report) {
            this.report = report;
        }

        @Override
        public void onCorruption(SQLiteDatabase database) {
            // Exceptions from the callback are swallowed so that the default handler always runs.
            try {
                this.report.invoke("sqlite database corrupted; local events will be discarded on rebuild");
            } catch (Throwable ignored) {
            }
            // The default handler deletes the database files, so queued events and dead letters
            // are lost and the next open rebuilds the tables through onCreate.
            this.fallback.onCorruption(database);
        }
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
