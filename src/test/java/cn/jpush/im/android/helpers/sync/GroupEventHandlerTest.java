/*
 * Tests the group event handler returned by HandlerFactory.create(8, 0), feeding it GroupEvent
 * batches built with SyncFixture.ev and reading what it posts on the EventBus. Group membership
 * and info events become event-notification messages in the group's conversation, which
 * groupMessage reads back one at a time. Login-state, contact and retract events post their own
 * bus events. User names come from the local ImServer, where the users are registered only by
 * SyncFixture.user.
 */
package cn.jpush.im.android.helpers.sync;

import static cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.conversation.GroupEventContent;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;

@RunWith(RobolectricTestRunner.class)
public class GroupEventHandlerTest extends SyncFixture {

    /**
     * The null first argument, the count equal to the list size and false as the full-sync flag
     * match what the other sync tests pass. The method then waits up to 10 s for the callback,
     * which must report 0 before any posted event is read.
     */
    private void handle(GroupEvent... events) throws InterruptedException {
        HandlerFactory.create(8, 0).handle(null, List.of(events), events.length, false, callback);
        assertEquals(0, code());
    }

    @Test
    public void membersAddedPostsMessageWithFetchedNames() throws Exception {
        // The users exist only on the server, so their names can only come from requests made
        // while the event is handled.
        long op = user("op"), ann = user("ann"), bob = user("bob"), gid = id();
        handle(ev(10, op, gid, ann, bob).build());
        EventNotificationContent c = groupMessage(gid);
        assertEquals(group_member_added, c.getEventNotificationType());
        assertEquals(List.of("ann", "bob"), c.getUserNames());
        // Display names are compared with CommonUtils.toDisplayNames for the same uids, so this
        // assert does not depend on how display names are built.
        assertEquals(CommonUtils.toDisplayNames(List.of(ann, bob)), c.getUserDisplayNames());
        assertEquals(op, c.getOperator());
        // The own uid is not among the targets, so the message does not contain the current user.
        assertFalse(c.isContainsMyself());
    }

    // Own user added: the group (members included) is fetched first; an unknown group leaves no other members
    @Test
    public void ownUserAddedFetchesGroupFirst() throws Exception {
        long op = user("op"), ann = user("ann"), gid = id(), unknown = id();
        // The group on the server has the own user and ann as members, so the other-member list
        // can be checked below.
        server.putGroup(gid, "g", op, op, TestSdk.UID, ann);
        handle(ev(10, op, gid, TestSdk.UID).build(), ev(10, op, unknown, TestSdk.UID).build());
        EventNotificationContent c = groupMessage(gid);
        assertTrue(c.isContainsMyself());
        // Other members leave out the own user, so only ann remains; the members request below
        // shows that the group was fetched.
        assertEquals(CommonUtils.toDisplayNames(List.of(ann)), c.getOtherMemberDisplayNames());
        assertTrue(server.requests().contains("/groups/" + gid + "/members"));
        // The server has no entry for the second group, yet a message is still posted for it, with
        // an empty list of other members.
        assertEquals(List.of(), groupMessage(unknown).getOtherMemberDisplayNames());
    }

    @Test
    public void memberEventsMapToTheirTypes() throws Exception {
        long op = user("op"), ann = user("ann");
        // Each builder is paired by index with the expected type at 310: type 9 with no sender or
        // target means dissolved, type 9 with both means exit, then 11 removed, 82 owner changed,
        // and 65 with extra 1 or 2 means silence set or cancelled.
        GroupEvent.Builder[] batch = {ev(9, 0, 0), ev(9, op, 0, ann), ev(11, op, 0, ann), ev(82, op, 0, ann),
                ev(65, op, 0, ann).setExtra(1), ev(65, op, 0, ann).setExtra(2)};
        EventNotificationContent.EventNotificationType[] types = {group_dissolved, group_member_exit,
                group_member_removed, group_owner_changed, group_member_keep_silence, group_member_keep_silence_cancel};
        GroupEvent[] events = new GroupEvent[batch.length];
        for (int i = 0; i < batch.length; i++) {
            // Each event gets its own group id, so groupMessage(gid) below finds exactly that
            // event's message.
            events[i] = batch[i].setGroupId(id()).build();
        }
        handle(events);
        for (int i = 0; i < events.length; i++) {
            EventNotificationContent c = groupMessage(events[i].getGroupId());
            assertEquals(types[i], c.getEventNotificationType());
            // The dissolve event names no target users, so it gives null user names, not an empty
            // list.
            assertEquals(i == 0 ? null : List.of("ann"), c.getUserNames());
        }
    }

