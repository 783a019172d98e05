/*
 * Reads and writes rows of the local user table through DbExecutor, returning either plain values
 * or bolts Tasks, and keeps in-memory conversation data in step after each write. Single-column
 * lookups go through queryInt or queryString and the read* helpers, each of which takes one cursor
 * and closes it. Whole rows become GroupInfoHolder objects in cursorToUser. Writes build
 * ContentValues in toContentValues and pick insert or update by first counting rows that match the
 * user name and app key. On success they hand the same values to notifyUserChanged, which
 * refreshes conversation titles, avatars and user info and fires the user-changed callback. Column
 * names, query fragments and log text all come from the strings table, which the static
 * initializer at the end fills once.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.image.CallbackUtil;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.image.SqlUtil;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import bolts.Continuation;
import bolts.Task;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class UserTable {

    /**
     * Returns the blacklist column of the row whose user-ID column (the one toContentValues fills
     * from getUserID) equals targetUserId, or 0 when no row matches, since readInt starts from 0.
     */
    static int queryBlacklist(long targetUserId) {
        return queryInt(strings[9], new String[]{String.valueOf(targetUserId)}, strings[17]);
    }

    /**
     * Same lookup as queryBlacklist but for the no-disturb column; 0 when the user has no row.
     */
    static int queryNoDisturb(long targetUserId) {
        return queryInt(strings[9], new String[]{String.valueOf(targetUserId)}, strings[1]);
    }

    /**
     * Reads the friend column, which toContentValues stores as 1 or 0; 0 also comes back when no
     * row matches.
     */
    static int queryFriend(long targetUserId) {
        return queryInt(strings[9], new String[]{String.valueOf(targetUserId)}, strings[27]);
    }

    /**
     * Returns the stored note name of the user, or the empty string from readString when no row
     * matches.
     */
    static String queryNotename(long targetUserId) {
        return queryString(strings[9], new String[]{String.valueOf(targetUserId)}, strings[5]);
    }

    /**
     * Returns the stored note text, with the same empty-string result as queryNotename when the
     * user has no row.
     */
    static String queryNoteText(long targetUserId) {
        return queryString(strings[9], new String[]{String.valueOf(targetUserId)}, strings[14]);
    }

    /**
     * Queries only the requested column of the user table and reads the first row as an int;
     * selectionArgs must match the placeholders in selection once the fixed suffix strings[38] is
     * appended.
     */
    private static int queryInt(String selection, String[] selectionArgs, String dbColumnName) {
        Cursor userCursor =
                DbExecutor.query(strings[13], new String[]{dbColumnName}, selection + strings[38],
                        selectionArgs, null /* groupBy */, null /* having */);

        return readInt(userCursor, dbColumnName);
    }

    /**
     * String counterpart of queryInt; notifyUserChanged also calls it directly to read a stored
     * nickname.
     */
    private static String queryString(String selection, String[] selectionArgs, String dbColumnName) {
        Cursor cursor = DbExecutor.query(strings[13], new String[]{dbColumnName}, selection + strings[38],
                        selectionArgs, null /* groupBy */, null /* having */);

        return readString(cursor, dbColumnName);
    }

    /**
     * Builds the column values for one user: profile columns are always present, and the three
     * flags add the blacklist column, the no-disturb column, and the friend, note-name and
     * note-text columns. A false flag keeps those columns out of cv, so an update that uses it
     * leaves their stored values as they are.
     */
    private static ContentValues toContentValues(final GroupInfoHolder info,
            boolean containBlackList, boolean containNoDisturb, boolean includeFriendAndNote) {
        ContentValues cv = new ContentValues();
        cv.put(strings[9], info.getUserID());
        cv.put(strings[12], info.getUserName());
        cv.put(strings[4],info.getNickname());
        cv.put(strings[24],info.getSignature());
        cv.put(strings[18],info.getGenderString());
        cv.put(strings[19],info.getBirthdayString());
        cv.put(strings[23],info.getRegion());
        cv.put(strings[20],info.getAvatar());
        cv.put(strings[10],info.getAppKey());
        cv.put(strings[22],info.getStar());
        cv.put(strings[26],info.getAddress());
        cv.put(strings[25],info.getmTime());
        cv.put(strings[21],info.getExtrasJson());
        if (containBlackList) {
            cv.put(strings[17],info.getBlacklist());
        }
        if (containNoDisturb) {
            cv.put(strings[1],info.getNoDisturb());
        }
        if (includeFriendAndNote) {
            // cursorToUser reads this column back as true only for exactly 1.
            cv.put(strings[27],info.isFriend() ? 1 : 0);
            cv.put(strings[5],info.getNotename());
            cv.put(strings[14],info.getNoteText());
        }
        return cv;
    }

    /**
     * Looks up the user ID for a user name and app key pair; returns 0 when storage is not
     * initialized or no row matches, and the first row's ID when several match.
     */
    static long queryUserIdByKey(String username, String appKey) {
        if (!CommonUtils.isInitialized(strings[15])) {
            return 0;
        }
        Cursor cursor = DbExecutor.query(strings[13], new String[]{strings[9]}, SqlUtil.buildSelection(new String[]{strings[12], strings[10]}),
                new String[]{username, appKey}, null, null);
        return readUserId(cursor);
    }

    /**
     * Unlike the other lookups this one queries the passed SQLiteDatabase directly and matches on
     * user name alone, so the app key does not narrow the result; returns 0 when storage is not
     * initialized or no row matches.
     */
    static long queryUserId(final SQLiteDatabase db, String username) {
        if (!CommonUtils.isInitialized(strings[36])) {
            return 0;
        }
        Cursor userIdCursor = db.query(strings[13], new String[]{strings[9]},
                SqlUtil.buildSelection(new String[]{strings[12]}),
                new String[]{username}, null /* groupBy */, null /* having */,
                null /* orderBy */);

        long userId = 0;
        // The cursor is closed on both branches, in the finally after reading or directly when it
        // has no rows, so no path leaks it.
        if (userIdCursor != null && userIdCursor.getCount() > 0) {
            try {
                if (userIdCursor.moveToNext()) {
                    userId = userIdCursor.getLong(
                            userIdCursor.getColumnIndex(strings[9]));
                }
            } finally {
                userIdCursor.close();
            }
        } else if (userIdCursor != null) {
            userIdCursor.close();
        }

        return userId;
    }

    /**
     * Applies cv to the row with the given ID in the background. On success it notifies with the
     * cached holder for that ID; if the cache has no entry, notifyUserChanged returns at once, so
     * the database changes but conversations are not refreshed.
     */
    static Task<Boolean> updateById(final ContentValues cv, final long id) {

        if (!CommonUtils.isInitialized(strings[16])) {
            return Task.forResult(false);
        }

        return DbExecutor.updateAsync(strings[13], cv, SqlUtil.buildSelection(new String[]{strings[9]}),
                new String[]{String.valueOf(id)})
                .continueWith(new Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        boolean result = task.getResult();
                        if (result) {
                            GroupInfoHolder info = UserCache.getInstance().getUser(id);
                            // 更新会话内存中的数据
                            notifyUserChanged(info, cv);
                        }
                        return result;
                    }
                });

    }

    /**
     * Updates every row whose ID is in idList with one statement using an IN selection, so no
     * selection arguments are passed. A null or empty list yields false without touching the
     * database. On success each ID is notified in turn with the same cv.
     */
    static Task<Boolean> updateByIds(final Collection<Long> idList, final ContentValues cv) {
        if (!CommonUtils.isInitialized(strings[16])) {
            return Task.forResult(false);
        }

        if (idList == null || idList.isEmpty()) {
            return Task.forResult(false);
        }

        final String selection = SqlUtil.buildInSelection(strings[9], idList);

        return DbExecutor.updateAsync(strings[13], cv, selection, null)
                .continueWith(new Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        if (task.getResult()) {
                            for (long id : idList) {
                                GroupInfoHolder info = UserCache.getInstance().getUser(id);
                                // 更新会话内存中的数据
                                notifyUserChanged(info, cv);
                            }
                        }
                        return task.getResult();
                    }
                });
    }

    // The blacklist flag of the users, in the column queryBlacklist reads
    static Task<Boolean> updateBlacklist(Collection<Long> idList, int blacklist) {
        // Only the blacklist column goes into cv, so the rest of each row stays as stored, and
        // notifyUserChanged finds no nickname or note name and changes no title.
        ContentValues cv = new ContentValues();
        cv.put(strings[17], blacklist);
        return updateByIds(idList, cv);
    }

    /**
     * Asynchronous upsert keyed on user name and app key. A count query decides between
     * updateUser, with every optional column and notification on, and insertUser. A null holder is
     * logged and yields false. When storage is not initialized, the existence check is taken as
     * false, so the insert path runs.
     */
    public static Task<Boolean> insertOrUpdateUser(final GroupInfoHolder userInfoHolder) {
        if (userInfoHolder == null) {
            Logger.error(strings[8], strings[37]);
            return Task.forResult(false);
        }

        // applyGender changes the caller's holder itself, setting its gender enum before the
        // values are built.
        applyGender(userInfoHolder);

        final String userName = userInfoHolder.getUserName();
        final String appKey = userInfoHolder.getAppKey();

        Task<Boolean> existTask;
        if (!CommonUtils.isInitialized(strings[30])) {
            existTask = Task.forResult(false);
        } else {
            // The raw query prefix strings[32] is joined to a two-column selection, and
            // readUserExisted takes the count column from the result.
            existTask = DbExecutor.rawQueryAsync(strings[32] + SqlUtil
                    .buildSelection(new String[]{strings[12], strings[10]}), new String[]{userName, appKey})
                    .continueWith(new Continuation<Cursor, Boolean>() {
                        @Override
                        public Boolean then(Task<Cursor> task) throws Exception {
                            return readUserExisted(task.getResult());
                        }
                    });
        }

        // 用户已存在则更新，否则插入
        return existTask.continueWithTask(new Continuation<Boolean, Task<Boolean>>() {
            @Override
            public Task<Boolean> then(Task<Boolean> task) throws Exception {
                if (task.getResult()) {
                    return updateUser(userInfoHolder, true, true, true, true);
                }
                return insertUser(userInfoHolder).continueWith(new Continuation<Long, Boolean>() {
                    @Override
                    public Boolean then(Task<Long> insertTask) throws Exception {
                        // insertAsync yields a row ID; only a value above 0 counts as success.
                        return insertTask.getResult() > 0;
                    }
                });
            }
        });
    }

    /**
     * Synchronous upsert, run per user inside a transaction by UsersSaveRunnable. A new user is
     * inserted with every column and is notified even when isNeedNotify is false. An existing user
     * is updated with only the columns the three flags allow and is notified only when
     * isNeedNotify is true.
     */
    static boolean saveUserInfo(final GroupInfoHolder userInfoHolder, boolean
            isNeedNotify, boolean containBlackList, boolean containNoDisturb, boolean
            includeFriendAndNote) {
        boolean result = false;

        if (userInfoHolder == null) {
            Logger.error(strings[8], strings[31]);
            return false;
        }

        applyGender(userInfoHolder);

        final String userName = userInfoHolder.getUserName();
        final String appKey = userInfoHolder.getAppKey();

        boolean isUserExisted = false;

        // If storage is not initialized the check is skipped and isUserExisted stays false, so the
        // insert branch runs.
        if (CommonUtils.isInitialized(strings[30])) {
            String queryRaw = strings[32] + SqlUtil
                    .buildSelection(new String[]{strings[12], strings[10]});
            Cursor userCursor = DbExecutor.rawQuery(queryRaw, new String[]{userName, appKey});

            if (userCursor != null && userCursor.getCount() > 0) {
                try {
                    // With several result rows, the count in the last row decides.
                    while (userCursor.moveToNext()) {
                        isUserExisted = userCursor.getInt(userCursor.getColumnIndex(strings[33])) > 0;
                    }
                } finally {
                    userCursor.close();
                }
            } else if (userCursor != null) {
                userCursor.close();
            }
        }

        if (!isUserExisted) {
            ContentValues cv = toContentValues(userInfoHolder, true, true, true);
            long userId = DbExecutor.insert(strings[13], cv);
            // Only a row ID above 0 counts as a successful insert and triggers the notification.
            if (userId > 0){
                // 更新会话内存中的数据
                notifyUserChanged(userInfoHolder, cv);
            }
            result = userId > 0;
        } else if (CommonUtils.isInitialized(strings[16])) {

            ContentValues cv = null;

            if (userInfoHolder == null) {
                return false;
            }

            cv = toContentValues(userInfoHolder, containBlackList, containNoDisturb,
                    includeFriendAndNote);

            // The update matches on user name and app key, not on user ID, so every row with that
            // pair receives cv.
            result = DbExecutor.update(strings[13], cv,
                    SqlUtil.buildSelection(new String[]{strings[12], strings[10]}),
                    new String[]{userInfoHolder.getUserName(), userInfoHolder.getAppKey()});

            if (result && isNeedNotify) {
                // 更新会话内存中的数据
                notifyUserChanged(userInfoHolder, cv);
            }

        }
        return result;
    }

    /**
     * Inserts all columns in the background and passes the insert task through unchanged, so
     * callers see the row ID. Notification happens only when that ID is above 0. This method does
     * no initialization check of its own.
     */
    protected static Task<Long> insertUser(final GroupInfoHolder userInfoHolder) {
        final ContentValues cv = toContentValues(userInfoHolder, true, true,
                true);
        return DbExecutor.insertAsync(strings[13], cv).continueWithTask(new Continuation<Long, Task<Long>>() {
            @Override
            public Task<Long> then(Task<Long> task) throws Exception {
                if (task.getResult() > 0) {
                    notifyUserChanged(userInfoHolder, cv);
                }
                return task;
            }
        });
    }

    /**
     * Asynchronous update matched on user name and app key. It yields false without touching the
     * database when storage is not initialized or the holder is null. The flags pick optional
     * columns as in toContentValues, and isNeedNotify gates the notification.
     */
    protected static Task<Boolean> updateUser(final GroupInfoHolder userInfoHolder, final boolean
            isNeedNotify, boolean containBlackList, boolean containNoDisturb,
                              boolean includeFriendAndNote) {
        if (!CommonUtils.isInitialized(strings[16])) {
            return Task.forResult(false);
        }

        if (userInfoHolder == null) {
            return Task.forResult(false);
        }

        final ContentValues cv = toContentValues(userInfoHolder, containBlackList, containNoDisturb, includeFriendAndNote);

        return DbExecutor.updateAsync(strings[13], cv, SqlUtil.buildSelection(new String[]{strings[12], strings[10]}),
                new String[]{userInfoHolder.getUserName(), userInfoHolder.getAppKey()})
                .continueWith(new Continuation<Boolean, Boolean>() {
                    @Override
                    public Boolean then(Task<Boolean> task) throws Exception {
                        boolean result = task.getResult();
                        if (result && isNeedNotify) {
                            // 更新会话内存中的数据
                            notifyUserChanged(userInfoHolder, cv);
                        }
                        return result;
                    }
                });
    }

    /**
     * Returns the user with that ID, or null when storage is not initialized or no row matches;
     * with several rows readLastUser keeps the last one.
     */
    protected static GroupInfoHolder getUserById(long id) {
        String userQueryByIdRaw = SqlUtil.buildSelection(new String[]{strings[9]});
        String[] userQueryArgs = new String[]{String.valueOf(id)};
        GroupInfoHolder userModel = null;

        if (!CommonUtils.isInitialized(strings[30])) {
            return null;
        }

        Cursor userCursor = DbExecutor.query(strings[13],
                null, userQueryByIdRaw, userQueryArgs, null, null);
        userModel = readLastUser(userCursor);

        return userModel;
    }

    /**
     * Returns null when storage is not initialized. Otherwise it returns a list of every row that
     * passes the fixed filter in strings[28], with all columns read; the list is empty when none
     * pass.
     */
    static List<UserInfo> getAllUsers() {
        List<UserInfo> result = null;

        if (!CommonUtils.isInitialized(strings[29])) {
            return null;
        }

        String selectCondition = strings[28];

        Cursor cursor = DbExecutor.query(strings[13], null,
                selectCondition, null, null, null);
        result = readUserList(cursor);
        return result;
    }

    /**
     * Fills userMap in place from the rows whose IDs are its keys. Found rows replace the caller's
     * holders with fresh ones from cursorToUser, and keys with no row keep their old values. When
     * buildInSelection yields an empty selection, it logs and returns without querying.
     */
    static void fetchUsers(Map<Long, GroupInfoHolder> userMap) {
        String queryRaw;

        if (!CommonUtils.isInitialized(strings[42])) {
            return;
        }

        Set<Long> targetIds = userMap.keySet();

        final String selection =
                SqlUtil.buildInSelection(strings[9], targetIds);
        if (TextUtils.isEmpty(selection)) {
            Logger.debug(strings[8],
                            strings[39]);
            queryRaw = null;
        } else {
            // strings[41] is the raw query prefix that the IN selection is appended to.
            queryRaw = strings[41] + selection;
        }

        if (queryRaw == null) {
            Logger.info(strings[8], strings[40]);
            return;
        }

        Cursor dataCursor = DbExecutor.rawQuery(queryRaw, null);

        fillUserMap(dataCursor, userMap);
    }

    /**
     * Entries are keyed by the ID read from each row, so put replaces whatever holder the map had
     * for that key; the cursor is closed whether it had rows or not.
     */
    private static void fillUserMap(final Cursor cursor, Map<Long, GroupInfoHolder> userMap) {
        if (cursor != null && cursor.getCount() > 0) {

            try {
                while (cursor.moveToNext()) {
                    GroupInfoHolder userModel = cursorToUser(cursor);
                    userMap.put(userModel.getUserID(), userModel);
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
    }

    /**
     * Builds a holder from the cursor's current row. The caller must have moved onto a row and
     * selected every column read here. It returns null only for a null cursor.
     */
    private static GroupInfoHolder cursorToUser(Cursor cursor) {
        if (null == cursor) {
            return null;
        }

        GroupInfoHolder user = new GroupInfoHolder();
        user.setUserID(cursor.getLong(
                cursor.getColumnIndex(strings[9])));
        user.setUserName(
                cursor.getString(cursor.getColumnIndex(strings[12])));
        user.setNickname(
                cursor.getString(cursor.getColumnIndex(strings[4])));
        user.setNotename(
                cursor.getString(cursor.getColumnIndex(strings[5])));
        user.setNoteText(
                cursor.getString(cursor.getColumnIndex(strings[14])));
        user.setSignature(
                cursor.getString(cursor.getColumnIndex(strings[24])));
        user.setBirthdayString(
                cursor.getString(cursor.getColumnIndex(strings[19])));
        user.setRegion(
                cursor.getString(cursor.getColumnIndex(strings[23])));
        user.setAddress(
                cursor.getString(cursor.getColumnIndex(strings[26])));
        user.setStar(
                cursor.getInt(cursor.getColumnIndex(strings[22])));
        user.setBlacklist(
                cursor.getInt(cursor.getColumnIndex(strings[17])));
        user.setNoDisturb(
                cursor.getInt(cursor.getColumnIndex(strings[1])));
        String gender = cursor.getString(cursor.getColumnIndex(strings[18]));
        user.setFriend(cursor
                .getInt(cursor.getColumnIndex(strings[27])) == 1);
        user.setExtrasJson(
                cursor.getString(cursor.getColumnIndex(strings[21])));
        // The gender string is set before applyGender so the enum is derived from the stored text.
        user.setGenderString(gender);

        applyGender(user);

        user.setAvatar(
                cursor.getString(cursor.getColumnIndex(strings[20])));
        // The time column is read with getInt.
        user.setmTime(cursor
                .getInt(cursor.getColumnIndex(strings[25])));
        String appKey =
                cursor.getString(cursor.getColumnIndex(strings[10]));
        // A row with an empty app key gets the current app key from JCoreInterface in memory.
        // Stored rows with that user name are updated to it in the background, and the write is
        // not waited for. That update matches on user name alone; with no user name only a warning
        // is logged.
        if (TextUtils.isEmpty(appKey)) {
            appKey = JCoreInterface.getAppKey();
            user.setAppKey(appKey);
            String userName = user.getUserName();
            if (CommonUtils.isInitialized(strings[35])) {
                if (userName != null) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(strings[10], JCoreInterface.getAppKey());
                    DbExecutor.updateAsync(strings[13], contentValues,
                            SqlUtil.buildSelection(new String[]{strings[12]}),
                            new String[]{userName});
                } else {
                    Logger.warn(strings[8], strings[34]);
                }
            }
        } else {
            user.setAppKey(appKey);
        }
        return user;
    }

    /**
     * Returns user name then app key for the ID. Both entries are null when no row matches, and
     * the whole result is null when storage is not initialized.
     */
    static String[] getUserKeys(long id) {
        String[] result = null;

        if (!CommonUtils.isInitialized(strings[11])) {
            return null;
        }

        String[] columnNames = new String[]{strings[12],
                strings[10]};
        String selection = SqlUtil.buildSelection(new String[]{strings[9]});
        String[] selectionArgs = new String[]{String.valueOf(id)};
        Cursor userCursor = DbExecutor.query(strings[13], columnNames,
                selection, selectionArgs, null, null);

        result = readUserKeys(userCursor);

        return result;

    }

    /**
     * Sets the gender enum by comparing the gender string against three constants in turn; the
     * first match wins, and a string that matches none leaves the enum as it was. The string must
     * not be null, since equals is called on it.
     */
    private static void applyGender(GroupInfoHolder user) {
        String genderStr = user.getGenderString();

        if (genderStr.equals("")) {
            user.setGender(UserInfo.Gender.unknown);
        } else if (genderStr.equals("")) {
            user.setGender(UserInfo.Gender.male);
        } else if (genderStr.equals("")) {
            user.setGender(UserInfo.Gender.female);
        }
    }

    /**
     * Returns the column from the first row and closes the cursor in every case; a null or empty
     * cursor gives the empty string.
     */
    private static String readString(Cursor cursor, String queryColumnName) {
        String ret = "";
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    int idx = cursor.getColumnIndex(queryColumnName);
                    ret = cursor.getString(idx);
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Reads only the first row; index 0 holds the user name and index 1 the app key.
     */
    private static String[] readUserKeys(Cursor cursor) {
        String[] result = new String[2];
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    result[0] =
                            cursor.getString(cursor.getColumnIndex(strings[12]));
                    result[1] =
                            cursor.getString(cursor.getColumnIndex(strings[10]));
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return result;
    }

    /**
     * Returns the first row's ID, or 0 when the cursor is null or empty.
     */
    private static long readUserId(Cursor cursor) {
        long userId = 0;

        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    userId = cursor.getLong(
                            cursor.getColumnIndex(strings[9]));
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }

        return userId;
    }

    /**
     * Returns the first row's int, or 0 for a null or empty cursor, closing the cursor either way.
     */
    private static int readInt(Cursor cursor, String queryColumnName) {
        int ret = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToNext()) {
                    int idx = cursor.getColumnIndex(queryColumnName);
                    ret = cursor.getInt(idx);
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }
        return ret;
    }

    /**
     * Keeps the count from the last row and reports true when it is above 0; a null or empty
     * cursor means false.
     */
    private static boolean readUserExisted(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(strings[33]));
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return count > 0;
    }

    /**
     * Never returns null. Rows become holders through cursorToUser, so an empty app key here also
     * triggers that method's background write-back.
     */
    private static List<UserInfo> readUserList(Cursor cursor) {
        List<UserInfo> results = new ArrayList<UserInfo>();

        if (cursor != null && cursor.getCount() > 0) {

            try {
                while (cursor.moveToNext()) {
                    UserInfo userModel = cursorToUser(cursor);
                    results.add(userModel);
                }
            } finally {
                cursor.close();
            }

        } else if (cursor != null) {
            cursor.close();
        }

        return results;
    }

    /**
     * Walks every row but keeps only the last holder built; null when there are no rows.
     */
    private static GroupInfoHolder readLastUser(Cursor cursor) {
        GroupInfoHolder user = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    user = cursorToUser(cursor);
                }
            } finally {
                cursor.close();
            }
        } else if (cursor != null) {
            cursor.close();
        }
        return user;
    }

    /**
     * 通知会话,将单聊会话的NoteName重新赋值,通知ConversationManager更新相关数据到内存当中
     *
     * @param userInfoHolder 用户信息
     * @param cv             要更新到会话中的数据
     */
    private static void notifyUserChanged(GroupInfoHolder userInfoHolder, ContentValues cv) {
        String noteName = null;
        String targetUserName = null;
        String targetAppKey = null;
        if (userInfoHolder == null) {
            return;
        }
        targetUserName = userInfoHolder.getUserName();
        targetAppKey = userInfoHolder.getAppKey();
        boolean needUpdate = false;
        long targetId = userInfoHolder.getUserID();
        // getAsString gives null when the key is absent, as for an update built with
        // includeFriendAndNote false or for the blacklist-only values of updateBlacklist.
        String inputNickName = cv.getAsString(strings[4]);
        String inputNoteName = cv.getAsString(strings[5]);
        // Title choice: a non-empty note name in cv wins. Otherwise a non-empty nickname is used
        // only if the stored note name is empty. Otherwise, if cv holds an empty note name, the
        // stored nickname is used. Example: cv with an empty note name and no nickname, stored
        // nickname non-empty, sets the stored nickname as the title.
        if (!TextUtils.isEmpty(inputNoteName)) {
            Logger.debug(strings[8], strings[7]);
            noteName = inputNoteName;
            needUpdate = true;
        } else if (!TextUtils.isEmpty(inputNickName)) {
            // This reads the database, which callers reach only after their write, so it sees the
            // values just stored.
            if (TextUtils.isEmpty(queryNotename(targetId))) {
                Logger.debug(strings[8],strings[3]);
                noteName = inputNickName;
                needUpdate = true;
            }
        } else if (inputNoteName != null) {
            String queryName = queryString(strings[9], new String[]{String.valueOf(targetId)}, strings[4]);
            if (!TextUtils.isEmpty(queryName)) {
                needUpdate = true;
                Logger.debug(strings[8],strings[6]);
                noteName = queryName;
            }
         }
        if (needUpdate) {
            Logger.debug(strings[8],strings[2] + noteName);
            ConversationManager.getInstance().updateTitle(ConversationType.single, targetUserName, targetAppKey, noteName);
        }
        // The avatar path is pushed only when the holder has an avatar file, and it comes from the
        // holder, not from cv.
        if (userInfoHolder.getAvatarFile() != null) {
            Logger.debug(strings[8],strings[0] + userInfoHolder.getAvatarFile());
            ConversationManager.getInstance().updateAvatarPath(ConversationType.single, targetUserName, targetAppKey, userInfoHolder.getAvatarFile().getAbsolutePath());
        }
        // The full cv reaches the conversation manager whether or not a title changed.
        ConversationManager.getInstance().updateUserInfo(targetUserName, targetAppKey, cv);
        // No-disturb state is refreshed only when the no-disturb column was part of the write.
        if (cv.containsKey(strings[1])) {
            ApplicationHolder.refreshNoDisturb();
        }
        CallbackUtil.onUserInfoChanged(targetUserName, targetAppKey, targetId);
    }

    // Saves a batch of users in one transaction; the flags say which columns the batch carries
    // (blacklist; friend and notes). isDeleted has no column: only the cache applies it.
    static class UsersSaveRunnable implements DbExecutor.Transaction {
        /**
         * The list is kept as given and is read only in execInTransaction.
         */
        private final List<GroupInfoHolder> users;
        private final boolean withBlacklist;
        private final boolean withFriendAndNote;

        UsersSaveRunnable(List<GroupInfoHolder> users, boolean isFriend, boolean isDeleted,
                boolean isInBlackList, boolean isContact) {
            this.users = users;
            this.withBlacklist = isInBlackList;
            // Friend and note columns are written when either the friend or the contact flag is
            // set.
            this.withFriendAndNote = isFriend || isContact;
        }

        @Override
        public Object execInTransaction(cn.jpush.im.android.db.sqlite.TransactionCallback callback) {
            int saved = 0;
            for (GroupInfoHolder user : users) {
                if (user != null && saveUserInfo(user, true, withBlacklist, false, withFriendAndNote)) {
                    saved++;
                }
            }
            return saved;
        }
    }

    /**
     * Decoded text for every column name, query fragment and log message, used by index; the
     * static initializer fills it once.
     */
    private static final String[] strings;

    // 字符串以五字节循环密钥异或方式存储
    private static char[] decrypt(final char[] chars) {
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0: {
                    key = 67;
                    break;
                }
                case 1: {
                    key = 37;
                    break;
                }
                case 2: {
                    key = 53;
                    break;
                }
                case 3: {
                    key = 127;
                    break;
                }
                default: {
                    key = 92;
                    break;
                }
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return chars;
    }

    static {
        // 43 entries give indexes 0 to 42, which covers strings[42] in fetchUsers, the highest
        // index the methods use.
        final String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", ""};
        final String[] decoded = new String[encoded.length];
        for (int index = 0; index < encoded.length; index++) {
            decoded[index] = new String(decrypt(encoded[index].toCharArray())).intern();
        }
        // The final field is assigned once, after every entry has been decoded and interned.
        strings = decoded;
    }
}
