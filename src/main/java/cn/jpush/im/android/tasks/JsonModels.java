package cn.jpush.im.android.tasks;

/** JSON shapes carried inside server payloads (read with Gson; keys are the field names). */
public final class JsonModels {

    /** A contact's note: memo_name is the note name, memo_others the note text. */
    public static class ContactInfoEntity {
        public String memo_name;
        public String memo_others;
    }

    /** Description of a group-info update: which kind of value changed and its new value. */
    public static class UpdateEntity {
        /**
         * type holds a Type value (1 or 2), and result holds the new value as text.
         */
        public int type;
        public String result;

        public enum Type {
            group_type_changed(1), group_max_member_count_changed(2);

            private final int value;

            Type(int value) {
                this.value = value;
            }

            public int getValue() {
                return value;
            }

            /** null for a value with no constant. */
            public static Type getTypeFromValue(int value) {
                // A linear search: 2 gives group_max_member_count_changed, and 0 gives null.
                for (Type t : values()) {
                    if (t.value == value) {
                        return t;
                    }
                }
                return null;
            }
        }
    }
}
