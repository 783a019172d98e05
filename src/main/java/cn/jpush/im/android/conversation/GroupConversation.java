/*
 * Keeps a chat-room conversation in memory. Methods that change a message (content, extras,
 * status, server id, create time, receipt counts) first pass CommonUtils.doInitCheck, then cast
 * the message to ChatMessage and set fields on that object without going through
 * ConversationManager. Operations that need stored history, such as unread counts, drafts,
 * notices, deleting or retracting, log a warning taken from STRINGS and return a fixed value.
 * getTargetInfo builds a GroupTargetInfo from targetId and title, and a GetChatRoomInfoTask
 * callback fills it in, updates title and posts a ConversationRefreshEvent. saveMessage is the one
 * path that writes through ConversationManager, and it does so only for a message at least as new
 * as the last one.
 */
package cn.jpush.im.android.conversation;

import bolts.Task;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.tasks.GetChatRoomInfoTask;
import de.greenrobot.event.EventBus;
import cn.jpush.im.api.BasicCallback;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 聊天室会话对象.
 */
public class GroupConversation extends InternalConversation {

    static final String tag = GroupConversation.class.getSimpleName();

    /**
     * Decoded once when the class loads, using decodeCallbackString's key cycle. getTargetInfo's
     * callback logs it when the info request fails or returns no entry.
     */
    private static final String callbackLog = decodeCallbackString("");

    /**
     * Unread counts are not tracked for this conversation, so every call logs a warning and
     * reports 0.
     */
    @Override
    public int getUnReadMsgCnt() {
        Logger.warn(tag, STRINGS[16]);
        return 0;
    }

    /**
     * The count is ignored, and false tells the caller the update was refused.
     */
    @Override
    public synchronized boolean setUnReadMessageCnt(int count) {
        Logger.warn(tag, STRINGS[18]);
        return false;
    }

    /**
     * Only the latest message can be marked. Each id is compared with that message's server id,
     * and a match sets its read flag to 1. The method returns true whenever the init check passes:
     * ids {5, 9} with a latest server id of 9 mark it once, and ids {5} still return true.
     */
    @Override
    public final boolean markMessagesReceipted(Collection<Long> collection) {
        if (!CommonUtils.doInitCheck(STRINGS[11], null))
            return false;
        for (Long id : collection) {
            ChatMessage message = (ChatMessage) getLatestMessage();
            if (message != null && id.equals(message.getServerMessageId())) {
                message.setHaveRead(1);
            }
        }
        return true;
    }

    /**
     * Only a warning is logged, and cb is never invoked.
     */
    @Override
    public void retractMessage(final Message msg, final BasicCallback cb) {
        Logger.warn(tag, STRINGS[25]);
    }

    /**
     * Returns the stored title as it stands; getTargetInfo may later replace it with the fetched
     * name or with targetId.
     */
    @Override
    protected final String getConversationTitle() {
        return title;
    }

