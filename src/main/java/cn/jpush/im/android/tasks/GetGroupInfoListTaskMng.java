package cn.jpush.im.android.tasks;

import cn.jpush.im.android.conversation.GroupTargetInfo;

// Holder of the entries a GetGroupInfoListTask fills
public final class GetGroupInfoListTaskMng {

    // One group of a batch: its id and, once fetched, its info (null while unknown)
    public static final class GroupEntity {
        public final long groupId;
        /**
         * Volatile so an info set on one thread is seen by any thread reading this entry
         * afterwards.
         */
        public volatile GroupTargetInfo info;

        public GroupEntity(long groupId, GroupTargetInfo info) {
            this.groupId = groupId;
            this.info = info;
        }
    }
}
