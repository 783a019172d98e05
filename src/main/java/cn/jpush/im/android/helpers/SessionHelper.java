package cn.jpush.im.android.helpers;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.UserSession;

/** Ends the local session of the logged-in user. */
public final class SessionHelper {
    public static void clearSession() {
        UserSession.clear();
        // The open conversation belongs to the ended session, so it is dropped with it.
        ApplicationHolder.currentConversationKey = null;
    }
}
