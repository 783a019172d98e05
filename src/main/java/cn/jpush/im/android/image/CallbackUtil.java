package cn.jpush.im.android.image;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.event.ConversationRefreshEvent;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.android.tasks.GetTask;
import cn.jpush.im.android.tasks.GetUserInfoTask;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

// User lookups for the sync handlers: the local cache (UserCache) first, else the server (GetUserInfoTask)
public final class CallbackUtil {

    private static final String TAG = "CallbackUtil";

    // User names of a lookup, in the order of the ids asked for (code 0 when all were found)
    public abstract static class ResultCallback {
        public abstract void gotResult(int code, String desc, List<String> userNames);
    }

    /**
     * Names of the users found only. A missing user (or uid 0) is left out, so positions shift
     * against the ids.
     */
    public static void getUserNames(Collection<Long> uids, final ResultCallback callback) {
        getUserInfoList(uids, new GetUserInfoListCallback(false) {
            @Override
            public void gotResult(int code, String desc, List<UserInfo> users) {
                List<String> names = new ArrayList<String>();
                for (UserInfo u : users) {
                    names.add(u.getUserName());
                }
                callback.gotResult(code, desc, names);
            }
        });
    }

    // Users found, in the order of the ids; on a failure the code of the last failed fetch and the users found
    public static void getUserInfoList(Collection<Long> uids, final GetUserInfoListCallback callback) {
        // A list copy gives each id a fixed index, which the replies use to fill found in order.
        final List<Long> ids = new ArrayList<Long>(uids);
        final UserInfo[] found = new UserInfo[ids.size()];
        final List<Integer> missing = new ArrayList<Integer>();
        for (int i = 0; i < found.length; i++) {
            found[i] = UserCache.getInstance().getUser(ids.get(i));
            if (found[i] == null && ids.get(i) != 0) { // uid 0 is nobody (e.g. no new owner): not asked for
                missing.add(i);
            }
        }
        // Everything was cached, or only uid 0 was asked for: delivered at once, with no fetch.
        if (missing.isEmpty()) {
            deliver(callback, 0, "", found);
            return;
        }
        // Both slots and failDesc are only touched under the lock on found.
        final int[] state = {missing.size(), 0}; // pending fetches, failure code
        final String[] failDesc = {""};
        for (final int i : missing) {
            new GetUserInfoTask(ids.get(i), new GetUserInfoCallback(false) {
                @Override
                public void gotResult(int code, String desc, UserInfo user) {
                    synchronized (found) {
                        if (code == 0 && user != null) {
                            found[i] = user;
                        } else {
                            Logger.warn(TAG, "user " + ids.get(i) + " not fetched: " + code + " " + desc);
                            // A reply with code 0 but no user still counts as a failure (-1), so
                            // the caller never sees success with a user missing.
                            state[1] = code != 0 ? code : -1;
                            // The desc of the last failing reply wins, together with its code.
                            failDesc[0] = desc;
                        }
                        // Only the reply that completes the batch delivers. That happens after the
                        // lock is released, so found is no longer written.
                        if (--state[0] > 0) {
                            return;
                        }
                    }
                    deliver(callback, state[1], failDesc[0], found);
                }
            }, false, false, false).execute();
        }
    }

    /**
     * Nulls are dropped, so unknown users and uid 0 are absent. With one missing, users.get(i) no
     * longer matches ids.get(i).
     */
    private static void deliver(final GetUserInfoListCallback callback, final int code, final String desc, UserInfo[] found) {
        final List<UserInfo> users = new ArrayList<UserInfo>();
        for (UserInfo u : found) {
            if (u != null) {
                users.add(u);
            }
        }
        // The callback runs on the UI thread or not, as its isRunInUIThread says.
        GetTask.deliver(callback.isRunInUIThread(), () -> callback.gotResult(code, desc, users));
    }

    public static void getUserInfo(long uid, GetUserInfoListCallback callback) {
        getUserInfoList(Collections.singletonList(uid), callback);
    }

    public static void getUserInfo(long uid, ResultCallback callback) {
        getUserNames(Collections.singletonList(uid), callback);
    }

    // Local lookups: null when the user is not known here
    public static String getUsername(long uid) {
        GroupInfoHolder user = UserCache.getInstance().getUser(uid);
        return user == null ? null : user.getUserName();
    }

    public static String getUserAppKey(long uid) {
        GroupInfoHolder user = UserCache.getInstance().getUser(uid);
        return user == null ? null : user.getAppKey();
    }

    // Stored uid of a user; 0 when unknown
    public static long toUserId(String appKey, String userName) {
        return UserCache.queryUserIdByAppKey(appKey, userName);
    }

    // A user's stored info changed: a loaded single conversation with that user is redrawn
    public static void onUserInfoChanged(String userName, String appKey, long uid) {
        Logger.debug(TAG, "user info changed: " + uid);
        // Only a conversation the manager returns is refreshed; with none, no event is posted.
        InternalConversation conversation = ConversationManager.getInstance().loadSingleConversation(userName, appKey);
        if (conversation != null) {
            EventBus.getDefault().post(new ConversationRefreshEvent(conversation,
                    ConversationRefreshEvent.Reason.CONVERSATION_INFO_UPDATED));
        }
    }
}
