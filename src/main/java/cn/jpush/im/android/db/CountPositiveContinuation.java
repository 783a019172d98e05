/*
 * Maps the Integer row count from the previous task to a Boolean that is true only for a count
 * above zero, and logs the outcome. createConversation chains it after CursorCountContinuation to
 * learn whether a conversation row exists.
 */
package cn.jpush.im.android.db;

import cn.jpush.im.android.image.Logger;
import bolts.Continuation;
import bolts.Task;

// Turns a row count into whether any row exists
final class CountPositiveContinuation implements Continuation<Integer, Boolean> {
    private static final String[] strings;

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
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 50;
                    break;
                case 2:
                    key = 80;
                    break;
                case 3:
                    key = 101;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        return new String(chars).intern();
    }

    @Override
    public final Boolean then(Task<Integer> task) throws Exception {
        // Example: a count of 3 gives true, while a count of 0 gives false and so does any
        // negative count.
        Logger.debug(strings[0], strings[1] + (task.getResult().intValue() > 0));
        return Boolean.valueOf(task.getResult().intValue() > 0);
    }
}
