/*
 * Base of callbacks that receive a user list with a response code and message; the subclass fixes
 * at construction whether it wants the result on the main thread.
 */
package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

/** runInUIThread: the caller wants the result on the main thread. */
public abstract class GetUserInfoListCallback {

    private final boolean runInUIThread;

    protected GetUserInfoListCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage, List<UserInfo> userInfoList);
}
