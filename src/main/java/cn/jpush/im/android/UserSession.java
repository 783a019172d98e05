/*
 * Keeps the logged-in user's uid and name, plus status, notification flag and global no-disturb
 * value, in static volatile fields. login and clear are synchronized with each other, while
 * getters and setters touch one field without the lock. clear resets every field to 0 or null;
 * login sets only uid and name.
 */
package cn.jpush.im.android;

/** The logged-in user of the SDK. uid 0 means nobody is logged in. */
public final class UserSession {
    private static volatile long uid;
    private static volatile String userName;
    private static volatile int status;
    private static volatile int notificationFlag;
    private static volatile int globalNoDisturb;

    public static synchronized void login(long id, String name) {
        uid = id;
        userName = name;
    }

    public static synchronized void clear() {
        uid = 0;
        userName = null;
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

    public static void setStatus(int value) {
        status = value;
    }

    public static int getNotificationFlag() {
        return notificationFlag;
    }

    public static int getGlobalNoDisturb() {
        return globalNoDisturb;
    }

    public static void setGlobalNoDisturb(int value) {
        globalNoDisturb = value;
    }
}
