package cn.jpush.im.android.helpers;

import cn.jpush.im.android.UserSession;

/** Reacts to the own user being deleted or disabled on the server. */
public final class UserStateHelper {
    /** Status of a user the server no longer accepts. */
    public static final int STATUS_INVALID = -1;

    /**
     * Only the stored status changes; the session itself is not cleared here.
     */
    public static void onUserInvalidated() {
        UserSession.setStatus(STATUS_INVALID);
    }
}
