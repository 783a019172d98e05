/*
 * Removes a deleted conversation from ConversationManager. If the removed object had a key, its
 * message table is dropped. Its notification is then cancelled.
 */
package cn.jpush.im.android.image;

import cn.jpush.im.android.api.enums.ConversationType;
import cn.jpush.im.android.common.MessageNotifier;
import cn.jpush.im.android.conversation.InternalConversation;
import cn.jpush.im.android.db.ConversationManager;
import cn.jpush.im.android.db.DbExecutor;
import cn.jpush.im.android.db.table.TableSql;

// What remains of a deleted conversation: the object in memory, its message table, its notification
public final class ConversationCleanup {
    public static void cleanUp(ConversationType type, String targetId, String targetAppKey) {
        InternalConversation conversation = ConversationManager.getInstance().remove(type, targetId, targetAppKey);
        // The table is named after the conversation key, so without one there is no table name to
        // drop.
        if (conversation != null && conversation.getKey() != null) {
            DbExecutor.execSQL(TableSql.dropTableSql(conversation.getKey()));
        }
        // Runs even when no conversation was loaded.
        MessageNotifier.getInstance().cancelNotification(targetId, targetAppKey);
    }
}
