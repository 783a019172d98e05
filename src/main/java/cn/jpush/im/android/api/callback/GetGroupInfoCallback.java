package cn.jpush.im.android.api.callback;

import cn.jpush.im.android.api.model.GroupInfo;

/** runInUIThread: the caller wants the result on the main thread. */
public abstract class GetGroupInfoCallback {

    private final boolean runInUIThread;

    /**
     * The flag is only stored here. The code that delivers the result reads isRunInUIThread to
     * choose the thread.
     */
    protected GetGroupInfoCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    public abstract void gotResult(int responseCode, String responseMessage, GroupInfo groupInfo);
}
