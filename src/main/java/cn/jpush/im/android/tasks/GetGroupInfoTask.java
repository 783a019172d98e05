/*
 * Fetches one group, and optionally its members, and reports the group to a GetGroupInfoCallback.
 * run() reads the group object with the own uid in the query. With withMembers it then reads the
 * member list and copies the user ids into the group. Unless skipSave is set it saves both, and
 * only then reports OK. A ServerError caught by GetTask.execute comes to failed(), which reports
 * the code with a null group.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.UserCache;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

// A group's info (no-disturb / blocked as the own user sees it), with withMembers also its
// members. Unless skipSave the group is saved through GroupDao and its members through UserCache.
public class GetGroupInfoTask extends GetTask {

    private final long groupId;
    private final GetGroupInfoCallback callback;
    private final boolean withMembers;
    private final boolean skipSave;

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean withMembers, boolean skipSave,
                            boolean waitForCompletion) {
        super(waitForCompletion);
        this.groupId = groupId;
        this.callback = callback;
        this.withMembers = withMembers;
        this.skipSave = skipSave;
    }

    public GetGroupInfoTask(long groupId, GetGroupInfoCallback callback, boolean withMembers, boolean waitForCompletion) {
        // The shorter form never skips saving: skipSave is false.
        this(groupId, callback, withMembers, false, waitForCompletion);
    }

    @Override
    void run() throws ServerError {
        GroupTargetInfo group = toGroup(getJson("/groups/" + groupId + "?uid=" + UserSession.getUid()).getAsJsonObject());
        List<GroupInfoHolder> members = null;
        if (withMembers) {
            members = toUsers(getJson("/groups/" + groupId + "/members"));
            // LinkedHashSet keeps the server's member order and drops a repeated id, so ids 7, 9,
            // 7 become {7, 9}.
            Set<Long> ids = new LinkedHashSet<>();
            for (GroupInfoHolder m : members) {
                ids.add(m.getUserID());
            }
            group.setMemberIds(ids);
        }
        if (!skipSave) {
            GroupDao.saveGroupAsync(group, true, true);
            // members stays null without withMembers, so then only the group is saved.
            if (members != null) {
                UserCache.getInstance().saveUsers(members, false, false, false, false);
            }
        }
        // Reached only when every request succeeded; a ServerError from the members request leaves
        // run() before any save.
        result(OK, OK_DESC, group);
    }

    @Override
    void failed(int code, String desc) {
        result(code, desc, null);
    }

    private void result(int code, String desc, GroupTargetInfo group) {
        // With no callback the result is dropped; deliver posts to the main thread when the
        // callback asks for that, else calls it on the request thread.
        if (callback != null) {
            deliver(callback.isRunInUIThread(), () -> callback.gotResult(code, desc, group));
        }
    }
}
