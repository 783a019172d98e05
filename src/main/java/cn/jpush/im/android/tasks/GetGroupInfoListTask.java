package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupTargetInfo;
import cn.jpush.im.android.db.GroupDao;

import java.util.Map;

// The infos of a batch of groups as user uid sees them (no-disturb / blocked): each is saved
// through GroupDao and put into its entry; groups the server doesn't know keep a null info.
public class GetGroupInfoListTask extends GetTask {

    public interface GetGroupInfoInBatchCallback {
        void gotResult(int code, String desc, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups);
    }

    private final long uid;
    private final Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups;
    private final GetGroupInfoInBatchCallback callback;

    public GetGroupInfoListTask(long uid, Map<Long, GetGroupInfoListTaskMng.GroupEntity> groups,
                                GetGroupInfoInBatchCallback callback, boolean waitForCompletion) {
        super(waitForCompletion);
        this.uid = uid;
        this.groups = groups;
        this.callback = callback;
    }

    @Override
    void run() throws ServerError {
        for (GroupTargetInfo g : toGroups(getJson("/groups?ids=" + joinIds(groups.keySet()) + "&uid=" + uid))) {
            // Groups the server returns but the map lacks are neither saved nor reported.
            GetGroupInfoListTaskMng.GroupEntity entry = groups.get(g.getGroupID());
            if (entry != null) {
                entry.info = g;
                GroupDao.saveGroupAsync(g, true, true);
            }
        }
        if (callback != null) {
            // The caller's own map comes back; entries the server left out keep a null info.
            callback.gotResult(OK, OK_DESC, groups);
        }
    }

    @Override
    void failed(int code, String desc) {
        if (callback != null) {
            // On failure the map is passed back too, with whatever infos its entries already hold.
            callback.gotResult(code, desc, groups);
        }
    }
}
