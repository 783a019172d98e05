package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.protocol.packets.ReceiptPacket;
import cn.jpush.im.api.BasicCallback;

@RunWith(RobolectricTestRunner.class)
public class InternalConversationTest {
    private static final AtomicInteger SEQ = new AtomicInteger(500000);
    private InternalConversation c;

    @Before
    public void setUp() {
        TestSdk.login();
        c = ConversationManager.getInstance().createConversationWithExtras(ConversationType.group,
                String.valueOf(SEQ.incrementAndGet()), null, "Team", 0);
    }

    static TextContent text(String s) {
        return (TextContent) MessageContent.fromJson(JsonParser.parseString("{\"text\":\"" + s + "\"}"), ContentType.text);
    }

    private ChatMessage event(long serverId, long time) {
        return (ChatMessage) c.createEventMessage(text("m" + serverId), "ak", "alice", "Alice", time, serverId, "");
    }

    // The message as a fresh reader of the same table sees it (no object held in memory)
    private ChatMessage stored(long serverId) {
        InternalConversation reader = new InternalConversation();
        reader.setKey(c.getKey());
        return (ChatMessage) reader.getMessage(serverId);
    }

    static JsonObject json(ChatMessage m) {
        return JsonParser.parseString(m.toJson()).getAsJsonObject();
    }

    // Job 2: createEventMessage stores the message once per server id; getMessage reads it back
    @Test
    public void createEventMessageStoresOncePerServerId() {
        ChatMessage m = event(7, 100);
        assertEquals("Team", m.getTargetName());
        ChatMessage s = stored(7);
        assertEquals(Long.valueOf(7), s.getServerMessageId());
        assertEquals(100, s.getCreateTime());
        assertEquals("m7", ((TextContent) s.getContent()).getText());
        assertEquals(MessageStatus.receive_success, s.getStatus());
        assertSame(m, c.getMessage(7));
        assertEquals(m.getId(), event(7, 300).getId()); // the same event again: the stored one
        assertEquals(1, c.getTotalMessageCount());
        assertNull(c.getMessage(8));
    }

    @Test
    public void messageUpdatesReadBackFromTable() {
        ChatMessage m = event(7, 100);
        assertTrue(c.setMessageContent(m, text("edited")));
        assertTrue(c.updateMessageStatus(m, MessageStatus.receive_fail));
        assertTrue(c.updateMessageExtra(m, "b", true));
        assertTrue(c.updateMessageExtra(m, "n", 5));
        assertTrue(c.updateMessageExtra(m, "s", "v"));
        ChatMessage s = stored(7);
        assertEquals("edited", ((TextContent) s.getContent()).getText());
        assertEquals(MessageStatus.receive_fail, s.getStatus());
        assertEquals(true, s.getContent().getExtras().get("b"));
        assertEquals(5, ((Number) s.getContent().getExtras().get("n")).intValue());
        assertEquals("v", s.getContent().getExtras().get("s"));
        assertTrue(c.updateMessageExtras(m, Collections.singletonMap("k", "w")));
        assertEquals(Collections.singletonMap("k", "w"), stored(7).getContent().getExtras());
        assertTrue(c.updateRetractedMessage(m, new PromptContent("gone", PromptContent.PromptType.message_retract)));
        s = stored(7);
        assertEquals(ContentType.prompt, s.getContentType());
        assertEquals("gone", ((PromptContent) s.getContent()).getPromptText());
        assertFalse(c.setMessageContent(null, text("x")));
        assertFalse(c.updateMessageExtra(m, null, "v"));
    }

    // Server id only when > 0; the receipt state only when newer; receipts / read marks reach the stored row
    @Test
    public void receiptAndServerIdRules() {
        ChatMessage m = event(7, 100);
        assertFalse(c.setMessageServerId(m, 0L));
        assertTrue(c.setMessageServerId(m, 70L));
        assertNull(stored(7));
        assertTrue(c.updateUnreceiptCount(m, 3, 50));
        assertFalse(c.updateUnreceiptCount(m, 9, 50));
        assertEquals(3, json(stored(70)).get("unreceipt_cnt").getAsInt());
        c.updateReceipts(Arrays.asList(ReceiptPacket.ReadState.newBuilder().setMsgId(70).setUnreceiptCount(1)
                .setUnreceiptMtime(60).build(), ReceiptPacket.ReadState.newBuilder().setMsgId(99).build()));
        assertEquals(60, stored(70).getUnreceiptMtime());
        assertTrue(c.markMessagesReceipted(Arrays.asList(70L, 99L)));
        assertEquals(1, json(stored(70)).get("have_read").getAsInt());
    }

    // The latest message follows the newest stored one; updateLatestMessage takes one not older than it
    @Test
    public void latestMessageRules() {
        ChatMessage m1 = event(1, 100);
        assertSame(m1, c.getLatestMessage());
        event(2, 50);
        assertSame(m1, c.getLatestMessage());
        event(3, 100);
        c.updateLatestMessage(2, 50);
        assertEquals(Long.valueOf(3), c.getLatestMessage().getServerMessageId());
        c.updateLatestMessage(1, 100);
        assertEquals(Long.valueOf(1), c.getLatestMessage().getServerMessageId());
        InternalConversation reader = new InternalConversation();
        reader.setKey(c.getKey());
        assertEquals(Long.valueOf(3), reader.getLatestMessage().getServerMessageId()); // newest time, then last row
    }

    @Test
    public void lastRetractTimeOnlyMovesForward() {
        c.updateLastRetractTime(7, 200);
        c.updateLastRetractTime(8, 100);
        assertTrue(c.toString().contains("lastRetract=7@200"));
        c.updateLastRetractTime(9, 300);
        assertTrue(c.toString().contains("lastRetract=9@300"));
    }

    // Only a sent message is retracted: it becomes a retract prompt, also as the latest message
    @Test
    public void retractMessageOnlyForSentMessages() {
        final List<Integer> codes = new ArrayList<>();
        BasicCallback callback = new BasicCallback() {
            @Override
            public void gotResult(int code, String desc) {
                codes.add(code);
            }
        };
        ChatMessage m = event(7, 100);
        c.retractMessage(m, callback);
        m.setDirect(MessageDirect.send);
        c.updateMessageStatus(m, MessageStatus.send_success);
        c.retractMessage(m, callback);
        assertEquals(Arrays.asList(InternalConversation.ERROR_NO_SUCH_MESSAGE, 0), codes);
        assertEquals(ContentType.prompt, stored(7).getContentType());
        assertEquals(ContentType.prompt, c.getLatestMessage().getContentType());
    }

    @Test
    public void unreadCountsAndQueries() throws Exception {
        event(1, 100);
        event(2, 200);
        event(3, 300);
        assertEquals(3, c.getTotalMessageCount());
        assertEquals(Long.valueOf(1), waitFor(c.queryUnreadCount(3, 100)));
        assertFalse(c.setUnReadMessageCnt(-1));
        assertTrue(c.setUnReadMessageCnt(4));
        assertEquals(4, c.getUnReadMsgCnt());
        assertTrue(c.resetUnreadCount());
        assertEquals(0, c.getUnReadMsgCnt());
        assertEquals(300, c.getLastReadTime());
    }

    static <T> T waitFor(bolts.Task<T> task) throws InterruptedException {
        task.waitForCompletion();
        return task.getResult();
    }
}
