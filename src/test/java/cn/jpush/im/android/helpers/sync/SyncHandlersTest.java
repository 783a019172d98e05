/*
 * Covers how HandlerFactory chooses a sync handler and what the approval, contact-list,
 * group-event and group-keeper handlers do with a batch. The tests check which events each handler
 * applies or skips, the uid and group id sets it builds, the bus events it posts and the events it
 * marks handled in MessageStore. They also check the code it reports, which is 404 when the server
 * does not know a user or group. Private sets and keys are read with SyncFixture.field, and
 * server.requests() shows which user and group fetches took place.
 */
package cn.jpush.im.android.helpers.sync;

import static cn.jpush.im.android.api.content.EventNotificationContent.EventNotificationType.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import cn.jpush.im.android.TestSdk;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.event.GroupApprovalEvent;
import cn.jpush.im.android.api.event.GroupApprovalRefuseEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.helpers.cache.memory.MemoryCache;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;

@RunWith(RobolectricTestRunner.class)
public class SyncHandlersTest extends SyncFixture {

    private static boolean handled(long gid, GroupEvent e) {
        // Handled events are looked up by group id and event id; contact events use 0 as the
        // group.
        return MessageStore.getInstance().isEventHandled(gid, e.getEventId());
    }

    @Test
    public void factoryPicksHandlerByTypeThenId() {
        // create takes (type, id): type 3 gives the group event sync handler.
        assertTrue(HandlerFactory.create(3, 0) instanceof GroupEventSyncHandler);
        // Type 6, or type 0 with id 56, 57 or 58, gives the approval handler.
        for (int[] typeAndId : new int[][]{{6, 0}, {0, 56}, {0, 57}, {0, 58}}) {
            assertTrue(HandlerFactory.create(typeAndId[0], typeAndId[1]) instanceof GroupApprovalSyncHandler);
        }
        // Type 7, or id 100 or 103, gives the contact-list handler.
        for (int[] typeAndId : new int[][]{{7, 0}, {0, 100}, {0, 103}}) {
            assertTrue(HandlerFactory.create(typeAndId[0], typeAndId[1]) instanceof ContactListSyncHandler);
        }
        for (int id : new int[]{8, 9, 10, 11, 12, 65, 80, 82}) {
            // getClass is compared exactly, so a subclass of GroupEventHandler would not pass for
            // these ids.
            assertEquals(GroupEventHandler.class, HandlerFactory.create(0, id).getClass());
        }
        // Type 9 gives a keeper handler whose fullSync flag is true.
        BaseEventHandler keeper = HandlerFactory.create(9, 0);
        assertTrue(keeper instanceof GroupKeeperHandler && keeper.fullSync);
        // the type wins over the id; anything else is a GroupEventHandler
        assertTrue(HandlerFactory.create(3, 56) instanceof GroupEventSyncHandler);
        assertEquals(GroupEventHandler.class, HandlerFactory.create(2, 99).getClass());
    }

    @Test
    public void approvalEventsPostedOnce() throws Exception {
        long asker = user("asker"), gid = id();
        // The description key is read from index 1 of the handler's private static strings array,
        // so the test uses the same key the handler looks for.
        String key = SyncFixture.<String[]>field(GroupApprovalSyncHandler.class, "strings")[1];
        JsonObject description = new JsonObject();
        description.addProperty(key, 77);
        // The batch holds 56 addressed to the own user, 56 with no target, 57 addressed to the own
        // user, and 58 whose description holds 77 under that key; all four come from the asking
        // group gid.
        List<GroupEvent> batch = List.of(ev(56, asker, 0, TestSdk.UID).setFromGid(gid).build(),
                ev(56, asker, 0).setFromGid(gid).build(), ev(57, asker, 0, TestSdk.UID).setFromGid(gid).build(),
                ev(58, asker, 0, description.toString(), TestSdk.UID).setFromGid(gid).build());
        HandlerFactory.create(6, 0).handle(null, batch, 4, false, callback);
        assertEquals(0, code());
        GroupApprovalEvent approval = await(GroupApprovalEvent.class);
        assertEquals(asker, approval.getFromUid());
        assertEquals(gid, approval.getFromGid());
        // The approval event's targets are just the own uid.
        assertEquals(List.of(TestSdk.UID), approval.getToUidList());
        assertEquals(gid, await(GroupApprovalRefuseEvent.class).getFromGid());
        GroupApprovedNotificationEvent approved = await(GroupApprovedNotificationEvent.class);
        assertEquals(77, approved.getApprovalEventId());
        assertEquals(gid, approved.getGroupId());

        // The same batch a second time: every event is already marked handled, so the code is
        // still 0 but nothing is posted. Since has() is false, the first run left no extra
        // approval event either, which means the untargeted 56 posted none.
        HandlerFactory.create(6, 0).handle(null, batch, 4, false, callback);
        assertEquals(0, code());
        assertFalse(bus.has(GroupApprovalEvent.class) || bus.has(GroupApprovalRefuseEvent.class)
                || bus.has(GroupApprovedNotificationEvent.class));
    }

