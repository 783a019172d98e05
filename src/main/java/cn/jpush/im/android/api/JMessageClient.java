package cn.jpush.im.android.api;

import cn.jiguang.api.JCoreInterface;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.helpers.SessionHelper;
import cn.jpush.im.android.tasks.GetBlackListTask;
import cn.jpush.im.android.tasks.GetBlockedGroupsTask;
import cn.jpush.im.android.tasks.GetNoDisturbListTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;
import cn.jpush.im.api.BasicCallback;

import java.util.List;

import bolts.Task;

// The SDK's static entry points used inside the core
public final class JMessageClient {

    // The logged-in user as stored locally; null when unknown
    public static UserInfo getMyInfo() {
        // With nobody logged in, this asks the cache for uid 0.
        return UserCache.getInstance().getUser(UserSession.getUid());
    }

    public static void logout() {
        SessionHelper.clearSession();
        UserCache.getInstance().clearCache();
    }

    // Deletes the group's conversation; waits for the result
    public static boolean deleteGroupConversation(long groupId) {
        Task<Boolean> task = ConversationManager.getInstance().deleteGroupConversation(groupId);
        try {
            // Blocks the calling thread until the delete task ends.
            task.waitForCompletion();
        } catch (InterruptedException e) {
            // Restores the interrupt flag the catch cleared. The delete may still complete even
            // though false is returned.
            Thread.currentThread().interrupt();
            return false;
        }
        // A null result counts as false.
        return Boolean.TRUE.equals(task.getResult());
    }

    // The next calls re-sync a list from the server into local storage, then call back (callback may be null)
    public static void getNoDisturblist(BasicCallback callback) {
        // The second constructor argument is false in all three list re-syncs.
        new GetNoDisturbListTask(callback, false).execute();
    }

    public static void getBlacklist(GetUserInfoListCallback callback) {
        new GetBlackListTask(callback, false).execute();
    }

    public static void getBlockedGroupsList(RequestCallback<List<GroupInfo>> callback) {
        new GetBlockedGroupsTask(callback, false).execute();
    }

    // A user of this app by user name, fresh from the server (and stored)
    public static void getUserInfo(String userName, GetUserInfoCallback callback) {
        // The app key comes from the push-core registration, so only users registered under that
        // key are looked up.
        new GetUserInfoTask(userName, JCoreInterface.getAppKey(), callback, true, false, false).execute();
    }
}
