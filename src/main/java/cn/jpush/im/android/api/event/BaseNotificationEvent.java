/*
 * Base of server events passed to the app: time in ms, description, id, type, an int extra, group
 * id and return code, readable only through getters. Fields are written only by the nested
 * Builder. Subclasses extend the Builder with their own builder as B, so inherited setters return
 * the subclass builder and chain with its own setters.
 */
package cn.jpush.im.android.api.event;

/** Values of a server event that is handed to the app as it is (contact and approval events). */
public abstract class BaseNotificationEvent {

    protected long cTime;
    protected String desc;
    protected long eventId;
    protected int eventType;
    protected int extra;
    protected long gid;
    protected int returnCode;

    /** Event time in ms. */
    public long getcTime() {
        return cTime;
    }

    public String getDesc() {
        return desc;
    }

    public long getEventId() {
        return eventId;
    }

    public int getEventType() {
        return eventType;
    }

    public int getExtra() {
        return extra;
    }

    public long getGid() {
        return gid;
    }

    public int getReturnCode() {
        return returnCode;
    }

    /** Fills one event; B is the concrete builder, so the setters chain. */
    public abstract static class Builder<B extends Builder<B, E>, E extends BaseNotificationEvent> {

        /**
         * Created once by the subclass builder's constructor; every setter writes into this same
         * instance.
         */
        protected final E event;

        protected Builder(E event) {
            this.event = event;
        }

        @SuppressWarnings("unchecked")
        protected final B self() {
            return (B) this;
        }

        public B setcTime(long cTime) {
            event.cTime = cTime;
            return self();
        }

        public B setDesc(String desc) {
            event.desc = desc;
            return self();
        }

        public B setEventId(long eventId) {
            event.eventId = eventId;
            return self();
        }

        public B setEventType(int eventType) {
            event.eventType = eventType;
            return self();
        }

        public B setExtra(int extra) {
            event.extra = extra;
            return self();
        }

        public B setGid(long gid) {
            event.gid = gid;
            return self();
        }

        public B setReturnCode(int returnCode) {
            event.returnCode = returnCode;
            return self();
        }

        /**
         * Returns the same instance on each call, with no copy or checks; unset fields stay 0 or
         * null, and later setter calls still change it.
         */
        public E build() {
            return event;
        }
    }
}
