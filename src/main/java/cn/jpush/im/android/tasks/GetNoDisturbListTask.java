/*
 * Syncs the own no-disturb settings from one server answer with "users", "groups" and "global"
 * fields. User flags are cleared and set directly through UserCache. Group flags are reset and
 * rewritten in a bolts continuation, so the callback's OK can arrive before those group saves end.
 * A request failure throws from getJson before anything is reset, so the stored flags stay as they
 * were.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.db.GroupDao;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.Logger;
import cn.jpush.im.api.BasicCallback;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;

// Full sync of the own no-disturb settings: the stored user and group flags are reset, then set
// for the listed users and groups; the global flag goes to UserSession.
public class GetNoDisturbListTask extends GetTask {

    private final BasicCallback callback;

    public GetNoDisturbListTask(boolean waitForCompletion) {
        this(null, waitForCompletion);
    }

    // callback: told the result of the sync (may be null)
    public GetNoDisturbListTask(BasicCallback callback, boolean waitForCompletion) {
        super(waitForCompletion);
        this.callback = callback;
    }

    @Override
    void run() throws ServerError {
        JsonObject answer = getJson("/users/" + UserSession.getUid() + "/nodisturb").getAsJsonObject();
        List<Long> uids = new ArrayList<>();
        for (GroupInfoHolder u : toUsers(answer.get("users"))) {
            uids.add(u.getUserID());
        }
        UserCache cache = UserCache.getInstance();
        cache.clearAllNoDisturb();
        // An empty list skips the call, and the clear above is then the whole user update.
        if (!uids.isEmpty()) {
            cache.setNoDisturbForUsers(uids, true);
        }
        List<GroupTargetInfo> groups = toGroups(answer.get("groups"));
        // continueWith runs after the reset task completes, even if it failed, so the listed
        // groups are written after the reset and are not wiped by it.
        GroupDao.resetNoDisturb().continueWith(t -> {
            for (GroupTargetInfo g : groups) {
                // The answer lists exactly the groups in no-disturb, so the flag is forced to 1
                // whatever the parsed object carried.
                g.setNoDisturb(1);
                GroupDao.saveGroupAsync(g, true, false);
            }
            return null;
        });
        // A missing or null "global" reads as 0 through num.
        UserSession.setGlobalNoDisturb((int) num(answer, "global"));
        ApplicationHolder.refreshNoDisturb();
        Logger.debug("GetNoDisturbListTask", "no-disturb users " + uids.size() + ", groups " + groups.size());
        CommonUtils.invokeCallback(callback, OK, OK_DESC);
    }

    @Override
    void failed(int code, String desc) {
        Logger.warn("GetNoDisturbListTask", "no-disturb list not synced: " + code + " " + desc);
        CommonUtils.invokeCallback(callback, code, desc);
    }
}
