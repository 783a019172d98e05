/*
 * Drives the asynchronous writes of UserTable and the session checks of UserCache against a
 * database that refuses every statement. The static helpers user, await and watchedConversation
 * are shared with UserCacheTest. One test checks the failure value of each write and that the
 * watched conversation keeps its title and target. Another logs out and shows that the calls
 * return before any statement, because nothing is logged under the DbExecutor tag until the user
 * logs in again.
 */
package cn.jpush.im.android.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;

import bolts.Task;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.helper.DatabaseHelper;

// UserTable's table, column and SQL strings are blank: every statement is refused by SQLite
@RunWith(RobolectricTestRunner.class)
public class UserTableTest {

    @Before
    public void setUp() {
        TestSdk.login();
        UserCache.getInstance().clearCache();
        // Clearing the log means the DbExecutor-tag checks see only what this test produced.
        ShadowLog.clear();
    }

    /**
     * UserCacheTest's asserts depend on these fixed values, for example "a-nick" as the nickname
     * of user(1, "a").
     */
    static GroupInfoHolder user(long id, String name) {
        GroupInfoHolder u = new GroupInfoHolder();
        u.setUserID(id);
        u.setUserName(name);
        u.setAppKey(TestSdk.APP_KEY);
        u.setNickname(name + "-nick");
        u.setNotename(name + "-note");
        u.setNoDisturb(1);
        return u;
    }

    /**
     * This blocks until the bolts Task ends and fails the test if the task ended with an error, so
     * a refused statement has to show up in the result value and not as an exception.
     */
    static <T> T await(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        assertNull(task.getError());
        return task.getResult();
    }

    // A loaded single conversation whose title and target notifyUserChanged would replace
    static InternalConversation watchedConversation(String userName) {
        // Made through ConversationManager so it is the loaded conversation; the title and target
        // are then set to known values that the tests compare by value and by identity.
        InternalConversation c = ConversationManager.getInstance().createConversationWithExtras(
                ConversationType.single, userName, TestSdk.APP_KEY, "title", 1L);
        c.setTitle("title");
        c.setTargetInfo(user(1, userName));
        return c;
    }

    // The writes end on their failure values (the reads are UserCacheTest's) and notifyUserChanged,
    // which would retitle and re-target the conversation, is not reached
    @Test
    public void everyCallEndsOnItsFailureValue() throws Exception {
        InternalConversation c = watchedConversation("bob");
        Object target = c.getTargetInfo();
        GroupInfoHolder bob = user(1, "bob");
        ContentValues cv = new ContentValues();
        cv.put("nickname", "Bobby");

        assertFalse(await(UserTable.insertOrUpdateUser(bob)));
        // insertUser reports -1 as the row id when the insert fails.
        assertEquals(-1L, (long) await(UserTable.insertUser(bob)));
        assertFalse(await(UserTable.updateUser(bob, true, true, true, true)));
        assertFalse(await(UserTable.updateById(cv, 1)));
        assertFalse(await(UserTable.updateByIds(Arrays.asList(1L, 2L), cv)));
        assertFalse(UserTable.saveUserInfo(bob, true, true, true, true));
        // The list holds null next to bob, and running the transaction returns 0.
        assertEquals(0, DbExecutor.runTransaction(
                new UserTable.UsersSaveRunnable(Arrays.asList(bob, null), true, false, true, true)));

        assertEquals("title", c.getTitle());
        assertSame(target, c.getTargetInfo());
        // The refusals are logged under the DbExecutor tag, which shows that the statements were
        // in fact attempted.
        assertFalse(ShadowLog.getLogsForTag("DbExecutor").isEmpty());
    }

    // With nobody logged in the init checks return before any statement (no DbExecutor log)
    @Test
    public void withoutSessionInitChecksStopBeforeSql() throws Exception {
        // Clearing the session logs the test user out, so every call below takes its no-session
        // branch.
        UserSession.clear();
        UserCache cache = UserCache.getInstance();
        assertNull(cache.getUser(1));
        assertNull(cache.getUserByAppKey(TestSdk.APP_KEY, "bob"));
        assertTrue(cache.getUsers(Arrays.asList(1L)).isEmpty());
        // Without a session these give null, whereas with one they give an empty list and a
        // two-null array (UserCacheTest).
        assertNull(UserCache.queryAllUsers());
        assertNull(UserCache.getUserFields(1));
        assertEquals(0, UserCache.queryUserIdByAppKey(TestSdk.APP_KEY, "bob"));
        // With a session this call throws on the blank table name; here it returns 0, so the
        // session check comes before the query is built.
        assertEquals(0, UserCache.queryUserId(DatabaseHelper.getInstance(ApplicationHolder.context)
                .getWritableDatabase(), "bob"));
        assertFalse(await(UserTable.updateUser(user(1, "bob"), true, true, true, true)));
        // The setters still report true without a session, even though no statement runs.
        assertTrue(cache.setNickname(1, "x"));
        assertTrue(cache.setNoDisturbForUsers(Arrays.asList(1L), true));
        assertTrue(ShadowLog.getLogsForTag("DbExecutor").isEmpty());

        TestSdk.login(); // the same read with a session does run (and fail on) its statement
        assertNull(cache.getUser(1));
        assertFalse(ShadowLog.getLogsForTag("DbExecutor").isEmpty());
    }
}
