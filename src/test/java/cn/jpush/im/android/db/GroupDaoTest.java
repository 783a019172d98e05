package cn.jpush.im.android.db;

import static cn.jpush.im.android.db.UserTableTest.await;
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
import java.util.Collections;

import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.conversation.InternalConversation;

// GroupDao's table, column and SQL strings are blank: every statement is refused by SQLite
@RunWith(RobolectricTestRunner.class)
public class GroupDaoTest {
    /**
     * A fixed id far below the other tests' counters; the registry keeps its conversation across
     * these tests.
     */
    private static final long GID = 5001;

    @Before
    public void setUp() {
        TestSdk.login();
        ShadowLog.clear();
    }

    private static GroupTargetInfo group() {
        GroupTargetInfo g = new GroupTargetInfo(GID);
        g.setGroupName("Team");
        g.setAvatar("avatar-id");
        g.setNoDisturb(7);
        g.setGroupBlocked(9);
        return g;
    }

    private static ContentValues named() {
        ContentValues v = new ContentValues();
        v.put("", "New name"); // the blank name column: notifyGroupChanged would retitle the conversation
        return v;
    }

    // Every read gives its not-found value
    private static void assertReadsFindNothing() {
        assertNull(GroupDao.getGroup(GID));
        assertNull(GroupDao.getAllGroupIds());
        assertNull(GroupDao.getMemberIds(GID));
        assertNull(GroupDao.getSilencedIds(GID));
        assertNull(GroupDao.getAdminIds(GID));
        // Each of the three int reads must give 0 for the sum to be 0.
        assertEquals(0, GroupDao.getCreatorId(GID) + GroupDao.getMaxMemberCount(GID)
                + GroupDao.getIntColumn(GID, "n"));
        assertFalse(GroupDao.isGroupExist(GID));
    }

    // Reads give not-found values, writes report failure; notifyGroupChanged and the resets'
    // ConversationManager updates (re-titling / re-reading the group) are not reached
    @Test
    public void everyCallEndsOnItsFailureValue() throws Exception {
        InternalConversation c = ConversationManager.getInstance().getOrCreateGroupConversation(GID);
        GroupTargetInfo target = group();
        // A known target and title, checked at the end: a notify or reset that ran would retitle
        // or re-read them.
        c.setTargetInfo(target);
        c.setTitle("title");

        assertReadsFindNothing();
        assertFalse(GroupDao.saveGroup(group()));
        // A null group is refused the same way as a valid one.
        assertFalse(GroupDao.saveGroup(null));
        assertEquals(-1, GroupDao.insertGroup(group()));
        assertFalse(GroupDao.updateGroup(GID, named()));
        assertFalse(GroupDao.updateGroup(GID, null));
        assertFalse(GroupDao.updateGroups(Arrays.asList(GID, 5002L), named()));
        // An empty id list also reports failure.
        assertFalse(GroupDao.updateGroups(Collections.<Long>emptyList(), named()));
        assertFalse(await(GroupDao.updateGroupAsync(GID, named())));
        assertFalse(await(GroupDao.updateGroupAsync(GID, null)));
        assertFalse(await(GroupDao.saveGroupAsync(group(), true, true)));
        assertFalse(await(GroupDao.saveGroupAsync(null, true, true)));
        assertFalse(await(GroupDao.resetNoDisturb()));
        assertFalse(await(GroupDao.resetBlocked()));

        assertEquals("title", c.getTitle());
        assertSame(target, c.getTargetInfo());
        // Logged failures prove the statements ran, unlike the no-session test, where none are
        // logged.
        assertFalse(ShadowLog.getLogsForTag("DbExecutor").isEmpty());
    }

    // With no member names to be had the title is the given one, else the group id
    @Test
    public void groupTitleFallsBackToGivenTitleThenGroupId() {
        assertEquals("Old title", GroupDao.buildGroupTitle(GID, "Old title"));
        // An empty given title falls back to the group id.
        assertEquals(String.valueOf(GID), GroupDao.buildGroupTitle(GID, ""));
    }

    // With nobody logged in the init checks return before any statement (no DbExecutor log)
    @Test
    public void withoutSessionInitChecksStopBeforeSql() throws Exception {
        // Every call below must stop at its session check, before reaching DbExecutor.
        UserSession.clear();
        assertReadsFindNothing();
        assertFalse(GroupDao.updateGroup(GID, named()));
        assertFalse(GroupDao.updateGroups(Arrays.asList(GID), named()));
        assertFalse(await(GroupDao.updateGroupAsync(GID, named())));
        assertFalse(await(GroupDao.resetNoDisturb()));
        assertFalse(await(GroupDao.resetBlocked()));
        assertTrue(ShadowLog.getLogsForTag("DbExecutor").isEmpty());

        TestSdk.login(); // the same read with a session does run (and fail on) its statement
        assertNull(GroupDao.getGroup(GID));
        assertFalse(ShadowLog.getLogsForTag("DbExecutor").isEmpty());
    }
}
