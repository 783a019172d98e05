/*
 * Implements a conversation over a message table of its own, named by key. Messages go in as rows
 * holding the server id, the create time and the full message JSON, and they come back by parsing
 * that JSON into ChatMessage. latestMessage caches the newest row; reads reuse it, writes keep it
 * in step, and ConversationManager is told whenever a stored or retracted message may change the
 * newest one. With a null key, reads return null or 0, updates report success and deletes report
 * failure. Most message changes follow one path: modify the object, then persist it by row id.
 */
package cn.jpush.im.android.conversation;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import bolts.Task;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.DbExecutor;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.db.table.TableSql;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.api.BasicCallback;

// A single or group conversation. Its messages are rows of its own table (TableSql), named by its key;
// the conversation row itself is ConversationDao's, kept in memory by ConversationManager.
public class InternalConversation extends Conversation {
    /**
     * The result code passed to the callback when retractMessage finds no stored sent message;
     * success passes 0.
     */
    public static final int ERROR_NO_SUCH_MESSAGE = 1001;

    ConversationType type;
    String targetId;
    String targetAppKey;
    String title;
    Object targetInfo;
    private String id = UUID.randomUUID().toString();
    private String key;
    private String tag;
    private String extra;
    private String avatarPath;
    private String draftText;
    private String notice;
    private ContentType latestContentType;
    private String latestMessageText;
    private ChatMessage latestMessage;
    private long lastMsgDate;
    private long msgTime;
    /**
     * Only moves forward, because resetUnreadCount takes the larger of this value and the latest
     * message date.
     */
    private long lastReadTime;
    private long lastRetractMessageId;
    private long lastRetractTime;
    private int unReadMsgCnt;

    // ---- conversation fields

    @Override
    public ConversationType getType() { return type; }

    public void setType(ConversationType type) { this.type = type; }

    @Override
    public String getTargetId() { return targetId; }

    public void setTargetId(String targetId) { this.targetId = targetId; }

    @Override
    public String getTargetAppKey() { return targetAppKey; }

    public void setTargetAppKey(String targetAppKey) { this.targetAppKey = targetAppKey; }

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    // the name of the message table
    public String getKey() { return key; }

    public void setKey(String key) { this.key = key; }

    public void setTag(String tag) { this.tag = tag; }

    @Override
    public String getExtra() { return extra; }

    public void setExtra(String extra) { this.extra = extra; }

    public void setAvatarPath(String avatarPath) { this.avatarPath = avatarPath; }

    @Override
    public File getAvatarFile() { return avatarPath == null ? null : new File(avatarPath); }

    public void setLatestContentType(ContentType type) { this.latestContentType = type; }

    public void setLatestMessageText(String text) { this.latestMessageText = text; }

    @Override
    public long getLastMsgDate() { return lastMsgDate; }

    public void setLastMsgDate(long date) { this.lastMsgDate = date; }

    public long getMsgTime() { return msgTime; }

    public void setMsgTime(long msgTime) { this.msgTime = msgTime; }

    // messages created after this time are unread
    public long getLastReadTime() { return lastReadTime; }

    @Override
    public String getTitle() { return getConversationTitle(); }

    public void setTitle(String title) { this.title = title; }

    /**
     * An empty or null title falls back to the target id.
     */
    protected String getConversationTitle() { return TextUtils.isEmpty(title) ? targetId : title; }

    // the user (single) or group record, read from the local store on first use
    @Override
    public Object getTargetInfo() {
        // The lookup runs only while the cached value is still null, so a lookup that finds
        // nothing is repeated on the next call. Types other than single and group load nothing.
        // Long.parseLong throws if a group's target id is not numeric.
        if (targetInfo == null && targetId != null) {
            if (type == ConversationType.single) {
                targetInfo = UserCache.getInstance().getUserByAppKey(targetAppKey, targetId);
            } else if (type == ConversationType.group) {
                targetInfo = GroupDao.getGroup(Long.parseLong(targetId));
            }
        }
        return targetInfo;
    }

