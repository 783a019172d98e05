package cn.jpush.im.android;

import android.text.TextUtils;

import cn.jiguang.api.JCoreInterface;

/** The logged-in user of the SDK. uid 0 means nobody is logged in. */
public final class UserSession {
    private static volatile long uid;
    private static volatile String userName;
    private static volatile String appKey;
    private static volatile int status;
    private static volatile int notificationFlag;
    private static volatile int globalNoDisturb;

    private UserSession() {
    }

    public static synchronized void login(long id, String name, String key) {
        uid = id;
        userName = name;
        appKey = key;
    }

    public static synchronized void clear() {
        uid = 0;
        userName = null;
        appKey = null;
        status = 0;
        notificationFlag = 0;
        globalNoDisturb = 0;
    }

    public static long getUid() {
        return uid;
    }

    public static String getUserName() {
        return userName;
    }

    /** The own user's app key; the registered app's key when the login named none. */
    public static String getAppKey() {
        return TextUtils.isEmpty(appKey) ? JCoreInterface.getAppKey() : appKey;
    }

    public static int getStatus() {
        return status;
    }

    public static void setStatus(int value) {
        status = value;
    }

    public static int getNotificationFlag() {
        return notificationFlag;
    }

    public static void setNotificationFlag(int value) {
        notificationFlag = value;
    }

    public static int getGlobalNoDisturb() {
        return globalNoDisturb;
    }

    public static void setGlobalNoDisturb(int value) {
        globalNoDisturb = value;
    }
}
