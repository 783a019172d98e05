package cn.jpush.im.android.image;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.conversation.GroupInfoHolder;
import cn.jpush.im.android.db.UserCache;
import cn.jpush.im.api.BasicCallback;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;

// Shared guards and helpers of the SDK core
public final class CommonUtils {

    // Reported to a callback when a call is made before the SDK is ready
    public static final int ERROR_NOT_INITIALIZED = 1000;
    public static final String DESC_NOT_INITIALIZED = "SDK not initialized or no user logged in";

    // True when the SDK has a context and a logged-in user
    public static boolean isInitialized(String tag) {
        // Uid 0 means no user is logged in, even when a context is set.
        if (ApplicationHolder.context != null && UserSession.getUid() != 0) {
            return true;
        }
        Logger.warn(tag, DESC_NOT_INITIALIZED);
        return false;
    }

    // Same check; a failure is also reported to the callback
    public static boolean doInitCheck(String tag, BasicCallback callback) {
        if (isInitialized(tag)) {
            return true;
        }
        // A null callback is allowed here; only the log line is written then.
        invokeCallback(callback, ERROR_NOT_INITIALIZED, DESC_NOT_INITIALIZED);
        return false;
    }

    public static void invokeCallback(BasicCallback callback, int code, String desc) {
        // Null callbacks are skipped, so callers may pass none.
        if (callback != null) {
            callback.gotResult(code, desc);
        }
    }

    public static long getCurrentTime() {
        return System.currentTimeMillis();
    }

    // Display name of each user id (the id itself when the user is unknown locally)
    public static List<String> toDisplayNames(Collection<Long> uids) {
        List<String> names = new ArrayList<String>();
        for (Long uid : uids) {
            GroupInfoHolder user = UserCache.getInstance().getUser(uid);
            // Unknown users show as their numeric id, e.g. "10023"; no server fetch is made.
            names.add(user != null ? user.getDisplayName(true) : String.valueOf(uid));
        }
        return names;
    }

    // Oldest first: by create time, then by server message id
    public static class MessageComparator implements Comparator<Message> {
        @Override
        public int compare(Message a, Message b) {
            int c = Long.compare(a.getCreateTime(), b.getCreateTime());
            // Equal create times are broken by server id. This keeps the order stable for messages
            // sent in the same millisecond.
            return c != 0 ? c : Long.compare(serverId(a), serverId(b));
        }

        private static long serverId(Message m) {
            Long id = m.getServerMessageId();
            // A message without a server id (not yet sent) counts as 0, so it sorts before
            // same-time messages that have one.
            return id == null ? 0 : id;
        }
    }
}
