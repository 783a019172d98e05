/*
 * Records which group sync events have been applied, in the handled_events table, so callers can
 * check an event id before applying it and mark it afterwards. Marks go through DbExecutor, and
 * batches share one transaction.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;

import java.util.List;

import cn.jpush.im.android.protocol.packet.event.GroupEvent;

// Ids of the sync events already applied, per group (0 for events of no group).
public final class MessageStore {
    public static final String TABLE = "handled_events";
    /**
     * The composite primary key keeps at most one row per group and event pair;
     * DatabaseHelper.onCreate runs this statement.
     */
    public static final String CREATE_TABLE = "CREATE TABLE IF NOT EXISTS " + TABLE
            + " (group_id INTEGER NOT NULL, event_id INTEGER NOT NULL, ctime INTEGER,"
            + " PRIMARY KEY (group_id, event_id))";

    private static final MessageStore INSTANCE = new MessageStore();

    private MessageStore() {
    }

    public static MessageStore getInstance() {
        return INSTANCE;
    }

    public boolean isEventHandled(long groupId, long eventId) {
        Cursor c = DbExecutor.query(TABLE, new String[]{"event_id"}, "group_id=? AND event_id=?",
                new String[]{String.valueOf(groupId), String.valueOf(eventId)}, null, null);
        // DbExecutor.query returns null when SQLite refuses the query, which counts as not
        // handled.
        if (c == null) {
            return false;
        }
        try {
            return c.getCount() > 0;
        } finally {
            c.close();
        }
    }

    public void markEventHandled(long groupId, long eventId, long ctime) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("event_id", eventId);
        values.put("ctime", ctime);
        // Replace rather than insert, so marking an event twice overwrites its ctime instead of
        // failing on the key.
        DbExecutor.replace(TABLE, values);
    }

    public void markEventsHandled(final long groupId, final List<GroupEvent> events) {
        // Because replace catches its own failures, a refused row is skipped and the transaction
        // still commits.
        DbExecutor.runTransaction(callback -> {
            for (GroupEvent event : events) {
                markEventHandled(groupId, event.getEventId(), event.getCtime());
            }
            return events.size();
        });
    }
}