    // Delta batch: own events skipped, the others applied in time order (the later addition wins; one of the
    // same time is applied too); the user and the group requests report once
    @Test
    public void contactDeltaUpdatesSetsInTimeOrder() throws Exception {
        long ann = user("ann"), bob = user("bob"), gid = id();
        server.putGroup(gid, "g", ann, ann);
        // added has ctime T and removed has T-1, both from bob about ann; own comes from the
        // current user; noDisturb shares time T and targets gid.
        GroupEvent added = ev(100, bob, 0, ann).setExtra(5).build();
        GroupEvent removed = ev(100, bob, 0, ann).setExtra(2).setCtime(added.getCtime() - 1).build();
        GroupEvent own = ev(100, TestSdk.UID, 0, bob).setExtra(2).build();
        GroupEvent noDisturb = ev(102, bob, 0, gid).setExtra(33).setCtime(added.getCtime()).build();
        ContactListSyncHandler handler = (ContactListSyncHandler) HandlerFactory.create(0, 100);
        handler.handle(null, List.of(added, removed, own, noDisturb), 4, false, callback);
        // Sorted by ctime, removed (T-1) runs before added (T), so ann ends up only in the added
        // set. The event with the same time T is applied too, which puts gid in addedGroupIds.
        assertEquals(Set.of(ann), field(handler, "addedUids"));
        assertEquals(Set.of(), field(handler, "removedUids"));
        assertEquals(Set.of(gid), field(handler, "addedGroupIds"));
        assertEquals(0, code());
        // No second code arrives within 1 s, so the user request and the group request end in a
        // single callback.
        assertNull(codes.poll(1, TimeUnit.SECONDS));
        assertTrue(server.requests().contains("/users/" + ann));
        // The own event is skipped yet still marked handled.
        assertTrue(handled(0, own) && handled(0, noDisturb));

        // a user the server doesn't know: its failure is reported
        handler = new ContactListSyncHandler();
        handler.handle(null, List.of(ev(100, bob, 0, id()).setExtra(2).build()), 1, false, callback);
        assertEquals(404, code());
    }

    // A blacklist change sets the user's blacklist flag, a no-disturb change its no-disturb flag
    @Test
    public void contactActionsSetTheirOwnUserFlag() throws Exception {
        long bob = user("bob"), cat = id();
        // cat exists only in the local cache and is never registered on the server.
        GroupInfoHolder user = new GroupInfoHolder();
        user.setUserID(cat);
        user.setUserName("cat");
        SyncFixture.<MemoryCache<Long, GroupInfoHolder>>field(UserCache.getInstance(), "userCache").put(cat, user);
        new ContactListSyncHandler().handle(null, List.of(ev(101, bob, 0, cat).setExtra(1).build()), 1, false, callback);
        assertEquals(0, code());
        // Event 101 with extra 1 sets the blacklist flag and leaves noDisturb at the holder's
        // default of 0.
        assertEquals(1, user.getBlacklist());
        assertEquals(0, user.getNoDisturb());
        new ContactListSyncHandler().handle(null, List.of(ev(102, bob, 0, cat).setExtra(1).build()), 1, false, callback);
        assertEquals(0, code());
        // Event 102 with extra 1 sets noDisturb, and the star flag stays 0.
        assertEquals(1, user.getNoDisturb());
        assertEquals(0, user.getStar());
    }

