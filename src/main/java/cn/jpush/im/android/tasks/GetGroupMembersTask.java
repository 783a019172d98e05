package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;

import java.util.ArrayList;
import java.util.List;

// The members of a group as users; unless skipSave they are saved through UserCache.
public class GetGroupMembersTask extends GetTask {

    private final long groupId;
    private final GetUserInfoListCallback callback;
    private final boolean skipSave;

    public GetGroupMembersTask(long groupId, GetUserInfoListCallback callback, boolean skipSave, boolean waitForCompletion) {
        super(waitForCompletion);
        this.groupId = groupId;
        this.callback = callback;
        this.skipSave = skipSave;
    }

    @Override
    void run() throws ServerError {
        List<GroupInfoHolder> members = toUsers(getJson("/groups/" + groupId + "/members"));
        if (!skipSave) {
            UserCache.getInstance().saveUsers(members, false, false, false, false);
        }
        result(OK, OK_DESC, new ArrayList<UserInfo>(members));
    }

    @Override
    void failed(int code, String desc) {
        result(code, desc, null);
    }

    private void result(int code, String desc, List<UserInfo> members) {
        if (callback != null) {
            deliver(callback.isRunInUIThread(), () -> callback.gotResult(code, desc, members));
        }
    }
}
