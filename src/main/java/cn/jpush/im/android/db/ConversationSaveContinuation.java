/*
 * Finishes the asynchronous save started by createConversation. It receives whether the
 * conversation row already exists and then writes the prepared ContentValues. An existing row is
 * updated by conversation id; otherwise a new row is inserted.
 */
package cn.jpush.im.android.db;

import android.content.ContentValues;

import cn.jpush.im.android.conversation.InternalConversation;
import bolts.Continuation;
import bolts.Task;

// Updates the stored conversation row when it already exists, otherwise inserts it
final class ConversationSaveContinuation implements Continuation<Boolean, Task<Boolean>> {
    private static final String[] strings;
    /**
     * Column values built by toValues before the existence check started; the same set is used for
     * either the update or the insert.
     */
    final ContentValues values;
    /**
     * Supplies the id that selects the row to update. The id is read when the continuation runs,
     * not when it is built.
     */
    final InternalConversation conversation;

    static {
        String[] encoded = new String[]{"", ""};
        String[] decoded = new String[encoded.length];
        for (int i = 0; i < encoded.length; i++) {
            decoded[i] = decode(encoded[i]);
        }
        strings = decoded;
    }

    // XOR-decodes an obfuscated literal with a rolling five-value key
    private static String decode(String value) {
        char[] chars = value.toCharArray();
        int length = chars.length;
        int index = 0;
        while (index < length) {
            int key;
            // The key cycles by position modulo 5, so position 3 uses 124 and position 8 uses it
            // again.
            switch (index % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 57;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 124;
                    break;
                default:
                    key = 116;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    ConversationSaveContinuation(ContentValues contentValues, InternalConversation conversation) {
        this.values = contentValues;
        this.conversation = conversation;
    }

    @Override
    public final Task<Boolean> then(Task<Boolean> task) throws Exception {
        if (task.getResult().booleanValue()) {
            return DbExecutor.updateAsync(strings[1], this.values, strings[0], new String[]{this.conversation.getId()});
        }
        return DbExecutor.insertAsync(strings[1], this.values).continueWith(new Continuation<Long, Boolean>() {
            @Override
            public final Boolean then(Task<Long> task2) throws Exception {
                return task2.getResult() > 0;
            }
        });
    }
}
