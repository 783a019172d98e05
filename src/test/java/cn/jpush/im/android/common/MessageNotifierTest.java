/*
 * Checks MessageNotifier's receive path end to end on Robolectric, with a local ImServer answering
 * user, group and media requests. Each test builds message JSON with the static helpers and wraps
 * it in a ProtoPacket or SyncPacket. It then feeds the packet through submitSend, submitReceive,
 * receiveMessage or receiveBatch. The test registers itself on the default EventBus, so posted
 * MessageEvent and ChatRoomMessageEvent objects collect in events, and event(n) waits for those
 * that arrive later. Results are checked through those events, the conversations in
 * ConversationManager, the server's request log and the count of SQLite tables.
 */
package cn.jpush.im.android.common;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;

import com.google.gson.JsonParser;
import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ChatRoomMessageEvent;
import cn.jpush.im.android.api.event.MessageBaseEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.DbExecutor;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.protocol.packets.MessageProtos;
import cn.jpush.im.android.protocol.packets.ProtoCommands;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.android.stub.ImServer;
import de.greenrobot.event.EventBus;

// Receiving messages end to end: the test plays the push channel and calls MessageNotifier
@RunWith(RobolectricTestRunner.class)
public class MessageNotifierTest {
    /**
     * BOB's uid is the one registered in setUp as user "bob", as the group's owner and as the chat
     * room's owner.
     */
    private static final long BOB = 2002;
    /**
     * Filled on whatever thread posts an event; add and event(n) lock on the list itself.
     */
    private final List<MessageBaseEvent> events = new ArrayList<>();
    private ImServer server;
    private MessageNotifier notifier;

    /**
     * The default EventBus finds these handlers by the onEvent name and their parameter type, so
     * each event kind needs its own public method.
     */
    public void onEvent(MessageEvent e) {
        add(e);
    }

    public void onEvent(ChatRoomMessageEvent e) {
        add(e);
    }

    private void add(MessageBaseEvent e) {
        synchronized (events) {
            events.add(e);
            // Wakes a waiting event(n) at once instead of after its 50 ms wait.
            events.notifyAll();
        }
    }

