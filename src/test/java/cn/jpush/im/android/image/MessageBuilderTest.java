package cn.jpush.im.android.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.enums.MessageStatus;
import cn.jpush.im.android.conversation.ChatMessage;

@RunWith(RobolectricTestRunner.class)
public class MessageBuilderTest {
    static String textJson(int version) {
        return "{\"version\":" + version + ",\"target_type\":\"single\",\"target_id\":\"me\",\"from_id\":\"bob\","
                + "\"from_name\":\"Bob\",\"msg_type\":\"text\",\"msg_body\":{\"text\":\"hello\"}}";
    }

    @Before
    public void setUp() {
        TestSdk.login();
    }

    @Test
    public void buildsTextMessageFromJson() {
        ChatMessage message = MessageBuilder.buildMessage(textJson(1), MessageDirect.receive, 5000L, 77L, 0, 0L, null, false);
        assertEquals(ConversationType.single, message.getTargetType());
        assertEquals("bob", message.getTargetID());
        assertEquals("bob", message.getFromID());
        assertEquals(TestSdk.APP_KEY, message.getFromAppKey());
        assertEquals(5000L, message.getCreateTime());
        assertEquals(77L, message.getServerMessageId().longValue());
        assertEquals(ContentType.text, message.getContentType());
        assertEquals(MessageStatus.receive_success, message.getStatus());
        assertTrue(message.getContent() instanceof TextContent);
        assertEquals("hello", ((TextContent) message.getContent()).getText());
    }

    @Test
    public void rejectsVersionZero() {
        assertNull(MessageBuilder.buildMessage(textJson(0), MessageDirect.receive, 5000L, 77L, 0, 0L, null, false));
    }
}
