package cn.jpush.im.android.helpers.sync;

import java.util.List;

import cn.jpush.im.android.protocol.packet.event.GroupEvent;
import cn.jpush.im.api.BasicCallback;

/** Applies one batch of synced events: handleMessages collects them, sync applies them and reports. */
public abstract class BaseEventHandler {
    // the whole list is to be fetched again instead of applying the events one by one
    protected boolean fullSync;
    protected boolean needFetchGroupInfo;

    protected BaseEventHandler() {
    }

    protected BaseEventHandler(boolean fullSync) {
        this.fullSync = fullSync;
    }

    protected abstract void handleMessages(String key, List<GroupEvent> events, int count);

    protected abstract void sync(List<GroupEvent> events, BasicCallback callback);

    /** Runs both steps over a batch; fullSync (or the factory's choice) asks for a full sync. */
    public final void handle(String key, List<GroupEvent> events, int count, boolean fullSync, BasicCallback callback) {
        // OR-ed in: a handler made for a full sync stays in full sync even when this batch passes
        // false.
        this.fullSync |= fullSync;
        // Collecting runs before sync, because sync works on what handleMessages gathered.
        handleMessages(key, events, count);
        sync(events, callback);
    }
}
