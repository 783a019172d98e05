/*
 * Fetches a group's member list, saves it through UserCache unless skipSave, and reports it
 * through GetUserListTask.result. A failure reaches the inherited failed(), which reports null
 * users.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;

import java.util.ArrayList;
import java.util.List;

// The members of a group as users; unless skipSave they are saved through UserCache.
public class GetGroupMembersTask extends GetUserListTask {

    private final long groupId;
    private final boolean skipSave;

    public GetGroupMembersTask(long groupId, GetUserInfoListCallback callback, boolean skipSave, boolean waitForCompletion) {
        super(callback, waitForCompletion);
        this.groupId = groupId;
        this.skipSave = skipSave;
    }

    @Override
    void run() throws ServerError {
        List<GroupInfoHolder> members = toUsers(getJson("/groups/" + groupId + "/members"));
        if (!skipSave) {
            UserCache.getInstance().saveUsers(members, false, false, false, false);
        }
        // The copy retypes the list as List<UserInfo> for the callback; an empty member array
        // gives OK with an empty list.
        result(OK, OK_DESC, new ArrayList<UserInfo>(members));
    }
}