    /**
     * Replaces the content's extras on the in-memory message. If the message, its content or the
     * map is null, both values are logged and false is returned.
     */
    @Override
    public boolean updateMessageExtras(Message msg, Map<String, String> map) {
        if (!CommonUtils.doInitCheck(STRINGS[14], null)) {
            return false;
        }
        if (msg != null && msg.getContent() != null && map != null) {
            ChatMessage message = (ChatMessage) msg;
            message.getContent().setExtras(map);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[15]).append(msg).append(STRINGS[13]).append(map).toString());
            return false;
        }
        return true;
    }

    /**
     * A count is applied only when its mtime is strictly newer than the stored one, so repeated or
     * stale updates are dropped. With a stored mtime of 100, an incoming 100 returns false, while
     * an incoming 101 sets both fields and returns true.
     */
    @Override
    public final boolean updateUnreceiptCount(Message msg, int unreceiptCnt, long unreceiptMtime) {
        if (!CommonUtils.doInitCheck(STRINGS[10], null)) {
            return false;
        }
        ChatMessage message = (ChatMessage) msg;
        if (unreceiptMtime > message.getUnreceiptMtime()) {
            message.setUnreceiptCnt(unreceiptCnt);
            message.setUnreceiptMtime(unreceiptMtime);
            return true;
        }
        return false;
    }

    @Override
    public Object getTargetInfo() {
        if (!CommonUtils.doInitCheck(STRINGS[26], null)) {
            return null;
        }
        // The object is created once and then cached. targetId is parsed as a long, so a
        // non-numeric id throws NumberFormatException. The title is copied in only when it differs
        // from targetId.
        if (targetInfo == null) {
            final GroupTargetInfo group = new GroupTargetInfo(Long.parseLong(targetId));
            if (!targetId.equals(title)) {
                group.setGroupName(title);
            }
            targetInfo = group;
            // The callback writes into the instance held in targetInfo, so a caller already
            // holding it sees the copied fields.
            new GetChatRoomInfoTask(Collections.singleton(Long.parseLong(targetId)), new RequestCallback() {
                @Override
                public final void gotResult(int code, String desc, Object result) {
                    List<GroupTargetInfo> groups = (List<GroupTargetInfo>) result;
                    // Success needs code 0 and at least one entry, and only the first entry is
                    // copied. The title falls back to targetId when the fetched name is null, and
                    // then listeners are told the conversation info changed.
                    if (code == 0 && groups.size() > 0) {
                        GroupTargetInfo current = (GroupTargetInfo) targetInfo;
                        current.copyFrom(groups.get(0));
                        title = current.getGroupName() == null ? targetId : current.getGroupName();
                        EventBus.getDefault().post(new ConversationRefreshEvent(GroupConversation.this,
                                ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED));
                    } else {
                        // Clearing the cache makes the next call build a new object and send the
                        // request again.
                        targetInfo = null;
                        Logger.info(tag, callbackLog);
                    }
                }
            }, false).execute();
            // The field is read again instead of returning group, so if the callback has already
            // run and failed, this returns null.
            return targetInfo;
        } else {
            return targetInfo;
        }
    }

    /**
     * The message itself is not stored. Only a create time at or after getLastMsgDate() makes
     * ConversationManager record it as the latest message, so an older message that arrives late
     * leaves the latest unchanged. The same object is returned either way.
     */
    @Override
    protected final Message saveMessage(final ChatMessage msg) {
        if (msg.getCreateTime() >= getLastMsgDate()) {
            ConversationManager.getInstance().updateLatestMessage(type, targetId, targetAppKey, msg);
        }
        return msg;
    }

    /**
     * Changes only the in-memory create time; the latest-message record kept through saveMessage
     * is not updated.
     */
    @Override
    public final boolean updateMessageTime(Message msg, long createTime) {
        if (!CommonUtils.doInitCheck(STRINGS[12], null)) {
            return false;
        }
        ((ChatMessage)msg).setCreateTime(createTime);
        return true;
    }

    /**
     * The content type, its toString() name and the content are set together. Setting only the
     * content would leave the type fields describing the old content.
     */
    @Override
    public final boolean setMessageContent(Message msg, MessageContent content) {
        if (!CommonUtils.doInitCheck(STRINGS[8], null)) {
            return false;
        }
        if (msg != null && content != null) {
            ChatMessage message = (ChatMessage) msg;
            message.setContentType(content.getContentType());
            message.setContentTypeName(content.getContentType().toString());
            message.setContent(content);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[9]).append(msg).append(STRINGS[7]).append(content).toString());
            return false;
        }
        return true;
    }

    /**
     * A null message or status is logged and rejected with false; otherwise the status is set in
     * memory.
     */
    @Override
    public final boolean updateMessageStatus(Message msg, MessageStatus status) {
        if (!CommonUtils.doInitCheck(STRINGS[23], null)) {
            return false;
        }
        if (msg != null && status != null) {
            ((ChatMessage)msg).setStatus(status);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[21]).append(msg).append(STRINGS[24]).append(status).toString());
            return false;
        }
        return true;
    }

    /**
     * Only a positive server id is accepted; 0 or a negative value is logged together with the
     * message and rejected.
     */
    @Override
    public final boolean setMessageServerId(Message msg, Long serverId) {
        if (!CommonUtils.doInitCheck(STRINGS[22], null)) {
            return false;
        }
        if (msg != null && serverId > 0) {
            ((ChatMessage)msg).setServerMessageId(serverId);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[21]).append(msg).append(STRINGS[20]).append(serverId).toString());
            return false;
        }
        return true;
    }

    /**
     * mid and timestamp are ignored. The Bolts task is already completed with 0, so continuations
     * do not wait.
     */
    @Override
    public final Task<Long> queryUnreadCount(long mid, long timestamp) {
        Logger.warn(tag, STRINGS[0]);
        return Task.forResult(0L);
    }

    /**
     * Uses the same latest-message-only rule as markMessagesReceipted. Each read state whose id
     * equals the latest server id overwrites the count and mtime without updateUnreceiptCount's
     * mtime check, so when an id repeats, the last one wins. A failed init check returns null
     * instead of a task.
     */
    @Override
    public final Task<Void> updateReceipts(Collection<ReceiptPacket.ReadState> packets) {
        if (!CommonUtils.doInitCheck(STRINGS[19], null))
            return null;
        for (ReceiptPacket.ReadState next : packets) {
            final ChatMessage message = (ChatMessage) getLatestMessage();
            if (message != null && next.getMsgId() == message.getServerMessageId().longValue()) {
                message.setUnreceiptCnt(next.getUnreceiptCount());
                message.setUnreceiptMtime(next.getUnreceiptMtime());
            }
        }
        return Task.forResult(null);
    }

    /**
     * Message history is not counted, so the result is always 0 after a warning.
     */
    @Override
    public final synchronized int getTotalMessageCount() {
        Logger.warn(tag, STRINGS[17]);
        return 0;
    }

    /**
     * The three overloads differ only in the typed setter they call. Each requires the message,
     * its content, the key and the value to be non-null, and otherwise logs all of them and
     * returns false.
     */
    @Override
    public boolean updateMessageExtra(Message msg, String key, Boolean value) {
        if (!CommonUtils.doInitCheck(STRINGS[5], null))
            return false;
        if (msg != null && msg.getContent() != null && key != null && value != null) {
            ((ChatMessage)msg).getContent().setBooleanExtra(key, value);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[3]).append(msg).append(STRINGS[4]).append(key).append(STRINGS[2]).append(value).toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, Number value) {
        if (!CommonUtils.doInitCheck(STRINGS[5], null))
            return false;
        if (msg != null && msg.getContent() != null && key != null && value != null) {
            ((ChatMessage) msg).getContent().setNumberExtra(key, value);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[3]).append(msg).append(STRINGS[4]).append(key).append(STRINGS[2]).append(value).toString());
            return false;
        }
        return true;
    }

    @Override
    public boolean updateMessageExtra(Message msg, String key, String value) {
        if (!CommonUtils.doInitCheck(STRINGS[5], null))
            return false;
        if (msg != null && msg.getContent() != null && key != null && value != null) {
            ((ChatMessage) msg).getContent().setStringExtra(key, value);
        } else {
            Logger.error(tag, new StringBuilder(STRINGS[3]).append(msg).append(STRINGS[4]).append(key).append(STRINGS[2]).append(value).toString());
            return false;
        }
        return true;
    }

    /**
     * The draft is discarded after a warning.
     */
    @Override
    public final void setDraftText(String draft) {
        Logger.warn(tag, STRINGS[1]);
    }

    @Override
    public final void setNotice(String notice) {
        Logger.warn(tag, STRINGS[27]);
    }

    /**
     * Nothing is deleted, and false reports that to the caller.
     */
    @Override
    protected final boolean deleteMessages(int count) {
        Logger.warn(tag, STRINGS[28]);
        return false;
    }

    @Override
    public synchronized boolean resetUnreadCount() {
        Logger.warn(tag, STRINGS[6]);
        return false;
    }

    /**
     * Log texts that the methods above pick by index. The static block fills them, so every entry
     * exists before any instance method runs.
     */
    private static final String[] STRINGS;

    static {
        String[] encoded = {
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", "", "",
                "", "", "", "", "", "", "", "", ""
        };
        // Each decoded entry keeps the index of its encoded source, and that index is how the
        // methods select their text.
        STRINGS = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            STRINGS[i] = decode(encoded[i]);
        }
    }

    // 按五位循环密钥逐字符异或, 还原混淆过的字符串常量
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 116;
                    break;
                case 1:
                    key = 104;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 121;
                    break;
                default:
                    key = 56;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }

    // 同上, 回调中使用的字符串常量用另一组密钥
    private static String decodeCallbackString(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 113;
                    break;
                case 1:
                    key = 103;
                    break;
                case 2:
                    key = 1;
                    break;
                case 3:
                    key = 117;
                    break;
                default:
                    key = 51;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}
