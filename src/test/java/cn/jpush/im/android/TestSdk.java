package cn.jpush.im.android;

import org.robolectric.RuntimeEnvironment;

import cn.jiguang.api.JCoreInterface;

// Does the host's part for a test: context, push-core registration, logged-in user
public final class TestSdk {
    public static final String APP_KEY = "testappkey";
    public static final long UID = 1001L;
    public static final String USER = "me";

    private TestSdk() {
    }

    /**
     * Call at the start of each test. It sets the shared context and logs in UID as USER,
     * replacing any earlier session.
     */
    public static void login() {
        ApplicationHolder.context = RuntimeEnvironment.getApplication();
        JCoreInterface.register(APP_KEY, UID);
        UserSession.login(UID, USER);
    }
}