    // The n-th event (0-based), waiting up to 10 s for it
    private MessageBaseEvent event(int n) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        synchronized (events) {
            // wait releases the lock so add can run; the loop ends at n+1 entries or after 10 s,
            // and on timeout null is returned so the caller's cast or assertion fails instead of
            // hanging.
            while (events.size() <= n && System.currentTimeMillis() < end) {
                events.wait(50);
            }
            return events.size() > n ? events.get(n) : null;
        }
    }

    private Message eventMessage(int n) throws InterruptedException {
        return ((MessageEvent) event(n)).getMessage();
    }

    static String json(String type, String target, String from, String msgType, String body) {
        // Values are pasted in verbatim, from is used as both from_id and from_name, and body must
        // already be a JSON value; text("single", "me", "bob", "hi") gives target "me", sender
        // "bob" and msg_body {"text":"hi"}.
        return "{\"version\":1,\"target_type\":\"" + type + "\",\"target_id\":\"" + target + "\",\"from_id\":\"" + from
                + "\",\"from_name\":\"" + from + "\",\"msg_type\":\"" + msgType + "\",\"msg_body\":" + body + "}";
    }

    static String text(String type, String target, String from, String text) {
        return json(type, target, from, "text", "{\"text\":\"" + text + "\"}");
    }

    /**
     * The JSON goes in as UTF-8 bytes; msgId is the server message id that the tests later look
     * messages up by.
     */
    static ProtoCommands.ProtoPacket packet(long msgId, long fromUid, long ctime, String json) {
        return ProtoCommands.ProtoPacket.newBuilder().setMsgId(msgId).setFromUid(fromUid).setCtime(ctime)
                .setContent(ByteString.copyFromUtf8(json)).build();
    }

    static MessageProtos.SyncPacket sync(long msgId, long fromUid, long ctime, String json) {
        return MessageProtos.SyncPacket.newBuilder().setMsgId(msgId).setFromUid(fromUid).setCtime(ctime)
                .setBody(MessageProtos.SyncBody.newBuilder().setContent(ByteString.copyFromUtf8(json))).build();
    }

    static InternalConversation conversation(ConversationType type, String id) {
        // Single conversations are looked up under the test app key, others under an empty one; a
        // null result means none exists.
        return ConversationManager.getInstance().loadConversation(type, id, type == ConversationType.single ? TestSdk.APP_KEY : "");
    }

    static String text(Message m) {
        return ((TextContent) m.getContent()).getText();
    }

    static int tableCount() {
        // Counts every table in the app's database; tests compare the count before and after to
        // show that a message created no new table.
        Cursor c = DbExecutor.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type='table'", null);
        try {
            c.moveToFirst();
            return c.getInt(0);
        } finally {
            c.close();
        }
    }

    @Before
    public void setUp() throws Exception {
        // Login comes first so there is a logged-in user, and serverUrl is set before any task can
        // fetch.
        TestSdk.login();
        ApplicationHolder.skipNotification = true;
        server = new ImServer().start();
        ApplicationHolder.serverUrl = server.getBaseUrl();
        server.putUser(BOB, "bob", TestSdk.APP_KEY);
        server.putGroup(500, "team", BOB, BOB, TestSdk.UID);
        server.putChatRoom(700, "lobby", BOB);
        // a fresh (stopped) notifier and no conversations of earlier tests (their tables were in another app's db)
        Field instance = MessageNotifier.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Nulling the singleton makes getInstance() below build a notifier that has not been
        // started.
        instance.set(null, null);
        // The conversation cache is a map inside the ConversationManager singleton; clearing it
        // keeps conversations loaded by earlier tests from being returned.
        Field conversations = ConversationManager.class.getDeclaredField("conversations");
        conversations.setAccessible(true);
        ((Map<?, ?>) conversations.get(ConversationManager.getInstance())).clear();
        notifier = MessageNotifier.getInstance();
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps later tests' events out of this instance's list.
        EventBus.getDefault().unregister(this);
        server.stop();
        ApplicationHolder.serverUrl = null;
        // a submitted packet's thread may still be on its way to showNotification
        ApplicationHolder.skipNotification = true;
        // The notification tests change these two, so they are reset for the next test.
        ApplicationHolder.currentConversationKey = null;
        UserSession.setGlobalNoDisturb(0);
    }

    // 1
    @Test
    public void submitSendPostsAndStoresSingleTextMessage() throws Exception {
        // The test reads results only through event(n), which waits for them.
        notifier.start();
        notifier.submitSend(packet(11, BOB, 1000, text("single", TestSdk.USER, "bob", "hi")));
        MessageEvent e = (MessageEvent) event(0);
        assertEquals(0, e.getResponseCode());
        Message m = e.getMessage();
        assertEquals(ConversationType.single, m.getTargetType());
        // A single message addressed to the own user lands in the sender's conversation, so the
        // target id is "bob", not "me".
        assertEquals("bob", m.getTargetID());
        assertEquals("bob", ((ChatMessage) m).getFromID());
        assertEquals(MessageDirect.receive, m.getDirect());
        assertEquals("hi", text(m));
        InternalConversation c = conversation(ConversationType.single, "bob");
        assertEquals("hi", text(c.getMessage(11)));
        assertEquals(11L, c.getLatestMessage().getServerMessageId().longValue());
        // One received message and nothing read yet gives an unread count of 1.
        assertEquals(1, c.getUnReadMsgCnt());
        // the unknown sender was asked from the server before the event
        assertTrue(server.requests().contains("/users?username=bob&appkey=" + TestSdk.APP_KEY));
        // no target type: a single message, stored in the sender's conversation
        notifier.submitSend(packet(12, BOB, 2000, text("single", TestSdk.USER, "bob", "untyped").replace("\"target_type\":\"single\",", "")));
        // The message without target_type is still the second event and is stored under id 12 in
        // the same conversation.
        assertEquals("bob", eventMessage(1).getTargetID());
        assertEquals("untyped", text(c.getMessage(12)));
    }

    // 2
    @Test
    public void chatRoomMessagePostsChatRoomEventAndStaysInMemory() throws Exception {
        notifier.start();
        // Taken before the message so that any table created for it would show as a change.
        int tables = tableCount();
        notifier.submitSend(packet(41, BOB, 1000, text("chatroom", "700", "bob", "hello room")));
        ChatRoomMessageEvent e = (ChatRoomMessageEvent) event(0);
        assertEquals(1, e.getMessages().size());
        Message m = e.getMessages().get(0);
        assertEquals("hello room", text(m));
        InternalConversation c = conversation(ConversationType.chatroom, "700");
        assertSame(m, c.getLatestMessage());
        assertSame(m, c.getMessage(41));
        // A null key, an unchanged table count and the same object in event and conversation show
        // the chat room message is kept only in memory.
        assertNull(c.getKey());
        assertEquals(tables, tableCount());
    }

    // 3
    @Test
    public void submitReceiveTakesTheSyncPacketAndItsOptions() throws Exception {
        notifier.start();
        // The noNotification option must come out as isShowNotification() false on the received
        // message.
        MessageProtos.SyncPacket p = sync(51, BOB, 1000, text("single", TestSdk.USER, "bob", "synced")).toBuilder()
                .setOptions(MessageProtos.SyncOptions.newBuilder().setNoNotification(true)).build();
        notifier.submitReceive(p, 0);
        ChatMessage m = (ChatMessage) eventMessage(0);
        assertEquals("synced", text(m));
        assertFalse(m.getSendingOptions().isShowNotification());
        assertEquals("synced", text(conversation(ConversationType.single, "bob").getMessage(51)));
    }

    // 3
    @Test
    public void receiveBatchSortsAddsOnceAndTakesReadStates() throws Exception {
        // Message 62 is received once before the batch, so the batch meets a duplicate.
        Message earlier = notifier.receiveMessage(packet(62, BOB, 1000, text("single", TestSdk.USER, "bob", "b")), false, false, 0);
        List<MessageProtos.SyncPacket> batch = Arrays.asList(
                sync(61, BOB, 3000, text("single", TestSdk.USER, "bob", "c")),
                sync(63, TestSdk.UID, 2000, text("single", "bob", TestSdk.USER, "mine")),
                sync(62, BOB, 1000, text("single", TestSdk.USER, "bob", "b")));
        ReceiptPacket.ReadState read = ReceiptPacket.ReadState.newBuilder().setMsgId(63).setUnreceiptCount(2).setUnreceiptMtime(2500).build();
        // The batch holds ids 61, 63, 62 with ctimes 3000, 2000, 1000, and the result comes sorted
        // by ctime as 62, 63, 61; the first entry is the earlier object, not a second copy.
        List<Message> got = new ArrayList<>(notifier.receiveBatch(1, batch, Collections.singletonMap(63L, read),
                new ArrayList<Long>(), new ArrayList<Long>()));
        assertEquals(3, got.size());
        assertSame(earlier, got.get(0));
        assertEquals(63L, got.get(1).getServerMessageId().longValue());
        assertEquals(61L, got.get(2).getServerMessageId().longValue());
        InternalConversation c = conversation(ConversationType.single, "bob");
        // Three distinct ids give three stored messages, so the repeated 62 was not added again.
        assertEquals(3, c.getTotalMessageCount());
        Message mine = c.getMessage(63);
        assertEquals(MessageDirect.send, mine.getDirect());
        // The read state for 63 (unreceipt count 2, mtime 2500) lands on the own sent message,
        // both in its JSON form and through its getter.
        assertEquals(2, JsonParser.parseString(JsonUtils.toJson(mine)).getAsJsonObject().get("unreceipt_cnt").getAsInt());
        assertEquals(2500, ((ChatMessage) mine).getUnreceiptMtime());
    }

    // 4
    @Test
    public void imageAndVoiceAreDownloadedBeforeTheEvent() throws Exception {
        // The server holds media under the ids that the message bodies name.
        server.putMedia("img-1", new byte[]{1, 2, 3});
        server.putMedia("voice-1", new byte[]{4, 5});
        notifier.start();
        notifier.submitSend(packet(71, BOB, 1000, json("single", TestSdk.USER, "bob", "image", "{\"media_id\":\"img-1\",\"width\":10,\"height\":10}")));
        Message image = eventMessage(0);
        assertEquals(MessageStatus.receive_success, image.getStatus());
        // The thumbnail file holds exactly the server's bytes at event time, so the download
        // finished before the event was posted.
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(((ImageContent) image.getContent()).getLocalThumbnailPath()).toPath()));
        notifier.submitSend(packet(72, BOB, 2000, json("single", TestSdk.USER, "bob", "voice", "{\"media_id\":\"voice-1\",\"duration\":1}")));
        Message voice = eventMessage(1);
        assertEquals(MessageStatus.receive_success, voice.getStatus());
        assertArrayEquals(new byte[]{4, 5}, Files.readAllBytes(new File(((VoiceContent) voice.getContent()).getLocalPath()).toPath()));
        // The stored copy in the conversation carries the same status as the message in the event.
        assertEquals(MessageStatus.receive_success, conversation(ConversationType.single, "bob").getMessage(71).getStatus());
    }

    // 4
    @Test
    public void unknownMediaIdGivesReceiveFail() throws Exception {
        notifier.start();
        notifier.submitSend(packet(73, BOB, 1000, json("single", TestSdk.USER, "bob", "image", "{\"media_id\":\"nope\",\"width\":10,\"height\":10}")));
        Message m = eventMessage(0);
        // An id the server doesn't know gives receive_fail and no local file, and the request log
        // shows that the download was tried.
        assertEquals(MessageStatus.receive_fail, m.getStatus());
        assertNull(((ImageContent) m.getContent()).getLocalThumbnailPath());
        assertTrue(server.requests().contains("/media?id=nope"));
    }

    // 5: stop() ends on the missing NotificationManager (blank service name) before it clears anything
    @Test
    public void messagesWaitWhileStoppedAndStart2ProcessesThemInOrder() throws Exception {
        // Not started yet: both messages wait, and nothing is posted.
        notifier.receiveMessage(packet(81, BOB, 1000, text("single", TestSdk.USER, "bob", "first")), true, true, 0);
        notifier.receiveMessage(packet(82, BOB, 2000, text("single", TestSdk.USER, "bob", "second")), true, true, 0);
        assertTrue(events.isEmpty());
        notifier.start();
        // After start() they come out in the order they arrived.
        assertEquals("first", text(eventMessage(0)));
        assertEquals("second", text(eventMessage(1)));
        assertThrows(NullPointerException.class, notifier::stop);
        notifier.receiveMessage(packet(83, BOB, 3000, text("single", TestSdk.USER, "bob", "third")), true, true, 0);
        // The count is read without waiting, so the third message is expected to be posted within
        // the receiveMessage call.
        assertEquals(3, events.size());
    }

    // 6
    @Test
    public void badJsonPostsTheBuilderErrorAndStoresNothing() throws Exception {
        notifier.start();
        int tables = tableCount();
        // Five malformed inputs: version 0, no target_id, version 2, a group id that is not a
        // number, and an empty body.
        String[] bad = {
                text("single", TestSdk.USER, "bob", "x").replace("\"version\":1", "\"version\":0"),
                text("single", TestSdk.USER, "bob", "x").replace("\"target_id\":\"me\",", ""),
                text("single", TestSdk.USER, "bob", "x").replace("\"version\":1", "\"version\":2"),
                text("group", "abc", "bob", "x"),
                ""};
        // codes[i] is the response code expected for bad[i]; the first two share one code and the
        // last two share another.
        int[] codes = {871314, 871314, 871313, 871315, 871315};
        for (int i = 0; i < bad.length; i++) {
            assertNull(notifier.receiveMessage(packet(90 + i, BOB, 1000, bad[i]), true, true, 0));
            // events.get(i) is read without waiting, so each error event is expected within the
            // receiveMessage call.
            MessageEvent e = (MessageEvent) events.get(i);
            assertEquals(codes[i], e.getResponseCode());
            assertNull(e.getMessage());
        }
        assertEquals(bad.length, events.size());
        assertEquals(tables, tableCount());
        // Bad input never creates the sender's conversation.
        assertNull(conversation(ConversationType.single, "bob"));
    }

    // 7: the chat room's target info is in memory, so the notification is built and stops at notify():
    // getSystemService("") gave no NotificationManager. A single message stops earlier, at the target's
    // no-disturb flag: its user can't be read back (the user table's SQL is blank). Both after event and storage.
    @Test
    public void notificationStopsOnBlankHiddenStrings() throws Exception {
        // Turned off here so the notification path runs; tearDown sets it back.
        ApplicationHolder.skipNotification = false;
        notifier.start();
        NullPointerException e = assertThrows(NullPointerException.class, () ->
                notifier.receiveMessage(packet(101, BOB, 1000, text("chatroom", "700", "bob", "ring")), true, true, 0));
        assertTrue(e.getMessage(), e.getMessage().contains("NotificationManager.notify("));
        assertEquals("ring", text(((ChatRoomMessageEvent) events.get(0)).getMessages().get(0)));
        assertEquals(101L, conversation(ConversationType.chatroom, "700").getLatestMessage().getServerMessageId().longValue());
        e = assertThrows(NullPointerException.class, () ->
                notifier.receiveMessage(packet(102, BOB, 2000, text("single", TestSdk.USER, "bob", "ring")), true, true, 0));
        assertTrue(e.getMessage(), e.getMessage().contains("UserInfo.getNoDisturb()"));
        assertEquals(102L, eventMessage(1).getServerMessageId().longValue());
        assertEquals("ring", text(conversation(ConversationType.single, "bob").getMessage(102)));
        assertThrows(NullPointerException.class, () -> notifier.cancelNotification("bob", TestSdk.APP_KEY));
    }

    // no notification, so no stop at notify(), under global no-disturb or in the conversation on screen
    @Test
    public void notificationIsSkippedUnderNoDisturbAndInTheOpenConversation() throws Exception {
        ApplicationHolder.skipNotification = false;
        notifier.start();
        // Global no-disturb is on only for message 121; message 122 then arrives while "700", the
        // chat room's key, is the conversation on screen.
        UserSession.setGlobalNoDisturb(1);
        notifier.receiveMessage(packet(121, BOB, 1000, text("chatroom", "700", "bob", "a")), true, true, 0);
        UserSession.setGlobalNoDisturb(0);
        ApplicationHolder.currentConversationKey = "700";
        notifier.receiveMessage(packet(122, BOB, 2000, text("chatroom", "700", "bob", "b")), true, true, 0);
        // Two events and no exception: neither call reached the point where notify() would be
        // called.
        assertEquals(2, events.size());
    }

    // unread: received messages newer than the last read time, each server id once; own messages don't count
    @Test
    public void unreadCountSkipsOwnRepeatedAndAlreadyReadMessages() {
        notifier.receiveMessage(packet(111, BOB, 1000, text("single", TestSdk.USER, "bob", "a")), false, false, 0);
        InternalConversation c = conversation(ConversationType.single, "bob");
        assertEquals(1, c.getUnReadMsgCnt());
        c.resetUnreadCount();
        // ctime 500 is older than the read point set by resetUnreadCount, so message 112 is stored
        // but not counted as unread.
        notifier.receiveMessage(packet(112, BOB, 500, text("single", TestSdk.USER, "bob", "old")), false, false, 0);
        Message mine = notifier.receiveMessage(packet(113, TestSdk.UID, 3000, text("single", "bob", TestSdk.USER, "mine")), false, false, 0);
        assertEquals(MessageDirect.send, mine.getDirect());
        // A message from the own uid comes in as sent and successfully sent, so it does not count
        // as unread.
        assertEquals(MessageStatus.send_success, mine.getStatus());
        assertEquals(0, c.getUnReadMsgCnt());
        notifier.receiveMessage(packet(114, BOB, 2000, text("single", TestSdk.USER, "bob", "new")), false, false, 0);
        // The same id twice adds one unread and one stored message, so 111, 112, 113 and 114 give
        // a total of 4.
        notifier.receiveMessage(packet(114, BOB, 2000, text("single", TestSdk.USER, "bob", "new")), false, false, 0);
        assertEquals(1, c.getUnReadMsgCnt());
        assertEquals(4, c.getTotalMessageCount());
    }

    @Test
    public void nothingIsReceivedWithoutALoggedInUser() throws Exception {
        int tables = tableCount();
        // With no user, the single call and the batch call both return null before anything is
        // posted or stored.
        UserSession.clear();
        assertNull(notifier.receiveMessage(packet(131, BOB, 1000, text("single", TestSdk.USER, "bob", "a")), true, true, 0));
        assertNull(notifier.receiveBatch(1, Collections.singletonList(sync(132, BOB, 1000, text("single", TestSdk.USER, "bob", "b"))),
                Collections.<Long, ReceiptPacket.ReadState>emptyMap(), new ArrayList<Long>(), new ArrayList<Long>()));
        assertTrue(events.isEmpty());
        assertEquals(tables, tableCount());
    }
}
