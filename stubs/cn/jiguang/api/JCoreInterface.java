// Stand-in for the push core the SDK runs on (not part of the SDK): it only holds
// the app key and uid of the registered app and user, set by the example or a test.
package cn.jiguang.api;

public final class JCoreInterface {
    private static volatile String appKey;
    private static volatile long uid;

    public static void register(String key, long id) {
        appKey = key;
        uid = id;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static long getUid() {
        return uid;
    }
}
