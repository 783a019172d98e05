/*
 * Robolectric tests for chatroom conversations that talk to an in-process ImServer, whose base URL
 * goes into ApplicationHolder before each test and is cleared afterwards. Two tests hold the
 * server's monitor so the test can inspect the immediate target info before the background fetch's
 * reply can land. They then wait for the fetch to finish, either on a refresh event or by polling
 * a field. The third test removes the server URL and drives the message mutators on the in-memory
 * message, ending with a logged-out session. Each room takes a new id from a shared counter.
 */
package cn.jpush.im.android.conversation;

import static cn.jpush.im.android.conversation.InternalConversationTest.text;
import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.android.stub.ImServer;
import de.greenrobot.event.EventBus;

@RunWith(RobolectricTestRunner.class)
public class GroupConversationTest {
    /**
     * Starts at 600000, apart from the other test classes' counters (400000, 500000), so ids drawn
     * by different classes in one run do not overlap.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(600000);
    private ImServer server;

    /**
     * EventBus subscriber that waits for a refresh of one conversation object; since the latch
     * starts at one, the first match releases it and later matches only overwrite the event.
     */
    public static class Refreshes {
        final Object conversation;
        final CountDownLatch latch = new CountDownLatch(1);
        /**
         * Volatile because the posting thread writes the field and the test thread reads it after
         * the latch opens.
         */
        volatile ConversationRefreshEvent event;

        Refreshes(Object conversation) {
            this.conversation = conversation;
        }

        /**
         * The de.greenrobot EventBus finds subscriber methods by the onEvent name. Matching is by
         * identity, so events for other conversations, even ones with an equal id, are ignored.
         */
        public void onEvent(ConversationRefreshEvent e) {
            if (e.getConversation() == conversation) {
                event = e;
                latch.countDown();
            }
        }
    }

    @Before
    public void setUp() throws Exception {
        // Logs in before any conversation is created, because creation returns null without a
        // session.
        TestSdk.login();
        server = new ImServer().start();
        ApplicationHolder.serverUrl = server.getBaseUrl();
    }

    @After
    public void tearDown() {
        server.stop();
        // Reset so that later tests do not send requests to this stopped server.
        ApplicationHolder.serverUrl = null;
    }

    /**
     * The cast holds because the manager builds a GroupConversation for the chatroom type; a null
     * title leaves the room titled by its id.
     */
    private static GroupConversation room(long id, String title) {
        return (GroupConversation) ConversationManager.getInstance().createConversationWithExtras(
                ConversationType.chatroom, String.valueOf(id), null, title, 0);
    }

    /**
     * Reads fields that have no getter here, such as unreceipt_cnt and have_read, from the
     * message's JSON form.
     */
    private static JsonObject json(ChatMessage m) {
        return JsonParser.parseString(m.toJson()).getAsJsonObject();
    }

    // A placeholder at once, then the server's room is copied in, titled, and a refresh is posted
    @Test
    public void targetInfoIsFetchedFromServer() throws Exception {
        long id = SEQ.incrementAndGet();
        server.putChatRoom(id, "Lobby", 1L);
        GroupConversation room = room(id, "Old");
        Refreshes refreshes = new Refreshes(room);
        EventBus.getDefault().register(refreshes);
        try {
            GroupTargetInfo info;
            synchronized (server) { // the stand-in answers under this lock: the reply waits
                // Returned at once: built from the id and the given title "Old" while the server
                // reply is still held back.
                info = (GroupTargetInfo) room.getTargetInfo();
                assertEquals(id, info.getGroupID());
                assertEquals("Old", info.getGroupName());
            }
            // Once the lock is released the reply lands and a CONVERSATION_INFO_UPDATED refresh is
            // posted; the test waits at most ten seconds.
            assertTrue(refreshes.latch.await(10, TimeUnit.SECONDS));
            assertEquals(ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED, refreshes.event.getReason());
            // The same object is filled in with the server's name rather than replaced by a new
            // one.
            assertSame(info, room.getTargetInfo());
            assertEquals("Lobby", info.getGroupName());
            assertEquals("Lobby", room.getTitle());
            // Exactly one request was made, asking for this room id.
            assertEquals(Collections.singletonList("/chatrooms?ids=" + id), server.requests());
        } finally {
            EventBus.getDefault().unregister(refreshes);
        }
    }

