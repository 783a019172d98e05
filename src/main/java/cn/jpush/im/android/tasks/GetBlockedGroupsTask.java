/*
 * Fetches the groups the logged-in user blocked. GroupDao then clears the stored blocked flags,
 * and only after that task finishes is each listed group saved with the flag set to 1. The
 * callback gets the fetched list without waiting for those saves; on failure, failed passes the
 * code and a null list.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.db.GroupDao;

import java.util.ArrayList;
import java.util.List;

// Full sync of the groups the own user blocked: the stored blocked flags are reset, then the
// listed groups are saved through GroupDao as blocked.
public class GetBlockedGroupsTask extends GetTask {

    private final RequestCallback<List<GroupInfo>> callback;

    public GetBlockedGroupsTask(RequestCallback<List<GroupInfo>> callback, boolean waitForCompletion) {
        super(waitForCompletion);
        this.callback = callback;
    }

    @Override
    void run() throws ServerError {
        List<GroupTargetInfo> groups = toGroups(getJson("/users/" + UserSession.getUid() + "/blockedgroups"));
        // continueWith runs after the reset, whether or not it succeeded, so the reset cannot wipe
        // flags saved here.
        GroupDao.resetBlocked().continueWith(t -> {
            for (GroupTargetInfo g : groups) {
                g.setGroupBlocked(1);
                GroupDao.saveGroupAsync(g, false, true);
            }
            return null;
        });
        if (callback != null) {
            // Called right after the saves are scheduled, so the stored flags may not be updated
            // yet when the caller hears OK.
            callback.gotResult(OK, OK_DESC, new ArrayList<GroupInfo>(groups));
        }
    }

    @Override
    void failed(int code, String desc) {
        if (callback != null) {
            // The list is null on failure, so callers must check the code first.
            callback.gotResult(code, desc, null);
        }
    }
}
