package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;

import java.util.List;

// Base of the tasks that answer a list of users to a GetUserInfoListCallback (null users on failure).
abstract class GetUserListTask extends GetTask {

    private final GetUserInfoListCallback callback;

    GetUserListTask(GetUserInfoListCallback callback, boolean waitForCompletion) {
        super(waitForCompletion);
        this.callback = callback;
    }

    @Override
    void failed(int code, String desc) {
        result(code, desc, null);
    }

    /**
     * Subclasses report success through this same delivery path. A null users list means failure.
     */
    void result(int code, String desc, List<UserInfo> users) {
        if (callback != null) {
            deliver(callback.isRunInUIThread(), () -> callback.gotResult(code, desc, users));
        }
    }
}
