/*
 * Turns incoming IM protocol packets into chat messages, downloads their media first where needed,
 * then refreshes conversation data, posts events and shows Android status-bar notifications.
 * Packets enter through receiveMessage, receiveBatch or the background submit methods, and
 * tryAutoDownload either starts a download, whose DownloadCallback later calls enqueueMessage, or
 * returns false so the caller enqueues the message itself. enqueueMessage processes a message at
 * once while the running flag is set; otherwise it parks the message in the queue, which start
 * drains on a new thread and stop clears. processMessage fetches missing group or user info,
 * updates the latest message and fires events for batch messages, and calls showNotification for
 * received messages that should notify. The singleton owns the NotificationManager, the queue and
 * the throttle timestamp that these paths share.
 */
package cn.jpush.im.android.common;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.CompoundContent;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MediaContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.protocol.packets.MessageProtos;
import cn.jpush.im.android.protocol.packets.ProtoCommands;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.image.download.MediaDownloader;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.image.MessageBuilder;
import bolts.Task;
import de.greenrobot.event.EventBus;
import cn.jpush.im.android.helpers.IMReceiver;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetGroupMembersTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class MessageNotifier {

    /**
     * Lazily created singleton, assigned only inside the synchronized getInstance.
     */
    private static MessageNotifier instance;
    /**
     * Decoded string table used for log tags, log text, intent extra keys, format patterns and the
     * names used by reflection; filled once by the static initializer below and read-only
     * afterwards.
     */
    private static final String[] STRINGS;
    /**
     * Gate read by enqueueMessage: true after start, false initially and after stop; atomic
     * because messages are enqueued from background executor threads and download callbacks.
     */
    private AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Time in milliseconds of the last notification allowed to keep its sound, vibration and light
     * flags; read and written only while synchronized on this in showNotification.
     */
    private long lastNotifyTime = 0;
    private NotificationManager notificationManager;
    /**
     * Holds PendingMessage entries while the notifier is not running; drained by the worker thread
     * that start launches and emptied by stop.
     */
    private MessageQueue queue;
    /**
     * Read once in the constructor; its icon serves as both the small and the large notification
     * icon.
     */
    private ApplicationInfo appInfo;

    static {
        // Fills the 53 entries in order. Each pass of the outer loop takes the current source
        // string, transforms it one character at a time with a key that repeats every five
        // positions, interns the result and stores it at index; the state switch then moves index
        // forward by one, and the final state publishes the finished table to STRINGS.
        String[] table = new String[53];
        String encoded = "";
        // State -1 marks the first pass: the default branch of the switch stores entry 0 and moves
        // on to state 0 and index 1.
        int state = -1;
        int index = 0;
        decode: while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decodeNow;
            // A one-character string is transformed straight away; for any other length the loop
            // first compares pos with length and, while characters remain, sets decodeNow so the
            // next iteration transforms the character at pos.
            if (length == 1) {
                pos = 0;
                decodeNow = 1;
            } else {
                pos = 0;
                decodeNow = 0;
            }
            while (true) {
                if (decodeNow != 0) {
                    // Only one character is transformed per visit, because length is at least 1
                    // whenever decodeNow is set, so the inner loop always leaves through the first
                    // break.
                    int keyIndex = pos;
                    while (true) {
                        char ch = chars[pos];
                        int key;
                        // The key depends only on the position modulo 5, so character 7 uses the
                        // same key as character 2 and character 10 the same as character 0.
                        switch (keyIndex % 5) {
                            case 0:
                                key = 126;
                                break;
                            case 1:
                                key = 5;
                                break;
                            case 2:
                            case 3:
                                key = 46;
                                break;
                            default:
                                key = 66;
                                break;
                        }
                        chars[pos] = (char) (ch ^ key);
                        keyIndex++;
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    pos = keyIndex;
                    decodeNow = 0;
                    continue;
                }
                // Reached once every character has been processed. Each state n from 0 to 50
                // stores its entry and sets index to n + 2, so entries land at 0 through 52 with
                // none skipped or overwritten.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (state) {
                        case 0:
                            table[index] = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            break;
                        case 1:
                            table[index] = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            break;
                        case 2:
                            table[index] = decoded;
                            index = 4;
                            encoded = "";
                            state = 3;
                            break;
                        case 3:
                            table[index] = decoded;
                            encoded = "";
                            state = 4;
                            index = 5;
                            break;
                        case 4:
                            table[index] = decoded;
                            index = 6;
                            encoded = "";
                            state = 5;
                            break;
                        case 5:
                            table[index] = decoded;
                            index = 7;
                            encoded = "";
                            state = 6;
                            break;
                        case 6:
                            table[index] = decoded;
                            index = 8;
                            encoded = "";
                            state = 7;
                            break;
                        case 7:
                            table[index] = decoded;
                            index = 9;
                            encoded = "";
                            state = 8;
                            break;
                        case 8:
                            table[index] = decoded;
                            index = 10;
                            encoded = "";
                            state = 9;
                            break;
                        case 9:
                            table[index] = decoded;
                            index = 11;
                            encoded = "";
                            state = 10;
                            break;
                        case 10:
                            table[index] = decoded;
                            index = 12;
                            encoded = "";
                            state = 11;
                            break;
                        case 11:
                            table[index] = decoded;
                            index = 13;
                            encoded = "";
                            state = 12;
                            break;
                        case 12:
                            table[index] = decoded;
                            index = 14;
                            encoded = "";
                            state = 13;
                            break;
                        case 13:
                            table[index] = decoded;
                            index = 15;
                            encoded = "";
                            state = 14;
                            break;
                        case 14:
                            table[index] = decoded;
                            index = 16;
                            encoded = "";
                            state = 15;
                            break;
                        case 15:
                            table[index] = decoded;
                            index = 17;
                            encoded = "";
                            state = 16;
                            break;
                        case 16:
                            table[index] = decoded;
                            index = 18;
                            encoded = "";
                            state = 17;
                            break;
                        case 17:
                            table[index] = decoded;
                            index = 19;
                            encoded = "";
                            state = 18;
                            break;
                        case 18:
                            table[index] = decoded;
                            index = 20;
                            encoded = "";
                            state = 19;
                            break;
                        case 19:
                            table[index] = decoded;
                            index = 21;
                            encoded = "";
                            state = 20;
                            break;
                        case 20:
                            table[index] = decoded;
                            index = 22;
                            encoded = "";
                            state = 21;
                            break;
                        case 21:
                            table[index] = decoded;
                            index = 23;
                            encoded = "";
                            state = 22;
                            break;
                        case 22:
                            table[index] = decoded;
                            index = 24;
                            encoded = "";
                            state = 23;
                            break;
                        case 23:
                            table[index] = decoded;
                            index = 25;
                            encoded = "";
                            state = 24;
                            break;
                        case 24:
                            table[index] = decoded;
                            index = 26;
                            encoded = "";
                            state = 25;
                            break;
                        case 25:
                            table[index] = decoded;
                            index = 27;
                            encoded = "";
                            state = 26;
                            break;
                        case 26:
                            table[index] = decoded;
                            index = 28;
                            encoded = "";
                            state = 27;
                            break;
                        case 27:
                            table[index] = decoded;
                            index = 29;
                            encoded = "";
                            state = 28;
                            break;
                        case 28:
                            table[index] = decoded;
                            index = 30;
                            encoded = "";
                            state = 29;
                            break;
                        case 29:
                            table[index] = decoded;
                            index = 31;
                            encoded = "";
                            state = 30;
                            break;
                        case 30:
                            table[index] = decoded;
                            index = 32;
                            encoded = "";
                            state = 31;
                            break;
                        case 31:
                            table[index] = decoded;
                            index = 33;
                            encoded = "";
                            state = 32;
                            break;
                        case 32:
                            table[index] = decoded;
                            index = 34;
                            encoded = "";
                            state = 33;
                            break;
                        case 33:
                            table[index] = decoded;
                            index = 35;
                            encoded = "";
                            state = 34;
                            break;
                        case 34:
                            table[index] = decoded;
                            index = 36;
                            encoded = "";
                            state = 35;
                            break;
                        case 35:
                            table[index] = decoded;
                            index = 37;
                            encoded = "";
                            state = 36;
                            break;
                        case 36:
                            table[index] = decoded;
                            index = 38;
                            encoded = "";
                            state = 37;
                            break;
                        case 37:
                            table[index] = decoded;
                            index = 39;
                            encoded = "";
                            state = 38;
                            break;
                        case 38:
                            table[index] = decoded;
                            encoded = "";
                            state = 39;
                            index = 40;
                            break;
                        case 39:
                            table[index] = decoded;
                            encoded = "";
                            state = 40;
                            index = 41;
                            break;
                        case 40:
                            table[index] = decoded;
                            encoded = "";
                            state = 41;
                            index = 42;
                            break;
                        case 41:
                            table[index] = decoded;
                            encoded = "";
                            state = 42;
                            index = 43;
                            break;
                        case 42:
                            table[index] = decoded;
                            encoded = "";
                            state = 43;
                            index = 44;
                            break;
                        case 43:
                            table[index] = decoded;
                            encoded = "";
                            state = 44;
                            index = 45;
                            break;
                        case 44:
                            table[index] = decoded;
                            encoded = "";
                            state = 45;
                            index = 46;
                            break;
                        case 45:
                            table[index] = decoded;
                            encoded = "";
                            state = 46;
                            index = 47;
                            break;
                        case 46:
                            table[index] = decoded;
                            encoded = "";
                            state = 47;
                            index = 48;
                            break;
                        case 47:
                            table[index] = decoded;
                            encoded = "";
                            state = 48;
                            index = 49;
                            break;
                        case 48:
                            table[index] = decoded;
                            encoded = "";
                            state = 49;
                            index = 50;
                            break;
                        case 49:
                            table[index] = decoded;
                            encoded = "";
                            state = 50;
                            index = 51;
                            break;
                        case 50:
                            table[index] = decoded;
                            index = 52;
                            encoded = "";
                            state = 51;
                            break;
                        case 51:
                            table[index] = decoded;
                            // Index 52 is the last slot of the 53-entry table; publishing it and
                            // leaving the labelled loop ends the initializer.
                            STRINGS = table;
                            break decode;
                        default:
                            table[index] = decoded;
                            encoded = "";
                            state = 0;
                            index = 1;
                            break;
                    }
                    break;
                }
                decodeNow = 1;
            }
        }
    }

    /**
     * Runs once, from getInstance; ApplicationHolder.context must already be set, because both the
     * system service and the application info are read from it.
     */
    private MessageNotifier() {
        queue = new MessageQueue();
        notificationManager = (NotificationManager) ApplicationHolder.context.getSystemService(STRINGS[51]);


        // On Android O and later a channel object is built and registered by reflection, using
        // STRINGS[23] as both id and label at default importance; showNotification later passes
        // the same id to the builder. Each reflective failure is only printed, so construction
        // still completes, without a registered channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String id = STRINGS[23];
            String label = STRINGS[23];
            try {
                Class<?> targetClass = Class.forName(STRINGS[52]);

                Constructor<?> constructor = targetClass.getConstructor(String.class, CharSequence.class, int.class);
                Object instanceObj = constructor.newInstance(id, label, NotificationManager.IMPORTANCE_DEFAULT);

                Method registerMethod = notificationManager.getClass().getMethod(STRINGS[50], targetClass);
                registerMethod.invoke(notificationManager, instanceObj);
            } catch (NoSuchMethodException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (InstantiationException e) {
                e.printStackTrace();
            }
        }
        // Read after the channel setup, so it is available even when the reflective registration
        // failed.
        appInfo = ApplicationHolder.context.getApplicationInfo();
    }

    /**
     * Synchronized so that concurrent first callers cannot create two notifiers with separate
     * queues.
     */
    public static synchronized MessageNotifier getInstance() {
        if (instance == null) {
            instance = new MessageNotifier();
        }
        return instance;
    }

    /**
     * A chat-room message is wrapped in a ChatRoomMessageEvent that carries a one-element list;
     * every other case, including a null message, becomes a MessageEvent. Both are posted on the
     * default EventBus, so subscribers run according to that bus's threading rules.
     */
    public static void postMessageEvent(int status, String desc, Message msg) {

        MessageBaseEvent e;
        if (msg != null && msg.getTargetType() == ConversationType.chatroom) {
            e = new ChatRoomMessageEvent(status, desc, Collections.singletonList(msg));

        } else {
            e = new MessageEvent(status, desc, msg);
        }
        EventBus.getDefault().post(e);
    }

    /**
     * Common hand-off point for all receive paths and for finished downloads. While running, the
     * message is processed on the calling thread; otherwise it waits in the queue with its flags
     * until start replays it. The queue count is logged before the add.
     */
    private void enqueueMessage(ChatMessage message, boolean shouldNotify, boolean isBatch) {
        if (running.get()) {
            Logger.debug(STRINGS[1], STRINGS[34]);
            processMessage(message, shouldNotify, isBatch);
        } else {
            Logger.debug(STRINGS[1], STRINGS[35] + queue.count);
            queue.add(new PendingMessage(message, shouldNotify, isBatch));
        }
    }

    /**
     * Returns null without building anything when the initialization check fails. Otherwise it
     * builds a ChatMessage from the packet with the given receipt status; media messages go to
     * tryAutoDownload, whose callback enqueues them when the download ends, and all others are
     * enqueued right away. The message is returned before processing or notification, which may
     * happen later on another thread.
     */
    public final ChatMessage receiveMessage(ProtoCommands.ProtoPacket packet, boolean shouldNotify, boolean isBatch, int receiptStatus) {
        if (!CommonUtils.isInitialized(STRINGS[38])) {
            Logger.warn(STRINGS[1], STRINGS[37]);
            return null;
        }
        String text = packet.getContent().toStringUtf8();
        Logger.debug(STRINGS[1], STRINGS[36] + text);
        ChatMessage message = (ChatMessage) MessageBuilder.fromProtoMessage(packet, receiptStatus);
        if (!tryAutoDownload(message, shouldNotify, isBatch, false)) {
            enqueueMessage(message, shouldNotify, isBatch);
        }
        return message;
    }

    /**
     * Builds the whole sync batch at once and returns the list, or null when the initialization
     * check or the builder fails. lastMessage tracks the latest message whose sending options
     * allow a notification, and a notification is requested only when roamMsgCntUp is non-empty,
     * and only for the final position of the batch.
     */
    public final Collection<ChatMessage> receiveBatch(long appId, List<MessageProtos.SyncPacket> packetList, Map<Long, ReceiptPacket.ReadState> readStateList, Collection<Long> roamMsgCntUp, Collection<Long> roamMsgCntDown) {
        if (!CommonUtils.isInitialized(STRINGS[2])) {
            Logger.warn(STRINGS[1], STRINGS[0]);
            return null;
        }
        List<ChatMessage> messages = MessageBuilder.buildMessageList(appId, packetList, readStateList, roamMsgCntUp, roamMsgCntDown);
        if (messages == null) {
            return null;
        }
        boolean hasUpRoamMsg = !roamMsgCntUp.isEmpty();
        int size = messages.size();
        boolean isLastMessage = false;
        ChatMessage lastMessage = null;
        for (int i = 0; i < size; i++) {
            ChatMessage innerMessage = messages.get(i);
            if (innerMessage.getSendingOptions().isShowNotification()) {
                lastMessage = innerMessage;
            }

            // 只对最后 20 条媒体消息自动下载
            boolean shouldDownload = !(size > 20 && size - 20 > i) && (innerMessage.getContent() instanceof MediaContent || innerMessage.getContent() instanceof CompoundContent);

            // True only on the final iteration, so the notification request below fires at most
            // once per batch.
            if (size - 1 == i) {
                isLastMessage = true;
            }
            // a message whose download started is handed on by the download's callback
            boolean downloading = shouldDownload && tryAutoDownload(innerMessage, hasUpRoamMsg && isLastMessage, false, true);
            // Messages that are neither downloading nor last are not enqueued here at all. The
            // direct enqueue passes isBatch false, so processMessage only refreshes target info
            // and may notify, without posting an event or updating the latest message.
            if (!downloading && hasUpRoamMsg && isLastMessage) {
                enqueueMessage(lastMessage, true, false);
            }
        }
        return messages;
    }

    /**
     * Shows a notification for a non-null message straight away, without going through the queue
     * or checking the running flag.
     */
    public final void postNotification(ChatMessage message) {
        if (message != null) {
            showNotification(message);
        }
    }

    /**
     * Runs receiveMessage on the bolts background executor with notify and batch both true and
     * receipt status 0; the built message is discarded.
     */
    public final void submitSend(final ProtoCommands.ProtoPacket packet) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                receiveMessage(packet, true, true, 0);
            }
        });
    }

    /**
     * Runs createMessage on the bolts background executor with notify true; the built message is
     * discarded.
     */
    public final void submitReceive(final MessageProtos.SyncPacket packet, final int receiptStatus) {
        Task.BACKGROUND_EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                createMessage(packet, true, receiptStatus);
            }
        });
    }

    /**
     * Single sync-packet counterpart of receiveMessage that always passes isBatch true, so
     * processMessage posts an event and updates the conversation's latest message for it. Returns
     * null when the initialization check fails.
     */
    private ChatMessage createMessage(MessageProtos.SyncPacket syncPacket, boolean shouldNotify, int receiptStatus) {
        if (!CommonUtils.isInitialized(STRINGS[41])) {
            Logger.warn(STRINGS[1], STRINGS[44]);
            return null;
        }
        MessageProtos.SyncUser userInfo = syncPacket.getUser();
        Logger.debug(STRINGS[1], (STRINGS[43] + userInfo.getUsername().toStringUtf8()));
        Logger.debug(STRINGS[1], STRINGS[40] + syncPacket.getMsgId() + STRINGS[42] + syncPacket.getFromUid() + STRINGS[39] + syncPacket.getTargetId());
        ChatMessage chatMessage = (ChatMessage) MessageBuilder.fromSyncMessage(syncPacket, receiptStatus);
        if (!tryAutoDownload(chatMessage, shouldNotify, true, false)) {
            enqueueMessage(chatMessage, shouldNotify, true);
        }
        return chatMessage;
    }

    /**
     * Returns true only when a download was started for image, voice or compound content; the
     * DownloadCallback then owns the message and will enqueue it, so a caller that enqueued it as
     * well would process it twice. A null message or any other content type returns false. The
     * downloader and callback are built before the content check, whether or not they are used.
     */
    private boolean tryAutoDownload(ChatMessage msg, boolean shouldNotify, boolean isBatchMsg, boolean setUnreadAndLastMsg) {
        if (msg == null) return false;
        MediaDownloader downloader = new MediaDownloader();
        DownloadCompletionCallback callback = new DownloadCallback(msg, shouldNotify, isBatchMsg);
        if (msg.getContent() instanceof ImageContent) {
            ImageContent content = (ImageContent) msg.getContent();
            // Images are requested with their width, height and media id; setUnreadAndLastMsg is
            // handed straight to the downloader and is true only on the receiveBatch path.
            downloader.downloadImage(msg, content.getWidth(), content.getHeight(), content.getMediaID(), callback, setUnreadAndLastMsg);
        } else if (msg.getContent() instanceof VoiceContent) {
            downloader.downloadVoice(msg, ((VoiceContent) msg.getContent()).getMediaID(), callback, setUnreadAndLastMsg);
        } else if (msg.getContent() instanceof CompoundContent) {
            ((CompoundContent) msg.getContent()).autoDownloadWhenMsgReceived(msg, callback);
        } else {
            return false;
        }
        return true;
    }


    /**
     * The notification id is the hash of id followed by appKey, the same formula showNotification
     * uses with target id and app key; for example "u1" and "k" cancel "u1k".hashCode(). Null
     * arguments do nothing.
     */
    public final void cancelNotification(String id, String appKey) {
        if (id != null && appKey != null) {
            notificationManager.cancel((id + appKey).hashCode());
        }
    }

    /**
     * Decides whether and how to notify. A global skip, user or target no-disturb, sending options
     * that hide notifications, an open conversation, the high flag bit, or custom content without
     * a custom notification each suppress it. Otherwise it builds title, text and ticker, a
     * broadcast intent to IMReceiver and a Notification, posted under a per-conversation id so a
     * newer message replaces the older notification.
     */
    private void showNotification(ChatMessage message) {
        if (ApplicationHolder.skipNotification) {
            Logger.debug(STRINGS[1], STRINGS[4]);
        } else {
            boolean userNoDisturb;
            String mIdAndAppKey;
            boolean targetNoDisturb;
            // A value of 1 means no-disturb is on, both for the user as a whole and for the
            // target.
            userNoDisturb = 1 == UserSession.getGlobalNoDisturb();
            // Single chats form the key from target id plus app key and treat target info as
            // UserInfo; every other type uses the target id alone and treats target info as
            // GroupInfo. The key is then compared with ApplicationHolder.currentConversationKey.
            if (ConversationType.single == message.getTargetType()) {
                mIdAndAppKey = message.getTargetID() + message.getTargetAppKey();
                targetNoDisturb = 1 == ((UserInfo) message.getTargetInfo()).getNoDisturb();
            } else {
                mIdAndAppKey = message.getTargetID();
                targetNoDisturb = 1 == ((GroupInfo) message.getTargetInfo()).getNoDisturb();
            }

            // Missing sending options count as allowing the notification.
            boolean shouldShowNotification = message.getSendingOptions() != null ? message.getSendingOptions().isShowNotification() : true;
            // 当前正在会话
            boolean isInConversation = mIdAndAppKey.equals(ApplicationHolder.currentConversationKey);
            // 通知标志的最高位被置位时不显示通知
            boolean silentFlag = (UserSession.getNotificationFlag() & 0x80000000) != 0;
            // 自定义消息需要通知 custom content needs push
            boolean shouldCustomNotification = message.getContentType() == ContentType.custom;
            // 自定义通知需要 customNotification
            boolean needCustomNotification = message.getSendingOptions() != null && message.getSendingOptions().isCustomNotficationEnabled();

            // Any one of these conditions is enough to suppress the notification; custom-type
            // content notifies only when its sending options enable a custom notification.
            if (!(userNoDisturb || targetNoDisturb || !shouldShowNotification || isInConversation || silentFlag || (shouldCustomNotification && !needCustomNotification))) {
                Notification n;
                String mTitle;
                String mText;
                PendingIntent pendingIntent;
                // Throttle: within 5000 ms of the last alerting notification, flags drops to 0 so
                // the notification appears without sound, vibration or lights, and only alerting
                // notifications move the timestamp. Example: an alert at t=0, a message at t=3000
                // shows silently, one at t=6000 alerts and moves the mark to 6000. Math.abs also
                // treats a clock moved back by less than 5000 ms as inside the window.
                long currentTime = System.currentTimeMillis();
                int flags = UserSession.getNotificationFlag();
                synchronized (this) {
                    if (Math.abs(currentTime - lastNotifyTime) < 5000) {
                        flags = 0;
                    } else {
                        lastNotifyTime = currentTime;
                    }
                }
                // Without a stored conversation nothing is built; n stays null and the final check
                // posts nothing.
                InternalConversation conversation = ConversationManager.getInstance().loadConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
                if (conversation == null) {
                    Logger.warn(STRINGS[1], STRINGS[21]);
                    n = null;
                } else {
                    int unReadMsgCnt = conversation.getUnReadMsgCnt();

                    // The sender is cast to GroupInfoHolder so its note name and display name can
                    // serve as fallbacks for the sender name.
                    GroupInfoHolder sender = (GroupInfoHolder) message.getFromUser();
                    String senderName = message.getFromName();
                    // The given sender name is kept only when it is non-empty and the sender type
                    // is 1. Otherwise a non-empty note name wins; failing that, an empty name
                    // becomes the sender's display name, or the sender id when there is no sender
                    // object.
                    if (TextUtils.isEmpty(senderName) || message.getFromType() != 1) {
                        if (sender != null && !TextUtils.isEmpty(sender.getNotename())) {
                            senderName = sender.getNotename();
                        } else if (TextUtils.isEmpty(senderName)) {
                            senderName = sender != null ? sender.getDisplayName(false) : message.getFromID();
                        }
                    }

                    String unReadString = "";

                    // The count suffix is added only for two or more unread messages, formatted
                    // with STRINGS[24] under Locale.CHINA; a single unread message leaves the
                    // title bare.
                    if (unReadMsgCnt > 1) {
                        unReadString = String.format(Locale.CHINA, STRINGS[24], unReadMsgCnt);
                    }
                    // Group titles fall back from the group name to the conversation title to a
                    // fixed string; other conversation types use the sender name. Both get the
                    // unread suffix.
                    if (ConversationType.group == conversation.getType()) {
                        GroupTargetInfo info = (GroupTargetInfo) conversation.getTargetInfo();
                        if (info != null && !TextUtils.isEmpty(info.getGroupName())) {
                            mTitle = info.getGroupName();
                        } else if (!TextUtils.isEmpty(conversation.getTitle())) {
                            mTitle = conversation.getTitle();
                        } else {
                            mTitle = STRINGS[33];
                        }
                        mTitle = mTitle + unReadString;
                    } else {
                        mTitle = senderName + unReadString;
                    }
                    String tickerText = "";
                    // Prompt messages use their prompt text as both ticker and body.
                    if (ContentType.prompt == message.getContentType()) {
                        tickerText = ((PromptContent) message.getContent()).getPromptText();
                        mText = tickerText;
                    } else if (message.getSendingOptions() != null && message.getSendingOptions().isCustomNotficationEnabled()) {
                        mTitle = message.getSendingOptions().getNotificationTitle();
                        String notificationAtPrefix = (message.isAtMe() || message.isAtAll()) ? (tickerText + message.getSendingOptions().getNotificationAtPrefix()) : tickerText;
                        Logger.debug(STRINGS[1], STRINGS[26] + message.isAtMe() + STRINGS[18] + message.isAtAll() + STRINGS[12] + message.getSendingOptions().getNotificationAtPrefix());
                        tickerText = notificationAtPrefix + message.getSendingOptions().getNotificationText();
                        Logger.debug(STRINGS[1], STRINGS[17] + tickerText);
                        mText = tickerText;
                    } else {
                        String mTitleName = "";

                        // When a message mentions both the user and everyone, the at-all label
                        // wins because it is assigned last.
                        if (message.isAtMe()) {
                            mTitleName = STRINGS[7];
                        }

                        if (message.isAtAll()) {
                            mTitleName = STRINGS[6];
                        }
                        mText = (mTitleName + senderName) + "";
                        // Media and location types give the ticker and the body different table
                        // suffixes after the sender; text messages show sender plus full text in
                        // both; any other type gets a generic pair.
                        switch (message.getContentType()) {
                            case image:
                                tickerText = mText + STRINGS[27];
                                mText += STRINGS[31];
                                break;
                            case voice:
                                tickerText = mText + STRINGS[20];
                                mText += STRINGS[15];
                                break;
                            case file:
                                tickerText = mText + STRINGS[19];
                                mText += STRINGS[16];
                                break;
                            case video:
                                tickerText = mText + STRINGS[30];
                                mText += STRINGS[14];
                                break;
                            case location:
                                tickerText = mText + STRINGS[32];
                                mText += STRINGS[25];
                                break;
                            case text:
                                tickerText = mText + ((TextContent) message.getContent()).getText();
                                mText = tickerText;
                                break;
                            default:
                                tickerText = mText + STRINGS[9];
                                mText += STRINGS[5];
                                break;
                        }
                    }
                    // The broadcast is addressed to IMReceiver and tagged with the app's package
                    // name as category, carrying target id, app key, conversation type and server
                    // message id as extras so the receiver can identify the conversation.
                    Intent intent = new Intent(ApplicationHolder.context, IMReceiver.class);
                    intent.addCategory(ApplicationHolder.context.getPackageName());
                    intent.putExtra(STRINGS[28], STRINGS[8]);
                    intent.putExtra(STRINGS[22], message.getTargetID());
                    intent.putExtra(STRINGS[11], message.getTargetAppKey());
                    intent.putExtra(STRINGS[29], conversation.getType().toString());
                    intent.putExtra(STRINGS[13], message.getServerMessageId());

                    // The request code uses the same hash as the notification id, and
                    // FLAG_UPDATE_CURRENT refreshes the extras of an existing pending intent for
                    // that conversation instead of keeping stale ones.
                    pendingIntent = PendingIntent.getBroadcast(ApplicationHolder.context, (message.getTargetID() + message.getTargetAppKey()).hashCode(), intent, PendingIntent.FLAG_UPDATE_CURRENT);

                    // Before Honeycomb the legacy Notification fields are filled directly, with
                    // auto-cancel set by assigning the flags.
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                        n = new Notification();
                        n.setLatestEventInfo(ApplicationHolder.context, mTitle, mText, pendingIntent);
                        n.icon = appInfo.icon;
                        n.when = System.currentTimeMillis();
                        n.tickerText = tickerText;
                        n.flags = Notification.FLAG_AUTO_CANCEL;
                    } else {
                        Notification.Builder builder = new Notification.Builder(ApplicationHolder.context).setContentTitle(mTitle).setContentText(mText).setTicker(tickerText).setSmallIcon(appInfo.icon).setLargeIcon(BitmapFactory.decodeResource(ApplicationHolder.context.getResources(), appInfo.icon)).setAutoCancel(true).setContentIntent(pendingIntent);

                        // On O and later the channel id from the constructor is set on the builder
                        // by reflection; a failure is only printed and the notification is built
                        // without a channel.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            String id = STRINGS[23];
                            try {
                                Method setterMethod = builder.getClass().getMethod(STRINGS[10], String.class);
                                setterMethod.invoke(builder, id);
                            } catch (NoSuchMethodException e) {
                                e.printStackTrace();
                            } catch (IllegalAccessException e) {
                                e.printStackTrace();
                            } catch (InvocationTargetException e) {
                                e.printStackTrace();
                            }

                        }

                        // getNotification is used before Jelly Bean and build from then on.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                            n = builder.getNotification();
                        } else {
                            n = builder.build();
                        }
                    }
                    // Bit 1 adds sound, bit 2 vibration and bit 4 lights; for example flags 5
                    // gives sound and lights. After throttling flags is 0, so none are added.
                    if ((flags & 1) != 0) {
                        n.defaults |= Notification.DEFAULT_SOUND;
                    }
                    if ((flags & 2) != 0) {
                        n.defaults |= Notification.DEFAULT_VIBRATE;
                    }
                    if ((flags & 4) != 0) {
                        n.flags |= Notification.FLAG_SHOW_LIGHTS;// 闪光一次
                        n.defaults |= Notification.DEFAULT_LIGHTS;
                    }
                }
                // Posted only while a user id is set, under the same target id plus app key hash
                // that cancelNotification computes.
                if (n != null && UserSession.getUid() != 0) {
                    notificationManager.notify((message.getTargetID() + message.getTargetAppKey()).hashCode(), n);
                }
            }
        }
    }

    /**
     * Runs for each message leaving enqueueMessage or the queue; a null message is only logged.
     * For a known conversation it makes sure target info is cached, starting background tasks when
     * it is missing, then handles batch bookkeeping and finally notifies for received messages
     * when asked. With no conversation it only logs.
     */
    private void processMessage(ChatMessage message, boolean shouldNotify, boolean isBatch) {
        if (message == null) {
            Logger.error(STRINGS[1], STRINGS[46]);
            return;
        }
        InternalConversation conversation = ConversationManager.getInstance().loadConversation(message.getTargetType(), message.getTargetID(), message.getTargetAppKey());
        if (conversation != null) {
            switch (conversation.getType()) {
                case group:
                    long id;
                    try {
                        // A group target id must parse as a long; otherwise the method returns
                        // before any event or notification for this message.
                        id = Long.parseLong(conversation.getTargetId());
                    } catch (NumberFormatException e) {
                        Logger.error(STRINGS[1], STRINGS[49]);
                        return;
                    }
                    GroupTargetInfo groupInfo = GroupDao.getGroup(id);
                    // An unknown group fetches its info; a known group with a null or empty member
                    // set fetches its members; a group with members needs nothing more.
                    if (groupInfo == null) {
                        new GetGroupInfoTask(id, null, false, false, false).execute();
                        break;
                    }
                    Set<Long> memberIds = groupInfo.getMemberIds();
                    if (memberIds != null && !memberIds.isEmpty()) {
                        break;
                    }
                    new GetGroupMembersTask(id, null, false, true).execute();
                    break;
                case single:
                    // A user not found in the cache by app key and id is fetched in the
                    // background; the notification below does not wait for it.
                    UserInfo userInfo = UserCache.getInstance().getUserByAppKey(conversation.getTargetAppKey(), conversation.getTargetId());
                    if (userInfo == null) {
                        new GetUserInfoTask(conversation.getTargetId(), conversation.getTargetAppKey(), null, false, false, true).execute();
                    }
                    break;
                default:
                    break;
            }
            // Only batch messages refresh a sender whose server modification time is newer than
            // the cached one, update the conversation's latest message id and time, and post a
            // status 0 event.
            if (isBatch) {
                UserInfo fromUser = message.getFromUser();
                if (fromUser != null && message.getSenderUserInfoMTime() > fromUser.getmTime()) {
                    Logger.debug(STRINGS[1], STRINGS[48]);
                    new GetUserInfoTask(fromUser.getUserID(), null, true, false, false).execute();
                }
                conversation.updateLatestMessage(message.getServerMessageId().longValue(), message.getCreateTime());
                postMessageEvent(0, STRINGS[47], message);
            }
            // Only incoming messages notify, so messages sent from this account never raise a
            // notification here.
            if (shouldNotify && message.getDirect() == MessageDirect.receive) {
                showNotification(message);
            }
            return;
        }
        Logger.debug(STRINGS[1], STRINGS[45]);
    }

    /**
     * Cancels every notification this manager posted, stops direct processing and drops queued
     * messages. Because running is cleared first, messages arriving afterwards are queued and kept
     * until the next start.
     */
    public final void stop() {
        notificationManager.cancelAll();
        running.set(false);
        queue.clear();
    }

    /**
     * Sets running and then drains the queue on a new thread. Messages arriving meanwhile are
     * processed directly on their own threads, so they can be handled before older queued ones.
     */
    public final void start() {
        running.set(true);
        if (running.get()) {
            Logger.debug(STRINGS[1], STRINGS[3] + queue.count);
            new Thread(new Runnable() {
                // Two-entry table for the worker's log tag and message, built by the same
                // per-character scheme as the outer table but with its own five-position key.
                private static final String[] STRINGS;

                static {
                    // First pass (state -1) stores entry 0 and switches to state 0; the second
                    // pass stores entry 1 and publishes the table.
                    String[] table = new String[2];
                    String encoded = "";
                    int state = -1;
                    int index = 0;
                    decode: while (true) {
                        char[] chars = encoded.toCharArray();
                        int length = chars.length;
                        int pos;
                        int decodeNow;
                        if (length == 1) {
                            pos = 0;
                            decodeNow = 1;
                        } else {
                            pos = 0;
                            decodeNow = 0;
                        }
                        while (true) {
                            if (decodeNow != 0) {
                                int keyIndex = pos;
                                while (true) {
                                    char ch = chars[pos];
                                    int key;
                                    switch (keyIndex % 5) {
                                        case 0:
                                            key = 86;
                                            break;
                                        case 1:
                                            key = 28;
                                            break;
                                        case 2:
                                            key = 83;
                                            break;
                                        case 3:
                                            key = 100;
                                            break;
                                        default:
                                            key = 27;
                                            break;
                                    }
                                    chars[pos] = (char) (ch ^ key);
                                    keyIndex++;
                                    if (length != 0) {
                                        break;
                                    }
                                    pos = length;
                                }
                                pos = keyIndex;
                                decodeNow = 0;
                                continue;
                            }
                            if (length <= pos) {
                                String decoded = new String(chars).intern();
                                if (state != 0) {
                                    table[index] = decoded;
                                    encoded = "";
                                    state = 0;
                                    index = 1;
                                    break;
                                }
                                table[index] = decoded;
                                STRINGS = table;
                                break decode;
                            }
                            decodeNow = 1;
                        }
                    }
                }

                @Override
                public final void run() {
                    // Polls until the queue reports empty; each message is replayed with its
                    // original flags on this worker thread.
                    while (queue.isNotEmpty()) {
                        Logger.debug(STRINGS[1], STRINGS[0] + queue.count);
                        PendingMessage m = (PendingMessage) queue.poll();
                        if (m == null) {
                            break; // stop() cleared the queue
                        }
                        processMessage(m.message, m.isNotify, m.isBatch);
                    }
                }
            }).start();
        }
    }

    /**
     * 存放待发送通知的消息类
     */
    private final class PendingMessage {
        /**
         * Message and flags exactly as given to enqueueMessage, replayed unchanged by the worker
         * in start.
         */
        public ChatMessage message;
        boolean isNotify;
        boolean isBatch;

        public PendingMessage(ChatMessage message, boolean notify, boolean isBatch) {
            this.message = message;
            this.isNotify = notify;
            this.isBatch = isBatch;
        }
    }

    /**
     * Finishes the tryAutoDownload path: when a download ends it records the local file for image
     * or voice content, saves the content and the receive status, then enqueues the message with
     * the flags captured when it was created.
     */
    private final class DownloadCallback extends DownloadCompletionCallback {
        /**
         * Two-entry log table built by the same scheme as the outer one, with its own key.
         */
        private static final String[] STRINGS;
        private ChatMessage message;
        private boolean shouldNotify = true;
        private boolean isBatch = true;

        static {
            String[] table = new String[2];
            String encoded = "";
            int state = -1;
            int index = 0;
            decode: while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos;
                int decodeNow;
                if (length == 1) {
                    pos = 0;
                    decodeNow = 1;
                } else {
                    pos = 0;
                    decodeNow = 0;
                }
                while (true) {
                    if (decodeNow != 0) {
                        int keyIndex = pos;
                        while (true) {
                            char ch = chars[pos];
                            int key;
                            switch (keyIndex % 5) {
                                case 0:
                                    key = 69;
                                    break;
                                case 1:
                                    key = 28;
                                    break;
                                case 2:
                                    key = 76;
                                    break;
                                case 3:
                                    key = 55;
                                    break;
                                default:
                                    key = 10;
                                    break;
                            }
                            chars[pos] = (char) (ch ^ key);
                            keyIndex++;
                            if (length != 0) {
                                break;
                            }
                            pos = length;
                        }
                        pos = keyIndex;
                        decodeNow = 0;
                        continue;
                    }
                    if (length <= pos) {
                        String decoded = new String(chars).intern();
                        if (state != 0) {
                            table[index] = decoded;
                            encoded = "";
                            state = 0;
                            index = 1;
                            break;
                        }
                        table[index] = decoded;
                        STRINGS = table;
                        break decode;
                    }
                    decodeNow = 1;
                }
            }
        }

        /**
         * Keeps the message and the notify and batch flags that onComplete passes to
         * enqueueMessage.
         */
        DownloadCallback(ChatMessage msg, boolean shouldNotify, boolean isBatch) {
            super(false);
            this.message = msg;
            this.shouldNotify = shouldNotify;
            this.isBatch = isBatch;
        }

        /**
         * Without a stored conversation the message is never enqueued, so it gets no processing,
         * event or notification.
         */
        @Override
        public final void onComplete(int status, String desc, File file) {
            String id = message.getTargetID();
            ConversationType type = message.getTargetType();
            String appKey = message.getTargetAppKey();
            InternalConversation conversation = ConversationManager.getInstance().loadConversation(type, id, appKey);
            if (conversation == null) {
                Logger.warn(STRINGS[1], STRINGS[0]);
                return;
            }
            // Compound content skips the path and status updates here; only its enqueue below
            // applies.
            if (!(message.getContent() instanceof CompoundContent)) {
                MessageStatus messageStatus = MessageStatus.receive_success;
                // Status 0 stores the file path as the image thumbnail or voice local path, then
                // saves the content; any other status marks the message receive_fail. The status
                // is written only for received messages.
                if (status == 0) {
                    switch (message.getContentType()) {
                        case image:
                            ((ImageContent) message.getContent()).setLocalThumbnailPath(file.getAbsolutePath());
                            break;
                        case voice:
                            ((VoiceContent) message.getContent()).setLocalPath(file.getAbsolutePath());
                            break;
                        default:
                            break;
                    }
                    conversation.setMessageContent(message, message.getContent());
                } else {
                    messageStatus = MessageStatus.receive_fail;
                }
                if (MessageDirect.receive == message.getDirect()) {
                    conversation.updateMessageStatus(message, messageStatus);
                }
            }
            // Runs whether the download succeeded or failed, so a failed media download still
            // leads to processing, events and notifications.
            enqueueMessage(message, shouldNotify, isBatch);
        }
    }
}
