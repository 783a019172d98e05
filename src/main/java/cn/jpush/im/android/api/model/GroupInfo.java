package cn.jpush.im.android.api.model;

import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.image.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** A group (or chat room) as the app sees it; the SDK's own record is conversation.GroupTargetInfo. */
public abstract class GroupInfo {

    protected long groupId;
    protected int type;
    protected String appKey;
    protected String groupName;
    protected String groupDescription;
    protected int groupLevel;
    protected int groupFlag;
    protected long creatorId;
    protected int maxMemberCount;
    protected String avatar;
    protected int noDisturb;
    protected int groupBlocked;
    /**
     * A LinkedHashSet keeps member ids in the order they were added, with no duplicates.
     */
    protected Set<Long> memberIds = new LinkedHashSet<Long>();

    public long getGroupID() {
        return groupId;
    }

    public String getGroupName() {
        return groupName;
    }

    public String getGroupDescription() {
        return groupDescription;
    }

    public int getGroupLevel() {
        return groupLevel;
    }

    public int getGroupFlag() {
        return groupFlag;
    }

    public int getMaxMemberCount() {
        return maxMemberCount;
    }

    /** Media id of the avatar. */
    public String getAvatar() {
        return avatar;
    }

    /** The downloaded avatar file, or null. */
    public File getAvatarFile() {
        // When toLocalPath gives null for the media id, no File is made and null is returned.
        String path = ImageUtils.toLocalPath(avatar);
        return path == null ? null : new File(path);
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    /** 1 when the group's messages are blocked. */
    public int isGroupBlocked() {
        return groupBlocked;
    }

    /** The members known locally (never null; members not cached or stored are left out). */
    public List<UserInfo> getGroupMembers() {
        List<UserInfo> members = new ArrayList<UserInfo>();
        // An empty id set skips the cache lookup. A null result and null entries are dropped, so
        // the list never holds null. An id with no cached user is left out.
        List<? extends UserInfo> users = memberIds.isEmpty() ? null : UserCache.getInstance().getUsers(memberIds);
        if (users != null) {
            for (UserInfo user : users) {
                if (user != null) {
                    members.add(user);
                }
            }
        }
        return members;
    }
}
