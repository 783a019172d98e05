/*
 * Turns message JSON carried in protocol packets into ChatMessage objects and files them into
 * their conversations. fromProtoMessage and fromSyncMessage each handle one packet. They set the
 * direction by comparing the packet's sender uid with the session uid, leave checking and field
 * filling to buildMessage, and then use loadMessage to find or create the conversation and add the
 * message to it. buildMessageList does the same for a batch of sync packets but stores nothing per
 * message: it counts unread messages and tracks the newest one, then hands the sorted batch to the
 * conversation in a single addMessages call. Failures are logged and, where asked for, reported
 * through MessageNotifier, and a null result means nothing was stored.
 */
package cn.jpush.im.android.image;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.options.MessageSendingOptions;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.protocol.packets.ProtoCommands;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.android.protocol.packets.MessageProtos;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public final class MessageBuilder {

    /**
     * Indexed directly throughout the class; index 1 is the first argument of every Logger call
     * here.
     */
    private static final String[] strings = decode(new String[]{"", "", "", "", "", "", "", "", "", "", "", "", "",
            "", "", "", "", "", "", "", "", "", ""});

    // The string table is stored XOR-masked and unmasked once when the class loads
    private static String[] decode(String[] encoded) {
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 36;
                        break;
                    case 1:
                        mask = 115;
                        break;
                    case 2:
                        mask = 3;
                        break;
                    case 3:
                        mask = 118;
                        break;
                    default:
                        mask = 31;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[index] = new String(chars).intern();
        }
        return encoded;
    }

    /**
     * Returns null for a null message or when no conversation can be obtained for its target. Only
     * received, non-custom messages created after the conversation's last read time raise the
     * unread count. For example, create time 1000 with last read 900 counts, while a sent message
     * never does.
     */
    private static Message loadMessage(ChatMessage chatMessage) {
        if (chatMessage == null) {
            return null;
        }
        InternalConversation conv = getConversation(chatMessage);
        if (conv == null) {
            Logger.warn(strings[1], strings[0]);
            return null;
        }
        boolean needUpdateUnreadCount = false;
        if (chatMessage.getDirect() == MessageDirect.receive && chatMessage.getContentType() != ContentType.custom) {
            needUpdateUnreadCount = chatMessage.getCreateTime() > conv.getLastReadTime();
        }
        // The reference is replaced by whatever addMessage returns, and target info is then set on
        // that returned instance, which is the one handed back to the caller.
        chatMessage = conv.addMessage(chatMessage, needUpdateUnreadCount);
        chatMessage.setTargetInfo(conv.getTargetInfo());
        return chatMessage;
    }

    /**
     * The packet's ctime is passed both as create time and as mtime, so a sent message's unreceipt
     * mtime equals its create time. If buildMessage rejects the JSON, it returns null and posts
     * its own event. loadMessage then returns null, and the method returns that null without
     * reaching the notifier call at the end.
     */
    public static Message fromProtoMessage(ProtoCommands.ProtoPacket packet, int receiptStatus) {
        String errorMessage;
        if (packet != null) {
            long sender = packet.getFromUid();
            long self = UserSession.getUid();
            MessageDirect direct = (sender == self) ? MessageDirect.send : MessageDirect.receive;
            String jsonString = packet.getContent().toStringUtf8();
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    Logger.debug(strings[1], strings[20] + jsonString);
                    ChatMessage message = buildMessage(jsonString, direct,
                            packet.getCtime(), packet.getMsgId(), receiptStatus, packet.getCtime(), null, true);
                    Message dbMessage = loadMessage(message);
                    Logger.debug(strings[1], strings[19] + dbMessage);
                    return dbMessage;
                } catch (Exception e) {
                    Logger.error(strings[1], strings[21] + e.getMessage(), e);
                    errorMessage = strings[5];
                }
            } else {
                Logger.error(strings[1], strings[22]);
                errorMessage = strings[5];
            }
        } else {
            Logger.error(strings[1], strings[22]);
            errorMessage = strings[5];
        }
        // Reached only for a null packet, empty content or an exception during building or
        // loading, and all three report the same text.
        MessageNotifier.postMessageEvent(871315, errorMessage, null);
        return null;
    }

    /**
     * Same flow as fromProtoMessage, but it also copies the packet's notification settings into
     * sending options attached to the message.
     */
    public static Message fromSyncMessage(MessageProtos.SyncPacket packet, int receiptStatus) {
        String errorMessage;
        if (packet != null) {
            long sender = packet.getFromUid();
            long self = UserSession.getUid();
            MessageDirect direct = (sender == self) ? MessageDirect.send : MessageDirect.receive;
            String jsonString = packet.getBody().getContent().toStringUtf8();
            if (!TextUtils.isEmpty(jsonString)) {
                try {
                    Logger.debug(strings[1], strings[20] + jsonString);
                    MessageSendingOptions msgOptions = new MessageSendingOptions();
                    // The packet carries a "no notification" flag, so showing a notification is
                    // its negation.
                    msgOptions.setShowNotification(!packet.getOptions().getNoNotification());
                    msgOptions.setCustomNotificationEnabled(packet.getBody().getNotification().getCustomEnabled());
                    msgOptions.setNotificationTitle(packet.getBody().getNotification().getTitle().toStringUtf8());
                    msgOptions.setNotificationText(packet.getBody().getNotification().getText().toStringUtf8());
                    msgOptions.setNotificationAtPrefix(packet.getBody().getNotification().getAtPrefix().toStringUtf8());
                    ChatMessage message = buildMessage(jsonString, direct, packet.getCtime(), packet.getMsgId(),
                            receiptStatus, packet.getCtime(), msgOptions, true);
                    Message dbMessage = loadMessage(message);
                    Logger.debug(strings[1], strings[19] + dbMessage);
                    return dbMessage;
                } catch (Exception e) {
                    Logger.error(strings[1], strings[21] + e.getMessage(), e);
                    errorMessage = strings[5];
                }
            } else {
                Logger.error(strings[1], strings[22]);
                errorMessage = strings[5];
            }
        } else {
            Logger.error(strings[1], strings[22]);
            errorMessage = strings[5];
        }
        MessageNotifier.postMessageEvent(871315, errorMessage, null);
        return null;
    }

    /**
     * Checks run in a fixed order, and each failure returns null: the JSON must parse, the
     * required fields must be present with a positive version, the version must be exactly 1, and
     * group or chatroom target ids must be numeric. Only after that are defaults filled in and
     * server values applied. Each check posts its own event code only when showErrorMessage is
     * true, though it logs either way.
     */
    public static ChatMessage buildMessage(String jsonString, MessageDirect direct, long createTime, long serverMessageId,
                                           int receiptStatus, long mtime, MessageSendingOptions msgOptions, boolean showErrorMessage) {
        String errorMessage;
        ChatMessage message = JsonUtils.fromJson(jsonString, ChatMessage.class);
        if (message == null) {
            Logger.warn(strings[1], strings[16]);
            return null;
        }
        int version = message.getVersion();
        String targetId = message.getTargetID();
        String fromId = message.getFromID();
        String contentType = message.getRawContentType();
        JsonElement content = message.getContentJson();
        // A version of 0 or below fails here, and a positive version other than 1 fails at the
        // next check, so the two cases post different event codes.
        if (version <= 0 || SqlUtil.isEmpty(targetId) || SqlUtil.isEmpty(fromId)
                || contentType == null || content == null) {
            errorMessage = strings[17];
            Logger.error(strings[1], new StringBuilder(strings[15]).append(errorMessage).append(strings[11]).append(version).append(strings[13])
                    .append(targetId).append(strings[18]).append(fromId).append(strings[9]).append(contentType).append(strings[8])
                    .append(content).toString());
            if (showErrorMessage) {
                MessageNotifier.postMessageEvent(871314, errorMessage, null);
            }
            return null;
        }
        if (1 != message.getVersion()) {
            errorMessage = strings[10];
            Logger.error(strings[1], new StringBuilder(strings[15]).append(errorMessage).append(strings[11]).append(message.getVersion()).toString());
            if (showErrorMessage) {
                MessageNotifier.postMessageEvent(871313, errorMessage, null);
            }
            return null;
        }
        // This uses the parsed target type before the single-chat default is applied, so a message
        // with no type skips this check. For example, target id "12345" passes, while "abc" fails.
        if (ConversationType.group == message.getTargetType() || ConversationType.chatroom == message.getTargetType()) {
            try {
                Long.parseLong(targetId);
            } catch (NumberFormatException e) {
                errorMessage = strings[5];
                Logger.error(strings[1], strings[12]);
                if (showErrorMessage) {
                    MessageNotifier.postMessageEvent(871315, errorMessage, null);
                }
                return null;
            }
        }

        ConversationType targetType = message.getTargetType();
        String targetAppKey = message.getTargetAppKey();
        String fromAppKey = message.getFromAppKey();
        // The default type is applied before the app key defaults below, so a message with no type
        // also gets the single-chat target app key default.
        if (targetType == null) {
            Logger.info(strings[1], strings[7]);
            targetType = ConversationType.single;
            message.setTargetType(targetType);
        }
        // The target app key is defaulted to the local app key only for single chats. The from app
        // key is defaulted for every type.
        if (targetType == ConversationType.single && SqlUtil.isEmpty(targetAppKey)) {
            message.setTargetAppKey(JCoreInterface.getAppKey());
        }
        if (SqlUtil.isEmpty(fromAppKey)) {
            Logger.info(strings[1], strings[14]);
            message.setFromAppKey(JCoreInterface.getAppKey());
        }

        // These are set after parsing, so the packet's time and server id replace anything the
        // JSON carried.
        message.setCreateTime(createTime);
        message.setServerMessageId(serverMessageId);

        ContentType contentTypeVal;
        try {
            // contentType was checked for null above, so valueOf can only fail for a name outside
            // the enum. An unrecognised type becomes unknown and the full JSON is kept on the
            // message, while the raw type string is stored in both cases.
            contentTypeVal = ContentType.valueOf(contentType);
        } catch (IllegalArgumentException e) {
            Logger.warn(strings[1], strings[6]);
            contentTypeVal = ContentType.unknown;
            message.rawJson = jsonString;
        }
        message.setContentType(contentTypeVal);
        message.setRawContentType(contentType);

        MessageContent messageContent = MessageContent.fromJson(content, contentTypeVal);
        message.setContent(messageContent);
        message.setDirect(direct);
        message.setMessageSendingOptions(msgOptions);
        if (direct == MessageDirect.send) {
            message.setStatus(MessageStatus.send_success);
            message.setUnreceiptCnt(receiptStatus);
            // A zero mtime falls back to the create time. For example, mtime 0 with create time
            // 5000 gives 5000, while mtime 7000 is kept as is.
            long unreceiptMtime = 0L == mtime ? createTime : mtime;
            message.setUnreceiptMtime(unreceiptMtime);
        } else {
            // getConversation looks conversations up by the target fields. Copying the sender into
            // them files a received single-chat message under the sender's conversation instead of
            // under the local user.
            if (targetType == ConversationType.single) {
                message.setTargetAppKey(message.getFromAppKey());
                message.setTargetID(message.getFromID());
                message.setTargetName(message.getFromName());
            }
            // Media content, and compound content that asks for auto download on receipt, are
            // marked receive_fail. Every other received message is marked receive_success.
            boolean isFailed = (message.getContent() instanceof MediaContent
                    || (message.getContent() instanceof CompoundContent
                    && ((CompoundContent) message.getContent()).needAutoDownloadWhenReceived()));
            message.setStatus(isFailed ? MessageStatus.receive_fail : MessageStatus.receive_success);
        }

        return message;
    }


    /**
     * Sent messages take their unreceipt count and mtime from readStates, keyed by server message
     * id. Without an entry both stay 0, so buildMessage uses the create time as mtime. The
     * conversation comes from the first message that builds and is reused for all later ones.
     * Returns null when no packet builds or no conversation is found, and otherwise returns the
     * result of addMessages.
     */
    public static List<ChatMessage> buildMessageList(long targetUid, List<MessageProtos.SyncPacket> packets,
                                                     Map<Long, ReceiptPacket.ReadState> readStates,
                                                     Collection<Long> roamMsgCntUp,
                                                     Collection<Long> roamMsgCntDown) {
        List<ChatMessage> messagesList = new ArrayList<>();
        long uid = UserSession.getUid();
        InternalConversation conversation = null;
        ChatMessage lastMessage = null;
        int unreadCount = 0;
        for (MessageProtos.SyncPacket packet : packets) {
            long senderUid = packet.getFromUid();
            long messageId = packet.getMsgId();
            long createTime = packet.getCtime();
            MessageSendingOptions msgOptions = new MessageSendingOptions();
            msgOptions.setShowNotification(!packet.getOptions().getNoNotification());
            msgOptions.setCustomNotificationEnabled(packet.getBody().getNotification().getCustomEnabled());
            msgOptions.setNotificationTitle(packet.getBody().getNotification().getTitle().toStringUtf8());
            msgOptions.setNotificationText(packet.getBody().getNotification().getText().toStringUtf8());
            msgOptions.setNotificationAtPrefix(packet.getBody().getNotification().getAtPrefix().toStringUtf8());
            String jsonString;
            MessageDirect direct;
            long unreceiptMtime = 0;
            int unreceiptCnt = 0;
            // Both branches read the content the same way; only the direction and the receipt
            // state differ.
            if (senderUid == uid) {
                jsonString = packet.getBody().getContent().toStringUtf8();
                direct = MessageDirect.send;
                ReceiptPacket.ReadState readState = readStates.get(messageId);
                if (readState != null) {
                    unreceiptCnt = readState.getUnreceiptCount();
                    unreceiptMtime = readState.getUnreceiptMtime();
                    Logger.debug(strings[1], strings[4] + unreceiptCnt + strings[3] + unreceiptMtime);
                }

            } else {
                jsonString = packet.getBody().getContent().toStringUtf8();
                direct = MessageDirect.receive;
            }
            ChatMessage chatMessage = buildMessage(jsonString, direct, createTime, messageId,
                    unreceiptCnt, unreceiptMtime, msgOptions, true);
            if (chatMessage != null) {
                messagesList.add(chatMessage);
                // If getConversation returns null, the lookup is tried again with the next message
                // that builds.
                if (conversation == null) {
                    conversation = getConversation(chatMessage);
                }
                if (conversation != null) {
                    if (chatMessage.getDirect() == MessageDirect.receive && ContentType.custom != chatMessage.getContentType()) {
                        // Unlike loadMessage, this also requires the server id to appear in
                        // roamMsgCntUp before a message counts as unread.
                        if (chatMessage.getCreateTime() > conversation.getLastReadTime() && roamMsgCntUp.contains(chatMessage.getServerMessageId())) {
                            unreadCount++;
                        }
                    }
                    chatMessage.setTargetInfo(conversation.getTargetInfo());
                }

                // The comparison is strictly greater, so among equal create times the first in
                // packet order stays the last message. This is computed before sorting, so the
                // sort below does not affect it.
                if (lastMessage == null || chatMessage.getCreateTime() > lastMessage.getCreateTime()) {
                    lastMessage = chatMessage;
                }
            }
        }

        if (messagesList.isEmpty()) {
            Logger.warn(strings[1], strings[2]);
            return null;
        }
        if (conversation == null) {
            Logger.warn(strings[1], strings[0]);
            return null;
        }
        Collections.sort(messagesList, new CommonUtils.MessageComparator());
        return conversation.addMessages(targetUid, messagesList, roamMsgCntUp,
                roamMsgCntDown, lastMessage, unreadCount);
    }


    /**
     * The message's create time is passed along when the conversation is created. A single-chat
     * title comes from the message's from name, and other types use the target name.
     */
    private static InternalConversation getConversation(ChatMessage chatMessage) {
        String targetId = chatMessage.getTargetID();
        String targetName = chatMessage.getTargetName();
        String targetAppKey = chatMessage.getTargetAppKey();
        ConversationType targetType = chatMessage.getTargetType();
        InternalConversation conv = ConversationManager.getInstance().createConversationWithExtras(targetType, targetId, targetAppKey,
                targetName, chatMessage.getCreateTime());
        if (conv == null) {
            return null;
        }
        if (targetType == ConversationType.single) {
            conv.setTitle(chatMessage.getFromName());
        } else {
            conv.setTitle(targetName);
        }
        return conv;
    }

}
