/*
 * A contact event from another user, adding their user name and app key to the base event fields.
 * The private constructor leaves the nested Builder as the only way to create one. Its own setters
 * return Builder, and the inherited ones do too, so they chain in any order.
 */
package cn.jpush.im.android.api.event;

/** A contact (friend) event from another user (events 5 and 6). */
public class ContactNotifyEvent extends BaseNotificationEvent {

    private String fromUsername;
    private String fromUserAppKey;

    private ContactNotifyEvent() {
    }

    public String getFromUsername() {
        return fromUsername;
    }

    public String getfromUserAppKey() {
        return fromUserAppKey;
    }

    public static class Builder extends BaseNotificationEvent.Builder<Builder, ContactNotifyEvent> {
        public Builder() {
            super(new ContactNotifyEvent());
        }

        public Builder setFromUsername(String fromUsername) {
            event.fromUsername = fromUsername;
            return this;
        }

        public Builder setfromUserAppKey(String fromUserAppKey) {
            event.fromUserAppKey = fromUserAppKey;
            return this;
        }
    }
}
