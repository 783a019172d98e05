/*
 * Models one stored or received message as a single Gson-mapped object. The message-JSON fields
 * and the local state are both serialised, while the row id, the parsed content and the target
 * record are transient and never written. Storing goes through toJson, which first rebuilds the
 * raw body from the current content. Reading goes the other way: getContent parses the raw body
 * lazily using the stored content type. InternalConversation fills the transient fields after each
 * read.
 */
package cn.jpush.im.android.conversation;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.util.List;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.image.JsonUtils;

// A message read by Gson from the message JSON (snake_case keys); the local state is kept in the same JSON when stored
public class ChatMessage extends Message {
    // from the message JSON
    private int version;
    private ConversationType targetType;
    private String targetId;
    private String targetAppkey;
    private String targetName;
    private int fromType;
    private String fromId;
    private String fromAppkey;
    private String fromName;
    private long fromUserMtime;
    private List<Long> atList;
    private boolean atAll;
    private String msgType;
    private JsonElement msgBody;
    // local state
    private Long serverMessageId;
    /**
     * This is the ordering key the message table uses for finding the latest message and for
     * deleting the oldest ones, with the row id breaking ties.
     */
    private long createTime;
    private ContentType contentType;
    private MessageDirect direct;
    private MessageStatus status;
    private int unreceiptCnt;
    private long unreceiptMtime;
    private int haveRead;
    private MessageSendingOptions sendingOptions;
    // the whole message JSON, kept when its content type is unknown
    public String rawJson;
    /**
     * The row id comes from the table's ID column and is set after an insert or a read, so it is 0
     * until then.
     */
    private transient int id;
    /**
     * Because this is transient, only msgBody reaches the JSON. It stays null until setContent or
     * the first successful getContent.
     */
    private transient MessageContent content;
    private transient Object targetInfo;

    // The JSON to store: the body is rebuilt from the current content
    String toJson() {
        // Only msgBody is serialised, so without this refresh a changed content, such as new
        // extras or a retract prompt, would not be stored. If content was never parsed, msgBody is
        // written as it was read.
        if (content != null) {
            msgBody = JsonParser.parseString(JsonUtils.toJson(content));
        }
        return JsonUtils.toJson(this);
    }

    @Override
    public int getId() { return id; }

    /**
     * Package-private, so only the conversation code assigns row ids.
     */
    void setId(int id) { this.id = id; }

    public int getVersion() { return version; }

    void setVersion(int version) { this.version = version; }

    @Override
    public ConversationType getTargetType() { return targetType; }

    public void setTargetType(ConversationType targetType) { this.targetType = targetType; }

    @Override
    public String getTargetID() { return targetId; }

    public void setTargetID(String targetId) { this.targetId = targetId; }

    @Override
    public String getTargetAppKey() { return targetAppkey; }

    public void setTargetAppKey(String appKey) { this.targetAppkey = appKey; }

    public String getTargetName() { return targetName; }

    public void setTargetName(String targetName) { this.targetName = targetName; }

    public int getFromType() { return fromType; }

    public String getFromID() { return fromId; }

    void setFromID(String fromId) { this.fromId = fromId; }

    public String getFromAppKey() { return fromAppkey; }

    public void setFromAppKey(String appKey) { this.fromAppkey = appKey; }

    public String getFromName() { return fromName; }

    void setFromName(String fromName) { this.fromName = fromName; }

    // the sender's user record, from the local cache
    public UserInfo getFromUser() {
        // Looks the sender up in the cache on every call; the result is not kept on the message.
        return UserCache.getInstance().getUserByAppKey(fromAppkey, fromId);
    }

    public long getSenderUserInfoMTime() { return fromUserMtime; }

    /**
     * True only when the at-list holds the current session's uid. A null list counts as nobody
     * being mentioned.
     */
    public boolean isAtMe() { return atList != null && atList.contains(UserSession.getUid()); }

    public boolean isAtAll() { return atAll; }

    public String getRawContentType() { return msgType; }

    public void setRawContentType(String type) { this.msgType = type; }

    /**
     * Writes the same field as setRawContentType; applyContent fills it with the content type's
     * name.
     */
    public void setContentTypeName(String type) { this.msgType = type; }

    public JsonElement getContentJson() { return msgBody; }

    @Override
    public Long getServerMessageId() { return serverMessageId; }

    public void setServerMessageId(Long id) { this.serverMessageId = id; }

    @Override
    public long getCreateTime() { return createTime; }

    public void setCreateTime(long createTime) { this.createTime = createTime; }

    @Override
    public ContentType getContentType() { return contentType; }

    public void setContentType(ContentType contentType) { this.contentType = contentType; }

    // built from the body on first use (messages read back from the store)
    @Override
    public MessageContent getContent() {
        // Parsing needs both the raw body and the enum type. If either is missing, content stays
        // null and the parse is attempted again on each later call.
        if (content == null && msgBody != null && contentType != null) {
            content = MessageContent.fromJson(msgBody, contentType);
        }
        return content;
    }

    public void setContent(MessageContent content) { this.content = content; }

    @Override
    public MessageDirect getDirect() { return direct; }

    public void setDirect(MessageDirect direct) { this.direct = direct; }

    @Override
    public MessageStatus getStatus() { return status; }

    public void setStatus(MessageStatus status) { this.status = status; }

    public void setUnreceiptCnt(int count) { this.unreceiptCnt = count; }

    public long getUnreceiptMtime() { return unreceiptMtime; }

    public void setUnreceiptMtime(long mtime) { this.unreceiptMtime = mtime; }

    public void setHaveRead(int haveRead) { this.haveRead = haveRead; }

    // none (a message from the push channel) reads as the defaults: shown, no custom notification
    public MessageSendingOptions getSendingOptions() { return sendingOptions != null ? sendingOptions : new MessageSendingOptions(); }

    /**
     * Setting options here is the only way to make changes last. With none set, getSendingOptions
     * returns a new default object on every call, so edits to that object are not kept.
     */
    public void setMessageSendingOptions(MessageSendingOptions options) { this.sendingOptions = options; }

    @Override
    public Object getTargetInfo() { return targetInfo; }

    public void setTargetInfo(Object targetInfo) { this.targetInfo = targetInfo; }

    @Override
    public String toString() {
        return "ChatMessage{id=" + id + ", serverMessageId=" + serverMessageId + ", type=" + contentType
                + ", target=" + targetType + ":" + targetId + ", from=" + fromId + ", createTime=" + createTime
                + ", direct=" + direct + ", status=" + status + '}';
    }
}
