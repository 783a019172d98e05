package cn.jpush.im.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import bolts.Task;
import cn.jpush.im.android.TestSdk;

// DbExecutor's rules on the tests' own table
@RunWith(RobolectricTestRunner.class)
public class DbExecutorTest {

    @Before
    public void setUp() {
        TestSdk.login();
        // Dropped and recreated so each test starts from an empty t, with an integer primary key
        // and a unique name.
        DbExecutor.execSQL("DROP TABLE IF EXISTS t");
        assertTrue(DbExecutor.execSQL("CREATE TABLE t(id INTEGER PRIMARY KEY, name TEXT UNIQUE)"));
    }

    private static ContentValues row(long id, String name) {
        ContentValues v = new ContentValues();
        v.put("id", id);
        v.put("name", name);
        return v;
    }

    private static int count(String where, String... args) {
        Cursor c = DbExecutor.rawQuery("SELECT id FROM t" + (where == null ? "" : " WHERE " + where), args);
        try {
            return c.getCount();
        } finally {
            c.close();
        }
    }

    private static <T> T await(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        assertNull(task.getError());
        return task.getResult();
    }

    // A statement SQLite refuses (blank SQL as in the DAOs, a missing table, a taken key) gives the
    // failure value the callers test for, also from the async forms, never an exception
    @Test
    public void refusedStatementsGiveFailureValues() throws Exception {
        // The one valid row; the final count of 1 shows every refused statement left t unchanged.
        DbExecutor.insert("t", row(1, "a"));
        assertNull(DbExecutor.rawQuery("", null));
        assertNull(DbExecutor.query("", new String[]{""}, "=?", new String[]{"1"}, null, null));
        // Id 1 is taken, so the insert gives -1 rather than throwing.
        assertEquals(-1, DbExecutor.insert("t", row(1, "dup")));
        assertEquals(-1, DbExecutor.replace("", row(1, "a")));
        assertFalse(DbExecutor.update("missing", row(1, "a"), null, null));
        assertFalse(DbExecutor.delete("", "=?", new String[]{"1"}));
        assertFalse(DbExecutor.execSQL(""));
        assertEquals(-1L, (long) await(DbExecutor.insertAsync("missing", row(2, "b"))));
        assertFalse(await(DbExecutor.updateAsync("missing", row(2, "b"), null, null)));
        assertEquals(1, count(null));
    }

    // runTransaction commits the work and returns its result; async statements inside join the transaction
    @Test
    public void transactionCommitsItsWork() throws Exception {
        Object result = DbExecutor.runTransaction(cb -> {
            DbExecutor.insert("t", row(1, "a"));
            Task<Long> inside = DbExecutor.insertAsync("t", row(2, "b"));
            assertTrue(inside.isCompleted()); // ran at once on this thread
            return inside.getResult();
        });
        // Insert returns the rowid, which for an INTEGER PRIMARY KEY is the id, so 2.
        assertEquals(2L, result);
        assertEquals(2, count(null));
    }

    @Test
    public void failureInsideTransactionRollsItBack() {
        Object result = DbExecutor.runTransaction(cb -> {
            DbExecutor.insert("t", row(1, "a"));
            // The update to row 1 inside the transaction is undone too: count 0 afterwards.
            DbExecutor.updateAsync("t", row(1, "b"), "id=1", null);
            throw new IllegalStateException("boom");
        });
        // The exception is not rethrown; runTransaction gives null.
        assertNull(result);
        assertEquals(0, count(null));
        // usable again; a refused statement inside (its failure value) does not undo the transaction
        assertEquals(7, DbExecutor.runTransaction(cb -> {
            DbExecutor.insert("", new ContentValues());
            // The rowid 7 becomes the transaction's result, showing the refused insert before it
            // did not abort the commit.
            return (int) DbExecutor.insert("t", row(7, "g"));
        }));
        assertEquals(1, count(null));
    }
}
