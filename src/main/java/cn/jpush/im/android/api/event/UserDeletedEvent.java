package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** The own user was deleted on the server. */
public class UserDeletedEvent {

    private final UserInfo myInfo;

    /**
     * Stored as given; it may be null if the caller passed null.
     */
    public UserDeletedEvent(UserInfo myInfo) {
        this.myInfo = myInfo;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }
}
