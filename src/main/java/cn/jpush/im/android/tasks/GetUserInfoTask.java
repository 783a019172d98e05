/*
 * Looks up one user by uid, or by user name and app key, and reports the result to a
 * GetUserInfoCallback. Unless refresh is set, run() tries UserCache first and asks the server only
 * when that finds nothing. A user found in the cache is reported without being saved again. A
 * failure reaches failed(), which reports a null user.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoCallback;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;

// One user's info, by uid or by user name and app key. Without refresh a locally known user is
// answered without asking the server; a fetched user is saved through UserCache unless skipSave.
public class GetUserInfoTask extends GetTask {

    private final long uid;
    private final String userName;
    private final String appKey;
    private final GetUserInfoCallback callback;
    private final boolean refresh;
    private final boolean skipSave;

    public GetUserInfoTask(long uid, GetUserInfoCallback callback, boolean refresh, boolean skipSave, boolean waitForCompletion) {
        this(uid, null, null, callback, refresh, skipSave, waitForCompletion);
    }

    public GetUserInfoTask(String userName, String appKey, GetUserInfoCallback callback, boolean refresh, boolean skipSave,
                           boolean waitForCompletion) {
        // The name form leaves uid at 0; run() picks the lookup mode by whether userName is null,
        // not by uid.
        this(0, userName, appKey, callback, refresh, skipSave, waitForCompletion);
    }

    private GetUserInfoTask(long uid, String userName, String appKey, GetUserInfoCallback callback, boolean refresh,
                            boolean skipSave, boolean waitForCompletion) {
        super(waitForCompletion);
        this.uid = uid;
        this.userName = userName;
        this.appKey = appKey;
        this.callback = callback;
        this.refresh = refresh;
        this.skipSave = skipSave;
    }

    @Override
    void run() throws ServerError {
        UserCache cache = UserCache.getInstance();
        GroupInfoHolder user = null;
        if (!refresh) {
            // A non-null userName selects the name-and-app-key lookup, both here and in the
            // request path below.
            user = userName == null ? cache.getUser(uid) : cache.getUserByAppKey(appKey, userName);
        }
        if (user == null) {
            // Name and app key are URL-encoded, and an empty or null app key is left out: ("bob",
            // "k") gives "/users?username=bob&appkey=k", while ("bob", "") gives
            // "/users?username=bob".
            String path = userName == null ? "/users/" + uid
                    : "/users?username=" + enc(userName) + (appKey == null || appKey.isEmpty() ? "" : "&appkey=" + enc(appKey));
            user = toUser(getJson(path).getAsJsonObject());
            // Only a user fetched from the server is saved; skipSave leaves the cache as it was.
            if (!skipSave) {
                cache.saveUser(user);
            }
        }
        result(OK, OK_DESC, user);
    }

    @Override
    void failed(int code, String desc) {
        result(code, desc, null);
    }

    private void result(int code, String desc, GroupInfoHolder user) {
        // With no callback the result is dropped; otherwise it goes to the main thread or the
        // request thread, as the callback asks.
        if (callback != null) {
            deliver(callback.isRunInUIThread(), () -> callback.gotResult(code, desc, user));
        }
    }
}
