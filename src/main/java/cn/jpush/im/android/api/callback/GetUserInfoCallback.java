package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.UserInfo;

/** runInUIThread: the caller wants the result on the main thread. */
public abstract class GetUserInfoCallback {

    private final boolean runInUIThread;

    /**
     * The flag is only stored here. The result's deliverer reads isRunInUIThread to choose the
     * thread.
     */
    protected GetUserInfoCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage, UserInfo userInfo);
}
