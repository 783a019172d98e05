/*
 * Stores and reads conversation rows through DbExecutor, building each InternalConversation from a
 * cursor or turning one into ContentValues for insert and update. Rows are matched on type and
 * target id, plus the target app key for every type except group and chatroom, so buildKeyColumns
 * and buildWhereArgs must agree on that column list and its order. createConversation first asks
 * ConversationManager for a known conversation under a class-wide lock. Only when there is none
 * does it build a new one, title it via resolveTitle and save it, either blocking or through a
 * chain of Bolts continuations ending in ConversationSaveContinuation. Update helpers come in a
 * blocking boolean form and a Task form, and both give false when the store is not initialized or
 * the target id is null.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.GroupConversation;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.helper.DatabaseHelper;
import cn.jpush.im.android.db.table.TableSql;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.ConversationCleanup;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.image.SqlUtil;
import bolts.Continuation;
import bolts.Task;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ConversationDao {
    /**
     * Literals decoded once when the class loads and then looked up by index, so every index used
     * below depends on its position in the encoded array staying fixed.
     */
    private static final String[] strings;
    /**
     * Monitor held by createConversation so that the lookup, the table creation and the row save
     * for one target are not interleaved with a second caller creating a conversation at the same
     * time.
     */
    private static final Object lock;

    static {
        String[] encoded = new String[]{
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", ""};
        // Decoding runs in array order, so index n of decoded always corresponds to index n of
        // encoded.
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
        lock = new Object();
    }

    // XOR-decodes an obfuscated literal with a rolling five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key depends only on the character position modulo 5: position 7 gives 7 % 5 = 2
            // and key 33, while positions 1 and 3 both use 32.
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                case 3:
                    key = 32;
                    break;
                case 2:
                    key = 33;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        // Interning makes equal decoded literals share one String instance.
        return new String(chars).intern();
    }

    /**
     * Counts rows through a raw query. The where clause is appended after a separator only when it
     * is non-empty, so a null or empty clause runs the base query with the given args.
     */
    public static int queryCount(String where, String[] args) {
        String sql = strings[13];
        Cursor cursor = DbExecutor.rawQuery(!TextUtils.isEmpty(where) ? sql + strings[12] + where : sql, args);
        return readCount(cursor);
    }

    /**
     * Reads the count column of every row and keeps the last value, so a one-row count result
     * gives that count. A null cursor or one with no rows gives 0. The cursor is closed on every
     * non-null path, including when reading throws.
     */
    static int readCount(Cursor cursor) {
        int count = 0;
        if (cursor == null || cursor.getCount() <= 0) {
            if (cursor != null) {
                cursor.close();
            }
        } else {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(strings[2]));
                }
            } finally {
                cursor.close();
            }
        }
        Logger.debug(strings[1], strings[0] + count);
        return count;
    }

    /**
     * Builds selection arguments in the same order as buildKeyColumns. Group and chatroom get two
     * values, type and target id, and every other type gets a third, the target app key. For
     * example (single, "u1", "k1") yields {type.toString(), "u1", "k1"}; a null app key is passed
     * as is.
     */
    private static String[] buildWhereArgs(ConversationType type, String targetId, String targetAppkey) {
        return (ConversationType.group == type || ConversationType.chatroom == type) ? new String[]{type.toString(), targetId} : new String[]{type.toString(), targetId, targetAppkey};
    }

    /**
     * Blocking update of the matched row. It returns false without touching the database when the
     * store is not initialized or targetId is null, and otherwise returns the result of
     * DbExecutor.update.
     */
    protected static boolean updateValues(ConversationType type, String targetId, String targetAppKey, ContentValues values) {
        if (!CommonUtils.isInitialized(strings[50])) {
            return false;
        }
        if (targetId == null) {
            Logger.warn(strings[1], strings[49] + type + strings[27] + targetId);
            return false;
        }
        Logger.debug(strings[1], strings[48] + values);
        return DbExecutor.update(strings[22], values, buildKeyColumns(type), buildWhereArgs(type, targetId, targetAppKey));
    }

    /**
     * Deletes the conversation row. The files under extraDir and the per-conversation cleanup
     * through ConversationCleanup are removed only when the delete reports success and extraDir is
     * given. A null type or target id, or an uninitialized store, gives a Task already completed
     * with false, and the continuation passes that false through unchanged.
     */
    static Task<Boolean> deleteConversation(final ConversationType type, final String targetId, final String targetAppkey, final String extraDir) {
        if (type == null || targetId == null) {
            Logger.warn(strings[1], strings[28] + type + strings[27] + targetId + strings[26] + targetAppkey);
            return Task.forResult(false);
        }
        final String tableName = strings[22];
        final String keyColumns = buildKeyColumns(type);
        final String[] whereArgs = buildWhereArgs(type, targetId, targetAppkey);
        // The delete runs on the executor from DatabaseHelper, chained after an already finished
        // task. continueWith runs the cleanup only after the delete task has finished.
        return (CommonUtils.isInitialized(strings[29] + tableName) ? DatabaseHelper.getInstance(ApplicationHolder.context).getExecutor().delete(Task.forResult(null), tableName, keyColumns, whereArgs) : Task.forResult(false)).continueWith(new Continuation<Boolean, Boolean>() {
            @Override
            public Boolean then(Task<Boolean> task) throws Exception {
                // Files are removed after the row is gone and never before, so a failed delete
                // leaves them in place.
                if (task.getResult().booleanValue() && extraDir != null) {
                    FileCleaner.delete(extraDir);
                    ConversationCleanup.cleanUp(type, targetId, targetAppkey);
                    return true;
                }
                return task.getResult();
            }
        });
    }

    /**
     * Calls createConversation with no title, the current time as the last message date and the
     * row save always started.
     */
    protected static InternalConversation obtainConversation(ConversationType type, String targetId, String appkey) {
        return createConversation(type, targetId, appkey, null, CommonUtils.getCurrentTime(), true);
    }

    /**
     * Returns the conversation ConversationManager already has for the target, otherwise builds,
     * titles and saves a new one. It returns null when the init check fails, type is null,
     * targetId is empty, or a group or chatroom targetId does not parse as a long, for example
     * "12a". isMustCreate chooses between an asynchronous save, which the caller does not wait
     * for, and a blocking count followed by an update or insert.
     */
    protected static InternalConversation createConversation(ConversationType type, String targetId, String appKey, String specifyTitle, long createTime, boolean isMustCreate) {
        InternalConversation newConversation;
        if (!CommonUtils.doInitCheck(strings[37], null)) {
            return null;
        }
        if (type == null || TextUtils.isEmpty(targetId)) {
            Logger.info(strings[1], strings[34] + type + strings[38] + targetId);
            return null;
        }
        // Group and chatroom ids must parse as long because resolveTitle later calls
        // Long.parseLong on group ids to look the group up.
        if (type == ConversationType.group || type == ConversationType.chatroom) {
            try {
                Long.parseLong(targetId);
            } catch (NumberFormatException e) {
                Logger.error(strings[1], strings[32], e);
                return null;
            }
        }
        // A single conversation stored without an app key would not match rows selected by all
        // three key columns, so the default app key from JCoreInterface fills the gap.
        if (ConversationType.single == type && TextUtils.isEmpty(appKey)) {
            appKey = JCoreInterface.getAppKey();
        }
        // Lookup and creation happen under one lock, so a second caller for the same target only
        // starts its lookup after the first caller has finished creating and saving.
        synchronized (lock) {
            InternalConversation tempConversation = ConversationManager.getInstance().loadConversation(type, targetId, appKey);
            if (tempConversation != null) {
                return tempConversation;
            }
            if (type == ConversationType.single || type == ConversationType.group) {
                newConversation = new InternalConversation();
                newConversation.setType(type);
                newConversation.setTargetId(targetId);
                newConversation.setLastMsgDate(createTime);
                newConversation.setTargetAppKey(appKey);
                // Key and tag both end in makeId of target id and app key, so the same target
                // always gets the same key, and that key names the per-conversation table created
                // below.
                newConversation.setKey(strings[42] + makeId(newConversation.getTargetId(), newConversation.getTargetAppKey()));
                newConversation.setTag(strings[16] + makeId(newConversation.getTargetId(), newConversation.getTargetAppKey()));
                Logger.debug(strings[1], strings[40] + newConversation.getKey());
                // The statement built from the key runs before the table creation SQL for that
                // key, and both put the key string directly into the SQL text.
                DbExecutor.execSQL(strings[35] + newConversation.getKey() + strings[43]);
                DbExecutor.execSQL(TableSql.createTableSql(newConversation.getKey()));
            } else if (type == ConversationType.chatroom) {
                newConversation = new GroupConversation();
                newConversation.setType(type);
                newConversation.setTargetId(targetId);
                newConversation.setLastMsgDate(createTime);
            } else {
                newConversation = tempConversation;
            }
            resolveTitle(newConversation, specifyTitle);
            if (isMustCreate) {
                // checks asynchronously whether the row exists, then updates or inserts it
                ContentValues values = toValues(newConversation);
                String targetAppKey = newConversation.getTargetAppKey();
                Task<Boolean> existsTask;
                if (!CommonUtils.isInitialized(strings[39])) {
                    existsTask = Task.forResult(false);
                } else if (type != null && targetId != null) {
                    String keyColumns = buildKeyColumns(type);
                    String[] whereArgs = buildWhereArgs(type, targetId, targetAppKey);
                    String sql = strings[13];
                    // Counts matching rows asynchronously with the same key columns as the
                    // blocking path. The cursor result is then turned into a count and that count
                    // into whether it is above zero.
                    existsTask = DbExecutor.rawQueryAsync(!TextUtils.isEmpty(keyColumns) ? sql + strings[12] + keyColumns : sql, whereArgs)
                            .continueWith(new CursorCountContinuation())
                            .continueWith(new CountPositiveContinuation());
                } else {
                    Logger.warn(strings[1], strings[33] + type + strings[38] + targetId + strings[31] + targetAppKey);
                    existsTask = Task.forResult(false);
                }
                // The save chain is started but not awaited, so the conversation is returned
                // before its row is written, and the caller never sees a failure of the chain.
                existsTask.continueWithTask(new ConversationSaveContinuation(values, newConversation));
            } else {
                ContentValues values = toValues(newConversation);
                String targetAppKey = newConversation.getTargetAppKey();
                boolean exists;
                if (CommonUtils.isInitialized(strings[41])) {
                    if (type != null && targetId != null) {
                        // Blocking path. Any count above zero means the row exists.
                        exists = queryCount(buildKeyColumns(type), buildWhereArgs(type, targetId, targetAppKey)) > 0;
                    } else {
                        Logger.warn(strings[1], strings[30] + type + strings[38] + targetId + strings[31] + targetAppKey);
                        exists = false;
                    }
                } else {
                    exists = false;
                }
                if (exists) {
                    // An existing row is updated by the conversation id, not by the key columns
                    // used for the existence check.
                    DbExecutor.update(strings[22], values, strings[36], new String[]{newConversation.getId()});
                } else {
                    DbExecutor.insert(strings[22], values);
                }
            }
            return newConversation;
        }
    }

    /**
     * Asynchronously sets the avatar path column of the matched row. The path is stored as given,
     * null included.
     */
    protected static Task<Boolean> setAvatarPath(ConversationType type, String targetId, String targetAppKey, String avatarPath) {
        ContentValues values = new ContentValues();
        values.put(strings[46], avatarPath);
        return updateValuesAsync(type, targetId, targetAppKey, values);
    }

    /**
     * Sets the title in a fixed priority. For single it uses the given title, then the cached
     * user's note name, then the nickname, then the target id. For group it uses the given title,
     * then the group name, then the target id when the group is unknown, and otherwise
     * GroupDao.buildGroupTitle. For chatroom it uses the given title or else the target id. An
     * avatar path is set from the user or group avatar only when that file exists.
     */
    private static void resolveTitle(InternalConversation conversation, String title) {
        File avatarFile = null;
        ConversationType conversationType = conversation.getType();
        String targetId = conversation.getTargetId();
        String targetAppKey = conversation.getTargetAppKey();
        if (ConversationType.single == conversationType) {
            UserInfo targetInfo = UserCache.getInstance().getUserByAppKey(targetAppKey, targetId);
            if (targetInfo != null) {
                avatarFile = targetInfo.getAvatarFile();
            }
            if (!TextUtils.isEmpty(title)) {
                Logger.debug(strings[1], strings[52] + title);
                conversation.setTitle(title);
            } else if (targetInfo != null) {
                if (!TextUtils.isEmpty(targetInfo.getNotename())) {
                    Logger.debug(strings[1], strings[55] + targetInfo.getNotename());
                    conversation.setTitle(targetInfo.getNotename());
                } else if (!TextUtils.isEmpty(targetInfo.getNickname())) {
                    Logger.debug(strings[1], strings[57] + targetInfo.getNickname());
                    conversation.setTitle(targetInfo.getNickname());
                } else {
                    Logger.debug(strings[1], strings[56]);
                    conversation.setTitle(targetId);
                }
            } else {
                Logger.debug(strings[1], strings[58]);
                conversation.setTitle(targetId);
            }
        } else if (ConversationType.group == conversationType) {
            // Throws NumberFormatException for a non-numeric group id; createConversation rejects
            // those ids before reaching here.
            long groupId = Long.parseLong(conversation.getTargetId());
            GroupInfo groupInfo = GroupDao.getGroup(groupId);
            if (groupInfo != null) {
                avatarFile = groupInfo.getAvatarFile();
            }
            if (!TextUtils.isEmpty(title)) {
                Logger.debug(strings[1], strings[52] + title);
                conversation.setTitle(title);
            } else if (groupInfo != null && !TextUtils.isEmpty(groupInfo.getGroupName())) {
                Logger.debug(strings[1], strings[54] + groupInfo.getGroupName());
                conversation.setTitle(groupInfo.getGroupName());
            } else if (groupInfo == null) {
                Logger.debug(strings[1], strings[59]);
                conversation.setTitle(targetId);
            } else {
                // Reached when the group is known but its name is empty.
                Logger.debug(strings[1], strings[53]);
                conversation.setTitle(GroupDao.buildGroupTitle(groupId, title));
            }
        } else if (ConversationType.chatroom == conversationType) {
            if (TextUtils.isEmpty(title)) {
                conversation.setTitle(targetId);
            } else {
                Logger.debug(strings[1], strings[52] + title);
                conversation.setTitle(title);
            }
        }
        if (avatarFile != null && avatarFile.exists()) {
            Logger.debug(strings[1], strings[51] + avatarFile.getAbsolutePath());
            conversation.setAvatarPath(avatarFile.getAbsolutePath());
        }
    }

    /**
     * Example: targetId "a" and appKey "b" join to "ab", whose hashCode is 97 * 31 + 98 = 3105,
     * giving "3105". Because the parts are joined without a separator, ("ab", "c") and ("a", "bc")
     * give the same id. A null argument joins as "null", and Math.abs leaves Integer.MIN_VALUE
     * unchanged, so that one hash gives a negative string.
     */
    public static String makeId(String targetId, String appKey) {
        Logger.debug(strings[1], strings[24] + targetId + strings[23] + appKey);
        Logger.debug(strings[1], strings[25] + String.valueOf(Math.abs((targetId + appKey).hashCode())));
        return String.valueOf(Math.abs((targetId + appKey).hashCode()));
    }

    /**
     * Returns, for every row in the conversation table, the column that toValues fills from
     * getKey(). The list is empty when there are no rows.
     */
    public static List<String> listIds() {
        return readIds(DbExecutor.query(strings[22], new String[]{strings[21]}, null, null, null, null));
    }

    /**
     * Closes the cursor after reading or when it is empty; a null cursor gives an empty list.
     */
    private static List<String> readIds(Cursor cursor) {
        List<String> list = new ArrayList<>();
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    list.add(cursor.getString(cursor.getColumnIndex(strings[21])));
                }
            } finally {
                cursor.close();
            }
        } else {
            if (cursor == null) {
                return list;
            }
            cursor.close();
        }
        return list;
    }

    /**
     * Returns the first matching row as a conversation. It returns null when type or target id is
     * null, when the store is not initialized, or when nothing matches.
     */
    protected static InternalConversation queryConversation(ConversationType type, String targetId, String targetAppKey) {
        if (type == null || targetId == null) {
            Logger.warn(strings[1], strings[60] + type + strings[38] + targetId + strings[31] + targetAppKey);
            return null;
        }
        String keyList = buildKeyColumns(type);
        String[] valueList = buildWhereArgs(type, targetId, targetAppKey);
        return !CommonUtils.isInitialized(strings[61]) ? null : readFirst(DbExecutor.query(strings[22], null, keyList, valueList, strings[47], null));
    }

    /**
     * Appends every stored conversation to the given list and returns that same list.
     */
    protected static <T extends Conversation> List<T> loadAll(List<T> list) {
        return readAll(DbExecutor.query(strings[22], null, null, null, strings[47], null), list);
    }

    /**
     * The raw List cast adds InternalConversation objects whatever T is, so callers must pass a
     * list whose element type accepts them. The cursor is closed after reading, when it is empty,
     * and before an error is rethrown; a null cursor leaves the list unchanged.
     */
    private static <T extends Conversation> List<T> readAll(Cursor cursor, List<T> list) {
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    ((List) list).add(buildFromCursor(cursor));
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if (cursor == null) {
            return list;
        }
        cursor.close();
        return list;
    }

    /**
     * Builds a conversation from the first row only and ignores any other rows. A null or empty
     * cursor gives null.
     */
    private static InternalConversation readFirst(Cursor cursor) {
        InternalConversation result = null;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                if (cursor.moveToFirst()) {
                    result = buildFromCursor(cursor);
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if (cursor == null) {
            return null;
        }
        cursor.close();
        return result;
    }

    /**
     * Maps one cursor row to a conversation. The stored type and content type names go through
     * Enum.valueOf, which throws IllegalArgumentException for a name that is not a constant. Only
     * chatroom rows pass their stored title on. Single and group rows pass null, so resolveTitle
     * derives their title again from the user or group cache on every load.
     */
    private static InternalConversation buildFromCursor(Cursor cursor) {
        String title = null;
        if (cursor == null) {
            return null;
        }
        String targetId = cursor.getString(cursor.getColumnIndex(strings[4]));
        ConversationType type = ConversationType.valueOf(cursor.getString(cursor.getColumnIndex(strings[3])));
        InternalConversation newConversation = null;
        if (type == ConversationType.single || type == ConversationType.group) {
            newConversation = new InternalConversation();
        } else if (type == ConversationType.chatroom) {
            newConversation = new GroupConversation();
            title = cursor.getString(cursor.getColumnIndex(strings[7]));
        }
        newConversation.setId(cursor.getString(cursor.getColumnIndex(strings[19])));
        newConversation.setTargetId(targetId);
        newConversation.setType(type);
        newConversation.setLatestContentType(ContentType.valueOf(cursor.getString(cursor.getColumnIndex(strings[8]))));
        newConversation.setLatestMessageText(cursor.getString(cursor.getColumnIndex(strings[9])));
        newConversation.setLastMsgDate(cursor.getLong(cursor.getColumnIndex(strings[10])));
        newConversation.setUnReadMsgCnt(cursor.getInt(cursor.getColumnIndex(strings[6])));
        newConversation.setKey(cursor.getString(cursor.getColumnIndex(strings[21])));
        newConversation.setExtra(cursor.getString(cursor.getColumnIndex(strings[11])));
        String appKey = cursor.getString(cursor.getColumnIndex(strings[5]));
        // A single row with an empty app key gets the default app key in memory. When the store is
        // initialized, that key is also written back asynchronously, selecting by type and target
        // id only, since the app key column is the one that is missing.
        if (!TextUtils.isEmpty(appKey) || type != ConversationType.single) {
            newConversation.setTargetAppKey(appKey);
        } else {
            newConversation.setTargetAppKey(JCoreInterface.getAppKey());
            if (CommonUtils.isInitialized(strings[14])) {
                if (targetId != null) {
                    ContentValues values = new ContentValues();
                    values.put(strings[5], JCoreInterface.getAppKey());
                    DbExecutor.updateAsync(strings[22], values, SqlUtil.buildSelection(new String[]{strings[3], strings[4]}), new String[]{ConversationType.single.toString(), targetId});
                } else {
                    Logger.warn(strings[1], strings[18]);
                }
            }
        }
        resolveTitle(newConversation, title);
        // The tag is not read from the row but recomputed from target id and app key, matching
        // what createConversation sets.
        newConversation.setTag(strings[16] + makeId(newConversation.getTargetId(), newConversation.getTargetAppKey()));
        newConversation.setMsgTime(cursor.getLong(cursor.getColumnIndex(strings[17])));
        Logger.debug(strings[1], strings[20] + newConversation.getKey());
        Logger.debug(strings[1], strings[15] + newConversation);
        return newConversation;
    }

    /**
     * Group and chatroom rows are keyed on type and target id. Every other type, single included,
     * is also keyed on app key. The column order must match buildWhereArgs.
     */
    private static String buildKeyColumns(ConversationType type) {
        return SqlUtil.buildSelection(ConversationType.group != type && ConversationType.chatroom != type ? new String[]{strings[3], strings[4], strings[5]} : new String[]{strings[3], strings[4]});
    }

    /**
     * A null message resets the latest type to text and the text to empty, but keeps the last
     * message date. Otherwise only text and prompt messages contribute their text, every other
     * content type stores an empty string, and the date becomes the message's create time.
     */
    protected static Task<Boolean> updateLastMessage(final ConversationType type, String targetId, String targetAppKey, final Message message) {
        ContentValues values = new ContentValues();
        if (message == null) {
            values.put(strings[8], ContentType.text.toString());
            values.put(strings[9], "");
        } else {
            values.put(strings[8], message.getContentType().toString());
            String lastMsgText = "";
            if (ContentType.text == message.getContentType()) {
                lastMsgText = ((TextContent) message.getContent()).getText();
            } else if (ContentType.prompt == message.getContentType()) {
                lastMsgText = ((PromptContent) message.getContent()).getPromptText();
            }
            values.put(strings[9], lastMsgText);
            values.put(strings[10], Long.valueOf(message.getCreateTime()));
        }
        return updateValuesAsync(type, targetId, targetAppKey, values);
    }

    /**
     * Blocking variant that returns the result of updateValues, so it gives false when the store
     * is not initialized or targetId is null.
     */
    protected static boolean updateExtra(ConversationType type, String targetId, String targetAppKey, String extra) {
        ContentValues values = new ContentValues();
        values.put(strings[11], extra);
        return updateValues(type, targetId, targetAppKey, values);
    }

    /**
     * Asynchronously sets the unread count column of the matched row to zero.
     */
    protected static Task<Boolean> clearUnreadCount(ConversationType type, String targetId, String targetAppKey) {
        ContentValues values = new ContentValues();
        values.put(strings[6], 0);
        return updateValuesAsync(type, targetId, targetAppKey, values);
    }

    /**
     * Reads the unread count column of the matched row, giving 0 when no row matches.
     */
    protected static int getUnreadCount(ConversationType type, String targetId, String targetAppKey) {
        Cursor cursor = DbExecutor.query(strings[22], new String[]{strings[6]}, buildKeyColumns(type), buildWhereArgs(type, targetId, targetAppKey), null, null);
        return readUnreadCount(cursor);
    }

    /**
     * With several matching rows the value of the last one is returned. The cursor is closed on
     * every path, and a null cursor gives 0.
     */
    private static int readUnreadCount(Cursor cursor) {
        int count = 0;
        if (cursor != null && cursor.getCount() > 0) {
            try {
                while (cursor.moveToNext()) {
                    count = cursor.getInt(cursor.getColumnIndex(strings[6]));
                }
            } catch (Throwable e) {
                cursor.close();
                throw e;
            }
        } else if (cursor == null) {
            return 0;
        }
        cursor.close();
        return count;
    }

    protected static Task<Boolean> updateTitle(ConversationType type, String targetId, String targetAppKey, String title) {
        ContentValues values = new ContentValues();
        values.put(strings[7], title);
        return updateValuesAsync(type, targetId, targetAppKey, values);
    }

    /**
     * Task counterpart of updateValues with the same two early exits, each returning a Task
     * already completed with false.
     */
    protected static Task<Boolean> updateValuesAsync(ConversationType type, String targetId, String targetAppkey, final ContentValues values) {
        if (!CommonUtils.isInitialized(strings[44])) {
            return Task.forResult(false);
        }
        if (targetId == null) {
            Logger.warn(strings[1], strings[45] + type + strings[27] + targetId);
            return Task.forResult(false);
        }
        return DbExecutor.updateAsync(strings[22], values, buildKeyColumns(type), buildWhereArgs(type, targetId, targetAppkey));
    }

    /**
     * Maps a conversation to every column createConversation saves. The avatar path is included
     * only when the file exists; otherwise an update with these values leaves a stored avatar path
     * in place.
     */
    private static ContentValues toValues(InternalConversation newConversation) {
        ContentValues values = new ContentValues();
        values.put(strings[19], newConversation.getId());
        values.put(strings[3], newConversation.getType().toString());
        values.put(strings[4], newConversation.getTargetId());
        values.put(strings[6], Integer.valueOf(newConversation.getUnReadMsgCnt()));
        values.put(strings[21], newConversation.getKey());
        values.put(strings[7], newConversation.getTitle());
        values.put(strings[5], newConversation.getTargetAppKey());
        values.put(strings[17], Long.valueOf(newConversation.getMsgTime()));
        values.put(strings[11], newConversation.getExtra());
        File avatarFile = newConversation.getAvatarFile();
        if (avatarFile != null && avatarFile.exists()) {
            values.put(strings[46], avatarFile.getAbsolutePath());
        }
        // Only text messages store their text here; a prompt message stores an empty string,
        // unlike in updateLastMessage. Without a latest message, the date falls back to
        // getLastMsgDate, which is the createTime for a new conversation.
        ChatMessage chatMessage = (ChatMessage) newConversation.getLatestMessage();
        if (chatMessage != null) {
            values.put(strings[8], chatMessage.getContentType().toString());
            if (chatMessage.getContentType().compareTo(ContentType.text) == 0) {
                TextContent messageContent = (TextContent) chatMessage.getContent();
                values.put(strings[9], messageContent.getText());
            } else {
                values.put(strings[9], "");
            }
            values.put(strings[10], Long.valueOf(chatMessage.getCreateTime()));
        } else {
            values.put(strings[8], ContentType.text.toString());
            values.put(strings[9], "");
            values.put(strings[10], Long.valueOf(newConversation.getLastMsgDate()));
        }
        return values;
    }
}