    // Full sync: the events are not applied one by one; the list action comes from the key (see the report)
    @Test
    public void contactFullSyncSkipsEvents() throws Exception {
        long ann = user("ann");
        GroupEvent e = ev(100, ann, 0, ann).setExtra(2).build();
        HandlerFactory.create(7, 0).handle("a1", List.of(e), 1, true, callback);
        assertEquals(0, code());
        // No request for ann is made, yet the event is still marked handled below.
        assertFalse(server.requests().contains("/users/" + ann));
        assertTrue(handled(0, e));
    }

    @Test
    public void groupSyncGathersBatchIntoOneOfflineEvent() throws Exception {
        long op = user("op"), ann = user("ann"), bob = user("bob"), gid = id();
        List<GroupEvent> batch = new ArrayList<>();
        // The order is: add ann, silence ann (65), bob via 80 with extra 1, bob's exit (9), a type
        // change (12), and a dissolve (9 with no sender).
        for (GroupEvent.Builder b : new GroupEvent.Builder[]{ev(10, op, gid, ann), ev(65, op, gid, ann).setExtra(1),
                ev(80, op, gid, bob).setExtra(1), ev(9, op, gid, bob), ev(12, op, gid, "{\"type\":1,\"result\":\"2\"}"),
                ev(9, 0, gid)}) {
            batch.add(b.build());
        }
        batch.set(1, batch.get(1).toBuilder().setCtime(batch.get(0).getCtime()).build()); // same time: both applied
        GroupEventSyncHandler handler = (GroupEventSyncHandler) HandlerFactory.create(3, 0);
        handler.handle(null, batch, batch.size(), false, callback);
        assertEquals(Set.of(ann), field(handler, "addedMemberIds"));
        assertEquals(Set.of(ann), field(handler, "silencedMemberIds"));
        // Additions, silences and removals go into these sets; bob reaches the removed set through
        // the 80 and 9 events.
        assertEquals(Set.of(bob), field(handler, "removedMemberIds"));
        assertEquals(0, code());
        OfflineMessageEvent e = await(OfflineMessageEvent.class, x -> x.getConversation().getTargetId().equals("" + gid));
        List<EventNotificationContent.EventNotificationType> types = new ArrayList<>();
        for (Message m : e.getOfflineMessageList()) {
            types.add(((EventNotificationContent) m.getContent()).getEventNotificationType());
        }
        // The single OfflineMessageEvent for the group holds only the type change and the
        // dissolve, in that order; the member events are gathered into the sets and not posted as
        // messages.
        assertEquals(List.of(group_type_changed, group_dissolved), types);
        // The events are marked handled under the group id.
        assertTrue(handled(gid, batch.get(0)));
    }

    // Own user added: the group is fetched (members included) before anything is applied; a failure is reported
    @Test
    public void groupSyncFetchesGroupWhenOwnUserAdded() throws Exception {
        long op = user("op"), gid = id(), unknown = id();
        server.putGroup(gid, "g", op, op, TestSdk.UID);
        GroupEvent added = ev(10, op, gid, TestSdk.UID).build();
        HandlerFactory.create(3, 0).handle(null, List.of(added), 1, false, callback);
        assertEquals(0, code());
        // Adding the own user makes the handler fetch the group with its members before applying
        // the event.
        assertTrue(server.requests().contains("/groups/" + gid + "/members"));
        assertTrue(handled(gid, added));

        GroupEvent failed = ev(10, op, unknown, TestSdk.UID).build();
        HandlerFactory.create(3, 0).handle(null, List.of(failed), 1, false, callback);
        // The group is unknown on the server, so 404 is reported and the event stays unmarked.
        assertEquals(404, code());
        assertFalse(handled(unknown, failed));
    }

    // Full sync (true): each group is fetched again and its events marked; a group that fails keeps its events
    @Test
    public void keeperFullSyncFetchesEachGroup() throws Exception {
        long op = user("op"), bob = user("bob"), gid = id(), unknown = id();
        server.putGroup(gid, "g", op, op, bob);
        GroupEvent known = ev(80, op, gid, bob).setExtra(1).build(), lost = ev(80, op, unknown, bob).setExtra(1).build();
        // One callback covers the whole batch: it reports 404 because one group failed, even
        // though the known group's event was fetched and marked.
        new GroupKeeperHandler(true).handle(null, List.of(known, lost), 2, false, callback);
        assertEquals(404, code());
        assertTrue(server.requests().contains("/groups/" + gid + "/members"));
        assertTrue(handled(gid, known));
        assertFalse(handled(unknown, lost));
    }
}
