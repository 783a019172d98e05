/*
 * Immutable pair of the own user's info and the reason the login state changed: logout, account
 * disabled or deleted, or a password change.
 */
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.UserInfo;

/** The own user's login state changed on the server's side. */
public class LoginStateChangeEvent {

    public enum Reason {
        user_logout, user_disabled, user_deleted, user_password_change
    }

    private final UserInfo myInfo;
    private final Reason reason;

    public LoginStateChangeEvent(UserInfo myInfo, Reason reason) {
        this.myInfo = myInfo;
        this.reason = reason;
    }

    public UserInfo getMyInfo() {
        return myInfo;
    }

    public Reason getReason() {
        return reason;
    }
}
