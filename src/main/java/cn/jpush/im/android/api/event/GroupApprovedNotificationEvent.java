package cn.jpush.im.android.api.event;

import cn.jpush.im.android.protocol.packet.event.GroupEvent;

import de.greenrobot.event.EventBus;

import java.util.List;

/** Users were let into a group after an approval. */
public class GroupApprovedNotificationEvent {

    private final boolean fromMembersAdded;
    private final long approvalEventId;
    private final long groupId;
    private final long operatorUid;
    /**
     * For events posted by processAndSendGroupApprovedEvent, this is the GroupEvent's own list.
     */
    private final List<Long> approvedUids;

    /**
     * @param fromMembersAdded true when derived from a members-added event, false when the
     *                         server sent the notification itself (event 58)
     */
    public GroupApprovedNotificationEvent(boolean fromMembersAdded, long approvalEventId, long groupId,
                                          long operatorUid, List<Long> approvedUids) {
        this.fromMembersAdded = fromMembersAdded;
        this.approvalEventId = approvalEventId;
        this.groupId = groupId;
        this.operatorUid = operatorUid;
        this.approvedUids = approvedUids;
    }

    /**
     * For a members-added event (type 10): members let in by an approval arrive with the group of
     * the approval in from_gid, as in the approval events; then the approval is announced too.
     */
    public static void processAndSendGroupApprovedEvent(GroupEvent event) {
        // A from_gid of 0 means the members were added directly, and nothing is posted. For
        // example, from_gid 2001 with toUid [1002] posts groupId 2001 with approvedUids [1002].
        if (event.getFromGid() != 0L) {
            // approvalEventId is the members-added event's own id. The post runs on the caller's
            // thread.
            EventBus.getDefault().post(new GroupApprovedNotificationEvent(true, event.getEventId(),
                    event.getFromGid(), event.getFromUid(), event.getToUidList()));
        }
    }

    public boolean isFromMembersAdded() {
        return fromMembersAdded;
    }

    public long getApprovalEventId() {
        return approvalEventId;
    }

    public long getGroupId() {
        return groupId;
    }

    public long getOperatorUid() {
        return operatorUid;
    }

    public List<Long> getApprovedUids() {
        return approvedUids;
    }
}
