/*
 * Declares the conversation contract that apps program against, with all behaviour left to
 * subclasses such as InternalConversation. Its reads cover identity, title, unread state and
 * messages looked up by server id. Its writes cover unread counts, extras on a message's content,
 * retraction reported through a callback, the draft and the notice.
 */
package cn.jpush.im.android.api.model;

import java.io.File;
import java.util.Map;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.api.BasicCallback;

// A conversation as the app sees it: single, group or chat room
public abstract class Conversation {

    public abstract ConversationType getType();

    public abstract String getTargetId();

    public abstract String getTargetAppKey();

    public abstract String getTitle();

    // UserInfo for a single conversation, GroupInfo for a group or chat room
    public abstract Object getTargetInfo();

    public abstract String getExtra();

    public abstract File getAvatarFile();

    public abstract Message getLatestMessage();

    public abstract long getLastMsgDate();

    public abstract Message getMessage(long serverMessageId);

    public abstract int getUnReadMsgCnt();

    /**
     * InternalConversation refuses a negative count by returning false rather than throwing.
     */
    public abstract boolean setUnReadMessageCnt(int count);

    public abstract boolean resetUnreadCount();

    public abstract int getTotalMessageCount();

    /**
     * The outcome arrives only through the callback; there is no return value to check.
     */
    public abstract void retractMessage(Message msg, BasicCallback callback);

    public abstract boolean updateMessageExtras(Message msg, Map<String, String> extras);

    public abstract boolean updateMessageExtra(Message msg, String key, Boolean value);

    public abstract boolean updateMessageExtra(Message msg, String key, Number value);

    public abstract boolean updateMessageExtra(Message msg, String key, String value);

    public abstract void setDraftText(String text);

    public abstract void setNotice(String notice);
}
