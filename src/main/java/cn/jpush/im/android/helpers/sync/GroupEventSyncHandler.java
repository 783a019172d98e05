/*
 * Folds a batch of group events into pending member, silence, keeper and owner changes, then
 * writes them into the stored group and turns the events into notification messages for the group
 * conversation. handleMessages runs first: it sorts the events by time and fills the handler's
 * sets and flags. sync then resolves usernames for every touched member and calls
 * updateGroupMembers. That method either refetches the whole group info or patches the stored
 * member, silenced and keeper lists, then marks the events handled and calls
 * dispatchEventMessages. Nothing here clears the sets or flags, so they carry everything
 * handleMessages has seen, and handleMessages must run before sync.
 */
package cn.jpush.im.android.helpers.sync;

import android.content.ContentValues;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.OfflineMessageEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.conversation.GroupEventContent;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.image.CallbackUtil;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.image.SqlUtil;
import de.greenrobot.event.EventBus;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupEventSyncHandler extends BaseEventHandler {
    /**
     * Text table built once at class load. Index 10 is the group column read in
     * dispatchEventMessages; 12, 13, 14 and 16 are the ContentValues keys for owner, keepers,
     * silenced and members; 15 is the success description; 9 goes into each created event message;
     * the rest build log lines.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")
    };
    private static final String TAG = GroupEventSyncHandler.class.getSimpleName();

    // members that left or were removed
    private final Set<Long> removedMemberIds = new LinkedHashSet<Long>();
    // members that were added
    private final Set<Long> addedMemberIds = new LinkedHashSet<Long>();
    // members that were silenced
    private final Set<Long> silencedMemberIds = new LinkedHashSet<Long>();
    // members whose silence was cancelled
    private final Set<Long> unsilencedMemberIds = new LinkedHashSet<Long>();
    // members that became keepers
    private final Set<Long> addedKeeperIds = new LinkedHashSet<Long>();
    // members that are no longer keepers
    private final Set<Long> removedKeeperIds = new LinkedHashSet<Long>();

    /**
     * New owner id from the latest owner-change, exit or removal event; updateGroupMembers leaves
     * the owner column out of its update while this is 0.
     */
    private long ownerId = 0L;

    /**
     * Set by any info-update event (type 12); on the local patch path it makes updateGroupMembers
     * start a background group-info refetch.
     */
    private boolean groupInfoUpdated = false;
    // the last event is an exit that contains the current user
    private boolean selfExited = false;
    // some event contains the current user or dissolves the group
    private boolean selfInvolved = false;

    // all events so far only changed the max member count
    private boolean onlyMaxMemberCountChanged = true;

    // XOR-decodes one entry of the obfuscated string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            // The key repeats every five characters, so indexes 0 and 5 share a key, and XOR with
            // the same key twice gives back the input.
            switch (index % 5) {
                case 0:
                    key = 27;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 49;
                    break;
                case 3:
                    key = 31;
                    break;
                default:
                    key = 6;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        // Interning lets equal results share one String instance.
        return new String(chars).intern();
    }

    /**
     * Builds one event message per qualifying event in the group conversation, creating the
     * conversation if needed, and posts them all together; nothing is posted when no conversation
     * is found or created.
     */
    private void dispatchEventMessages(long groupId, List<GroupEvent> events) {
        int extra;
        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);

        // This stored value gates filtering: with 0 every event may yield a message; otherwise
        // only events naming the current user or dissolving the group do.
        int count = GroupDao.getIntColumn(groupId, STRINGS[10]);

        boolean localConversation = true;
        // A conversation is created only if none exists, the batch does not end with the user
        // exiting, the column is 0 or the user is involved, and some event did more than change
        // the max member count. localConversation=false marks it as made here, so it can be
        // deleted again.
        if (null == conversation &&
                !this.selfExited &&
                (0 == count || this.selfInvolved) &&
                !this.onlyMaxMemberCountChanged) {
            localConversation = false;
            conversation = ConversationManager.getInstance().createConversationWithExtras(ConversationType.group, String.valueOf(groupId), "",  null, 0L);
        }

        if (conversation != null &&
                (0 == count ||
                        this.selfInvolved)) {

            List<Message> messages = new ArrayList<Message>();
            // Member ids read once before the loop and handed to the exit, add and removal
            // contents.
            Set<Long> ids = GroupDao.getMemberIds(groupId);

            for (GroupEvent event : events) {
                // A copy, so pruning unnamed ids leaves the event's own list intact.
                List<Long> userIds = new ArrayList<Long>(event.getToUidList());
                List<String> usernames = new ArrayList<String>();

                Iterator<Long> iterator = userIds.iterator();
                while (iterator.hasNext()) {
                    Long id = iterator.next();
                    // Id 0 stays in userIds but gets no username, so the two lists can differ in
                    // length.
                    if (0L == id) continue;
                    // Ids without a known username are dropped; for example [5, 7] with no name
                    // for 7 leaves userIds [5] and usernames with one entry.
                    if ((CallbackUtil.getUsername(id)) == null) {
                        iterator.remove();
                        continue;
                    }
                    usernames.add(CallbackUtil.getUsername(id));
                }

                // Apart from info updates (12) and exits or dissolutions (9), an event whose named
                // users were all pruned yields no message.
                if (12 != event.getEventType() &&
                        userIds.isEmpty() &&
                        9 != event.getEventType()) {
                    Logger.debug(TAG, new StringBuilder(STRINGS[11]).append(event.getEventType()).toString());
                    continue;
                }

                // This tests the event's unpruned list, so the current user counts even if their
                // name lookup failed.
                if (0 != count &&
                        !(event.getToUidList().contains(UserSession.getUid()) || isDissolvedEvent(event))) {
                    continue;
                }

                GroupEventContent groupEventContent;
                EventNotificationContent.EventNotificationType type = null;

                switch (event.getEventType()) {
                    case 65:
                        extra = event.getExtra();
                        // extra 1 maps to silence and 2 to its cancellation; any other value
                        // leaves type null, and the content is still created with it.
                        if (1 == extra) {
                            type = EventNotificationContent.EventNotificationType.group_member_keep_silence;
                        } else if (2 == extra) {
                            type = EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel;
                        }
                        groupEventContent = GroupEventContent.createEvent(groupId, event.getFromUid(), type, userIds, usernames, null);
                        break;
                    case 80:
                        extra = event.getExtra();
                        if (1 == extra) {
                            type = EventNotificationContent.EventNotificationType.group_keeper_added;
                        } else if (2 == extra) {
                            type = EventNotificationContent.EventNotificationType.group_keeper_removed;
                        }
                        // Here an unknown extra only logs and produces no message.
                        if (null != type) {
                            groupEventContent = GroupEventContent.createEvent(groupId, event.getFromUid(), type, userIds, usernames, null);
                        } else {
                            Logger.debug(TAG, STRINGS[7]);
                            groupEventContent = null;
                        }
                        break;
                    case 82:
                        groupEventContent = GroupEventContent.createEvent(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_owner_changed, userIds, usernames, null);
                        break;
                    case 9:
                        // Sender uid 0 marks a dissolution, the same test as isDissolvedEvent; any
                        // other sender makes it a member exit.
                        if (0L == event.getFromUid()) {
                            groupEventContent = new GroupEventContent(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_dissolved, null, null,
                                    true, null);
                        } else {
                            groupEventContent = GroupEventContent.createEvent(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_member_exit, userIds, usernames, ids);
                        }
                        break;
                    case 10:
                        // The approval event is posted separately before the added-members content
                        // is built; the custom bytes are attached as UTF-8 text.
                        GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(event);
                        groupEventContent = GroupEventContent.createEvent(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_member_added, userIds, usernames, ids);
                        groupEventContent.setCustom(event.getCustom().toStringUtf8());
                        break;
                    case 11:
                        groupEventContent = GroupEventContent.createEvent(groupId, event.getFromUid(), EventNotificationContent.EventNotificationType.group_member_removed, userIds, usernames, ids);
                        break;
                    case 12:
                        EventNotificationContent.EventNotificationType infoType = EventNotificationContent.EventNotificationType.group_info_updated;
                        String result = "";

                        // The description is JSON parsed into an update entity. Its type narrows
                        // the generic info-updated notification to a type change or a max-count
                        // change, and its result string goes into the content. When parsing fails,
                        // the result stays empty and the generic type is kept.
                        JsonModels.UpdateEntity entity = SqlUtil.parseUpdateEntity(event.getDescription().toStringUtf8());
                        if (null != entity) {
                            result = entity.result;
                            JsonModels.UpdateEntity.Type updateType = JsonModels.UpdateEntity.Type.getTypeFromValue(entity.type);
                            if (null != updateType) {
                                switch (updateType) {
                                    case group_type_changed:
                                        infoType = EventNotificationContent.EventNotificationType.group_type_changed;
                                        break;
                                    case group_max_member_count_changed:
                                        infoType = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
                                        break;
                                    default:
                                        break;
                                }
                            }
                        }
                        groupEventContent = new GroupEventContent(groupId, event.getFromUid(), infoType, false, result);
                        break;
                    default:
                        Logger.warn(TAG, new StringBuilder(STRINGS[8]).append(event.getEventType()).toString());
                        groupEventContent = null;
                }

                if (null != groupEventContent) {
                    // Each message carries the event's creation time and event id.
                    messages.add(conversation.createEventMessage(groupEventContent, "", STRINGS[9], "", event.getCtime(), event.getEventId(), ""));
                }
            }

            // All messages go out in one bus event. If none were built, a conversation created
            // above is deleted again so no empty conversation is left.
            if (!messages.isEmpty()) {
                EventBus.getDefault().post(new OfflineMessageEvent(conversation, messages));
            } else if (!localConversation) {
                JMessageClient.deleteGroupConversation(groupId);
            }
        }
    }

    /**
     * Applies the gathered changes either by a full group-info fetch or by patching the stored
     * lists, then marks the events handled, dispatches their messages and reports to the callback.
     */
    private void updateGroupMembers(long groupId, List<GroupEvent> events, boolean hasGroupInfoChanged, BasicCallback callback) {
        long ownerId = this.ownerId;

        // On the fetch path the local sets are not applied. Events are marked and dispatched only
        // on fetch success, and the callback gets the fetch's code either way.
        if (hasGroupInfoChanged) {
            new GetGroupInfoTask(groupId, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int errorCode, String desc, GroupInfo info) {
                    if (errorCode == 0) {
                        MessageStore store = MessageStore.getInstance();
                        store.markEventsHandled(groupId, events);
                        GroupEventSyncHandler.this.dispatchEventMessages(groupId, events);
                    }
                    CommonUtils.invokeCallback(callback, errorCode, desc);
                }
            }, true, false, false).execute();
        } else {
            if (this.groupInfoUpdated) {
                // Fire-and-forget refetch with no callback; the patch below runs without waiting
                // for it.
                new GetGroupInfoTask(groupId, null, false, false).execute();
            }

            Set<Long> memberIds = GroupDao.getMemberIds(groupId);
            Set<Long> silencedIds = GroupDao.getSilencedIds(groupId);
            Set<Long> adminIds = GroupDao.getAdminIds(groupId);

            // Lists are patched only when a non-empty member list is stored; otherwise nothing is
            // written, but events are still marked and dispatched.
            if (memberIds != null && !memberIds.isEmpty()) {
                // Example: stored {1,2} with added {3} and removed {2} gives {1,3}; handleMessages
                // keeps the two sets disjoint, so the order of these calls does not change the
                // result.
                memberIds.addAll(this.addedMemberIds);
                memberIds.removeAll(this.removedMemberIds);

                ContentValues values = new ContentValues();
                // An owner id of 0 keeps the owner column out of the update.
                if (0L != ownerId)
                    values.put(STRINGS[12], ownerId);

                values.put(STRINGS[16], JsonUtils.toJson(memberIds));

                if (silencedIds != null) {
                    silencedIds.addAll(this.silencedMemberIds);
                    silencedIds.removeAll(this.unsilencedMemberIds);
                    values.put(STRINGS[14], JsonUtils.toJson(silencedIds));
                }
                if (adminIds != null) {
                    adminIds.addAll(this.addedKeeperIds);
                    adminIds.removeAll(this.removedKeeperIds);
                    values.put(STRINGS[13], JsonUtils.toJson(adminIds));
                }

                // The in-memory conversation lists are replaced only after the database update
                // reports success.
                if (GroupDao.updateGroup(groupId, values)) {
                    ConversationManager.getInstance().setGroupMembers(groupId, memberIds);
                    if (silencedIds != null) {
                        ConversationManager.getInstance().setGroupSilencedMembers(groupId, silencedIds);
                    }
                    if (adminIds != null) {
                        ConversationManager.getInstance().setGroupKeepers(groupId, adminIds);
                    }
                }
            }

            MessageStore.getInstance().markEventsHandled(groupId, events);
            dispatchEventMessages(groupId, events);
            // This path reports code 0 even when no stored list was patched.
            CommonUtils.invokeCallback(callback, 0, STRINGS[15]);
        }
    }

    /**
     * A dissolution is an exit-type event (9) whose sender uid is 0.
     */
    private static boolean isDissolvedEvent(GroupEvent event) {
        return event.getEventType() == 9 && event.getFromUid() == 0L;
    }

    /**
     * Replays the batch in time order into the pending sets and flags; key and extra are not read.
     */
    @Override
    protected final void handleMessages(String key, List<GroupEvent> events, int extra) {
        long userId = UserSession.getUid();
        // in time order; events of the same time keep their batch order
        List<GroupEvent> sortedEvents = new ArrayList<GroupEvent>(events);
        sortedEvents.sort(Comparator.comparingLong(GroupEvent::getCtime));

        int index = 0;
        for(GroupEvent event : sortedEvents) {
            Logger.debug(TAG, new StringBuilder(STRINGS[0]).append(event.getEventId()).append(STRINGS[1]).append(event.getEventSequence()).append(STRINGS[4]).append(event.getEventType())
                    .append(STRINGS[3]).append(event.getToUidList()).toString());

            index++;
            // Only the last event sets selfExited: a user who exits and is re-added later in the
            // batch ends with it false.
            if(index == sortedEvents.size()) {
                this.selfExited = event.getEventType() == 9 && event.getToUidList().contains(UserSession.getUid());
            }

            boolean contain = false;
            List<Long> memberIds = event.getToUidList();
            // Once true, selfInvolved stays true for the whole batch.
            if(!this.selfInvolved) {
                if(memberIds.contains(UserSession.getUid()) || isDissolvedEvent(event)) {
                    this.selfInvolved = true;
                }
            }

            // The flag drops to false at the first event that is not a parsable max-member-count
            // update and never becomes true again.
            if (this.onlyMaxMemberCountChanged) {
                contain = false;
                if (event.getEventType() == 12) {
                    JsonModels.UpdateEntity entity = SqlUtil.parseUpdateEntity(event.getDescription().toStringUtf8());
                    if (null != entity && entity.type == JsonModels.UpdateEntity.Type.group_max_member_count_changed.getValue()) {
                        contain = true;
                    }
                }
                if(!contain) {
                    this.onlyMaxMemberCountChanged = false;
                }
            }

            // Each case adds ids to one set and removes them from its opposite, so a later event
            // overrides an earlier one: silencing 5 and then cancelling leaves 5 only in
            // unsilencedMemberIds.
            switch (event.getEventType()) {
                case 65:
                    if (1 == event.getExtra()) {
                        this.silencedMemberIds.addAll(memberIds);
                        this.unsilencedMemberIds.removeAll(memberIds);
                    } else if (2 == event.getExtra()) {
                        this.unsilencedMemberIds.addAll(memberIds);
                        this.silencedMemberIds.removeAll(memberIds);
                    }
                    break;
                case 80:
                    if (1 == event.getExtra()) {
                        this.addedKeeperIds.addAll(memberIds);
                        this.removedKeeperIds.removeAll(memberIds);
                    } else if (2 == event.getExtra()) {
                        this.removedKeeperIds.addAll(memberIds);
                        this.addedKeeperIds.removeAll(memberIds);
                    }
                    break;
                case 82:
                    // The new owner is dropped from the keepers, and the first target id becomes
                    // ownerId (0 when the list is empty).
                    this.removedKeeperIds.addAll(memberIds);
                    this.addedKeeperIds.removeAll(memberIds);

                    this.ownerId = memberIds.isEmpty() ? 0L : memberIds.get(0);
                    break;
                case 9:
                    this.removedMemberIds.addAll(memberIds);
                    this.addedMemberIds.removeAll(memberIds);
                    // The owner id is parsed from the description; the old owner and the leaving
                    // ids move to removedKeeperIds, and the leaving ids also lose silence.
                    this.ownerId = SqlUtil.parseOwnerId(event.getDescription().toStringUtf8());

                    this.silencedMemberIds.removeAll(memberIds);
                    this.unsilencedMemberIds.addAll(memberIds);

                    this.addedKeeperIds.remove(this.ownerId);
                    this.removedKeeperIds.add(this.ownerId);
                    this.addedKeeperIds.removeAll(memberIds);
                    this.removedKeeperIds.addAll(memberIds);
                    break;
                case 10:
                    this.removedMemberIds.removeAll(memberIds);
                    this.addedMemberIds.addAll(memberIds);
                    break;
                case 11:
                    this.removedMemberIds.addAll(memberIds);
                    this.addedMemberIds.removeAll(memberIds);
                    this.ownerId = SqlUtil.parseOwnerId(event.getDescription().toStringUtf8());

                    this.silencedMemberIds.removeAll(memberIds);
                    this.unsilencedMemberIds.addAll(memberIds);
                    this.addedKeeperIds.removeAll(memberIds);
                    this.removedKeeperIds.addAll(memberIds);
                    break;
                case 12:
                    this.groupInfoUpdated = true;
                    break;
                default:
                    break;
            }
        }
        // Adding the current user raises needFetchGroupInfo, which sends sync down the full
        // refetch path.
        if (this.addedMemberIds.contains(userId)) {
            needFetchGroupInfo = true;
        }
        Logger.debug(TAG, new StringBuilder(STRINGS[2]).append(this.addedMemberIds).append(STRINGS[5]).append(this.removedMemberIds).append(STRINGS[6]).append(needFetchGroupInfo).toString());
    }

    /**
     * Collects every id in any pending set and resolves usernames before updating. A failed lookup
     * passes its code to the callback and stores nothing.
     */
    @Override
    protected final void sync(List<GroupEvent> events, BasicCallback callback) {
        Set<Long> memberIds = new LinkedHashSet<Long>(this.addedMemberIds);
        memberIds.addAll(this.removedMemberIds);
        memberIds.addAll(this.silencedMemberIds);
        memberIds.addAll(this.unsilencedMemberIds);
        memberIds.addAll(this.addedKeeperIds);
        memberIds.addAll(this.removedKeeperIds);

        // The group id is taken from the first event, so the list must be non-empty and all events
        // must belong to one group.
        final long groupId = events.get(0).getGroupId();

        // With no touched ids, such as a batch of only info updates, the update runs directly
        // without a lookup.
        if (!memberIds.isEmpty()) {
            CallbackUtil.getUserNames(memberIds, new CallbackUtil.ResultCallback() {
                @Override
                public final void gotResult(int code, String desc, List<String> names) {
                    if (code != 0) {
                        CommonUtils.invokeCallback(callback, code, desc);
                        return;
                    }
                    GroupEventSyncHandler.this.updateGroupMembers(groupId, events, GroupEventSyncHandler.this.needFetchGroupInfo, callback);
                }
            });
        } else {
            updateGroupMembers(groupId, events, this.needFetchGroupInfo, callback);
        }
    }
}
