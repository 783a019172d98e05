package cn.jpush.im.android;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FirstCommitClassesTest {
    private static final String[] CLASSES = {
            "common.MessageNotifier", "conversation.GroupConversation", "conversation.GroupEventContent",
            "db.ConversationDao", "db.ConversationSaveContinuation", "db.CountPositiveContinuation", "db.GroupDao",
            "db.UserCache", "db.UserTable", "helpers.sync.ContactListSyncHandler",
            "helpers.sync.GroupApprovalSyncHandler", "helpers.sync.GroupEventHandler",
            "helpers.sync.GroupEventSyncHandler", "helpers.sync.HandlerFactory", "image.BitmapUtil",
            "image.MessageBuilder", "image.PrefsHelper"};

    // Loading runs each string-table initialiser, blank tables included
    @Test
    public void everyFirstCommitClassLoads() throws Exception {
        TestSdk.login();
        for (String name : CLASSES) {
            assertNotNull(Class.forName("cn.jpush.im.android." + name, true, getClass().getClassLoader()));
        }
    }
}
