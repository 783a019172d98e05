/*
 * Robolectric tests for ConversationManager's registry of conversation objects and for
 * ConversationDao's row steps on the test SQLite database. Each test logs in, clears the
 * Robolectric log and takes fresh target ids from a counter. The row steps end in failure values
 * rather than exceptions, and the test confirms a background insert was attempted by finding
 * DbExecutor's log message. Tasks are awaited synchronously, and each must finish without an
 * error.
 */
package cn.jpush.im.android.db;

import static org.junit.Assert.*;

import android.database.Cursor;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

import bolts.Task;
import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.GroupConversation;
import cn.jpush.im.android.conversation.InternalConversation;

@RunWith(RobolectricTestRunner.class)
public class ConversationManagerTest {
    // The registry outlives each test: every test takes fresh target ids
    private static final AtomicInteger SEQ = new AtomicInteger(400000);
    /**
     * The manager is a singleton, so its registry is shared by every test in the run.
     */
    private final ConversationManager cm = ConversationManager.getInstance();

    @Before
    public void setUp() {
        TestSdk.login();
        // Cleared so that logged() sees only this test's messages.
        ShadowLog.clear();
    }

    private static String fresh() {
        return String.valueOf(SEQ.incrementAndGet());
    }

    /**
     * Blocks until the task finishes, then requires no error, so failures must come back as the
     * task's result.
     */
    private static <T> T await(Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        assertNull(task.getError());
        return task.getResult();
    }

    private static boolean tableExists(String name) {
        // Looks up sqlite_master for a table with exactly this name; the count is one when the
        // table exists.
        Cursor c = DbExecutor.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{name});
        try {
            return c.getCount() == 1;
        } finally {
            c.close();
        }
    }

    /**
     * Substring match on the messages of one tag; for example, logged("DbExecutor", "insert ")
     * finds the background insert's log line.
     */
    private static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    // One object per target, its message table, its title (given, else the id); no row before
    @Test
    public void createAndLoadKeepOneObjectPerTarget() {
        // Every conversation type, each with its own fresh id.
        for (ConversationType type : ConversationType.values()) {
            String id = fresh();
            assertNull(cm.loadConversation(type, id, null));
            InternalConversation c = cm.createConversationWithExtras(type, id, null, null, 5L);
            // A second create with a different title and time returns the first object unchanged.
            assertSame(c, cm.createConversationWithExtras(type, id, null, "other", 6L));
            assertSame(c, cm.loadConversation(type, id, null));
            assertEquals(id, c.getTitle()); // the stored user / group can't be read (blank SQL)
            // A given title is kept as it is.
            assertEquals("T", cm.createConversationWithExtras(type, fresh(), null, "T", 0).getTitle());
            assertEquals(type == ConversationType.chatroom, c instanceof GroupConversation);
            // Every type except chatroom gets a message table named by its key; a chatroom gets
            // none.
            assertEquals(type != ConversationType.chatroom, c.getKey() != null && tableExists(c.getKey()));
        }
    }

    @Test
    public void createRefusesBadTargetsAndLoggedOutSession() {
        // A non-numeric group id, an empty user name, a null type and a logged-out session each
        // give null.
        assertNull(cm.createConversationWithExtras(ConversationType.group, "abc", null, null, 0));
        assertNull(cm.createConversationWithExtras(ConversationType.single, "", null, null, 0));
        assertNull(cm.createConversationWithExtras(null, "u1", null, null, 0));
        UserSession.clear();
        assertNull(cm.createConversationWithExtras(ConversationType.single, "u" + fresh(), null, null, 0));
    }

    // The conversation-row steps run on blank SQL: each ends in DbExecutor's logged failure value
    @Test
    public void conversationRowStepsEndInFailureValues() throws Exception {
        String id = fresh();
        ConversationType g = ConversationType.group;
        InternalConversation c = cm.createConversationWithExtras(g, id, null, null, 0);
        // Polls for at most 100 × 50 ms = 5 s: the save runs in the background.
        for (int i = 0; i < 100 && !logged("DbExecutor", "insert "); i++) {
            Thread.sleep(50); // the row is saved in the background: existence query, then insert
        }
        assertTrue(logged("DbExecutor", "insert "));
        // Each step gives its failure value: false, zero, an empty list or null.
        assertFalse(await(ConversationDao.updateTitle(g, id, "", "t")));
        assertFalse(await(ConversationDao.updateLastMessage(g, id, "", null)));
        assertFalse(ConversationDao.updateExtra(g, id, "", "x"));
        assertEquals(0, ConversationDao.getUnreadCount(g, id, ""));
        assertTrue(ConversationDao.listIds().isEmpty());
        assertNull(ConversationDao.queryConversation(g, id, ""));
        assertFalse(await(ConversationDao.deleteConversation(g, id, "", null)));
        // Although its row was never stored, the conversation is still found in the registry.
        assertSame(c, cm.loadConversation(g, id, ""));
    }

    // getGroupConversation only finds, getOrCreateGroupConversation also creates
    @Test
    public void groupLookupFindsOrCreates() {
        // Group ids are numeric, so the counter's string form is parsed back into a long.
        long gid = Long.parseLong(fresh());
        assertNull(cm.getGroupConversation(gid));
        InternalConversation c = cm.getOrCreateGroupConversation(gid);
        // getOrCreateGroupConversation builds a group-type conversation for the id.
        assertEquals(ConversationType.group, c.getType());
        assertSame(c, cm.getGroupConversation(gid));
        assertSame(c, cm.getOrCreateGroupConversation(gid));
    }

    // A single conversation is found by name and app key (none given = the own one); another key is another one
    @Test
    public void loadSingleConversationFindsByNameAndAppKey() {
        String name = "u" + fresh();
        assertNull(cm.loadSingleConversation(name, null));
        InternalConversation c = cm.createConversationWithExtras(ConversationType.single, name, null, null, 0);
        assertEquals(TestSdk.APP_KEY, c.getTargetAppKey());
        // An empty app key is treated like none, meaning the logged-in app's key.
        assertSame(c, cm.loadSingleConversation(name, ""));
        assertSame(c, cm.loadSingleConversation(name, TestSdk.APP_KEY));
        assertNull(cm.loadSingleConversation(name, "otherkey"));
        // The same name under another app key makes a separate conversation with its own key.
        InternalConversation other = cm.createConversationWithExtras(ConversationType.single, name, "otherkey", null, 0);
        assertNotSame(c, other);
        assertNotEquals(c.getKey(), other.getKey());
    }
}
