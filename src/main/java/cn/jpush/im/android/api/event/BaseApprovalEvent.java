package cn.jpush.im.android.api.event;

import java.util.List;

/** An event about a request to join a group: who asked (or invited), whom, for which group. */
public abstract class BaseApprovalEvent extends BaseNotificationEvent {

    protected long fromUid;
    /**
     * Stored as passed, not copied, so later changes to the caller's list show in the event.
     */
    protected List<Long> toUidList;
    protected long fromGid;

    public long getFromUid() {
        return fromUid;
    }

    public List<Long> getToUidList() {
        return toUidList;
    }

    /** The group the request is for. */
    public long getFromGid() {
        return fromGid;
    }

    /**
     * B is the concrete builder, so setters at this level return it and chain with subclass
     * setters in any order.
     */
    public abstract static class Builder<B extends Builder<B, E>, E extends BaseApprovalEvent>
            extends BaseNotificationEvent.Builder<B, E> {

        protected Builder(E event) {
            super(event);
        }

        public B setFromUid(long fromUid) {
            event.fromUid = fromUid;
            return self();
        }

        public B setToUidList(List<Long> toUidList) {
            event.toUidList = toUidList;
            return self();
        }

        public B setFromGid(long fromGid) {
            event.fromGid = fromGid;
            return self();
        }
    }
}
