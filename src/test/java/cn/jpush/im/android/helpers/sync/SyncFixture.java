/*
 * Base of the sync handler tests. Before each test it starts a local ImServer, points
 * ApplicationHolder.serverUrl at it, logs in, registers the own user on the server and registers a
 * Collector on the default EventBus. After each test it unregisters the Collector and stops the
 * server. Events posted on the bus build up in the Collector until a test takes them out by type
 * with await. Callback result codes go into a queue that code() reads. ev builds GroupEvent
 * builders that use fresh ids for both the event id and the ctime.
 */
package cn.jpush.im.android.helpers.sync;

import com.google.protobuf.ByteString;

import org.junit.After;
import org.junit.Before;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.stub.ImServer;
import cn.jpush.im.api.BasicCallback;
import de.greenrobot.event.EventBus;

// Shared set-up of the sync handler tests: server stand-in, logged-in user, collected events, fresh ids
public abstract class SyncFixture {
    // Ids of these tests start high so cached conversations of other tests never match
    private static final AtomicLong IDS = new AtomicLong(6_000_000);

    protected final ImServer server = new ImServer();
    protected final Collector bus = new Collector();
    protected final BlockingQueue<Integer> codes = new LinkedBlockingQueue<>();
    /**
     * Every result is queued, so a test can check both the first code and that no second code
     * arrives.
     */
    protected final BasicCallback callback = new BasicCallback() {
        @Override
        public void gotResult(int code, String desc) {
            codes.add(code);
        }
    };

    public static class Collector {
        final List<Object> events = new ArrayList<>();

        /**
         * The EventBus delivers every posted event to this onEvent(Object). notifyAll wakes any
         * take that is waiting for a match.
         */
        public synchronized void onEvent(Object e) {
            events.add(e);
            notifyAll();
        }

        // Takes the first event of the type that matches, waiting up to 10 s for it
        synchronized <T> T take(Class<T> type, Predicate<T> match) throws InterruptedException {
            long end = System.currentTimeMillis() + 10_000;
            // The time left is worked out again from the fixed deadline after each wake-up, so
            // however many events arrive, the whole wait stays within 10 s.
            for (long left = 10_000; left > 0; left = end - System.currentTimeMillis()) {
                for (Object e : events) {
                    if (type.isInstance(e) && match.test(type.cast(e))) {
                        // Removing the event means it is taken only once: a second take for the
                        // same type finds the next one, and has() afterwards sees only events
                        // nobody has taken.
                        events.remove(e);
                        return type.cast(e);
                    }
                }
                // wait releases the monitor so onEvent can add events; the loop condition keeps
                // left above 0, because wait(0) would wait with no limit.
                wait(left);
            }
            throw new AssertionError("no " + type.getSimpleName() + " posted");
        }

        synchronized boolean has(Class<?> type) {
            return events.stream().anyMatch(type::isInstance);
        }
    }

    @Before
    public void startServer() throws Exception {
        ApplicationHolder.serverUrl = server.start().getBaseUrl();
        TestSdk.login();
        server.putUser(TestSdk.UID, TestSdk.USER, TestSdk.APP_KEY);
        EventBus.getDefault().register(bus);
    }

    @After
    public void stopServer() {
        // Unregistering keeps this test's Collector from receiving events posted by later tests.
        EventBus.getDefault().unregister(bus);
        server.stop();
    }

    /**
     * Since ev also uses this for the ctime, an event built later has a later time unless the test
     * sets the ctime itself.
     */
    static long id() {
        return IDS.incrementAndGet();
    }

    // A user known to the server only
    long user(String name) {
        long uid = id();
        server.putUser(uid, name, TestSdk.APP_KEY);
        return uid;
    }

    /**
     * The target uids are passed through List.of, which rejects null elements.
     */
    static GroupEvent.Builder ev(int type, long from, long gid, Long... to) {
        return GroupEvent.newBuilder().setEventId(id()).setEventType(type).setFromUid(from).setGroupId(gid)
                .setCtime(id()).addAllToUid(List.of(to));
    }

    static GroupEvent.Builder ev(int type, long from, long gid, String description, Long... to) {
        // The description is stored as its UTF-8 bytes.
        return ev(type, from, gid, to).setDescription(ByteString.copyFromUtf8(description));
    }

    <T> T await(Class<T> type, Predicate<T> match) throws InterruptedException {
        return bus.take(type, match);
    }

    <T> T await(Class<T> type) throws InterruptedException {
        return await(type, e -> true);
    }

    // Content of the next event message posted for the group
    EventNotificationContent groupMessage(long gid) throws InterruptedException {
        // The match compares the message's target id with the group id as a string and takes the
        // first such message, so each call returns the next message for that group.
        return (EventNotificationContent) await(MessageEvent.class,
                e -> String.valueOf(gid).equals(e.getMessage().getTargetID())).getMessage().getContent();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) throws ReflectiveOperationException {
        // A Class argument reads a static field with a null receiver; otherwise an instance field
        // of the object's runtime class is read. getDeclaredField does not search superclasses.
        java.lang.reflect.Field f = (o instanceof Class ? (Class<?>) o : o.getClass()).getDeclaredField(name);
        f.setAccessible(true);
        return (T) f.get(o instanceof Class ? null : o);
    }

    int code() throws InterruptedException {
        // The wait is 10 s; with no callback by then the test fails and does not hang.
        Integer code = codes.poll(10, TimeUnit.SECONDS);
        if (code == null) {
            throw new AssertionError("no callback");
        }
        return code;
    }
}