    // A room the server doesn't know: the placeholder goes and the title stays
    @Test
    public void unknownRoomDropsPlaceholder() throws Exception {
        long id = SEQ.incrementAndGet();
        GroupConversation room = room(id, null);
        synchronized (server) { // holds the reply back
            assertNull(((GroupTargetInfo) room.getTargetInfo()).getGroupName()); // titled by the id only: no name
        }
        // Polls for at most 200 × 25 ms = 5 s until the fetch's failure clears the field.
        for (int i = 0; i < 200 && room.targetInfo != null; i++) {
            Thread.sleep(25);
        }
        assertNull(room.targetInfo);
        assertEquals(String.valueOf(id), room.getTitle());
    }

    // The message methods change the (in-memory) message; bad arguments are refused
    @Test
    public void messageMethodsChangeTheMessage() {
        ApplicationHolder.serverUrl = null; // the target fetch createEventMessage starts just fails
        GroupConversation room = room(SEQ.incrementAndGet(), "R");
        // Stored with server id 7 at time 100; as the only message, it is also the latest.
        ChatMessage m = (ChatMessage) room.createEventMessage(text("hi"), "ak", "alice", "Alice", 100, 7, "");
        assertSame(m, room.getLatestMessage());
        assertTrue(room.updateMessageExtra(m, "b", true));
        assertTrue(room.updateMessageExtra(m, "n", 5));
        assertTrue(room.updateMessageExtra(m, "s", "v"));
        Map<String, Object> extras = m.getContent().getExtras();
        assertEquals(Arrays.asList(true, 5, "v"), Arrays.asList(extras.get("b"), extras.get("n"), extras.get("s")));
        assertTrue(room.updateMessageExtras(m, Collections.singletonMap("k", "w")));
        // updateMessageExtras replaces the whole map, so the b, n and s keys set above are gone.
        assertEquals(Collections.singletonMap("k", "w"), m.getContent().getExtras());
        assertTrue(room.setMessageContent(m, text("edited")));
        assertEquals("edited", ((TextContent) m.getContent()).getText());
        assertTrue(room.updateMessageStatus(m, MessageStatus.receive_fail));
        assertEquals(MessageStatus.receive_fail, m.getStatus());
        // Server id 0 is refused; 70 is accepted and is the id that the receipt calls below match
        // on.
        assertFalse(room.setMessageServerId(m, 0L));
        assertTrue(room.setMessageServerId(m, 70L));
        assertEquals(Long.valueOf(70), m.getServerMessageId());
        assertTrue(room.updateUnreceiptCount(m, 3, 50));
        // A second update at the same time 50 is refused, so the count stays 3.
        assertFalse(room.updateUnreceiptCount(m, 9, 50));
        assertEquals(3, json(m).get("unreceipt_cnt").getAsInt());
        // Receipt for server id 70 with time 40; afterwards the message's unreceipt time reads 40.
        room.updateReceipts(Collections.singletonList(ReceiptPacket.ReadState.newBuilder().setMsgId(70)
                .setUnreceiptCount(1).setUnreceiptMtime(40).build()));
        assertEquals(40, m.getUnreceiptMtime());
        assertTrue(room.markMessagesReceipted(Collections.singletonList(70L)));
        assertEquals(1, json(m).get("have_read").getAsInt());
        // A null extra value and null content are each refused.
        assertFalse(room.updateMessageExtra(m, "b", (Boolean) null));
        assertFalse(room.setMessageContent(m, null));
        // With no session, the status update is refused and getTargetInfo returns null.
        UserSession.clear();
        assertFalse(room.updateMessageStatus(m, MessageStatus.send_success));
        assertNull(room.getTargetInfo());
    }
}
