package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.model.Message;

/** Content made of several media parts that downloads them itself. */
public abstract class CompoundContent extends MessageContent {

    /** True when a received message must wait for its parts (it starts as receive_fail). */
    public abstract boolean needAutoDownloadWhenReceived();

    /** Downloads the parts of a received message, then calls callback.onComplete. */
    public abstract void autoDownloadWhenMsgReceived(Message message, DownloadCompletionCallback callback);
}
