package cn.jpush.im.android.helpers.sync;

import android.content.ContentValues;
import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.content.PromptContent;
import cn.jpush.im.android.api.event.ContactNotifyEvent;
import cn.jpush.im.android.api.event.GroupApprovedNotificationEvent;
import cn.jpush.im.android.api.event.LoginStateChangeEvent;
import cn.jpush.im.android.api.event.MessageRetractEvent;
import cn.jpush.im.android.api.event.UserDeletedEvent;
import cn.jpush.im.android.api.event.UserLogoutEvent;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.conversation.GroupEventContent;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.db.UserCache;
import de.greenrobot.event.EventBus;
import cn.jpush.im.android.helpers.SessionHelper;
import cn.jpush.im.android.helpers.UserStateHelper;
import cn.jpush.im.android.image.CallbackUtil;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.JsonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.android.image.SqlUtil;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.tasks.GetFriendListTask;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.android.tasks.JsonModels;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class GroupEventHandler extends BaseEventHandler {

    /**
     * Lookup table that the static initializer below fills once. Its entries are used by index as
     * log texts, as column keys in GroupDao ContentValues, and as fixed arguments to the
     * event-message and callback calls.
     */
    static final String[] strings;

    /**
     * Assigned the simple class name in the initializer's final step, right after the table is
     * published. The nested callback classes reuse it as their log tag.
     */
    static final String TAG;

    // Decodes the XOR-obfuscated string table.
    static {
        // Fills the 39 slots one entry per pass. The state starting at -1 stores slot 0, each
        // later state stores the next slot, and the final state publishes the table and sets TAG.
        // Both static finals are therefore assigned only after every slot is filled.
        String[] table = new String[39];
        String encoded = "";
        // state selects which switch branch stores the next converted text; index is the slot that
        // text goes into.
        int state = -1;
        int index = 0;
        outer:
        while (true) {
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos;
            int decoding;
            // A one-character input enters the converting mode at once. Longer inputs reach it
            // through the length check further down, so both take the same per-character step.
            if (length == 1) {
                pos = 0;
                decoding = 1;
            } else {
                pos = 0;
                decoding = 0;
            }
            while (true) {
                if (decoding != 0) {
                    int next = pos;
                    while (true) {
                        char c = chars[pos];
                        int key;
                        // Each character is XORed with one of five keys, chosen by its position
                        // modulo 5. The key therefore rotates along the text.
                        switch (next % 5) {
                            case 0:
                                key = 56;
                                break;
                            case 1:
                                key = 123;
                                break;
                            case 2:
                                key = 21;
                                break;
                            case 3:
                                key = 59;
                                break;
                            default:
                                key = 79;
                                break;
                        }
                        chars[pos] = (char) (c ^ key);
                        next++;
                        // With a non-empty array only one character is converted per pass. Control
                        // then returns to the length check, so pos advances one step at a time.
                        if (length != 0) {
                            break;
                        }
                        pos = length;
                    }
                    // Advances pos past the converted character and leaves converting mode, so the
                    // length check decides whether another character remains.
                    pos = next;
                    decoding = 0;
                    continue;
                }
                // Once pos reaches the length, every character has been converted. The text is
                // interned and stored, and each branch resets the input and moves to the next slot
                // and state.
                if (length <= pos) {
                    String decoded = new String(chars).intern();
                    switch (state) {
                        case 0:
                            table[index] = decoded;
                            index = 2;
                            encoded = "";
                            state = 1;
                            break;
                        case 1:
                            table[index] = decoded;
                            index = 3;
                            encoded = "";
                            state = 2;
                            break;
                        case 2:
                            table[index] = decoded;
                            index = 4;
                            encoded = "";
                            state = 3;
                            break;
                        case 3:
                            table[index] = decoded;
                            encoded = "";
                            state = 4;
                            index = 5;
                            break;
                        case 4:
                            table[index] = decoded;
                            index = 6;
                            encoded = "";
                            state = 5;
                            break;
                        case 5:
                            table[index] = decoded;
                            index = 7;
                            encoded = "";
                            state = 6;
                            break;
                        case 6:
                            table[index] = decoded;
                            index = 8;
                            encoded = "";
                            state = 7;
                            break;
                        case 7:
                            table[index] = decoded;
                            index = 9;
                            encoded = "";
                            state = 8;
                            break;
                        case 8:
                            table[index] = decoded;
                            index = 10;
                            encoded = "";
                            state = 9;
                            break;
                        case 9:
                            table[index] = decoded;
                            index = 11;
                            encoded = "";
                            state = 10;
                            break;
                        case 10:
                            table[index] = decoded;
                            index = 12;
                            encoded = "";
                            state = 11;
                            break;
                        case 11:
                            table[index] = decoded;
                            index = 13;
                            encoded = "";
                            state = 12;
                            break;
                        case 12:
                            table[index] = decoded;
                            index = 14;
                            encoded = "";
                            state = 13;
                            break;
                        case 13:
                            table[index] = decoded;
                            index = 15;
                            encoded = "";
                            state = 14;
                            break;
                        case 14:
                            table[index] = decoded;
                            index = 16;
                            encoded = "";
                            state = 15;
                            break;
                        case 15:
                            table[index] = decoded;
                            index = 17;
                            encoded = "";
                            state = 16;
                            break;
                        case 16:
                            table[index] = decoded;
                            index = 18;
                            encoded = "";
                            state = 17;
                            break;
                        case 17:
                            table[index] = decoded;
                            index = 19;
                            encoded = "";
                            state = 18;
                            break;
                        case 18:
                            table[index] = decoded;
                            index = 20;
                            encoded = "";
                            state = 19;
                            break;
                        case 19:
                            table[index] = decoded;
                            encoded = "";
                            state = 20;
                            index = 21;
                            break;
                        case 20:
                            table[index] = decoded;
                            index = 22;
                            encoded = "";
                            state = 21;
                            break;
                        case 21:
                            table[index] = decoded;
                            index = 23;
                            encoded = "";
                            state = 22;
                            break;
                        case 22:
                            table[index] = decoded;
                            index = 24;
                            encoded = "";
                            state = 23;
                            break;
                        case 23:
                            table[index] = decoded;
                            index = 25;
                            encoded = "";
                            state = 24;
                            break;
                        case 24:
                            table[index] = decoded;
                            index = 26;
                            encoded = "";
                            state = 25;
                            break;
                        case 25:
                            table[index] = decoded;
                            encoded = "";
                            state = 26;
                            index = 27;
                            break;
                        case 26:
                            table[index] = decoded;
                            encoded = "";
                            state = 27;
                            index = 28;
                            break;
                        case 27:
                            table[index] = decoded;
                            encoded = "";
                            state = 28;
                            index = 29;
                            break;
                        case 28:
                            table[index] = decoded;
                            encoded = "";
                            state = 29;
                            index = 30;
                            break;
                        case 29:
                            table[index] = decoded;
                            encoded = "";
                            state = 30;
                            index = 31;
                            break;
                        case 30:
                            table[index] = decoded;
                            encoded = "";
                            state = 31;
                            index = 32;
                            break;
                        case 31:
                            table[index] = decoded;
                            encoded = "";
                            state = 32;
                            index = 33;
                            break;
                        case 32:
                            table[index] = decoded;
                            encoded = "";
                            state = 33;
                            index = 34;
                            break;
                        case 33:
                            table[index] = decoded;
                            encoded = "";
                            state = 34;
                            index = 35;
                            break;
                        case 34:
                            table[index] = decoded;
                            encoded = "";
                            state = 35;
                            index = 36;
                            break;
                        case 35:
                            table[index] = decoded;
                            encoded = "";
                            state = 36;
                            index = 37;
                            break;
                        case 36:
                            table[index] = decoded;
                            index = 38;
                            encoded = "";
                            state = 37;
                            break;
                        case 37:
                            table[index] = decoded;
                            strings = table;
                            TAG = GroupEventHandler.class.getSimpleName();
                            break outer;
                        default:
                            table[index] = decoded;
                            encoded = "";
                            state = 0;
                            index = 1;
                            break;
                    }
                    // Leaves the inner loop, so the outer loop restarts with the next input and
                    // with fresh pos and converting-mode values.
                    break;
                }
                decoding = 1;
            }
        }
    }

    /**
     * Reads an owner id out of an event description with SqlUtil.parseOwnerId and stages it under
     * the same column key that onOwnerChanged fills with the new owner. A result of 0 stages
     * nothing but is still returned, so callers get 0 when the description names no owner.
     */
    private static long putOwnerId(ContentValues values, String description) {
        long ownerId = SqlUtil.parseOwnerId(description);
        if (0L != ownerId) {
            values.put(strings[29], ownerId);
        }

        return ownerId;
    }

    /**
     * Adds a dissolved-group notice to the group's conversation and posts it. If no conversation
     * exists, getOrCreateGroupConversation creates one, so a group without local history still
     * shows the notice. The debug branch runs only when that call also yields null. Member storage
     * is not touched here.
     */
    private static void onGroupDissolved(long senderId, long groupId, long eventId, long ctime) {
        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        if (conversation == null) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        if (conversation != null) {
            Message message = conversation.createEventMessage(new GroupEventContent(groupId, senderId,
                    EventNotificationContent.EventNotificationType.group_dissolved, null, null, true, null), "",
                    strings[20], "", ctime, eventId, "");
            // The message goes out through MessageNotifier with the same fixed arguments that
            // every notice in this class uses.
            MessageNotifier.postMessageEvent(0, strings[10], message);
        } else {
            Logger.debug(TAG, strings[28]);
        }
    }

    /**
     * Shared tail of addMembers. memberIds is the complete new member set. When it is non-null, it
     * is written as JSON under the member column, and only a successful write updates
     * ConversationManager: the cache is replaced by the whole set when replaceMembers is true, and
     * otherwise the added userIds are appended. A null set skips both steps. A notice follows only
     * while the integer stored under strings[21] for the group is 0.
     */
    private static void notifyMembersAdded(long senderId, long groupId, long eventId, long ctime, List<Long> userIds, List<String> userNames, Set<Long> memberIds, boolean replaceMembers, String custom) {
        if (memberIds != null) {
            ContentValues values = new ContentValues();
            values.put(strings[27], JsonUtils.toJson(memberIds));
            if (GroupDao.updateGroup(groupId, values)) {
                if (replaceMembers) {
                    ConversationManager.getInstance().setGroupMembers(groupId, memberIds);
                } else {
                    ConversationManager.getInstance().addGroupMembers(groupId, userIds);
                }
            } else {
                Logger.warn(TAG, strings[36]);
            }
        }

        // The content is built before the count check, so its null result can be tested in both
        // conditions below. A null content means neither a conversation nor a notice is created.
        GroupEventContent content = GroupEventContent.createEvent(groupId, senderId, EventNotificationContent.EventNotificationType.group_member_added, userIds, userNames, memberIds);
        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        int count = GroupDao.getIntColumn(groupId, strings[21]);
        // A missing conversation is created only when a notice will follow. A suppressed event
        // therefore leaves no empty conversation behind.
        if (conversation == null && count == 0 && content != null) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        if (conversation != null && count == 0 && content != null) {
            // custom is the event's custom payload, forwarded from GroupMemberEventCallback, and
            // is attached before the message is created.
            content.setCustom(custom);
            Message message = conversation.createEventMessage(content, "", strings[20], "", ctime, eventId, "");
            MessageNotifier.postMessageEvent(0, strings[10], message);
        }

    }

    /**
     * Makes the first listed user the owner. The id is staged under the owner column and all
     * listed users are removed from the stored admin set, so the new owner no longer appears among
     * admins. Both values are written in one updateGroup call. An empty userIds list skips storage
     * entirely, but a notice may still be posted.
     */
    private static void onOwnerChanged(long senderId, long groupId, long eventId, List<Long> userIds, List<String> userNames, long ctime) {
        if (!userIds.isEmpty()) {
            ContentValues values = new ContentValues();
            values.put(strings[29], userIds.get(0));
            // A null admin set means none is stored. The owner is then written alone and the
            // cached keepers are left untouched.
            Set<Long> adminIds = GroupDao.getAdminIds(groupId);
            if (adminIds != null) {
                adminIds.removeAll(userIds);
                values.put(strings[22], JsonUtils.toJson(adminIds));
            }

            // Cached keepers change only when the admin set was read and the write succeeded,
            // which keeps the cache in line with storage.
            if (GroupDao.updateGroup(groupId, values) && adminIds != null) {
                ConversationManager.getInstance().removeGroupKeepers(groupId, userIds);
            }
        }

        // Being named in the event forces a notice even when the counter under strings[21] is
        // non-zero.
        boolean containsSelf = userIds.contains(UserSession.getUid());
        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        int count = GroupDao.getIntColumn(groupId, strings[21]);
        if (conversation == null && (count == 0 || containsSelf)) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        // Notice rule shared by the member events: a notice is posted when the counter reads 0, or
        // when the signed-in user is among the affected users.
        if (conversation != null && (count == 0 || containsSelf)) {
            GroupEventContent content = GroupEventContent.createEvent(groupId, senderId, EventNotificationContent.EventNotificationType.group_owner_changed, userIds, userNames, null);
            if (content != null) {
                Message message = conversation.createEventMessage(content, "", strings[20], "", ctime, eventId, "");
                MessageNotifier.postMessageEvent(0, strings[10], message);
            }
        } else {
            Logger.debug(TAG, strings[30]);
        }
    }

    /**
     * Applies a silence change. Action 1 adds userIds to the stored silenced set and action 2
     * removes them. Any other value rewrites the set unchanged, makes no cache call, and passes a
     * null type to createEvent. Example: with {1,2} stored, action 1 with [3] gives {1,2,3}, and
     * action 2 with [2] gives {1}.
     */
    private synchronized void updateMembersSilence(long senderId, long groupId, long eventId, List<Long> userIds, List<String> userNames, long ctime, int action) {
        Set<Long> silencedIds = GroupDao.getSilencedIds(groupId);
        // When no silenced set is stored, storage and cache stay untouched and only the notice
        // logic below runs.
        if (silencedIds != null) {
            ContentValues values = new ContentValues();
            if (action == 1) {
                silencedIds.addAll(userIds);
            } else if (action == 2) {
                silencedIds.removeAll(userIds);
            }

            values.put(strings[24], JsonUtils.toJson(silencedIds));
            // The cache is changed only after the database write succeeds. A failed write leaves
            // both at their old state.
            if (GroupDao.updateGroup(groupId, values)) {
                if (action == 1) {
                    ConversationManager.getInstance().addGroupSilencedMembers(groupId, userIds);
                } else if (action == 2) {
                    ConversationManager.getInstance().removeGroupSilencedMembers(groupId, userIds);
                }
            }
        }

        boolean containsSelf = userIds.contains(UserSession.getUid());
        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        int count = GroupDao.getIntColumn(groupId, strings[21]);
        if (conversation == null && (0 == count || containsSelf)) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        if (conversation != null && (0 == count || containsSelf)) {
            // action picks the notice type: 1 gives keep_silence, 2 gives keep_silence_cancel, and
            // any other value gives null.
            GroupEventContent content = GroupEventContent.createEvent(groupId, senderId, action == 1 ? EventNotificationContent.EventNotificationType.group_member_keep_silence : (action == 2 ? EventNotificationContent.EventNotificationType.group_member_keep_silence_cancel : null), userIds, userNames, null);
            if (content != null) {
                Message message = conversation.createEventMessage(content, "", strings[20], "", ctime, eventId, "");
                MessageNotifier.postMessageEvent(0, strings[10], message);
            }
        } else {
            Logger.debug(TAG, strings[38]);
        }

    }

    /**
     * Handles members joining. If the signed-in user is among them, the group info is fetched from
     * the server and the member ids it returns replace the cached set. Otherwise the stored set is
     * extended locally and the cache receives only the added ids. Both paths end in
     * notifyMembersAdded, which writes storage and may post the notice.
     */
    final synchronized void addMembers(final long senderId, final long groupId, final long eventId, final List<Long> userIds, final List<String> userNames, final long ctime, final String custom) {
        long selfId = UserSession.getUid();
        // A uid of 0 means no one is signed in. The selfId check then keeps a listed 0 from being
        // treated as the signed-in user.
        boolean containsSelf = 0L != selfId && userIds.contains(selfId);
        if (containsSelf) {
            Logger.info(TAG, strings[31]);
            (new GetGroupInfoTask(groupId, new GetGroupInfoCallback(false) {
                @Override
                public final void gotResult(int code, String desc, GroupInfo info) {
                    Set<Long> memberIds;
                    if (code == 0) {
                        // Success path: the server's full member set is used as is and replaces
                        // the cached one, because replaceMembers is true below.
                        memberIds = ((GroupTargetInfo) info).getMemberIds();
                    } else {
                        memberIds = GroupDao.getMemberIds(groupId);
                        // Fallback when the fetch fails: a non-empty stored set is merged with the
                        // new users. A null or empty stored set becomes an empty LinkedHashSet,
                        // which is non-null, so it is still written and replaces the cached
                        // members.
                        if (memberIds != null && !memberIds.isEmpty()) {
                            memberIds.addAll(userIds);
                        } else {
                            memberIds = new LinkedHashSet<>();
                        }
                    }

                    notifyMembersAdded(senderId, groupId, eventId, ctime, userIds, userNames, memberIds, true, custom);
                }
            }, true, false)).execute();
        } else {
            // Only a non-empty stored set is merged with userIds. A null set makes
            // notifyMembersAdded skip the storage and cache update.
            Set<Long> memberIds = GroupDao.getMemberIds(groupId);
            if (memberIds != null && !memberIds.isEmpty()) {
                memberIds.addAll(userIds);
            }

            notifyMembersAdded(senderId, groupId, eventId, ctime, userIds, userNames, memberIds, false, custom);
        }

    }

    /**
     * Handles members leaving. The leavers are removed from the stored member, silenced and admin
     * sets, and the new owner parsed from the description is also removed from admins. All columns
     * are written in one updateGroup call. Example: members {1,2,3}, admins {2,3}, leavers [2] and
     * new owner 3 give members {1,3}, admins {} and owner 3.
     */
    private synchronized void onMembersExited(long senderId, long groupId, long eventId, List<Long> userIds, List<String> userNames, long ctime, String description) {
        Set<Long> memberIds = GroupDao.getMemberIds(groupId);
        // Without a stored member set, none of the columns are written and the cache is not
        // touched; only the notice logic runs.
        if (memberIds != null) {
            memberIds.removeAll(userIds);
            ContentValues values = new ContentValues();
            values.put(strings[27], JsonUtils.toJson(memberIds));
            Set<Long> silencedIds = GroupDao.getSilencedIds(groupId);
            if (silencedIds != null) {
                silencedIds.removeAll(userIds);
                values.put(strings[24], JsonUtils.toJson(silencedIds));
            }

            // The owner column is written only when the description carries an id. A result of 0
            // is still removed from admins and passed to removeGroupKeepers below.
            long newOwnerId = putOwnerId(values, description);
            Set<Long> adminIds = GroupDao.getAdminIds(groupId);
            if (adminIds != null) {
                adminIds.removeAll(userIds);
                adminIds.remove(newOwnerId);
                values.put(strings[22], JsonUtils.toJson(adminIds));
            }

            // One write covers members, silenced, owner and admins. On success each cached set is
            // trimmed to match; on failure only a warning is logged.
            if (GroupDao.updateGroup(groupId, values)) {
                ConversationManager.getInstance().removeGroupMembers(groupId, userIds);
                if (silencedIds != null) {
                    ConversationManager.getInstance().removeGroupSilencedMembers(groupId, userIds);
                }

                if (adminIds != null) {
                    // The new owner leaves the cached keepers together with the leavers, matching
                    // the admin set just stored.
                    List<Long> removedAdmins = new ArrayList<>();
                    removedAdmins.add(newOwnerId);
                    removedAdmins.addAll(userIds);
                    ConversationManager.getInstance().removeGroupKeepers(groupId, removedAdmins);
                }
            } else {
                Logger.warn(TAG, strings[23]);
            }
        }

        // count is read before the reset below, so this event is judged by the value stored before
        // the signed-in user left.
        boolean containsSelf = userIds.contains(UserSession.getUid());
        int count = GroupDao.getIntColumn(groupId, strings[21]);
        // When the signed-in user is among the leavers, the strings[21] and strings[26] columns
        // are set to 0 through an asynchronous update.
        if (containsSelf) {
            ContentValues values = new ContentValues();
            values.put(strings[21], 0);
            values.put(strings[26], 0);
            GroupDao.updateGroupAsync(groupId, values);
        }

        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        // A self-exit never creates a missing conversation; its notice goes only into a
        // conversation that already exists. Exits by others create the conversation when the
        // counter is 0.
        if (conversation == null && 0 == count && !containsSelf) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        // The notice is posted when the counter was 0 or the signed-in user left, provided a
        // conversation now exists.
        if (conversation != null && (0 == count || containsSelf)) {
            GroupEventContent content = GroupEventContent.createEvent(groupId, senderId, EventNotificationContent.EventNotificationType.group_member_exit, userIds, userNames, null);
            if (content != null) {
                Message message = conversation.createEventMessage(content, "", strings[20], "", ctime, eventId, "");
                MessageNotifier.postMessageEvent(0, strings[10], message);
            }
        } else {
            Logger.debug(TAG, strings[25]);
        }

    }

    /**
     * Handles a change to group info described by the event's description, parsed as a
     * JsonModels.UpdateEntity. A group type change or a maximum member count change stores the
     * integer in entity.result directly and picks the matching notice type. Any other or unknown
     * update, and an unparsable description, refetch the group info from the server with no
     * callback and keep group_info_updated. Example: a type change with result "2" stores 2.
     */
    private static void onGroupInfoUpdated(GroupEvent event) {
        long groupId = event.getGroupId();
        boolean containsSelf = event.getToUidList().contains(UserSession.getUid());
        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        int count = GroupDao.getIntColumn(groupId, strings[21]);
        JsonModels.UpdateEntity entity = SqlUtil.parseUpdateEntity(event.getDescription().toStringUtf8());
        EventNotificationContent.EventNotificationType type = EventNotificationContent.EventNotificationType.group_info_updated;
        // Stays empty when nothing could be parsed. The notice carries this text either way.
        String result = "";
        if (entity != null) {
            result = entity.result;
            JsonModels.UpdateEntity.Type updateType = JsonModels.UpdateEntity.Type.getTypeFromValue(entity.type);
            if (updateType != null) {
                switch (updateType) {
                    case group_type_changed:
                        type = EventNotificationContent.EventNotificationType.group_type_changed;
                        try {
                            ContentValues values = new ContentValues();
                            // A non-numeric result throws NumberFormatException, which is logged
                            // and leaves the stored value unchanged. A notice can still follow.
                            values.put(strings[33], Integer.parseInt(result));
                            GroupDao.updateGroup(groupId, values);
                        } catch (NumberFormatException e) {
                            Logger.info(TAG, strings[35]);
                        }
                        break;
                    case group_max_member_count_changed:
                        type = EventNotificationContent.EventNotificationType.group_max_member_count_changed;
                        try {
                            ContentValues values = new ContentValues();
                            values.put(strings[34], Integer.parseInt(result));
                            GroupDao.updateGroup(groupId, values);
                        } catch (NumberFormatException e) {
                            Logger.info(TAG, strings[35]);
                        }
                        break;
                    default:
                        // The server fetch runs with a null callback and false flags; the notice
                        // below does not wait for it.
                        new GetGroupInfoTask(groupId, null, false, false).execute();
                        break;
                }
            } else {
                new GetGroupInfoTask(groupId, null, false, false).execute();
            }
        } else {
            new GetGroupInfoTask(groupId, null, false, false).execute();
        }

        // A maximum member count change never creates a conversation; it adds a notice only to one
        // that already exists. Other types use the usual rule: the counter is 0 or the signed-in
        // user is in the target list.
        if (conversation == null && (count == 0 || containsSelf)
                && type != EventNotificationContent.EventNotificationType.group_max_member_count_changed) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        if (conversation != null && (count == 0 || containsSelf)) {
            // This GroupEventContent constructor takes the self flag and the raw result in place
            // of the user id and name lists.
            Message message = conversation.createEventMessage(new GroupEventContent(groupId, event.getFromUid(), type, containsSelf, result), "",
                    strings[20], "", event.getCtime(), event.getEventId(), "");
            MessageNotifier.postMessageEvent(0, strings[10], message);
        }
    }

    /**
     * Applies an admin change the same way updateMembersSilence handles silence. Action 1 adds
     * userIds to the stored admin set, action 2 removes them, and other values rewrite it
     * unchanged. The cache follows only after a successful write. Unlike the other handlers, the
     * whole notice logic sits inside the admin-set check, so a group with no stored admin set gets
     * neither a storage change nor a notice.
     */
    private synchronized void updateKeepers(long senderId, long groupId, long eventId, List<Long> userIds, List<String> userNames, long ctime, int action) {
        Set<Long> adminIds = GroupDao.getAdminIds(groupId);
        if (adminIds != null) {
            ContentValues values = new ContentValues();
            if (action == 1) {
                adminIds.addAll(userIds);
            } else if (action == 2) {
                adminIds.removeAll(userIds);
            }

            values.put(strings[22], JsonUtils.toJson(adminIds));
            if (GroupDao.updateGroup(groupId, values)) {
                if (action == 1) {
                    ConversationManager.getInstance().addGroupKeepers(groupId, userIds);
                } else if (action == 2) {
                    ConversationManager.getInstance().removeGroupKeepers(groupId, userIds);
                }
            }

            boolean containsSelf = userIds.contains(UserSession.getUid());
            InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
            int count = GroupDao.getIntColumn(groupId, strings[21]);
            if (conversation == null && (count == 0 || containsSelf)) {
                conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
            }

            if (conversation != null && (count == 0 || containsSelf)) {
                // action picks the notice type: 1 gives keeper_added, 2 gives keeper_removed, and
                // any other value gives null.
                GroupEventContent content = GroupEventContent.createEvent(groupId, senderId, action == 1 ? EventNotificationContent.EventNotificationType.group_keeper_added : (action == 2 ? EventNotificationContent.EventNotificationType.group_keeper_removed : null), userIds, userNames, null);
                if (content != null) {
                    Message message = conversation.createEventMessage(content, "", strings[20], "", ctime, eventId, "");
                    MessageNotifier.postMessageEvent(0, strings[10], message);
                }
            } else {
                Logger.debug(TAG, strings[37]);
            }
        }

    }

    /**
     * Handles members removed by someone else. Like onMembersExited, it strips userIds from the
     * stored members, silenced and admins and writes any owner id found in the description, but it
     * does not take the new owner out of admins. The cache is trimmed only after the write
     * succeeds, and a failed write logs nothing.
     */
    private synchronized void onMembersRemoved(long senderId, long groupId, long eventId, List<Long> userIds, List<String> userNames, long ctime, String description) {
        Set<Long> memberIds = GroupDao.getMemberIds(groupId);
        if (memberIds != null) {
            memberIds.removeAll(userIds);
            ContentValues values = new ContentValues();
            values.put(strings[27], JsonUtils.toJson(memberIds));
            Set<Long> silencedIds = GroupDao.getSilencedIds(groupId);
            if (silencedIds != null) {
                silencedIds.removeAll(userIds);
                values.put(strings[24], JsonUtils.toJson(silencedIds));
            }

            Set<Long> adminIds = GroupDao.getAdminIds(groupId);
            if (adminIds != null) {
                adminIds.removeAll(userIds);
                values.put(strings[22], JsonUtils.toJson(adminIds));
            }

            putOwnerId(values, description);
            if (GroupDao.updateGroup(groupId, values)) {
                ConversationManager.getInstance().removeGroupMembers(groupId, userIds);
                if (silencedIds != null) {
                    ConversationManager.getInstance().removeGroupSilencedMembers(groupId, userIds);
                }

                if (adminIds != null) {
                    ConversationManager.getInstance().removeGroupKeepers(groupId, userIds);
                }
            }
        }

        // count is read before the reset below, so the value stored before the removal decides the
        // notice.
        boolean containsSelf = userIds.contains(UserSession.getUid());
        int count = GroupDao.getIntColumn(groupId, strings[21]);
        if (containsSelf) {
            ContentValues values = new ContentValues();
            values.put(strings[21], 0);
            values.put(strings[26], 0);
            GroupDao.updateGroupAsync(groupId, values);
        }

        InternalConversation conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        // Unlike a self-exit, a removal of the signed-in user does create a missing conversation,
        // so the notice appears even without local history.
        if (conversation == null && (0 == count || containsSelf)) {
            conversation = ConversationManager.getInstance().getOrCreateGroupConversation(groupId);
        }

        if (conversation != null && (0 == count || containsSelf)) {
            GroupEventContent content = GroupEventContent.createEvent(groupId, senderId, EventNotificationContent.EventNotificationType.group_member_removed, userIds, userNames, null);
            if (content != null) {
                Message message = conversation.createEventMessage(content, "", strings[20], "", ctime, eventId, "");
                MessageNotifier.postMessageEvent(0, strings[10], message);
            }
        } else {
            Logger.debug(TAG, strings[32]);
        }

    }

    /**
     * Replaces a retracted message with a prompt. A retract group id of 0 means a one-to-one chat,
     * looked up by the target's user name and app key; otherwise the group conversation is used. A
     * MessageRetractEvent is posted on EventBus. When the message is the conversation's latest,
     * the notification and the conversation list entry are updated as well.
     */
    static void handleMessageRetract(GroupEvent event, GroupInfoHolder sender, GroupInfoHolder target) {
        long groupId = event.getRetractGroupId();
        long messageId = event.getRetractMessageId();
        InternalConversation conversation;
        if (groupId == 0L) {
            conversation = ConversationManager.getInstance().loadSingleConversation(target.getUserName(), target.getAppKey());
        } else {
            conversation = ConversationManager.getInstance().getGroupConversation(groupId);
        }

        if (conversation == null) {
            Logger.warn(TAG, strings[4]);
        } else {
            // Looked up by the server message id carried in the event. A message that is not
            // stored locally only logs.
            ChatMessage message = (ChatMessage) conversation.getMessage(messageId);
            if (message != null) {
                // Retractions sent by the signed-in user get a fixed text. For anyone else, the
                // sender's display name is placed before a second fixed text, so sender must be
                // non-null on that branch.
                String promptText = UserSession.getUid() == event.getFromUid() ? strings[3] : sender.getDisplayName(true) + strings[0];
                PromptContent content = new PromptContent(promptText, PromptContent.PromptType.message_retract);
                Logger.info(TAG, strings[2] + content.getPromptText());
                conversation.updateRetractedMessage(message, content);
                EventBus.getDefault().post(new MessageRetractEvent(conversation, message));
                // Only a retraction of the latest message, compared by server message id,
                // refreshes the notification and the conversation summary. Older messages skip
                // these two calls.
                if (messageId == conversation.getLatestMessage().getServerMessageId().longValue()) {
                    MessageNotifier.getInstance().postNotification(message);
                    ConversationManager.getInstance().retractMessage(conversation.getType(), conversation.getTargetId(), conversation.getTargetAppKey(), message);
                }
            } else {
                Logger.info(TAG, strings[1]);
            }

            // The last retract time is recorded whenever the conversation exists, even if the
            // message was not found.
            conversation.updateLastRetractTime(messageId, event.getCtime());
        }
    }

    /**
     * Event types handled through GroupMemberEventCallback. For these, sync uses the event's group
     * id as the dedup key; for all other types the key uses 0.
     */
    static boolean isGroupEventType(int eventType) {
        return eventType == 8 || eventType == 10 || eventType == 11 || eventType == 9 || eventType == 12 || eventType == 65 || eventType == 80 || eventType == 82;
    }

    @Override
    protected final void sync(List<GroupEvent> events, BasicCallback callback) {
        for (GroupEvent event : events) {
            // While the SDK reports it is not initialized, the event is skipped without being
            // recorded in MessageStore. A later delivery can therefore still process it.
            if (!CommonUtils.isInitialized(strings[7])) {
                Logger.warn(TAG, strings[12]);
                continue;
            }

            int eventType = event.getEventType();
            long groupId = 0L;
            boolean isGroupEvent = isGroupEventType(eventType);
            if (isGroupEvent) {
                groupId = event.getGroupId();
            }

            Logger.verbose(TAG, strings[18] + event.getEventId());
            // The dedup key is the pair of group id and event id, so a repeated delivery of an
            // event only logs.
            if (MessageStore.getInstance().isEventHandled(groupId, event.getEventId())) {
                Logger.debug(TAG, strings[16] + event.getEventId());
            } else {
                switch (event.getEventType()) {
                    // Type 1 with a non-zero sender is a forced logout: a UserLogoutEvent and a
                    // login state change are posted before JMessageClient.logout(). With a zero
                    // sender the account itself changed: extra 1 reports it disabled, and any
                    // other extra reports it deleted. User state is then invalidated and the
                    // session cleared, without a logout call.
                    case 1: {
                        UserInfo myInfo = JMessageClient.getMyInfo();
                        if (0L != event.getFromUid()) {
                            Logger.debug(TAG, strings[13]);
                            EventBus.getDefault().post(new UserLogoutEvent(myInfo));
                            EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_logout));
                            JMessageClient.logout();
                        } else {
                            Logger.debug(TAG, strings[9]);
                            if (event.getExtra() == 1) {
                                EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_disabled));
                            } else {
                                EventBus.getDefault().post(new UserDeletedEvent(myInfo));
                                EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_deleted));
                            }

                            UserStateHelper.onUserInvalidated();
                            SessionHelper.clearSession();
                        }
                        break;
                    }
                    // Type 2 is a password change. The login state change is posted with the
                    // current user info before logout.
                    case 2: {
                        UserInfo myInfo = JMessageClient.getMyInfo();
                        Logger.verbose(TAG, strings[6]);
                        EventBus.getDefault().post(new LoginStateChangeEvent(myInfo, LoginStateChangeEvent.Reason.user_password_change));
                        JMessageClient.logout();
                        break;
                    }
                    // Unknown types are only logged, yet they are still recorded as handled below.
                    default:
                        Logger.warn(TAG, strings[14] + event.getEventType());
                        break;
                    // Types 5 and 6 are contact events. Once the sender's info lookup returns,
                    // ContactEventCallback updates the contact cache and posts a
                    // ContactNotifyEvent.
                    case 5:
                    case 6:
                        Logger.info(TAG, strings[19] + event.getFromUid() + strings[8] + event.getGroupId() + strings[11] + event.getToUidList() + strings[15] + event.getExtra() + strings[17] + event.getReturnCode());
                        CallbackUtil.getUserInfo(event.getFromUid(), new ContactEventCallback(event));
                        break;
                    case 7:
                        (new GetFriendListTask(new FriendListCallback(this, event), false)).execute();
                        break;
                    case 8:
                    case 9:
                    case 10:
                    case 11:
                    case 12:
                    case 65:
                    case 80:
                    case 82:
                        // Names for the target users are resolved first. GroupMemberEventCallback
                        // then dispatches on the event type using those names.
                        CallbackUtil.getUserNames(event.getToUidList(), new GroupMemberEventCallback(this, event));
                        break;
                    // Types 37 to 39 refetch the do-not-disturb list, the blacklist and the
                    // blocked-groups list, each with a null callback.
                    case 37:
                        JMessageClient.getNoDisturblist(null);
                        break;
                    case 38:
                        JMessageClient.getBlacklist(null);
                        break;
                    case 39:
                        JMessageClient.getBlockedGroupsList(null);
                        break;
                    case 40:
                        // Type 40 refetches the signed-in user's own info by user name.
                        JMessageClient.getUserInfo(UserSession.getUserName(), new UserInfoCallback(this));
                        break;
                    case 55: {
                        // Type 55 is a retraction. When the retract has no group id, the target
                        // user decides which one-to-one conversation is searched.
                        long senderId = event.getFromUid();
                        List<Long> userIds;
                        long targetId;
                        // For own retractions the peer is the first listed user.
                        if (senderId == UserSession.getUid() && (userIds = event.getToUidList()) != null && !userIds.isEmpty()) {
                            targetId = userIds.get(0);
                        } else {
                            targetId = senderId;
                        }

                        // Both users come from the local cache, and sender may be null here. A
                        // missing target is fetched first and handled in
                        // RetractSenderInfoCallback; otherwise the retract is applied at once.
                        GroupInfoHolder sender = UserCache.getInstance().getUser(senderId);
                        GroupInfoHolder target = UserCache.getInstance().getUser(targetId);
                        if (target == null) {
                            Logger.debug(TAG, strings[5]);
                            new GetUserInfoTask(targetId, new RetractSenderInfoCallback(event, sender), false, false, true).execute();
                        } else {
                            handleMessageRetract(event, sender, target);
                        }
                        break;
                    }
                }

                // The event is recorded as handled right after dispatch, before any asynchronous
                // lookup started above has finished. Because of the dedup check, a failed lookup
                // is not retried by a redelivery.
                MessageStore.getInstance().markEventHandled(groupId, event.getEventId(), event.getCtime());
            }
        }

        // The callback receives code 0 once per batch, regardless of what happened to individual
        // events.
        CommonUtils.invokeCallback(callback, 0, strings[10]);
    }

    /**
     * Does nothing for this handler; events are processed in sync.
     */
    @Override
    protected final void handleMessages(String key, List<GroupEvent> events, int count) {
    }

    /**
     * Finishes a contact event once the lookup of the sender's user info returns. It updates
     * UserCache flags for the sender and posts a ContactNotifyEvent built from the event's fields.
     * The returned code is not consulted, and the names are used only when present.
     */
    static final class ContactEventCallback extends CallbackUtil.ResultCallback {
        private static final String[] strings;
        private final GroupEvent event;

        // Decodes the XOR-obfuscated string table.
        static {
            // Two-slot table: state -1 stores slot 0, then state 0 stores slot 1 and publishes the
            // table.
            String[] table = new String[2];
            String encoded = "";
            int state = -1;
            int index = 0;
            outer:
            while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos;
                int decoding;
                if (length == 1) {
                    pos = 0;
                    decoding = 1;
                } else {
                    pos = 0;
                    decoding = 0;
                }
                while (true) {
                    if (decoding != 0) {
                        int next = pos;
                        while (true) {
                            char c = chars[pos];
                            int key;
                            switch (next % 5) {
                                case 0:
                                    key = 6;
                                    break;
                                case 1:
                                    key = 57;
                                    break;
                                case 2:
                                    key = 115;
                                    break;
                                case 3:
                                    key = 68;
                                    break;
                                default:
                                    key = 59;
                                    break;
                            }
                            chars[pos] = (char) (c ^ key);
                            next++;
                            if (length != 0) {
                                break;
                            }
                            pos = length;
                        }
                        pos = next;
                        decoding = 0;
                        continue;
                    }
                    if (length <= pos) {
                        String decoded = new String(chars).intern();
                        // The first pass stores slot 0 and restarts. The second pass stores slot 1
                        // and publishes the table.
                        if (state != 0) {
                            table[index] = decoded;
                            encoded = "";
                            state = 0;
                            index = 1;
                            break;
                        }
                        table[index] = decoded;
                        strings = table;
                        break outer;
                    }
                    decoding = 1;
                }
            }
        }

        ContactEventCallback(GroupEvent event) {
            this.event = event;
        }

        @Override
        public final void gotResult(int code, String desc, List<String> userNames) {
            // Type 6 clears the sender's contact flag, note name and note text.
            if (6 == event.getEventType()) {
                Logger.info(GroupEventHandler.TAG, strings[0]);
                UserCache.getInstance().setContactFlag(event.getFromUid(), false);
                UserCache.getInstance().setNotename(event.getFromUid(), "");
                UserCache.getInstance().setNoteText(event.getFromUid(), "");
            }

            // Extra 2 with return code 0 sets the contact flag. On a type 6 event this runs after
            // the clearing above, so the flag ends up true.
            if (2 == event.getExtra() && event.getReturnCode() == 0) {
                Logger.info(GroupEventHandler.TAG, strings[1]);
                UserCache.getInstance().setContactFlag(event.getFromUid(), true);
            }

            String appKey = CallbackUtil.getUserAppKey(event.getFromUid());
            ContactNotifyEvent.Builder builder = new ContactNotifyEvent.Builder();
            // Every field of the event is copied into the notification, with the description
            // decoded as UTF-8.
            builder.setcTime(event.getCtime()).setDesc(event.getDescription().toStringUtf8()).setEventId(event.getEventId()).setEventType(event.getEventType())
                    .setExtra(event.getExtra()).setGid(event.getGroupId()).setReturnCode(event.getReturnCode());
            // The sender's user name is set only when the lookup returned a non-empty first name.
            if (userNames != null && !userNames.isEmpty() && !TextUtils.isEmpty(userNames.get(0))) {
                builder.setFromUsername(userNames.get(0));
            }

            // An empty cached app key falls back to JCoreInterface.getAppKey().
            builder.setfromUserAppKey(TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey);
            ContactNotifyEvent notifyEvent = builder.build();
            EventBus.getDefault().post(notifyEvent);
        }
    }

    /**
     * Connects name resolution back to the handler. It holds the handler and the event, and on
     * success calls the handler method for the event type with the resolved names.
     */
    static final class GroupMemberEventCallback extends CallbackUtil.ResultCallback {
        private static final String[] strings;
        private final GroupEventHandler handler;
        private final GroupEvent event;

        // Decodes the XOR-obfuscated string table.
        static {
            // Four-slot table: state -1 stores slot 0, states 0 and 1 store slots 1 and 2 and
            // restart the outer loop, and state 2 stores slot 3 and publishes the table.
            String[] table = new String[4];
            String encoded = "";
            int state = -1;
            int index = 0;
            outer:
            while (true) {
                char[] chars = encoded.toCharArray();
                int length = chars.length;
                int pos;
                int decoding;
                if (length == 1) {
                    pos = 0;
                    decoding = 1;
                } else {
                    pos = 0;
                    decoding = 0;
                }
                while (true) {
                    if (decoding != 0) {
                        int next = pos;
                        while (true) {
                            char c = chars[pos];
                            int key;
                            switch (next % 5) {
                                case 0:
                                    key = 99;
                                    break;
                                case 1:
                                    key = 10;
                                    break;
                                case 2:
                                    key = 117;
                                    break;
                                case 3:
                                    key = 42;
                                    break;
                                default:
                                    key = 92;
                                    break;
                            }
                            chars[pos] = (char) (c ^ key);
                            next++;
                            if (length != 0) {
                                break;
                            }
                            pos = length;
                        }
                        pos = next;
                        decoding = 0;
                        continue;
                    }
                    if (length <= pos) {
                        String decoded = new String(chars).intern();
                        switch (state) {
                            case 0:
                                table[index] = decoded;
                                encoded = "";
                                state = 1;
                                index = 2;
                                continue outer;
                            case 1:
                                table[index] = decoded;
                                index = 3;
                                encoded = "";
                                state = 2;
                                continue outer;
                            case 2:
                                table[index] = decoded;
                                strings = table;
                                break outer;
                            default:
                                table[index] = decoded;
                                encoded = "";
                                state = 0;
                                index = 1;
                                continue outer;
                        }
                    }
                    decoding = 1;
                }
            }
        }

        GroupMemberEventCallback(GroupEventHandler handler, GroupEvent event) {
            this.handler = handler;
            this.event = event;
        }

        @Override
        public final void gotResult(int code, String desc, List<String> userNames) {
            Logger.info(GroupEventHandler.TAG,
                    strings[1] + event.getToUidList() + strings[0] + userNames + strings[3] + event.getEventType());
            // Group changes are applied only when name resolution succeeded with a non-null list;
            // otherwise only the warning below is logged. Types without a case return without any
            // action.
            if (code == 0 && userNames != null) {
                switch (event.getEventType()) {
                    case 9:
                        // A removal without sender means the group was dissolved.
                        if (event.getFromUid() == 0L) {
                            GroupEventHandler.onGroupDissolved(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getCtime());
                            return;
                        }
                        // Otherwise the listed users left. The description may carry the id of a
                        // new owner.
                        handler.onMembersExited(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getToUidList(), userNames, event.getCtime(),
                                event.getDescription().toStringUtf8());
                        return;
                    case 10:
                        // The group approval event is posted before the member update, and the
                        // custom payload is decoded as UTF-8 for the notice.
                        GroupApprovedNotificationEvent.processAndSendGroupApprovedEvent(event);
                        handler.addMembers(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getToUidList(), userNames, event.getCtime(),
                                event.getCustom().toStringUtf8());
                        return;
                    case 11:
                        // The description is passed on so that an owner id in it can be stored.
                        handler.onMembersRemoved(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getToUidList(), userNames, event.getCtime(),
                                event.getDescription().toStringUtf8());
                        return;
                    case 12:
                        GroupEventHandler.onGroupInfoUpdated(event);
                        return;
                    case 65:
                        // extra carries the action: 1 silences the listed users and 2 lifts the
                        // silence.
                        handler.updateMembersSilence(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getToUidList(), userNames, event.getCtime(), event.getExtra());
                        return;
                    case 80:
                        // extra carries the action: 1 adds the listed users as admins and 2
                        // removes them.
                        handler.updateKeepers(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getToUidList(), userNames, event.getCtime(), event.getExtra());
                        return;
                    case 82:
                        // The first listed user becomes owner; the names are used only in the
                        // notice.
                        GroupEventHandler.onOwnerChanged(event.getFromUid(), event.getGroupId(), event.getEventId(), event.getToUidList(), userNames, event.getCtime());
                        return;
                    default:
                        return;
                }
            }

            Logger.warn(GroupEventHandler.TAG, strings[2]);
        }
    }

    // Event 7: once the friend list is fetched again, the event is reported like a contact event.
    static final class FriendListCallback extends GetUserInfoListCallback {
        private final GroupEvent event;

        FriendListCallback(GroupEventHandler handler, GroupEvent event) {
            super(false);
            this.event = event;
        }

        @Override
        public final void gotResult(int code, String desc, List<UserInfo> friends) {
            // Only a successful fetch leads to the contact report. On failure the event is
            // dropped, since sync has already recorded it as handled.
            if (code == 0) {
                CallbackUtil.getUserInfo(event.getFromUid(), new ContactEventCallback(event));
            } else {
                Logger.warn(TAG, "friend list not fetched: " + code + " " + desc);
            }
        }
    }

    // Event 40: the own user info was fetched again (and stored); a conversation showing it is redrawn.
    static final class UserInfoCallback extends GetUserInfoCallback {
        UserInfoCallback(GroupEventHandler handler) {
            super(false);
        }

        @Override
        public final void gotResult(int code, String desc, UserInfo info) {
            // A valid result passes the fetched name, app key and id to
            // CallbackUtil.onUserInfoChanged.
            if (code == 0 && info != null) {
                CallbackUtil.onUserInfoChanged(info.getUserName(), info.getAppKey(), info.getUserID());
            } else {
                Logger.warn(TAG, "own user info not fetched: " + code + " " + desc);
            }
        }
    }

    // Event 55: the retract's peer was not known locally; once fetched the retract is applied.
    static final class RetractSenderInfoCallback extends GetUserInfoCallback {
        private final GroupEvent event;
        /**
         * Null when the sender was not cached; gotResult then uses the fetched target in its
         * place.
         */
        private final GroupInfoHolder sender;

        RetractSenderInfoCallback(GroupEvent event, GroupInfoHolder sender) {
            super(false);
            this.event = event;
            this.sender = sender;
        }

        @Override
        public final void gotResult(int code, String desc, UserInfo info) {
            // On failure the retract is dropped, since sync has already recorded the event as
            // handled.
            if (code != 0 || info == null) {
                Logger.warn(TAG, "retract peer not fetched: " + code + " " + desc);
                return;
            }
            // The fetched UserInfo is cast to GroupInfoHolder so handleMessageRetract can use it.
            GroupInfoHolder target = (GroupInfoHolder) info;
            // an unknown sender is the peer itself (the peer differs only for own retracts)
            handleMessageRetract(event, sender != null ? sender : target, target);
        }
    }
}
