/*
 * Checks UserCache, the singleton that puts an in-memory cache in front of user rows, against a
 * database that refuses every statement. Each test logs in and empties the cache before it runs.
 * The first test shows that reads give their not-found defaults and that writes report true, or
 * false for null input, while nothing is cached and the watched conversation is left alone. The
 * other two tests put GroupInfoHolder objects into the memory cache through reflection, then check
 * lookups and in-place updates of those same objects.
 */
package cn.jpush.im.android.db;

import static cn.jpush.im.android.db.UserTableTest.user;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.helper.DatabaseHelper;
import cn.jpush.im.android.helpers.cache.memory.MemoryCache;

@RunWith(RobolectricTestRunner.class)
public class UserCacheTest {
    /**
     * One instance is shared by every test, so setUp has to empty it or users put in by one test
     * would still be there in the next.
     */
    private final UserCache cache = UserCache.getInstance();

    @Before
    public void setUp() {
        // Login must come first: with no session the cache methods return before any statement
        // (see UserTableTest), and these tests expect the logged-in path.
        TestSdk.login();
        cache.clearCache();
    }

    // With blank SQL no row is ever read, so the memory cache is filled directly
    @SuppressWarnings("unchecked")
    private void cache(GroupInfoHolder... users) throws Exception {
        // This reads the private field by its name, so renaming userCache makes every test that
        // uses this helper fail with NoSuchFieldException.
        Field f = UserCache.class.getDeclaredField("userCache");
        f.setAccessible(true);
        // Entries are keyed by getUserID, so a second holder with the same id replaces the first.
        for (GroupInfoHolder u : users) {
            ((MemoryCache<Long, GroupInfoHolder>) f.get(cache)).put(u.getUserID(), u);
        }
    }

    // Reads give their not-found values, writes return without persisting; the transactions of
    // saveUsers / updateContactInfos run their statements at once and reach no notifyUserChanged
    @Test
    public void everyCallReturnsWithoutPersisting() {
        // The conversation starts with the title "title" and a known target, so the last two
        // asserts can show that no user-change notification reached it.
        InternalConversation c = UserTableTest.watchedConversation("ann");
        Object target = c.getTargetInfo();
        long id = 1; // no such row
        assertNull(cache.getUser(id));
        assertNull(cache.getUserByAppKey(TestSdk.APP_KEY, "ann"));
        // The three int flags are added together, so the assert holds when each returns 0 for the
        // missing row.
        assertEquals(0, UserCache.getBlacklist(id) + UserCache.getNoDisturb(id) + UserCache.getFriendFlag(id));
        assertEquals("", UserCache.getNotename(id));
        assertEquals("", UserCache.getNoteText(id));
        // A missing row gives a two-element array of nulls, not null; null comes back only when
        // there is no session (UserTableTest).
        assertArrayEquals(new String[2], UserCache.getUserFields(id));
        assertEquals(0, UserCache.queryUserIdByAppKey(TestSdk.APP_KEY, "ann"));
        assertTrue(UserCache.queryAllUsers().isEmpty());
        // A list of unknown ids gives an empty result, while a null list gives null.
        assertTrue(cache.getUsers(Arrays.asList(id)).isEmpty());
        assertNull(cache.getUsers(null));
        // queryUserId queries the caller's database itself, not through DbExecutor: the blank table name
        // is not caught (SQLiteQueryBuilder: "Invalid tables") and stops the call
        assertThrows(IllegalStateException.class, () -> UserCache.queryUserId(
                DatabaseHelper.getInstance(ApplicationHolder.context).getWritableDatabase(), "ann"));

        // updateUserInfo returns nothing, so only the getUser check at the end shows that it added
        // no cache entry.
        cache.updateUserInfo(id, Collections.<String, Object>singletonMap("nickname", "A"));
        // The non-short-circuit & runs every setter even after one returns false, so all twenty
        // calls run and each must return true.
        assertTrue(cache.setSignature(id, "s") & cache.setGender(id, UserInfo.Gender.male)
                & cache.setNickname(id, "n") & cache.setNoDisturb(id, true) & cache.setStarred(id, true)
                & cache.setNotename(id, "n") & cache.setNoteText(id, "t") & cache.setContactFlag(id, true)
                & cache.setUserFlag(id, 2) & cache.setAvatar(id, "a") & cache.setThumbnailPath(id, "p")
                & cache.setRegion(id, "r") & cache.setAddress(id, "a") & cache.setAlias(id, "a")
                & cache.setNoDisturbForUsers(Arrays.asList(id), true) & cache.setStarredForUsers(Arrays.asList(id), true)
                & cache.clearAllStarred() & cache.clearAllNoDisturb() & cache.clearAllNotes()
                & cache.clearNoteInfo(Arrays.asList(id)));
        assertTrue(cache.saveUser(user(id, "ann")));
        // Null input is the only case here that reports false; the same holds for saveUsers and
        // updateContactInfos below.
        assertFalse(cache.saveUser(null));
        assertTrue(cache.saveUsers(Arrays.asList(user(id, "ann")), true, false, true, true));
        assertFalse(cache.saveUsers(null, true, false, true, true));
        assertTrue(cache.updateContactInfos(Collections.singletonMap(id, null)));
        assertFalse(cache.updateContactInfos(null));

        assertNull(cache.getUser(id)); // nothing was cached by the writes
        assertEquals("title", c.getTitle());
        assertSame(target, c.getTargetInfo());
    }

