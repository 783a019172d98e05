package cn.jpush.im.android.api.callback;

import java.io.File;

/** End of a media download: status 0 with the saved file, else an error code. */
public abstract class DownloadCompletionCallback {

    // runInUIThread is not read: the downloader calls back on its own thread
    protected DownloadCompletionCallback(boolean runInUIThread) {
    }

    /**
     * With a nonzero code, check responseCode before using file.
     */
    public abstract void onComplete(int responseCode, String responseMessage, File file);
}
