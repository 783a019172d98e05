/*
 * Keeps an in-memory cache of GroupInfoHolder user records, keyed by user id, in front of the
 * UserTable database layer, and hands it out as one lazily created shared instance. Reads check
 * the cache first, fall back to UserTable, and cache whatever the database returns, so the cache
 * fills only through lookups and saves never add new entries. Each write goes to the database
 * first and then patches the cached object in place when one exists for that id. Column, table and
 * clause strings come from a string table built once when the class loads.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.sqlite.TransactionCallback;
import cn.jpush.im.android.helpers.cache.memory.MemoryCache;
import cn.jpush.im.android.helpers.cache.memory.impl.DefaultMemoryCache;
import cn.jpush.im.android.image.CallbackUtil;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.tasks.JsonModels;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class UserCache {
    // Obfuscated string constants, decoded once at class load.
    private static final String[] stringTable;

    static {
        // Built in the static initializer so every entry exists before any method reads
        // stringTable; the indexes used below run from 0 to 17, matching the eighteen entries.
        String[] strings = new String[] {
                decodeString(""), decodeString(""), decodeString(""), decodeString(""),
                decodeString(""), decodeString(""), decodeString(""), decodeString(""),
                decodeString(""), decodeString(""), decodeString(""), decodeString(""),
                decodeString(""), decodeString(""), decodeString(""), decodeString(""),
                decodeString(""), decodeString("")
        };
        stringTable = strings;
    }

    /**
     * XORs each character with one of five fixed keys, chosen by its position modulo 5: position 0
     * uses 5, position 6 uses 52 again, and so on. Applying the same routine twice returns the
     * input, since XOR undoes itself.
     */
    private static String decodeString(String encoded) {
        char[] ca = encoded.toCharArray();
        for (int j = 0; j < ca.length; ++j) {
            switch (j % 5) {
            case 0: ca[j] = (char) (ca[j] ^ 5); break;
            case 1: ca[j] = (char) (ca[j] ^ 52); break;
            case 2: ca[j] = (char) (ca[j] ^ 117); break;
            case 3: ca[j] = (char) (ca[j] ^ 49); break;
            default: ca[j] = (char) (ca[j] ^ 48); break;
            }
        }
        // Interning makes equal decoded strings share one instance.
        return new String(ca).intern();
    }

    /**
     * Maps a user id to the single GroupInfoHolder handed to callers, so setters below change the
     * same object a caller may already hold.
     */
    private MemoryCache<Long, GroupInfoHolder> userCache;

    private static UserCache instance = null;

    private UserCache() {
        userCache = new DefaultMemoryCache<Long, GroupInfoHolder>();
    }

    /**
     * Synchronized so two threads calling first at the same time cannot each create their own
     * cache.
     */
    public static synchronized UserCache getInstance() {
        if (instance == null) {
            instance = new UserCache();
        }
        return instance;
    }

    public final void clearCache() {
        userCache.clear();
    }

    /**
     * Cache hit returns at once; on a miss the database row is loaded and cached, so the next call
     * for the same id skips the database. An id with no row returns null and leaves the cache
     * untouched.
     */
    public final GroupInfoHolder getUser(long userID) {

        GroupInfoHolder userInfo = getCachedUser(userID);
        if (userInfo == null) {

            userInfo = UserTable.getUserById(userID);
            if (userInfo != null) {

                cacheUser(userInfo);

            } else {
                return null;
            }
        }
        return userInfo;
    }

    public final GroupInfoHolder getUserByAppKey(String appKey, String userName) {

        // The app key and user name are turned into the numeric id that both the cache and
        // UserTable are keyed by, then the same lookup as getUser follows.
        long id = CallbackUtil.toUserId(appKey, userName);
        GroupInfoHolder userInfo = getCachedUser(id);
        if (userInfo == null) {

            userInfo = UserTable.getUserById(id);
            if (userInfo != null) {

                cacheUser(userInfo);

            } else {
                return null;
            }
        }
        return userInfo;
        
    }

    /**
     * This and the static queries below go straight to UserTable and never read or fill the cache.
     */
    public static int getBlacklist(long id) {
        return UserTable.queryBlacklist(id);
    }
    
    public static long queryUserId(SQLiteDatabase db, String jid) {

        return UserTable.queryUserId(db, jid);
    }

    public static long queryUserIdByAppKey(String appKey, String userName) {
        // The user name is passed first and the app key second, the order queryUserIdByKey takes.
        return UserTable.queryUserIdByKey(userName, appKey);
    }

    public static List<UserInfo> queryAllUsers() {
        return UserTable.getAllUsers();
    }
    
    /**
     * Returns null for a null collection and an empty list for an empty one, because an empty map
     * holds no null value and skips the database.
     */
    public final List<GroupInfoHolder> getUsers(Collection<Long> uids) {

        if (uids != null) {
            // A LinkedHashMap keeps results in the order of uids and folds duplicate ids into one
            // key. Example: uids [5, 7, 5] gives keys 5 then 7, so at most two records come back.
            Map<Long, GroupInfoHolder> uidUserInfoMap = new LinkedHashMap<Long, GroupInfoHolder>();
            List<GroupInfoHolder> infoList = new ArrayList<GroupInfoHolder>();

            for (long uid : uids) {
                GroupInfoHolder userInfo = getCachedUser(uid);
                uidUserInfoMap.put(uid, userInfo);
            }
            // The database is queried only when at least one id missed the cache; the map, with
            // nulls for the misses, is handed to UserTable.fetchUsers.
            if (uidUserInfoMap.containsValue(null)) {
                UserTable.fetchUsers(uidUserInfoMap);

                // Only entries that hold a value after the fetch are cached, since cacheUsers
                // skips null keys and null values.
                cacheUsers(uidUserInfoMap);
            }
            infoList.addAll(uidUserInfoMap.values());
            // Ids that neither the cache nor the database resolved are dropped here, so the list
            // can be shorter than the number of distinct ids.
            infoList.removeAll(Collections.singleton(null));
            return infoList;
        }
        return null;
    }

    private boolean cacheUsers(Map<Long, GroupInfoHolder> map) {

        for (Map.Entry<Long, GroupInfoHolder> entry : map.entrySet()) {
            if (entry.getKey() != null && entry.getValue() != null) {
                userCache.put(entry.getKey(), entry.getValue());
            }
        }
        return true;
    }

    private boolean cacheUser(GroupInfoHolder userInfo) {

        if (userInfo != null) {
            userCache.put(userInfo.getUserID(), userInfo);
            return true;
        }
        return false;
    }

    private GroupInfoHolder getCachedUser(long id) {

        return userCache.get(id);
    }

    public static String getNotename(long id) {
        return UserTable.queryNotename(id);
    }

    public static String getNoteText(long id) {
        return UserTable.queryNoteText(id);
    }

    public static int getNoDisturb(long id) {
        return UserTable.queryNoDisturb(id);
    }

    public static int getFriendFlag(long id) {
        return UserTable.queryFriend(id);
    }

    public static String[] getUserFields(long id) {
        return UserTable.getUserKeys(id);
    }

    public final void updateUserInfo(long id, Map<String, Object> map) {
        // 1 更新数据库 2 更新缓存数据
        ContentValues values = new ContentValues();

        // Extras are stored as JSON text; every other value is stored through String.valueOf, so a
        // gender of 1 becomes "1" and a null value becomes the text "null".
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            if (UserInfo.Field.extras.toString().equals(entry.getKey())) {
                values.put(entry.getKey(), JsonUtils.toJson(entry.getValue()));
            } else {
                values.put(entry.getKey(), String.valueOf(entry.getValue()));
            }
        }

        UserTable.updateById(values, id);

        // 更新内存缓存: only the fields the map holds
        GroupInfoHolder cachedUserInfo = getCachedUser(id);
        // Only address, birthday, gender, region, nickname, signature and extras are copied into
        // the cached object; other keys reach the database only. Gender is read as an Integer and
        // mapped through UserInfo.Gender.get, and extras as a Map of strings.
        if (cachedUserInfo != null) {

            if (map.containsKey(UserInfo.Field.address.toString())) {
                cachedUserInfo.setAddress((String) map.get(UserInfo.Field.address.toString()));
            }
            if (map.containsKey(UserInfo.Field.birthday.toString())) {
                cachedUserInfo.setBirthday((String) map.get(UserInfo.Field.birthday.toString()));
            }
            if (map.containsKey(UserInfo.Field.gender.toString())) {
                cachedUserInfo.setGender(UserInfo.Gender.get((Integer) map.get(UserInfo.Field.gender.toString())));
            }
            if (map.containsKey(UserInfo.Field.region.toString())) {
                cachedUserInfo.setRegion((String) map.get(UserInfo.Field.region.toString()));
            }
            if (map.containsKey(UserInfo.Field.nickname.toString())) {
                cachedUserInfo.setNickname((String) map.get(UserInfo.Field.nickname.toString()));
            }
            if (map.containsKey(UserInfo.Field.signature.toString())) {
                cachedUserInfo.setSignature((String) map.get(UserInfo.Field.signature.toString()));
            }
            if (map.containsKey(UserInfo.Field.extras.toString())) {
                cachedUserInfo.setUserExtras((Map<String, String>) map.get(UserInfo.Field.extras.toString()));
            }
        }
    }
    /**
     * Writes the row first, then patches the cached copy when one exists; the result is true
     * either way, as with the single-field setters that follow.
     */
    public final boolean setSignature(long userId, String signature) {

        ContentValues values = new ContentValues();
        values.put(stringTable[15], signature);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setSignature(signature);
            return true;
        }
        return true;
    }

    public final boolean setGender(long userId, UserInfo.Gender gender) {

        // Gender is stored as the enum's ordinal in text form, so a constant at position 2 is
        // written as "2".
        String genderStr = String.valueOf(gender.ordinal());
        ContentValues values = new ContentValues();
        values.put(stringTable[12], genderStr);

        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setGender(gender);
        }

        return true;

    }

    public final boolean setNickname(long userId, String nickname) {

        ContentValues values = new ContentValues();
        values.put(stringTable[13], nickname);

        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setNickname(nickname);
        }

        return true;

    }

    public final boolean setNoDisturb(long userId, boolean isNoDisturb) {

        ContentValues values = new ContentValues();
        // Booleans are stored as 1 or 0, and the cached object gets the same integer.
        values.put(stringTable[9], isNoDisturb ? 1 : 0);

        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setNoDisturb(isNoDisturb ? 1 : 0);
        }

        return true;
    }

    public final boolean setStarred(long userId, boolean isStarred) {

        ContentValues values = new ContentValues();
        values.put(stringTable[5], isStarred ? 1 : 0);

        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setStar(isStarred ? 1 : 0);
        }

        return true;
    }

    public final boolean setNotename(long userId, String notename) {
        ContentValues values = new ContentValues();
        values.put(stringTable[4], notename);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setNotename(notename);

        }
        return true;
    }

    public final boolean setNoteText(long userId, String noteText) {
        ContentValues values = new ContentValues();
        values.put(stringTable[2], noteText);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setNoteText(noteText);
        }
        return true;
    }

    public final boolean setContactFlag(long userId, boolean isContact) {
        ContentValues values = new ContentValues();
        // Writes the same key that clearAllNotes and clearNoteInfo reset to 0, and the cache
        // mirrors it through setFriend.
        values.put(stringTable[0], isContact ? 1 : 0);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setFriend(isContact);
        }
        return true;

    }

    public final boolean setUserFlag(long userId, int flag) {

        ContentValues values = new ContentValues();
        values.put(stringTable[6], flag);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setUserFlag(flag);

        }
        return true;
    }

    public final boolean setAvatar(long userId, String avatar) {

        ContentValues values = new ContentValues();
        values.put(stringTable[17], avatar);

        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {

            cachedUserInfo.setAvatar(avatar);
        }
        return true;
    }

    public final boolean setThumbnailPath(long userId, String thumbnailPath) {

        ContentValues values = new ContentValues();
        values.put(stringTable[7], thumbnailPath);

        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setThumbnailPath(thumbnailPath);
        }
        return true;
    }

    /**
     * One multi-row update covers the whole collection, then each id that is cached is patched;
     * ids not in the cache are skipped.
     */
    public final boolean setNoDisturbForUsers(Collection<Long> uids,
            boolean isNoDisturb) {

        ContentValues values = new ContentValues();
        values.put(stringTable[9], isNoDisturb ? 1 : 0);
        UserTable.updateByIds(uids, values);

        for (long uid : uids) {
            GroupInfoHolder cachedUserInfo = getCachedUser(uid);
            if (cachedUserInfo != null) {
                cachedUserInfo.setNoDisturb(isNoDisturb ? 1 : 0);

            }
        }
        return true;
    }

    public final boolean setBlacklistForUsers(Collection<Long> uids, boolean isInBlacklist) {

        // Uses UserTable's own blacklist update instead of building ContentValues here.
        UserTable.updateBlacklist(uids, isInBlacklist ? 1 : 0);

        for (long uid : uids) {
            GroupInfoHolder cachedUserInfo = getCachedUser(uid);
            if (cachedUserInfo != null) {
                cachedUserInfo.setBlacklist(isInBlacklist ? 1 : 0);
            }
        }
        return true;
    }

    public final boolean setStarredForUsers(Collection<Long> uids, boolean isStarred) {

        ContentValues values = new ContentValues();
        values.put(stringTable[5], isStarred ? 1 : 0);
        UserTable.updateByIds(uids, values);

        for (long uid : uids) {
            GroupInfoHolder cachedUserInfo = getCachedUser(uid);
            if (cachedUserInfo != null) {
                cachedUserInfo.setStar(isStarred ? 1 : 0);

            }
        }
        return true;
    }

    public final boolean setRegion(long userId, String region) {
        
        ContentValues values = new ContentValues();
        values.put(stringTable[14], region);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setRegion(region);
            
        }
        return true;
    }
    
    public final boolean setAddress(long userId, String address) {
        
        ContentValues values = new ContentValues();
        values.put(stringTable[10], address);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setAddress(address);
            
        }
        return true;
    }
    
    public final boolean setAlias(long userId, String alias) {
        
        ContentValues values = new ContentValues();
        values.put(stringTable[11], alias);
        UserTable.updateById(values, userId);

        GroupInfoHolder cachedUserInfo = getCachedUser(userId);
        if (cachedUserInfo != null) {
            cachedUserInfo.setAlias(alias);
            
        }
        return true;
    }

    /**
     * Returns false only for null input. A user not yet cached stays uncached; a cached one is
     * merged through updateFrom with all three flags false.
     */
    public final boolean saveUser(GroupInfoHolder userDetail) {

        if (userDetail != null) {

            UserTable.insertOrUpdateUser(userDetail);

            GroupInfoHolder cachedUserInfo = getCachedUser(userDetail
                    .getUserID());
            if (cachedUserInfo != null) {

                cachedUserInfo.updateFrom(userDetail, false, false, false);
            }
            return true;
        }
        return false;
    }

    /**
     * All rows are written in one transaction before any cached copy is touched. The cached merge
     * takes isDeleted, isInBlackList and isContact, while isFriend goes only to the database
     * write.
     */
    public final boolean saveUsers(List<GroupInfoHolder> userDetails,
            final boolean isFriend, final boolean isDeleted,
            final boolean isInBlackList, final boolean isContact) {

        if (userDetails != null) {

            DbExecutor.runTransaction(new UserTable.UsersSaveRunnable(userDetails,isFriend,isDeleted,isInBlackList,isContact));

            for (GroupInfoHolder userDetail : userDetails) {
                GroupInfoHolder cachedUserInfo = getCachedUser(userDetail
                        .getUserID());
                if (cachedUserInfo != null) {
                    cachedUserInfo.updateFrom(userDetail, isDeleted,
                            isInBlackList, isContact);
                }
            }
            return true;
        }
        return false;
    }

    public final boolean clearAllStarred() {
        ContentValues values = new ContentValues();
        values.put(stringTable[5], 0);
        // Updates the table named by stringTable[1] with the where clause stringTable[16] and no
        // bound arguments, then resets every cached user, not only those the clause matched.
        DbExecutor.update(stringTable[1], values, stringTable[16], null);

        Collection<GroupInfoHolder> allCachedUsers = userCache.values();
        for (GroupInfoHolder u : allCachedUsers) {
            if (u != null) {
                u.setStar(0);

            }
        }
        return true;
    }

    public final boolean clearAllNoDisturb() {
        ContentValues values = new ContentValues();
        values.put(stringTable[9], 0);
        DbExecutor.update(stringTable[1], values, stringTable[8], null);

        Collection<GroupInfoHolder> allCachedUsers = userCache.values();
        for (GroupInfoHolder u : allCachedUsers) {
            if (u != null) {
                u.setNoDisturb(0);
            }
        }
        return true;
    }

    /**
     * Clears the contact flag, note name and note text together, both in the table and in every
     * cached user.
     */
    public final boolean clearAllNotes() {
        ContentValues values = new ContentValues();
        values.put(stringTable[0], 0);
        values.put(stringTable[4], "");
        values.put(stringTable[2], "");
        DbExecutor.update(stringTable[1], values, stringTable[3], null);

        Collection<GroupInfoHolder> allCachedUsers = userCache.values();
        for (GroupInfoHolder u : allCachedUsers) {
            if (u != null) {
                u.setFriend(false);
                u.setNotename("");
                u.setNoteText("");
            }
        }

        return true;
    }
    
    /**
     * Same three resets as clearAllNotes, limited to the given ids.
     */
    public final boolean clearNoteInfo(Collection<Long> ids) {
        ContentValues values = new ContentValues();
        values.put(stringTable[0], 0);
        values.put(stringTable[4], "");
        values.put(stringTable[2], "");

        UserTable.updateByIds(ids, values);

        for (long id : ids) {
            GroupInfoHolder u = getCachedUser(id);
            if (u != null) {
                u.setFriend(false);
                u.setNotename("");
                u.setNoteText("");
            }
        }
        return true;
    }

    /**
     * Returns false for a null map; otherwise the whole batch runs in one transaction and the
     * result is true.
     */
    public final boolean updateContactInfos(final Map<Long, JsonModels.ContactInfoEntity> infoEntityMap) {
        if (infoEntityMap == null) {
            return false;
        }

        // One ContentValues is shared by every entry, and the contact flag set to 1 stays in it
        // for all row updates.
        final ContentValues values = new ContentValues();
        values.put(stringTable[0], 1);

        DbExecutor.runTransaction(new DbExecutor.Transaction(){
            // Obfuscated string constants used inside this transaction.
            private final String[] strings = new String[] {
                    decodeTransactionString(""), decodeTransactionString(""),
                    decodeTransactionString(""), decodeTransactionString(""),
                    decodeTransactionString("")
            };

            private String decodeTransactionString(String encoded) {
                char[] ca = encoded.toCharArray();
                for (int j = 0; j < ca.length; ++j) {
                    switch (j % 5) {
                    case 0: ca[j] = (char) (ca[j] ^ 97); break;
                    case 1: ca[j] = (char) (ca[j] ^ 85); break;
                    case 2: ca[j] = (char) (ca[j] ^ 80); break;
                    case 3: ca[j] = (char) (ca[j] ^ 41); break;
                    default: ca[j] = (char) (ca[j] ^ 20); break;
                    }
                }
                return new String(ca).intern();
            }

            @Override
            public final Object execInTransaction(TransactionCallback callback) {
                // Entries with a null entity or null memos still get the contact flag written and
                // setFriend(true) in the cache, without touching the stored memo fields.
                for (Map.Entry<Long, JsonModels.ContactInfoEntity> entry : infoEntityMap.entrySet()) {

                    long userId = entry.getKey();

                    JsonModels.ContactInfoEntity entity = entry.getValue();

                    // Drop memo values left over from the previous entry.
                    values.remove(strings[2]);
                    // Without both removals a memo from one entry would be written to the next
                    // user's row. Example: entry A has memo_name "x" and entry B has a null
                    // entity; after the removals B's update carries only the contact flag.
                    values.remove(strings[3]);

                    if (entity != null && entity.memo_name != null) {
                        values.put(strings[2], entity.memo_name);
                    }

                    if (entity != null && entity.memo_others != null) {
                        values.put(strings[3], entity.memo_others);
                    }
                    UserTable.updateById(values, userId);

                    GroupInfoHolder cachedUserInfo = getCachedUser(userId);
                    if (cachedUserInfo != null) {

                        cachedUserInfo.setFriend(true);
                        if (entity != null && entity.memo_name != null) {
                            cachedUserInfo.setNotename(entity.memo_name);
                        }
                        if (entity != null && entity.memo_others != null) {
                            cachedUserInfo.setNoteText(entity.memo_others);
                        }

                    }
                    // Logs each user id with the exact values written for it.
                    Logger.debug(strings[0], strings[4] + userId + strings[1] + values);
                }
                // The transaction result is not used; updateContactInfos reports success on its
                // own.
                return null;
            }
        });
        return true;
    }
}
