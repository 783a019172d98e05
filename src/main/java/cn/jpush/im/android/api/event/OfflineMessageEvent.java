package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

import java.util.List;

/** Messages of one conversation that arrived while the user was away (e.g. synced group events). */
public class OfflineMessageEvent {

    private final Conversation conversation;
    private final List<Message> messages;

    public OfflineMessageEvent(Conversation conversation, List<Message> messages) {
        this.conversation = conversation;
        this.messages = messages;
    }

    public Conversation getConversation() {
        return conversation;
    }

    /**
     * This is the same list the constructor was given, not a copy, so any change to it is seen by
     * every holder of the event.
     */
    public List<Message> getOfflineMessageList() {
        return messages;
    }
}
