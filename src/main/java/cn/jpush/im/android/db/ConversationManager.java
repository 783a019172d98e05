package cn.jpush.im.android.db;

import android.content.ContentValues;
import android.text.TextUtils;

import java.io.File;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import bolts.Task;
import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.conversation.ChatMessage;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.InternalConversation;

// In-memory registry of the conversations, over ConversationDao. Every conversation handed out is kept here,
// so all callers share one object per conversation.
public final class ConversationManager {
    /**
     * One shared registry, so every caller sees the same conversation objects.
     */
    private static final ConversationManager INSTANCE = new ConversationManager();
    private final Map<String, InternalConversation> conversations = new ConcurrentHashMap<String, InternalConversation>();

    private ConversationManager() {
    }

    public static ConversationManager getInstance() {
        return INSTANCE;
    }

    // Single conversations are told apart by app key too (the own app key when none is given)
    private static String keyOf(ConversationType type, String targetId, String appKey) {
        // Group and other non-single keys ignore the app key, e.g. "group:123" whatever app key is
        // passed.
        if (type != ConversationType.single) {
            return type + ":" + targetId;
        }
        // A null or empty app key stands for the own app key, so (single, "alice", null) and
        // (single, "alice", own key) are one entry.
        return type + ":" + targetId + ":" + (TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey);
    }

    private InternalConversation keep(InternalConversation conversation) {
        if (conversation == null) {
            return null;
        }
        // When two threads load the same conversation at once, the first object stored wins and
        // both callers get it.
        InternalConversation old = conversations.putIfAbsent(
                keyOf(conversation.getType(), conversation.getTargetId(), conversation.getTargetAppKey()), conversation);
        return old != null ? old : conversation;
    }

    private InternalConversation cached(ConversationType type, String targetId, String appKey) {
        return type == null || targetId == null ? null : conversations.get(keyOf(type, targetId, appKey));
    }

    // Applies the change to the conversation when it is in memory
    private void ifCached(ConversationType type, String targetId, String appKey, Consumer<InternalConversation> change) {
        InternalConversation conversation = cached(type, targetId, appKey);
        if (conversation != null) {
            change.accept(conversation);
        }
    }

    // ---- lookup and creation

    // An existing conversation (memory, then the conversation table), or null
    public InternalConversation loadConversation(ConversationType type, String targetId, String appKey) {
        InternalConversation conversation = cached(type, targetId, appKey);
        // A null type or target id returns null without reaching the conversation table.
        return conversation != null || type == null || targetId == null ? conversation
                : keep(ConversationDao.queryConversation(type, targetId, appKey));
    }

    // The conversation, created (and stored) when missing; null when it can't be made
    public InternalConversation createConversationWithExtras(ConversationType type, String targetId, String appKey,
                                                             String title, long createTime) {
        // When the conversation is already in memory, that object is returned and the DAO's object
        // is dropped.
        return keep(ConversationDao.createConversation(type, targetId, appKey, title, createTime, true));
    }

    // Finds the group's conversation only
    public InternalConversation getGroupConversation(long groupId) {
        // The "" app key doesn't matter, since keyOf ignores the app key for groups.
        return loadConversation(ConversationType.group, String.valueOf(groupId), "");
    }

    // Finds the group's conversation, or creates it
    public InternalConversation getOrCreateGroupConversation(long groupId) {
        return keep(ConversationDao.obtainConversation(ConversationType.group, String.valueOf(groupId), ""));
    }

    public InternalConversation loadSingleConversation(String userName, String appKey) {
        return loadConversation(ConversationType.single, userName, appKey);
    }

    // Deletes the conversation row; once that succeeded ConversationCleanup removes the rest (see remove)
    public Task<Boolean> deleteGroupConversation(long groupId) {
        String targetId = String.valueOf(groupId);
        // The directory is built from ConversationDao.makeId with the group's target id and an
        // empty app key.
        File dir = new File(ApplicationHolder.context.getFilesDir(), "conversations/" + ConversationDao.makeId(targetId, ""));
        return ConversationDao.deleteConversation(ConversationType.group, targetId, "", dir.getAbsolutePath());
    }

    // Forgets the conversation; returns it (null when it wasn't known)
    public InternalConversation remove(ConversationType type, String targetId, String appKey) {
        // Only the in-memory entry goes; the conversation row is left as it is.
        return type == null || targetId == null ? null : conversations.remove(keyOf(type, targetId, appKey));
    }