    // Event 12: the update entity of the description picks the type; a max-count change needs an open conversation
    @Test
    public void groupInfoUpdateReadsDescription() throws Exception {
        long op = user("op"), typed = id(), counted = id();
        // Only counted gets an open conversation, because a max-count change posts its message
        // only when one exists.
        ConversationManager.getInstance().getOrCreateGroupConversation(counted);
        // The description is JSON: type 1 gives group_type_changed and type 2 gives
        // group_max_member_count_changed, and the result string is copied as the extra ("2",
        // "300").
        handle(ev(12, op, typed, "{\"type\":1,\"result\":\"2\"}").build(),
                ev(12, op, counted, "{\"type\":2,\"result\":\"300\"}").build());
        EventNotificationContent c = groupMessage(typed);
        assertEquals(group_type_changed, c.getEventNotificationType());
        assertEquals("2", c.getExtra());
        c = groupMessage(counted);
        assertEquals(group_max_member_count_changed, c.getEventNotificationType());
        assertEquals("300", c.getExtra());
    }

    // Event 1 by someone is a logout, by nobody a disabled (extra 1) or deleted user; events after it are skipped
    @Test
    public void loginStateEvents() throws Exception {
        // Event 1 from uid 5 logs the user out and sets the uid to 0; the type-2 event after it is
        // skipped, so has() finds no second LoginStateChangeEvent.
        handle(ev(1, 5, 0).build(), ev(2, 0, 0).build());
        await(UserLogoutEvent.class);
        assertEquals(LoginStateChangeEvent.Reason.user_logout, await(LoginStateChangeEvent.class).getReason());
        assertEquals(0, UserSession.getUid());
        assertFalse(bus.has(LoginStateChangeEvent.class));

        // Each login-state event ends the session, so the next case needs a new login.
        TestSdk.login();
        // With no sender, extra 1 means the user is disabled, and no UserDeletedEvent is posted.
        handle(ev(1, 0, 0).setExtra(1).build());
        assertEquals(LoginStateChangeEvent.Reason.user_disabled, await(LoginStateChangeEvent.class).getReason());
        assertFalse(bus.has(UserDeletedEvent.class));

        TestSdk.login();
        handle(ev(1, 0, 0).build());
        await(UserDeletedEvent.class);
        assertEquals(LoginStateChangeEvent.Reason.user_deleted, await(LoginStateChangeEvent.class).getReason());

        TestSdk.login();
        // Event 2 alone means a password change, which also clears the uid.
        handle(ev(2, 0, 0).build());
        assertEquals(LoginStateChangeEvent.Reason.user_password_change, await(LoginStateChangeEvent.class).getReason());
        assertEquals(0, UserSession.getUid());
    }

    @Test
    public void contactEventsNameTheSender() throws Exception {
        long carol = user("carol");
        // Events 5 and 6 each post a ContactNotifyEvent whose event type equals the code, and the
        // sender's name and app key are taken from the server.
        handle(ev(5, carol, 0).setExtra(1).build(), ev(6, carol, 0).build());
        for (int type : new int[]{5, 6}) {
            ContactNotifyEvent e = await(ContactNotifyEvent.class, x -> x.getEventType() == type);
            assertEquals("carol", e.getFromUsername());
            assertEquals(TestSdk.APP_KEY, e.getfromUserAppKey());
        }
    }

    @Test
    public void retractTurnsStoredMessageIntoPrompt() throws Exception {
        long dave = user("dave"), gid = id(), mid = id();
        InternalConversation conversation = ConversationManager.getInstance().getOrCreateGroupConversation(gid);
        // Two messages with their own server ids are stored, so the retract must pick mid and not
        // the other one.
        conversation.createEventMessage(new GroupEventContent(gid, dave, group_info_updated, false, ""), "", "", "", 1, mid, "");
        conversation.createEventMessage(new GroupEventContent(gid, dave, group_info_updated, false, ""), "", "", "", 2, id(), "");
        // Event 55 carries the group and the server message id to retract.
        handle(ev(55, dave, 0).setRetractGroupId(gid).setRetractMessageId(mid).build());
        MessageRetractEvent e = await(MessageRetractEvent.class);
        assertEquals(mid, e.getRetractedMessage().getServerMessageId().longValue());
        PromptContent prompt = (PromptContent) conversation.getMessage(mid).getContent();
        assertEquals(PromptContent.PromptType.message_retract, prompt.getPromptType());
        // The retracted message becomes a prompt whose text is the retracting user's name, looked
        // up on the server.
        assertEquals("dave", prompt.getPromptText());
    }

    @Test
    public void handledEventIsSkipped() throws Exception {
        GroupEvent event = ev(2, 0, 0).build();
        // Marking the event id and ctime as handled for group 0 beforehand makes the handler skip
        // it: the session stays and no login event is posted.
        MessageStore.getInstance().markEventHandled(0, event.getEventId(), event.getCtime());
        handle(event);
        assertEquals(TestSdk.UID, UserSession.getUid());
        assertFalse(bus.has(LoginStateChangeEvent.class));
    }
}
