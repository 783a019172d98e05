/*
 * Fetches the logged-in user's blacklist, sets the blacklist flag to 1 on each returned user,
 * saves them all through UserCache, and hands them to result as UserInfo.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;

import java.util.ArrayList;
import java.util.List;

// Full sync of the own blacklist: the listed users are saved through UserCache with their
// blacklist flag set.
public class GetBlackListTask extends GetUserListTask {

    public GetBlackListTask(GetUserInfoListCallback callback, boolean waitForCompletion) {
        super(callback, waitForCompletion);
    }

    @Override
    void run() throws ServerError {
        // The path is built from the uid in UserSession.
        List<GroupInfoHolder> users = toUsers(getJson("/users/" + UserSession.getUid() + "/blacklist"));
        for (GroupInfoHolder u : users) {
            // Set before the save, so the stored users carry the flag.
            u.setBlacklist(1);
        }
        UserCache.getInstance().saveUsers(users, false, false, true, false);
        // A new list is needed because a List of GroupInfoHolder is not a List of UserInfo in
        // Java, even though each element is one.
        result(OK, OK_DESC, new ArrayList<UserInfo>(users));
    }
}
