/*
 * Runs one Robolectric test that acts as the host app: it sets the SDK's context, registers with
 * the push core, logs ALICE in, starts a local ImServer holding two users, a group and a chat
 * room, and points the SDK at it. It then drives five steps in order: an incoming text message, a
 * members-added group event, a chat room target-info fetch, image downsampling and sequence
 * numbers. After each step it prints what the SDK returned. EventBus events and uncaught
 * throwables from other threads share one queue, which next() drains by type while dropping items
 * of other types. The finally block unregisters from EventBus and stops the server.
 */
package cn.jpush.im.android.example;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.protobuf.ByteString;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.helpers.sync.BaseEventHandler;
import cn.jpush.im.android.helpers.sync.HandlerFactory;
import cn.jpush.im.android.image.BitmapUtil;
import cn.jpush.im.android.image.PrefsHelper;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.protocol.packets.ProtoCommands;
import cn.jpush.im.android.stub.ImServer;
import cn.jpush.im.api.BasicCallback;
import de.greenrobot.event.EventBus;

// The library's example: plays the host app (and its push channel) under Robolectric and
// prints what the SDK hands back. Run it with: mvn -B -q -Pexample test
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Registered with the push core, given to each user on the server, and used as the app key
     * when loading bob's single conversation.
     */
    static final String APP_KEY = "exampleappkey";
    /**
     * ALICE is the logged-in user; all four ids are keys on the server, and GROUP and ROOM
     * reappear in the group event and the chat room conversation.
     */
    static final long ALICE = 1001L, BOB = 1002L, GROUP = 2001L, ROOM = 3001L;

    /**
     * Unbounded, so add never blocks the EventBus poster or a dying thread; only next() takes
     * items out.
     */
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    /**
     * Found by greenrobot EventBus through its onEvent name once register(this) runs; it only
     * queues the event so the test thread can read it.
     */
    public void onEvent(MessageEvent e) {
        events.add(e);
    }

    public void onEvent(ConversationRefreshEvent e) {
        events.add(e);
    }

    @Test
    public void run() throws Exception {
        // the host's part: context, push-core registration, logged-in user, IM server with data
        ApplicationHolder.context = RuntimeEnvironment.getApplication();
        // Push core and session are set before the server starts; serverUrl must be set before any
        // step below talks to the server.
        JCoreInterface.register(APP_KEY, ALICE);
        UserSession.login(ALICE, "alice");
        ImServer server = new ImServer().start();
        ApplicationHolder.serverUrl = server.getBaseUrl();
        server.putUser(ALICE, "alice", APP_KEY).nickname = "Alice";
        server.putUser(BOB, "bob", APP_KEY).nickname = "Bob";
        server.putGroup(GROUP, "Hikers", ALICE, ALICE);
        server.putChatRoom(ROOM, "Lobby", ALICE);
        // Registered before the notifier starts, so no event posted by the first step can be
        // missed.
        EventBus.getDefault().register(this);
        // Replaces the process-wide default handler, so a throwable that ends any thread without
        // its own handler is queued and later read by next(Throwable.class).
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> events.add(e)); // failures of the SDK's threads
        MessageNotifier.getInstance().start();
        try {
            // a) a text message from bob, as the push channel hands it over
            String json = "{\"version\":1,\"target_type\":\"single\",\"target_id\":\"alice\",\"from_id\":\"bob\","
                    + "\"from_name\":\"Bob\",\"msg_type\":\"text\",\"msg_body\":{\"text\":\"Hi Alice\"}}";
            // Msg id 5001 is looked up again below to see whether the message was stored; the JSON
            // body travels as UTF-8 bytes.
            MessageNotifier.getInstance().submitSend(ProtoCommands.ProtoPacket.newBuilder().setMsgId(5001)
                    .setFromUid(BOB).setCtime(System.currentTimeMillis()).setContent(ByteString.copyFromUtf8(json)).build());
            MessageEvent a = next(MessageEvent.class);
            System.out.println("a) MessageEvent: " + (a == null ? "none" : describe(a.getMessage())));
            // A single conversation is keyed by the peer's user name plus the app key, not by uid.
            Conversation single = ConversationManager.getInstance().loadConversation(ConversationType.single, "bob", APP_KEY);
            System.out.println("   stored in conversation: " + (single != null && single.getMessage(5001) != null));
            // Polls past any items queued after the message event; null after 10 s of silence is
            // printed as no failure.
            Throwable n = next(Throwable.class);
            // The top stack frame names the method that threw; String.valueOf turns a null message
            // into "null" so contains() cannot throw.
            System.out.println("   notification: " + (n == null ? "no failure" : "stops in " + n.getStackTrace()[0].getMethodName() + " (" + n.getClass().getSimpleName() + ")"
                    + (String.valueOf(n.getMessage()).contains("notificationManager")
                    ? ": no NotificationManager, its service name is a blank hidden string"
                    : String.valueOf(n.getMessage()).contains("getNoDisturb") ? ": bob's user can't be read back,"
                    + " the user table's SQL is a blank hidden string" : "")));

            // b) bob joins the group: a members-added event of a sync batch
            GroupEvent added = GroupEvent.newBuilder().setEventId(6001).setEventType(10).setFromUid(ALICE)
                    .setGroupId(GROUP).addToUid(BOB).setCtime(System.currentTimeMillis()).build();
            // The handler class depends on both arguments; its simple name is printed when the
            // callback runs.
            BaseEventHandler handler = HandlerFactory.create(8, 10);
            handler.handle("example", Collections.singletonList(added), 1, false, new BasicCallback() {
                @Override
                public void gotResult(int code, String desc) {
                    System.out.println("b) " + handler.getClass().getSimpleName() + " done: code " + code);
                }
            });
            MessageEvent b = next(MessageEvent.class);
            System.out.println("b) event message: " + (b == null ? "none" : describe(b.getMessage())));
            // The cast assumes the event message carries EventNotificationContent; the check is
            // true when a display name is the uid text "1002" rather than a nickname.
            if (b != null && ((EventNotificationContent) b.getMessage().getContent()).getUserDisplayNames().contains(String.valueOf(BOB))) {
                System.out.println("   display names fall back to uids: the user table's SQL is a blank hidden string,"
                        + " so users fetched from the server are not kept");
            }

            // c) the chat room's target info comes from the server, then the conversation is refreshed
            Conversation room = ConversationManager.getInstance().createConversationWithExtras(
                    ConversationType.chatroom, String.valueOf(ROOM), "", null, 0L);
            // A failed creation yields null, which is printed instead of a title, and the fetch
            // below is then skipped.
            System.out.println("c) chat room title before: " + (room == null ? "no conversation" : room.getTitle()));
            if (room != null) {
                // The returned info is ignored; only the ConversationRefreshEvent posted
                // afterwards is awaited.
                room.getTargetInfo();
                ConversationRefreshEvent c = next(ConversationRefreshEvent.class);
                System.out.println("c) " + (c == null ? "no refresh" : c.getReason() + ", title: " + c.getConversation().getTitle()));
            }

            // d) an image larger than 150 dp is downsampled and saved as PNG
            File src = new File(ApplicationHolder.context.getCacheDir(), "photo.png");
            // A new ARGB_8888 bitmap is all transparent pixels, so only its 1200x800 size matters;
            // PNG ignores the quality value 100.
            Bitmap photo = Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888);
            // Closing the stream before the file is read back makes sure the PNG is fully written.
            try (FileOutputStream out = new FileOutputStream(src)) {
                photo.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            String path = BitmapUtil.saveDownsampledFile(src.getPath(), null, "photo_small.png");
            BitmapFactory.Options size = new BitmapFactory.Options();
            // Only the bounds are decoded into outWidth and outHeight; decodeFile then returns
            // null and allocates no pixels.
            size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, size);
            System.out.println("d) 1200x800 saved as " + path + " (" + size.outWidth + "x" + size.outHeight + ", "
                    + new File(path).length() + " bytes); the picture folder's name is a blank hidden string,"
                    + " so the file name is appended to files/'s path");

            // e) sequence numbers
            PrefsHelper.init(ApplicationHolder.context);
            // Java evaluates the three calls left to right, so the printed values are successive
            // sequence numbers.
            System.out.println("e) nextSequence: " + PrefsHelper.nextSequence() + ", "
                    + PrefsHelper.nextSequence() + ", " + PrefsHelper.nextSequence());
        } finally {
            // Unregistering and stopping the server run even when a step throws; the default
            // uncaught handler stays in place.
            EventBus.getDefault().unregister(this);
            server.stop();
        }
    }

    /**
     * Each poll waits up to 10 s, so a wait ends only after 10 s with no item at all, and items of
     * other types are discarded. Example: with a MessageEvent and then an IOException queued,
     * next(Throwable.class) drops the event and returns the exception.
     */
    private <T> T next(Class<T> type) throws InterruptedException {
        for (Object e; (e = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(e)) {
                return type.cast(e);
            }
        }
        return null;
    }

    /**
     * A null content fails both instanceof checks and falls back to the message's content type;
     * event content shows its type, user names and display names.
     */
    private static String describe(Message m) {
        if (m == null) {
            return "null";
        }
        String content = m.getContent() instanceof TextContent ? "text \"" + ((TextContent) m.getContent()).getText() + "\""
                : m.getContent() instanceof EventNotificationContent
                ? ((EventNotificationContent) m.getContent()).getEventNotificationType() + " users "
                + ((EventNotificationContent) m.getContent()).getUserNames() + " shown as "
                + ((EventNotificationContent) m.getContent()).getUserDisplayNames()
                : String.valueOf(m.getContentType());
        return m.getTargetType() + " " + m.getTargetID() + ", " + m.getDirect() + ", " + content
                + ", server id " + m.getServerMessageId();
    }
}
