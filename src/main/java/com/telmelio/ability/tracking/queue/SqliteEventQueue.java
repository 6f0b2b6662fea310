/*
 * Keeps tracking events as a queue in SQLite, where state 0 marks a pending row and state 1 marks
 * a row tagged in flight under a batch_id. Events enter through enqueue, are read oldest first in
 * row_id order by peekPending, and are tagged by markInFlight. They leave through
 * deleteByEventIds, moveToDeadLetter into tracking_dead_letter, or the expiry and overflow drops,
 * and resetInFlightToPending sends tagged rows back to pending. A small key-value table lives in
 * the same database. Queue methods fetch the writable database from the helper on each use, and
 * changes spanning several statements run in one transaction so they apply together or not at all.
 */
package com.telmelio.ability.tracking.queue;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.RandomAccess;

import kotlin.io.CloseableKt;
import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.collections.SlidingWindowKt;

public final class SqliteEventQueue implements EventQueue {

    /**
     * Helper that owns the database; close() closes it.
     */
    private final TrackingDatabase dbHelper;
    private static final Companion Companion = new Companion(null);

    /**
     * Same value as the chunk size in deleteByEventIdsLocked, which writes the literal 900 rather
     * than reading this field.
     */
    @Deprecated
    public static final int MAX_SQL_VARIABLES = 900;

    public SqliteEventQueue(TrackingDatabase dbHelper) {
        // Forces a NullPointerException at construction when dbHelper is null, instead of at the
        // first query.
        dbHelper.getClass();
        this.dbHelper = dbHelper;
    }

    /**
     * Fetched for every statement rather than cached, so a transaction's begin, work and end rely
     * on the helper handing back the same open database each time.
     */
    private final SQLiteDatabase getDb() {
        return dbHelper.getWritableDatabase();
    }

    /**
     * Public access to placeholderValue; yields "?" for any non-null id.
     */
    public static CharSequence placeholderFor(String eventId) {
        return placeholderValue(eventId);
    }

    /**
     * Deletes the rows of the given events by event id in one transaction. An empty list returns
     * before any transaction is opened.
     */
    private final void deleteInTransaction(List<QueuedEvent> events) {
        SQLiteDatabase db;
        if (events.isEmpty()) {
            return;
        }
        getDb().beginTransaction();
        try {
            // Sized to the list, since each event contributes exactly one id.
            ArrayList<String> eventIds = new ArrayList<>(CollectionsKt.collectionSizeOrDefault(events, 10));
            Iterator<QueuedEvent> iterator = events.iterator();
            while (iterator.hasNext()) {
                eventIds.add(iterator.next().getEventId());
            }
            deleteByEventIdsLocked(eventIds);
            db = getDb();
            db.setTransactionSuccessful();
        } finally {
            db = getDb();
            // Commits only if setTransactionSuccessful ran; if a chunk delete throws, every
            // earlier chunk is rolled back too.
            db.endTransaction();
        }
    }

    // SQLite limits the number of bound variables, so ids are deleted in chunks of 900.
    private final void deleteByEventIdsLocked(List<String> list) {
        List batches;
        // Index lists are copied by position, and other lists go through a windowed iterator; both
        // give the same chunking.
        if (list instanceof RandomAccess) {
            int size = list.size();
            int fullChunks = size / 900;
            // Example: 2000 ids give 2 full chunks plus 1 partial, so capacity 3, with chunks of
            // 900, 900 and 200.
            int partialChunk = size % 900 != 0 ? 1 : 0;
            ArrayList chunks = new ArrayList(partialChunk + fullChunks);
            // The start >= 0 test ends the loop if adding 900 overflows int.
            for (int start = 0; start >= 0 && start < size; start += 900) {
                int chunkSize = size - start;
                // Clamps the final chunk to what remains, e.g. 200 when start is 1800 of 2000.
                if (900 <= chunkSize) {
                    chunkSize = 900;
                }
                ArrayList chunk = new ArrayList(chunkSize);
                for (int i = 0; i < chunkSize; i++) {
                    chunk.add(list.get(i + start));
                }
                chunks.add(chunk);
            }
            batches = chunks;
        } else {
            ArrayList chunks = new ArrayList();
            Iterator<String> iterator = list.iterator();
            Iterator chunkIterator;
            if (!iterator.hasNext()) {
                chunkIterator = Collections.emptyIterator();
            } else {
                // Window and step are both 900, so windows don't overlap. partialWindows true
                // keeps a short last chunk, and reuseBuffer false gives each chunk its own list,
                // which is needed because the chunks are stored.
                chunkIterator = SlidingWindowKt.windowedIterator(iterator, 900, 900, true, false);
            }
            while (chunkIterator.hasNext()) {
                chunks.add((List) chunkIterator.next());
            }
            batches = chunks;
        }
        Iterator batchIterator = batches.iterator();
        while (batchIterator.hasNext()) {
            List batch = (List) batchIterator.next();
            // Maps every id to "?" and joins with commas; limit -1 means no truncation. A batch of
            // 3 becomes "?,?,?", giving "event_id IN (?,?,?)".
            String placeholders = CollectionsKt.joinToString(batch, ",", "", "", -1, "...", SqliteEventQueue::placeholderValue);
            String selection = "event_id IN (" + placeholders + ")";
            // Ids are bound as arguments in the same order as the placeholders, never spliced into
            // the SQL.
            Object[] array = batch.toArray(new String[0]);
            // Opens no transaction of its own; both callers wrap it, so all chunks commit or roll
            // back together.
            getDb().delete("tracking_event", selection, (String[]) array);
        }
    }

