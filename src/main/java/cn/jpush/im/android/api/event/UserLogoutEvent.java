package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** The own user was logged out (by a login elsewhere). */
public class UserLogoutEvent {

    private final UserInfo myInfo;

    /**
     * Stored as given; it may be null if the caller passed null.
     */
    public UserLogoutEvent(UserInfo myInfo) {
        this.myInfo = myInfo;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }
}