    public void setTargetInfo(Object targetInfo) { this.targetInfo = targetInfo; }

    @Override
    public int getUnReadMsgCnt() { return unReadMsgCnt; }

    public void setUnReadMsgCnt(int count) { this.unReadMsgCnt = count; }

    @Override
    public synchronized boolean setUnReadMessageCnt(int count) {
        // A negative count is refused with false and leaves the count unchanged; zero is allowed.
        if (count < 0) {
            return false;
        }
        unReadMsgCnt = count;
        return true;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        unReadMsgCnt = 0;
        // Never moves back: with a stored read time of 800 and a lastMsgDate of 500, it stays 800.
        lastReadTime = Math.max(lastReadTime, lastMsgDate);
        return true;
    }

    @Override
    public void setDraftText(String text) { this.draftText = text; }

    @Override
    public void setNotice(String notice) { this.notice = notice; }

    public void updateLastRetractTime(long messageId, long time) {
        // Equal times also win, so of two retractions with the same time, the one applied last is
        // kept.
        if (time >= lastRetractTime) {
            lastRetractMessageId = messageId;
            lastRetractTime = time;
        }
    }

    // ---- latest message

    @Override
    public synchronized Message getLatestMessage() {
        // Reads the newest row by create time, with the higher row id breaking ties. If the table
        // is empty, the cache stays null and the query runs again on the next call.
        if (latestMessage == null) {
            latestMessage = readOne(null, null, TableSql.CREATE_TIME + " DESC, " + TableSql.ID + " DESC");
        }
        return latestMessage;
    }

    // Called by ConversationManager.updateLatestMessage
    public synchronized void setLatestMessage(ChatMessage msg) {
        latestMessage = msg;
        lastMsgDate = msg.getCreateTime();
        latestContentType = msg.getContentType();
    }

