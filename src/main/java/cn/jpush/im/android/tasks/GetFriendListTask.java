/*
 * Fetches the logged-in user's friend list and builds a user from each JSON object. Each user gets
 * the friend flag, with the memo_name and memo_others fields as its note name and note text. The
 * list is saved through UserCache and handed to result as UserInfo.
 */
package cn.jpush.im.android.tasks;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.callback.GetUserInfoListCallback;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;

import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

// Full sync of the own friend list: the friends (with their note name and text) replace the
// stored contact state in UserCache.
public class GetFriendListTask extends GetUserListTask {

    public GetFriendListTask(GetUserInfoListCallback callback, boolean waitForCompletion) {
        super(callback, waitForCompletion);
    }

    @Override
    void run() throws ServerError {
        List<GroupInfoHolder> friends = new ArrayList<>();
        // getAsJsonArray throws if the response is not an array, and getAsJsonObject if an element
        // is not an object.
        for (JsonElement e : getJson("/users/" + UserSession.getUid() + "/friends").getAsJsonArray()) {
            GroupInfoHolder u = toUser(e.getAsJsonObject());
            u.setFriend(true);
            u.setNotename(str(e.getAsJsonObject(), "memo_name"));
            u.setNoteText(str(e.getAsJsonObject(), "memo_others"));
            friends.add(u);
        }
        UserCache cache = UserCache.getInstance();
        // Runs before saveUsers, so the notes just read are written after the clear instead of
        // being wiped by it.
        cache.clearAllNotes();
        cache.saveUsers(friends, true, false, false, true);
        // Copied because a List of GroupInfoHolder is not a List of UserInfo.
        result(OK, OK_DESC, new ArrayList<UserInfo>(friends));
    }
}