    /**
     * Ignores the id's value beyond a null check, so each id yields one placeholder.
     */
    private static final CharSequence placeholderValue(String eventId) {
        eventId.getClass();
        return "?";
    }

    /**
     * New events start pending (state 0) with no batch. Under CONFLICT_IGNORE, a
     * duplicate event_id, which is UNIQUE, leaves the existing row untouched.
     */
    @Override
    public void enqueue(String eventId, long createdAt, String payload) {
        // Both are null-checked here, before any ContentValues is built.
        eventId.getClass();
        payload.getClass();
        ContentValues contentValues = new ContentValues();
        contentValues.put("event_id", eventId);
        contentValues.put("created_at", Long.valueOf(createdAt));
        contentValues.put("payload", payload);
        contentValues.put("state", Integer.valueOf(0));
        contentValues.putNull("batch_id");
        // When an event_id already exists the insert is skipped and returns -1, which is not
        // checked.
        getDb().insertWithOnConflict("tracking_event", null, contentValues, SQLiteDatabase.CONFLICT_IGNORE);
    }

    /**
     * Opens the database without querying. On first open, the helper runs onCreate to build the
     * tables.
     */
    public final void ensureOpen() {
        dbHelper.getWritableDatabase();
    }

    @Override
    public List<QueuedEvent> peekPending(int limit) {
        String[] selectionArgs = {"0"};
        List<QueuedEvent> events = new ArrayList<>();
        // Column order must match the getLong/getString indices below. Ordering by the
        // AUTOINCREMENT row_id returns the oldest inserted rows first, and the limit is passed as
        // text.
        Closeable cursorCloseable = getDb().query("tracking_event", new String[]{"row_id", "event_id", "created_at", "payload", "state", "batch_id"}, "state=?", selectionArgs, null, null, "row_id ASC", String.valueOf(limit));
        try {
            Cursor cursor = (Cursor) cursorCloseable;
            while (cursor.moveToNext()) {
                // event_id and payload are NOT NULL columns, so requireNonNull holds; batch_id is
                // read as-is and may be null.
                events.add(new QueuedEvent(cursor.getLong(0), Objects.requireNonNull(cursor.getString(1)), cursor.getLong(2), Objects.requireNonNull(cursor.getString(3)), cursor.getInt(4), cursor.getString(5)));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                // Closes the cursor, attaching any close failure to e, and the original throwable
                // is rethrown.
                CloseableKt.closeFinally(cursorCloseable, e);
            }
        }
        // Success path: closes the cursor after all rows are read.
        CloseableKt.closeFinally(cursorCloseable, null);
        return events;
    }

