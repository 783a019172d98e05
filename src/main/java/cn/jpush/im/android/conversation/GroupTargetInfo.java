/*
 * Adds setters and the silenced and admin id sets to the app-facing group record, so the SDK can
 * build one from stored rows and replace it wholesale from a fresher copy. The setter keeps
 * memberIds non-null, which getGroupMembers relies on when it calls isEmpty without a null check.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.api.model.GroupInfo;

import java.util.LinkedHashSet;
import java.util.Set;

/** The SDK's own group / chat-room record: the row of GroupDao plus member, silenced and keeper ids. */
public class GroupTargetInfo extends GroupInfo {

    private Set<Long> silencedIds;
    private Set<Long> adminIds;

    public GroupTargetInfo() {
    }

    /**
     * Only the id is set. Every other field keeps its default until filled, and memberIds starts
     * as an empty set.
     */
    public GroupTargetInfo(long groupId) {
        this.groupId = groupId;
    }

    /** Takes every value of another record (e.g. one just fetched from the server). */
    public void copyFrom(GroupTargetInfo other) {
        groupId = other.groupId;
        type = other.type;
        appKey = other.appKey;
        groupName = other.groupName;
        groupDescription = other.groupDescription;
        groupLevel = other.groupLevel;
        groupFlag = other.groupFlag;
        creatorId = other.creatorId;
        maxMemberCount = other.maxMemberCount;
        avatar = other.avatar;
        noDisturb = other.noDisturb;
        groupBlocked = other.groupBlocked;
        // The three sets are assigned by reference, not copied, so later changes to the other
        // record's sets also show here.
        memberIds = other.memberIds;
        silencedIds = other.silencedIds;
        adminIds = other.adminIds;
    }

    public void setGroupId(long groupId) {
        this.groupId = groupId;
    }

    public void setType(int type) {
        this.type = type;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public void setGroupDescription(String groupDescription) {
        this.groupDescription = groupDescription;
    }

    public void setGroupLevel(int groupLevel) {
        this.groupLevel = groupLevel;
    }

    public void setGroupFlag(int groupFlag) {
        this.groupFlag = groupFlag;
    }

    public void setCreatorId(long creatorId) {
        this.creatorId = creatorId;
    }

    public void setMaxMemberCount(int maxMemberCount) {
        this.maxMemberCount = maxMemberCount;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setGroupBlocked(int groupBlocked) {
        this.groupBlocked = groupBlocked;
    }

    /**
     * Returns the live set rather than a copy, so changes made through it alter this record.
     */
    public Set<Long> getMemberIds() {
        return memberIds;
    }

    public void setMemberIds(Set<Long> memberIds) {
        // Null becomes a new empty set, so readers of memberIds never see null.
        this.memberIds = memberIds == null ? new LinkedHashSet<Long>() : memberIds;
    }

    public void setSilencedIds(Set<Long> silencedIds) {
        this.silencedIds = silencedIds;
    }

    public void setAdminIds(Set<Long> adminIds) {
        this.adminIds = adminIds;
    }
}
