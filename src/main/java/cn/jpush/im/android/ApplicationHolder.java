package cn.jpush.im.android;

import android.content.Context;

import cn.jpush.im.android.db.ConversationManager;

/** Global application state of the SDK. Set {@link #context} before any other SDK class loads. */
public final class ApplicationHolder {
    /**
     * Unlike the fields below, this one is not volatile. It relies on being set before SDK threads
     * start.
     */
    public static Context context;
    /** When true, received messages show no notification. */
    public static volatile boolean skipNotification;
    /** Key of the conversation the UI shows: targetId + appKey (single) or targetId (group). */
    public static volatile String currentConversationKey;
    /** Base address of the IM server, e.g. "http://127.0.0.1:8080". */
    public static volatile String serverUrl;

    /** A stored no-disturb flag changed: loaded conversations take the current user records. */
    public static void refreshNoDisturb() {
        // This runs on the caller's thread.
        ConversationManager.getInstance().refreshUserTargets();
    }
}
