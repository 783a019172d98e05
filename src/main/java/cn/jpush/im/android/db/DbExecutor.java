package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.concurrent.Callable;

import bolts.Task;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.db.helper.DatabaseHelper;
import cn.jpush.im.android.db.sqlite.TransactionCallback;
import cn.jpush.im.android.image.Logger;

// Statements over DatabaseHelper's database. A statement SQLite refuses is logged and
// answered with the failure value callers test for: null cursor, false, -1.
public final class DbExecutor {
    private static final String TAG = "DbExecutor";

    // Work run by runTransaction; the transaction commits if it returns and rolls back if it throws.
    public interface Transaction {
        Object execInTransaction(TransactionCallback callback);
    }

    private static SQLiteDatabase db() {
        return DatabaseHelper.getInstance(ApplicationHolder.context).getWritableDatabase();
    }

    private static void fail(String sql, RuntimeException e) {
        Logger.error(TAG, "statement failed: " + sql, e);
    }

    // Reads the cursor once so a refused query fails here, not in the caller.
    private static Cursor checked(Cursor c) {
        try {
            // SQLite cursors run the query lazily; counting forces it, so errors show up inside
            // the try.
            c.getCount();
            return c;
        } catch (RuntimeException e) {
            // Closed before rethrowing so the cursor doesn't leak; the caller's catch logs the
            // error and returns null.
            c.close();
            throw e;
        }
    }

    public static Cursor rawQuery(String sql, String[] selectionArgs) {
        try {
            return checked(db().rawQuery(sql, selectionArgs));
        } catch (RuntimeException e) {
            fail(sql, e);
            return null;
        }
    }

    public static Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having) {
        try {
            return checked(db().query(table, columns, selection, selectionArgs, groupBy, having, null));
        } catch (RuntimeException e) {
            fail("query " + table + " where " + selection, e);
            return null;
        }
    }

    public static long insert(String table, ContentValues values) {
        try {
            // insertOrThrow, unlike insert, throws on a constraint error, so it gets logged here;
            // a successful insert returns the new row id.
            return db().insertOrThrow(table, null, values);
        } catch (RuntimeException e) {
            fail("insert " + table, e);
            return -1;
        }
    }

    // Inserts, or replaces the row holding the same key.
    public static long replace(String table, ContentValues values) {
        try {
            // replaceOrThrow throws on failure, which is logged here and answered with -1.
            return db().replaceOrThrow(table, null, values);
        } catch (RuntimeException e) {
            fail("replace " + table, e);
            return -1;
        }
    }

    // True when a row changed.
    public static boolean update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        try {
            // Zero matched rows also gives false, the same as a failed statement.
            return db().update(table, values, whereClause, whereArgs) > 0;
        } catch (RuntimeException e) {
            fail("update " + table + " where " + whereClause, e);
            return false;
        }
    }

    // True when a row was deleted.
    public static boolean delete(String table, String whereClause, String[] whereArgs) {
        try {
            return db().delete(table, whereClause, whereArgs) > 0;
        } catch (RuntimeException e) {
            fail("delete " + table + " where " + whereClause, e);
            return false;
        }
    }

    public static boolean execSQL(String sql, Object... bindArgs) {
        try {
            db().execSQL(sql, bindArgs);
            return true;
        } catch (RuntimeException e) {
            fail(sql, e);
            return false;
        }
    }

    public static Task<Cursor> rawQueryAsync(final String sql, final String[] selectionArgs) {
        return async(() -> rawQuery(sql, selectionArgs));
    }

    public static Task<Long> insertAsync(final String table, final ContentValues values) {
        return async(() -> insert(table, values));
    }

    public static Task<Boolean> updateAsync(final String table, final ContentValues values,
            final String whereClause, final String[] whereArgs) {
        return async(() -> update(table, values, whereClause, whereArgs));
    }

    public static Task<Boolean> deleteAsync(final String table, final String whereClause, final String[] whereArgs) {
        return async(() -> delete(table, whereClause, whereArgs));
    }

    // Deletes once the given task has completed (DatabaseHelper.getExecutor().delete(...)).
    public Task<Boolean> delete(Task<?> after, final String table, final String whereClause,
            final String[] whereArgs) {
        // Unlike the other methods, this one needs an instance. continueWithTask runs the delete
        // whether the earlier task succeeded, failed or was cancelled.
        return after.continueWithTask(t -> deleteAsync(table, whereClause, whereArgs));
    }

    // Runs the work in one transaction; returns its result, or null when it failed.
    public static Object runTransaction(Transaction transaction) {
        SQLiteDatabase db;
        try {
            // db is set only once begin has succeeded, so endTransaction runs only for a
            // transaction that was actually started.
            db = db();
            db.beginTransaction();
        } catch (RuntimeException e) {
            fail("begin transaction", e);
            return null;
        }
        try {
            // The callback is always null, so transaction bodies must not use it.
            Object result = transaction.execInTransaction(null);
            // Reached only when the body returned, so endTransaction commits; after an exception
            // it rolls back.
            db.setTransactionSuccessful();
            return result;
        } catch (RuntimeException e) {
            fail("transaction rolled back", e);
            return null;
        } finally {
            try {
                db.endTransaction();
            } catch (RuntimeException e) {
                fail("end transaction", e);
            }
        }
    }

    // Background work; inside a transaction of this thread it runs at once so it joins it
    // (a background thread would wait for the transaction to end).
    private static <T> Task<T> async(Callable<T> work) {
        if (inTransaction()) {
            try {
                // An exception from the work becomes a faulted task, the same as on the background
                // path.
                return Task.forResult(work.call());
            } catch (Exception e) {
                return Task.forError(e);
            }
        }
        return Task.callInBackground(work);
    }

    private static boolean inTransaction() {
        try {
            return db().inTransaction();
        } catch (RuntimeException e) {
            // A database that can't be opened counts as no transaction; the background work then
            // fails on its own.
            return false;
        }
    }
}