    // ---- conversation updates (the object in memory, then the conversation row)

    public void updateLatestMessage(ConversationType type, String targetId, String appKey, ChatMessage msg) {
        // The row is written even when the conversation isn't in memory.
        ifCached(type, targetId, appKey, c -> c.setLatestMessage(msg));
        ConversationDao.updateLastMessage(type, targetId, appKey, msg);
    }

    // The retracted message (now a retract prompt) was the latest one
    public void retractMessage(ConversationType type, String targetId, String appKey, ChatMessage msg) {
        updateLatestMessage(type, targetId, appKey, msg);
    }

    public void updateTitle(ConversationType type, String targetId, String appKey, String title) {
        ifCached(type, targetId, appKey, c -> c.setTitle(title));
        ConversationDao.updateTitle(type, targetId, appKey, title);
    }

    // The target's avatar path becomes the conversation's avatar
    public void updateAvatarPath(ConversationType type, String targetId, String appKey, String avatarPath) {
        ifCached(type, targetId, appKey, c -> c.setAvatarPath(avatarPath));
        ConversationDao.setAvatarPath(type, targetId, appKey, avatarPath);
    }

    // The user's row changed: the single conversation re-reads its target user
    public void updateUserInfo(String userName, String appKey, ContentValues values) {
        // The user is re-read from UserCache; the values passed in are not used.
        ifCached(ConversationType.single, userName, appKey,
                c -> c.setTargetInfo(UserCache.getInstance().getUserByAppKey(appKey, userName)));
    }

    // A stored no-disturb flag changed: single conversations holding a user object other than UserCache's
    // (e.g. one kept across UserCache.clearCache) take the cached one, so the notifier sees the current flag.
    // Group conversations are re-read by the GroupDao calls that come with the change (updateGroupInfo, reset*).
    public void refreshUserTargets() {
        for (InternalConversation conversation : conversations.values()) {
            // Only single conversations are looked at; all others give null and are skipped.
            Object user = conversation.getType() == ConversationType.single ? conversation.getTargetInfo() : null;
            GroupInfoHolder current = user instanceof GroupInfoHolder
                    ? UserCache.getInstance().getUser(((GroupInfoHolder) user).getUserID()) : null;
            // When UserCache doesn't hold the user, the conversation keeps the user object it has.
            if (current != null) {
                conversation.setTargetInfo(current);
            }
        }
    }

    // The group's row changed: its conversation re-reads the group
    public void updateGroupInfo(long groupId, ContentValues values) {
        refreshGroup(groupId);
    }

    // ---- group rows rewritten by GroupDao.updateGroup (members, silenced, keepers) or reset for all groups
    // (no-disturb, blocked): each re-reads the written group(s) into the conversation.

    private void refreshGroup(long groupId) {
        ifCached(ConversationType.group, String.valueOf(groupId), "", c -> c.setTargetInfo(GroupDao.getGroup(groupId)));
    }

    private void refreshAllGroups() {
        for (InternalConversation conversation : conversations.values()) {
            if (conversation.getType() == ConversationType.group) {
                // Group target ids come from String.valueOf(groupId); one that isn't a decimal
                // number would throw NumberFormatException here. ConcurrentHashMap iteration
                // doesn't throw on concurrent changes.
                refreshGroup(Long.parseLong(conversation.getTargetId()));
            }
        }
    }

    public void setGroupMembers(long groupId, Collection<Long> memberIds) { refreshGroup(groupId); }

    public void addGroupMembers(long groupId, Collection<Long> userIds) { refreshGroup(groupId); }

    public void removeGroupMembers(long groupId, Collection<Long> userIds) { refreshGroup(groupId); }

    public void setGroupKeepers(long groupId, Collection<Long> keeperIds) { refreshGroup(groupId); }

    public void setGroupSilencedMembers(long groupId, Collection<Long> silencedIds) { refreshGroup(groupId); }

    public void addGroupSilencedMembers(long groupId, Collection<Long> userIds) { refreshGroup(groupId); }

    public void removeGroupSilencedMembers(long groupId, Collection<Long> userIds) { refreshGroup(groupId); }

    public void addGroupKeepers(long groupId, Collection<Long> userIds) { refreshGroup(groupId); }

    public void removeGroupKeepers(long groupId, Collection<Long> userIds) { refreshGroup(groupId); }

    public void resetGroupNoDisturb() { refreshAllGroups(); }

    public void resetGroupBlocked() { refreshAllGroups(); }
}
