package cn.jpush.im.android.api.callback;

import java.io.File;

/** End of a media download: status 0 with the saved file, else an error code. */
public abstract class DownloadCompletionCallback {

    private final boolean runInUIThread;

    protected DownloadCompletionCallback(boolean runInUIThread) {
        this.runInUIThread = runInUIThread;
    }

    public boolean isRunInUIThread() {
        return runInUIThread;
    }

    public abstract void onComplete(int responseCode, String responseMessage, File file);
}
