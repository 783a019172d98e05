/*
 * handleMessages groups the keeper events of a batch by group id, and sync then works on them; the
 * base class's handle calls the two in that order. Without a full sync, the events are handed to a
 * new GroupEventHandler. A full sync starts one GetGroupInfoTask per group instead. The callback
 * fires once: at once when there are no groups, otherwise when the last fetch returns.
 */
package cn.jpush.im.android.helpers.sync;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import cn.jpush.im.android.api.callback.GetGroupInfoCallback;
import cn.jpush.im.android.api.model.GroupInfo;
import cn.jpush.im.android.db.MessageStore;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.android.tasks.GetGroupInfoTask;
import cn.jpush.im.api.BasicCallback;

/**
 * Group keeper (admin) events. One by one they are applied like GroupEventHandler's event 80;
 * a full sync fetches each group's info again (keepers included) and marks its events handled.
 */
public class GroupKeeperHandler extends BaseEventHandler {
    /**
     * Groups keep the order in which their first event arrived.
     */
    private final Map<Long, List<GroupEvent>> groups = new LinkedHashMap<>();

    GroupKeeperHandler(boolean fullSync) {
        super(fullSync);
    }

    static boolean isKeeperType(int eventType) {
        return eventType == 80;
    }

    @Override
    protected final void handleMessages(String key, List<GroupEvent> events, int count) {
        for (GroupEvent event : events) {
            // For events of groups 5, 7, 5 this gives {5: [e1, e3], 7: [e2]}.
            groups.computeIfAbsent(event.getGroupId(), id -> new ArrayList<>()).add(event);
        }
    }

    @Override
    protected final void sync(List<GroupEvent> events, BasicCallback callback) {
        if (!fullSync) {
            // The ungrouped events are passed, exactly as received.
            new GroupEventHandler().sync(events, callback);
            return;
        }
        if (groups.isEmpty()) {
            CommonUtils.invokeCallback(callback, 0, "");
            return;
        }
        // Each finished fetch counts down; only the call that reaches zero reports, even when
        // fetches finish on different threads.
        AtomicInteger left = new AtomicInteger(groups.size());
        AtomicInteger failure = new AtomicInteger();
        for (Map.Entry<Long, List<GroupEvent>> group : groups.entrySet()) {
            new GetGroupInfoTask(group.getKey(), new GetGroupInfoCallback(false) {
                @Override
                public void gotResult(int code, String desc, GroupInfo info) {
                    if (code == 0) {
                        // Only the events of groups that were fetched successfully are marked
                        // handled.
                        MessageStore.getInstance().markEventsHandled(group.getKey(), group.getValue());
                    } else {
                        // A later failure overwrites an earlier one, and a success never clears
                        // it.
                        failure.set(code);
                    }
                    if (left.decrementAndGet() == 0) {
                        // The description passed on comes from whichever fetch finished last.
                        CommonUtils.invokeCallback(callback, failure.get(), desc);
                    }
                }
            }, true, false).execute();
        }
    }
}