    // Known ids come from the cache in the asked order, unknown ones are left out
    @Test
    public void getUsersTakesCachedUsersAndLeavesOutUnknownIds() throws Exception {
        // user() from UserTableTest gives each holder the nickname "<name>-nick", the note
        // "<name>-note" and noDisturb 1.
        GroupInfoHolder a = user(1, "a");
        GroupInfoHolder b = user(2, "b");
        cache(a, b);
        // The result follows the requested order: the ids 2, 99, 1, 98 give [b, a], because 99 and
        // 98 miss the cache and the failing database read adds nothing for them.
        assertEquals(Arrays.asList(b, a), cache.getUsers(Arrays.asList(2L, 99L, 1L, 98L)));
        // assertSame shows that the cached instance itself is returned, so the setters below can
        // be checked on a directly.
        assertSame(a, cache.getUser(1));
    }

    // The setters change the cached user (setAvatar the avatar, not the birthday); an uncached id gets no entry
    @Test
    public void settersUpdateTheCachedUser() throws Exception {
        GroupInfoHolder a = user(1, "a");
        cache(a);
        cache.setAvatar(1, "avatar-id");
        // a starts with noDisturb 1 from user(), so reading 0 afterwards shows the setter wrote to
        // the cached object.
        cache.setNoDisturb(1, false);
        // Id 7 is not cached; the bulk setter changes only cached users and does not create an
        // entry for 7.
        cache.setStarredForUsers(Arrays.asList(1L, 7L), true);
        assertEquals("avatar-id", a.getAvatar());
        assertNull(a.getBirthdayString());
        assertEquals(0, a.getNoDisturb());
        assertEquals(1, a.getStar());
        assertNull(cache.getUser(7));

        // The keys are the UserInfo.Field names as strings, and each value has the type that field
        // takes.
        Map<String, Object> fields = new HashMap<String, Object>();
        fields.put(UserInfo.Field.region.toString(), "north");
        // Gender is given as the int 1, and the assert below expects male, so updateUserInfo maps
        // the code 1 to male.
        fields.put(UserInfo.Field.gender.toString(), 1);
        fields.put(UserInfo.Field.extras.toString(), Collections.singletonMap("k", "v"));
        cache.updateUserInfo(1, fields);
        assertEquals("north", a.getRegion());
        assertEquals(UserInfo.Gender.male, a.getGender());
        assertEquals("v", a.getExtras().get("k"));
        assertEquals("a-nick", a.getNickname()); // a field the map lacks is kept
    }
}
