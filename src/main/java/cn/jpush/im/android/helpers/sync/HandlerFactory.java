/*
 * Chooses the sync handler for a batch from its event type and an id. The checks run in a fixed
 * order, each matching on its type or on the handler's own test of the id, so an id accepted early
 * wins over a later type. GroupEventHandler is the fallback.
 */
package cn.jpush.im.android.helpers.sync;

import cn.jpush.im.android.image.Logger;

public class HandlerFactory {
    /**
     * Two fragments used only in the debug line of create.
     */
    private static final String[] STRINGS = {
            decode(""),
            decode("")
    };
    private static final String TAG = HandlerFactory.class.getSimpleName();

    // XOR-decodes one entry of the obfuscated string table
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 125;
                    break;
                case 1:
                    key = 72;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 127;
                    break;
                default:
                    key = 8;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * @param eventType type of the synced event
     * @param id        checked by the handlers when the type alone does not pick one
     */
    public static BaseEventHandler create(int eventType, int id) {
        Logger.debug(TAG, new StringBuilder(STRINGS[1]).append(eventType).append(STRINGS[0]).append(id).toString());

        // Type 3 is tested before any id check, so no id can redirect it.
        if (3 == eventType) return new GroupEventSyncHandler();

        // For type 7, an id that passes the approval test still returns GroupApprovalSyncHandler.
        if (6 == eventType ||
                GroupApprovalSyncHandler.isApprovalType(id)) {
            return new GroupApprovalSyncHandler();
        }

        if (7 == eventType ||
                ContactListSyncHandler.isContactAction(id)) {
            return new ContactListSyncHandler();
        }

        if (8 == eventType ||
                GroupEventHandler.isGroupEventType(id)) {
            return new GroupEventHandler();
        }

        if (9 == eventType ||
                GroupKeeperHandler.isKeeperType(id)) {
            // The keeper handler learns whether the type, rather than the id test, selected it.
            return new GroupKeeperHandler(9 == eventType);
        }

        // An unmatched type and id get the same class as type 8.
        return new GroupEventHandler();

    }
}
