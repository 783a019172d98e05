/*
 * Robolectric tests for InternalConversation on a group conversation whose messages live in a
 * table named by the conversation's key. Each test logs in and creates a new group titled "Team"
 * under a fresh id. Messages are made through createEventMessage. Results are checked both on the
 * object the conversation returns and through stored(), which builds a second InternalConversation
 * that shares only the key and so reads what the table holds.
 */
package cn.jpush.im.android.conversation;

import static org.junit.Assert.*;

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
import cn.jpush.im.api.BasicCallback;

@RunWith(RobolectricTestRunner.class)
public class InternalConversationTest {
    /**
     * Ids for this class start at 500000; each setUp takes the next one, so no test sees another
     * test's conversation.
     */
    private static final AtomicInteger SEQ = new AtomicInteger(500000);
    private InternalConversation c;

    @Before
    public void setUp() {
        TestSdk.login();
        c = ConversationManager.getInstance().createConversationWithExtras(ConversationType.group,
                String.valueOf(SEQ.incrementAndGet()), null, "Team", 0);
    }

    /**
     * The text is spliced into the JSON unescaped, so it may contain no quote or backslash.
     * GroupConversationTest imports this helper.
     */
    static TextContent text(String s) {
        return (TextContent) MessageContent.fromJson(JsonParser.parseString("{\"text\":\"" + s + "\"}"), ContentType.text);
    }

    /**
     * The text is "m" plus the server id; for example, event(7, 100) makes the text "m7", created
     * at time 100, from sender alice.
     */
    private ChatMessage event(long serverId, long time) {
        return (ChatMessage) c.createEventMessage(text("m" + serverId), "ak", "alice", "Alice", time, serverId, "");
    }

    // The message as a fresh reader of the same table sees it (no object held in memory)
    private ChatMessage stored(long serverId) {
        // A new instance holds no cached messages, so getMessage must read the row from the key's
        // table.
        InternalConversation reader = new InternalConversation();
        reader.setKey(c.getKey());
        return (ChatMessage) reader.getMessage(serverId);
    }

    // createEventMessage stores the message once per server id; getMessage reads it back
    @Test
    public void createEventMessageStoresOncePerServerId() {
        ChatMessage m = event(7, 100);
        assertEquals("Team", m.getTargetName());
        ChatMessage s = stored(7);
        assertEquals(Long.valueOf(7), s.getServerMessageId());
        assertEquals(100, s.getCreateTime());
        assertEquals("m7", ((TextContent) s.getContent()).getText());
        assertEquals(MessageStatus.receive_success, s.getStatus());
        // The conversation returns the very object it created, not a new copy.
        assertSame(m, c.getMessage(7));
        // A repeat of server id 7 with time 300 returns the stored message, and the count stays at
        // one.
        assertEquals(m.getId(), event(7, 300).getId()); // the same event again: the stored one
        assertEquals(1, c.getTotalMessageCount());
        assertNull(c.getMessage(8));
    }

    @Test
    public void messageUpdatesReadBackFromTable() {
        ChatMessage m = event(7, 100);
        // Each update is written through to the table, which stored(7) confirms below.
        assertTrue(c.setMessageContent(m, text("edited")));
        assertTrue(c.updateMessageStatus(m, MessageStatus.receive_fail));
        assertTrue(c.updateMessageExtra(m, "b", true));
        assertTrue(c.updateMessageExtra(m, "n", 5));
        assertTrue(c.updateMessageExtra(m, "s", "v"));
        ChatMessage s = stored(7);
        assertEquals("edited", ((TextContent) s.getContent()).getText());
        assertEquals(MessageStatus.receive_fail, s.getStatus());
        assertEquals(true, s.getContent().getExtras().get("b"));
        // Read through Number because the value comes back from the stored form rather than from
        // the object that was set.
        assertEquals(5, ((Number) s.getContent().getExtras().get("n")).intValue());
        assertEquals("v", s.getContent().getExtras().get("s"));
        assertTrue(c.updateMessageExtras(m, Collections.singletonMap("k", "w")));
        assertEquals(Collections.singletonMap("k", "w"), stored(7).getContent().getExtras());
        // The retracted message's content becomes the prompt, so its content type turns to prompt.
        assertTrue(c.updateRetractedMessage(m, new PromptContent("gone", PromptContent.PromptType.message_retract)));
        s = stored(7);
        assertEquals(ContentType.prompt, s.getContentType());
        assertEquals("gone", ((PromptContent) s.getContent()).getPromptText());
        // A null message or a null extra key is refused.
        assertFalse(c.setMessageContent(null, text("x")));
        assertFalse(c.updateMessageExtra(m, null, "v"));
    }

    // The latest message follows the newest stored one; updateLatestMessage takes one not older than it
    @Test
    public void latestMessageRules() {
        ChatMessage m1 = event(1, 100);
        assertSame(m1, c.getLatestMessage());
        // Time 50 is older than m1's 100, so m1 stays the latest.
        event(2, 50);
        assertSame(m1, c.getLatestMessage());
        // Time 100 ties with m1 and is not older, so message 3 becomes the latest.
        event(3, 100);
        // Time 50 is older than 3's 100, so the call is ignored; (1, 100) below is not older, so
        // it is taken.
        c.updateLatestMessage(2, 50);
        assertEquals(Long.valueOf(3), c.getLatestMessage().getServerMessageId());
        c.updateLatestMessage(1, 100);
        assertEquals(Long.valueOf(1), c.getLatestMessage().getServerMessageId());
        // A fresh reader uses the table: messages 1 and 3 share the newest time, 100, and the
        // later row, 3, wins.
        InternalConversation reader = new InternalConversation();
        reader.setKey(c.getKey());
        assertEquals(Long.valueOf(3), reader.getLatestMessage().getServerMessageId()); // newest time, then last row
    }

    // Only a sent message is retracted: it becomes a retract prompt, also as the latest message
    @Test
    public void retractMessageOnlyForSentMessages() {
        // The assertion right after the calls shows that both callbacks have already run by then.
        final List<Integer> codes = new ArrayList<>();
        BasicCallback callback = new BasicCallback() {
            @Override
            public void gotResult(int code, String desc) {
                codes.add(code);
            }
        };
        ChatMessage m = event(7, 100);
        // The message is still a received one, so this call reports ERROR_NO_SUCH_MESSAGE.
        c.retractMessage(m, callback);
        // Only after it is marked as sent with send_success does the retract succeed with code 0.
        m.setDirect(MessageDirect.send);
        c.updateMessageStatus(m, MessageStatus.send_success);
        c.retractMessage(m, callback);
        assertEquals(Arrays.asList(InternalConversation.ERROR_NO_SUCH_MESSAGE, 0), codes);
        assertEquals(ContentType.prompt, stored(7).getContentType());
        assertEquals(ContentType.prompt, c.getLatestMessage().getContentType());
    }
}
