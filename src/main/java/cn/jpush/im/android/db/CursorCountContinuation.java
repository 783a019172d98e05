package cn.jpush.im.android.db;

import android.database.Cursor;

import bolts.Continuation;
import bolts.Task;

// Reads the row count out of a count query's cursor (and closes it)
final class CursorCountContinuation implements Continuation<Cursor, Integer> {
    @Override
    public Integer then(Task<Cursor> task) throws Exception {
        // The result is null when the query failed, since DbExecutor answers a refused query with
        // a null cursor.
        return ConversationDao.readCount(task.getResult());
    }
}
