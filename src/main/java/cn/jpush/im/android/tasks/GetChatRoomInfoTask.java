package cn.jpush.im.android.tasks;

import cn.jpush.im.android.api.callback.RequestCallback;
import cn.jpush.im.android.conversation.GroupTargetInfo;

import java.util.Collection;
import java.util.List;

// The infos of these chat rooms (rooms the server doesn't know are left out); chat rooms live in
// memory only, so nothing is stored.
public class GetChatRoomInfoTask extends GetTask {

    private final Collection<Long> roomIds;
    private final RequestCallback<List<GroupTargetInfo>> callback;

    public GetChatRoomInfoTask(Collection<Long> roomIds, RequestCallback<List<GroupTargetInfo>> callback, boolean waitForCompletion) {
        super(waitForCompletion);
        this.roomIds = roomIds;
        this.callback = callback;
    }

    @Override
    void run() throws ServerError {
        // Rooms the server doesn't return are simply absent; the list can be shorter than roomIds.
        List<GroupTargetInfo> rooms = toGroups(getJson("/chatrooms?ids=" + joinIds(roomIds)));
        if (callback != null) {
            // Rooms are only returned; nothing is written to storage.
            callback.gotResult(OK, OK_DESC, rooms);
        }
    }

    @Override
    void failed(int code, String desc) {
        if (callback != null) {
            callback.gotResult(code, desc, null);
        }
    }
}