    @Override
    public List<QueuedEvent> dropExpired(long cutoff) {
        String[] selectionArgs = {String.valueOf(cutoff), "0"};
        List<QueuedEvent> events = new ArrayList<>();
        Closeable cursorCloseable = getDb().query("tracking_event", new String[]{"row_id", "event_id", "created_at", "payload", "state", "batch_id"}, "created_at<? AND state=?", selectionArgs, null, null, null);
        try {
            Cursor cursor = (Cursor) cursorCloseable;
            while (cursor.moveToNext()) {
                events.add(new QueuedEvent(cursor.getLong(0), Objects.requireNonNull(cursor.getString(1)), cursor.getLong(2), Objects.requireNonNull(cursor.getString(3)), cursor.getInt(4), cursor.getString(5)));
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursorCloseable, e);
            }
        }
        CloseableKt.closeFinally(cursorCloseable, null);
        // Deletes the rows just read and returns them to the caller.
        deleteInTransaction(events);
        return events;
    }

    @Override
    public List<QueuedEvent> dropOldestPending(int count) {
        // Zero or negative counts return an empty list without touching the database.
        if (count <= 0) {
            return CollectionsKt.emptyList();
        }
        // Takes the oldest count pending rows, or fewer when fewer are pending.
        List<QueuedEvent> pending = peekPending(count);
        deleteInTransaction(pending);
        return pending;
    }

    @Override
    public void markInFlight(List<String> eventIds, String batchId) {
        // batchId is null-checked; an empty id list returns before a transaction is opened.
        batchId.getClass();
        if (eventIds.isEmpty()) {
            return;
        }
        getDb().beginTransaction();
        try {
            // One ContentValues is reused for every row, since each update sets the same state and
            // batch_id.
            ContentValues contentValues = new ContentValues();
            contentValues.put("state", Integer.valueOf(1));
            contentValues.put("batch_id", batchId);
            Iterator it = eventIds.iterator();
            while (it.hasNext()) {
                // Matches by event_id alone, so a row is tagged whatever its current state;
                // unknown ids update nothing.
                getDb().update("tracking_event", contentValues, "event_id=?", new String[]{(String) it.next()});
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    @Override
    public void resetInFlightToPending() {
        ContentValues contentValues = new ContentValues();
        contentValues.put("state", Integer.valueOf(0));
        contentValues.putNull("batch_id");
        getDb().update("tracking_event", contentValues, "state=?", new String[]{"1"});
    }

    @Override
    public void deleteByEventIds(List<String> eventIds) {
        // Empty lists return without opening a transaction.
        if (eventIds.isEmpty()) {
            return;
        }
        getDb().beginTransaction();
        try {
            deleteByEventIdsLocked(eventIds);
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    @Override
    public void moveToDeadLetter(List<QueuedEvent> events, String reason, String errorCodes) {
        events.getClass();
        reason.getClass();
        // A single failedAt is shared by every event moved in one call.
        long failedAt = System.currentTimeMillis();
        getDb().beginTransaction();
        try {
            Iterator it = events.iterator();
            while (it.hasNext()) {
                QueuedEvent queuedEvent = (QueuedEvent) it.next();
                ContentValues contentValues = new ContentValues();
                contentValues.put("event_id", queuedEvent.getEventId());
                contentValues.put("created_at", Long.valueOf(queuedEvent.getCreatedAt()));
                contentValues.put("failed_at", Long.valueOf(failedAt));
                contentValues.put("reason", reason);
                contentValues.put("error_codes", errorCodes);
                contentValues.put("payload", queuedEvent.getPayload());
                // Copies the event's id, time and payload into the dead-letter row, leaving state
                // and batch_id behind, then deletes the live row in the same transaction.
                getDb().insert("tracking_dead_letter", null, contentValues);
                getDb().delete("tracking_event", "event_id=?", new String[]{queuedEvent.getEventId()});
            }
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    @Override
    public int pendingCount() {
        Closeable cursorCloseable = getDb().rawQuery("SELECT COUNT(*) FROM tracking_event WHERE state=?", new String[]{"0"});
        int count;
        try {
            Cursor cursor = (Cursor) cursorCloseable;
            count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursorCloseable, e);
            }
        }
        CloseableKt.closeFinally(cursorCloseable, null);
        return count;
    }

    @Override
    public int unackedCount() {
        Closeable cursorCloseable = getDb().rawQuery("SELECT COUNT(*) FROM tracking_event WHERE state IN (?,?)", new String[]{"0", "1"});
        int count;
        try {
            Cursor cursor = (Cursor) cursorCloseable;
            count = cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursorCloseable, e);
            }
        }
        CloseableKt.closeFinally(cursorCloseable, null);
        return count;
    }

    @Override
    public void purgeAll() {
        getDb().beginTransaction();
        try {
            getDb().delete("tracking_event", null, null);
            getDb().delete("tracking_dead_letter", null, null);
            getDb().delete("tracking_kv", null, null);
            getDb().setTransactionSuccessful();
        } finally {
            getDb().endTransaction();
        }
    }

    @Override
    public void putKv(String key, String value) {
        key.getClass();
        value.getClass();
        ContentValues contentValues = new ContentValues();
        contentValues.put("k", key);
        contentValues.put("v", value);
        getDb().insertWithOnConflict("tracking_kv", null, contentValues, SQLiteDatabase.CONFLICT_REPLACE);
    }

    @Override
    public String getKv(String key) {
        String value;
        key.getClass();
        Closeable cursorCloseable = getDb().query("tracking_kv", new String[]{"v"}, "k=?", new String[]{key}, null, null, null);
        try {
            Cursor cursor = (Cursor) cursorCloseable;
            if (cursor.moveToFirst()) {
                value = cursor.getString(0);
            } else {
                value = null;
            }
        } catch (Throwable e) {
            try {
                throw e;
            } finally {
                CloseableKt.closeFinally(cursorCloseable, e);
            }
        }
        CloseableKt.closeFinally(cursorCloseable, null);
        return value;
    }

    @Override
    public void removeKv(String key) {
        key.getClass();
        getDb().delete("tracking_kv", "k=?", new String[]{key});
    }

    @Override
    public void close() {
        dbHelper.close();
    }

    public static final class Companion {
        public Companion(DefaultConstructorMarker marker) {
            this();
        }

        private Companion() {
        }
    }
}