    // A batch was stored: the message with this server id becomes the latest if it is newer
    public void updateLatestMessage(long serverMessageId, long createTime) {
        // A message older than the current latest date is not even looked up. Equal times pass the
        // check.
        Message msg = createTime >= getLastMsgDate() ? getMessage(serverMessageId) : null;
        if (msg != null) {
            ConversationManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, (ChatMessage) msg);
        }
    }

    // ---- adding messages

    // Stores the message unless one with its server id is stored already; returns the stored one
    public synchronized ChatMessage addMessage(ChatMessage msg, boolean updateUnreadCount) {
        Long serverId = msg.getServerMessageId();
        // A message with no server id cannot be matched, so it is always stored as new. A
        // duplicate server id returns the stored copy and leaves the unread count alone.
        Message old = serverId == null ? null : getMessage(serverId);
        if (old != null) {
            return (ChatMessage) old;
        }
        saveMessage(msg);
        if (updateUnreadCount) {
            unReadMsgCnt++;
        }
        return msg;
    }

    // Stores a batch (sorted oldest first); unreadCount is how many of them are unread
    public List<ChatMessage> addMessages(long targetUid, List<ChatMessage> msgs, Collection<Long> roamMsgCntUp,
                                         Collection<Long> roamMsgCntDown, ChatMessage lastMessage, int unreadCount) {
        List<ChatMessage> stored = new ArrayList<ChatMessage>();
        // Each message goes through addMessage without counting, so duplicates are not stored
        // twice. The returned list holds the stored copies in input order.
        for (ChatMessage msg : msgs) {
            stored.add(addMessage(msg, false));
        }
        synchronized (this) {
            // The caller's count is added as given in one step under the lock, independent of how
            // many messages were actually new.
            unReadMsgCnt += unreadCount;
        }
        return stored;
    }

    protected Message saveMessage(ChatMessage msg) {
        if (key != null) {
            // The insert's row id becomes the local message id; a non-positive result leaves the
            // id as it was.
            long rowId = DbExecutor.insert(TableSql.quote(key), values(msg));
            if (rowId > 0) {
                msg.setId((int) rowId);
            }
        }
        // Runs whether or not a row was written; a create time equal to the latest date counts as
        // newer.
        if (msg.getCreateTime() >= getLastMsgDate()) {
            ConversationManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, msg);
        }
        return msg;
    }

    // A group event shown as a message; serverMessageId is the event id
    public Message createEventMessage(MessageContent content, String fromAppKey, String fromId, String fromName,
                                      long createTime, long serverMessageId, String targetName) {
        ChatMessage msg = new ChatMessage();
        msg.setVersion(1);
        msg.setTargetType(type);
        msg.setTargetID(targetId);
        msg.setTargetAppKey(targetAppKey);
        // An empty target name falls back to the conversation title, which itself falls back to
        // the target id.
        msg.setTargetName(TextUtils.isEmpty(targetName) ? getTitle() : targetName);
        msg.setFromAppKey(fromAppKey);
        msg.setFromID(fromId);
        msg.setFromName(fromName);
        msg.setCreateTime(createTime);
        msg.setServerMessageId(serverMessageId);
        applyContent(msg, content);
        msg.setDirect(MessageDirect.receive);
        msg.setStatus(MessageStatus.receive_success);
        // If an event with this server id is already stored, the stored copy is returned and the
        // new one is dropped. Target info is set on whichever object is returned.
        msg = addMessage(msg, false);
        msg.setTargetInfo(getTargetInfo());
        return msg;
    }

    // ---- reading messages

    @Override
    public Message getMessage(long serverMessageId) {
        // Reads the field once into a local, so the null check and the comparison see the same
        // object. The Long is unboxed, so this is a value comparison, not an identity check. A
        // cache hit returns the cached object itself.
        ChatMessage latest = latestMessage;
        if (latest != null && latest.getServerMessageId() != null && latest.getServerMessageId() == serverMessageId) {
            return latest;
        }
        // On a table miss where several rows share the server id, the lowest row id wins.
        return readOne(TableSql.SERVER_ID + "=?", new String[]{String.valueOf(serverMessageId)}, TableSql.ID);
    }

    @Override
    public synchronized int getTotalMessageCount() {
        return count(null);
    }

    // Messages created after the timestamp, other than the given one
    public Task<Long> queryUnreadCount(final long mid, final long timestamp) {
        // Runs on a bolts background thread. For example, timestamp 1000 counts messages created
        // at 1001 or later but not those at 1000. Rows whose server id equals mid are left out,
        // and so are rows with no server id, because SQL's <> is never true for NULL.
        return Task.callInBackground(() -> (long) count(TableSql.CREATE_TIME + ">? AND " + TableSql.SERVER_ID + "<>?",
                String.valueOf(timestamp), String.valueOf(mid)));
    }

    // ---- updating messages (each change is written back to the message's row)

    public boolean setMessageContent(Message msg, MessageContent content) {
        if (msg == null || content == null) {
            return false;
        }
        // The type, the type name and the content change together, and persist then rebuilds the
        // stored JSON body from them.
        applyContent((ChatMessage) msg, content);
        return persist(msg);
    }

    public boolean updateRetractedMessage(ChatMessage msg, PromptContent content) {
        return setMessageContent(msg, content);
    }

    public boolean updateMessageStatus(Message msg, MessageStatus status) {
        if (msg == null || status == null) {
            return false;
        }
        ((ChatMessage) msg).setStatus(status);
        return persist(msg);
    }

    public boolean setMessageServerId(Message msg, Long serverId) {
        // Only positive ids are accepted; null, 0 or a negative value returns false and writes
        // nothing.
        if (msg == null || serverId == null || serverId <= 0) {
            return false;
        }
        ((ChatMessage) msg).setServerMessageId(serverId);
        return persist(msg);
    }

    /**
     * Create time is also a column and the ordering key, so this can change which row is latest or
     * oldest.
     */
    public boolean updateMessageTime(Message msg, long createTime) {
        ((ChatMessage) msg).setCreateTime(createTime);
        return persist(msg);
    }

    // Takes the receipt state only if it is newer than the one the message has
    public boolean updateUnreceiptCount(Message msg, int unreceiptCnt, long unreceiptMtime) {
        ChatMessage message = (ChatMessage) msg;
        // Stale or repeated states are ignored: an mtime equal to or older than the stored one,
        // such as 100 after 100, returns false.
        if (unreceiptMtime <= message.getUnreceiptMtime()) {
            return false;
        }
        message.setUnreceiptCnt(unreceiptCnt);
        message.setUnreceiptMtime(unreceiptMtime);
        return persist(msg);
    }

    public Task<Void> updateReceipts(Collection<ReceiptPacket.ReadState> states) {
        // Applies each state in turn on the caller's thread and skips ids with no stored message.
        // The returned task is already complete.
        for (ReceiptPacket.ReadState state : states) {
            Message msg = getMessage(state.getMsgId());
            if (msg != null) {
                updateUnreceiptCount(msg, state.getUnreceiptCount(), state.getUnreceiptMtime());
            }
        }
        return Task.forResult(null);
    }

    // Marks the messages with these server ids as read
    public boolean markMessagesReceipted(Collection<Long> serverIds) {
        for (Long serverId : serverIds) {
            // Server ids with no stored message are skipped, and the result is true whatever each
            // write returned.
            ChatMessage msg = (ChatMessage) getMessage(serverId);
            if (msg != null) {
                msg.setHaveRead(1);
                persist(msg);
            }
        }
        return true;
    }

    @Override
    public boolean updateMessageExtras(Message msg, Map<String, String> extras) {
        // Extras live on the parsed content, so a message whose content cannot be built is refused
        // with false.
        if (msg == null || msg.getContent() == null || extras == null) {
            return false;
        }
        msg.getContent().setExtras(extras);
        return persist(msg);
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Boolean value) {
        return updateExtra(msg, key, value, () -> msg.getContent().setBooleanExtra(key, value));
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Number value) {
        return updateExtra(msg, key, value, () -> msg.getContent().setNumberExtra(key, value));
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, String value) {
        return updateExtra(msg, key, value, () -> msg.getContent().setStringExtra(key, value));
    }

    // put sets the extra on the message's content, which is then stored
    private boolean updateExtra(Message msg, String key, Object value, Runnable put) {
        if (msg == null || msg.getContent() == null || key == null || value == null) {
            return false;
        }
        // put runs only after the checks, so a null message, content, key or value never reaches
        // it.
        put.run();
        return persist(msg);
    }

    // Retracts a message this user sent: locally it becomes a retract prompt
    @Override
    public void retractMessage(Message msg, BasicCallback callback) {
        // Only msg's server id is used, and the stored copy found by it is what changes. A message
        // with no server id is reported with ERROR_NO_SUCH_MESSAGE.
        Long serverId = msg == null ? null : msg.getServerMessageId();
        ChatMessage stored = serverId == null ? null : (ChatMessage) getMessage(serverId);
        // Received messages are refused as well, with the same code.
        if (stored == null || stored.getDirect() != MessageDirect.send) {
            CommonUtils.invokeCallback(callback, ERROR_NO_SUCH_MESSAGE, "no sent message " + serverId + " in " + this);
            return;
        }
        // The content becomes a retract prompt with empty text, written back through persist.
        updateRetractedMessage(stored, new PromptContent("", PromptContent.PromptType.message_retract));
        // This compares identity with the cached latest message; getLatestMessage queries and
        // fills the cache if it was empty.
        if (stored == getLatestMessage()) {
            ConversationManager.getInstance().retractMessage(type, targetId, targetAppKey, stored);
        }
        CommonUtils.invokeCallback(callback, 0, "");
    }

    // Deletes the oldest messages
    protected synchronized boolean deleteMessages(int count) {
        if (key == null) {
            return false;
        }
        String table = TableSql.quote(key);
        // The deleted rows may include the cached latest message, so the cache is cleared and
        // getLatestMessage reads it again.
        latestMessage = null;
        // Deletes the count oldest rows by create time, then row id, through a LIMIT subquery; a
        // count of 3 on 10 rows leaves the 7 newest.
        return DbExecutor.delete(table, TableSql.ID + " IN (SELECT " + TableSql.ID + " FROM " + table + " ORDER BY "
                + TableSql.CREATE_TIME + ", " + TableSql.ID + " LIMIT ?)", new String[]{String.valueOf(count)});
    }

    // ---- rows

    private static void applyContent(ChatMessage msg, MessageContent content) {
        msg.setContentType(content.getContentType());
        msg.setContentTypeName(content.getContentType().toString());
        msg.setContent(content);
    }

    private static ContentValues values(ChatMessage msg) {
        ContentValues values = new ContentValues();
        // Server id and create time are columns, so rows can be found and ordered without parsing
        // the JSON. toJson also rebuilds the message's body from its content.
        values.put(TableSql.SERVER_ID, msg.getServerMessageId());
        values.put(TableSql.CREATE_TIME, msg.getCreateTime());
        values.put(TableSql.JSON, msg.toJson());
        return values;
    }

    private synchronized boolean persist(Message msg) {
        ChatMessage message = (ChatMessage) msg;
        // Swaps in the updated object when it has the cached row id, so getLatestMessage returns
        // current data. A message with id 0, which was never stored, never replaces the cache.
        if (latestMessage != null && message.getId() > 0 && message.getId() == latestMessage.getId()) {
            latestMessage = message;
        }
        // With no key there is no table, and the update counts as done.
        return key == null || DbExecutor.update(TableSql.quote(key), values(message), TableSql.ID + "=?",
                new String[]{String.valueOf(message.getId())});
    }

    private ChatMessage readOne(String where, String[] args, String orderBy) {
        if (key == null) {
            return null;
        }
        Cursor cursor = DbExecutor.rawQuery("SELECT * FROM " + TableSql.quote(key) + (where == null ? "" : " WHERE " + where)
                + " ORDER BY " + orderBy + " LIMIT 1", args);
        if (cursor == null) {
            return null;
        }
        try {
            if (!cursor.moveToFirst()) {
                return null;
            }
            int rowId = cursor.getInt(cursor.getColumnIndexOrThrow(TableSql.ID));
            ChatMessage latest = latestMessage;
            // Returns the cached object for the newest row instead of parsing a second copy, so
            // edits made through either reference are shared.
            if (latest != null && latest.getId() == rowId) {
                return latest;
            }
            // id is transient and absent from the JSON, so it is set here from the column,
            // together with the current target info.
            ChatMessage msg = JsonUtils.fromJson(cursor.getString(cursor.getColumnIndexOrThrow(TableSql.JSON)), ChatMessage.class);
            if (msg != null) {
                msg.setId(rowId);
                msg.setTargetInfo(getTargetInfo());
            }
            return msg;
        } finally {
            cursor.close();
        }
    }

    private int count(String where, String... args) {
        if (key == null) {
            return 0;
        }
        Cursor cursor = DbExecutor.rawQuery("SELECT COUNT(*) FROM " + TableSql.quote(key) + (where == null ? "" : " WHERE " + where), args);
        if (cursor == null) {
            return 0;
        }
        try {
            return cursor.moveToFirst() ? cursor.getInt(0) : 0;
        } finally {
            cursor.close();
        }
    }

    @Override
    public String toString() {
        return "Conversation{type=" + type + ", targetId=" + targetId + ", appKey=" + targetAppKey + ", title=" + title
                + ", key=" + key + ", tag=" + tag + ", unread=" + unReadMsgCnt + ", lastMsgDate=" + lastMsgDate
                + ", latestType=" + latestContentType + ", latestText=" + latestMessageText + ", draft=" + draftText
                + ", notice=" + notice + ", lastRetract=" + lastRetractMessageId + "@" + lastRetractTime + '}';
    }
}
