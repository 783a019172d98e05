/*
 * Wraps one private SharedPreferences file in static typed getters and setters and hands out a
 * stored sequence number. init must run before any other method, because they all use the prefs
 * field it sets, and later init calls keep the first file. Writes use apply, so later reads here
 * see the value at once while the disk write finishes in the background.
 */
package cn.jpush.im.android.image;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

public class PrefsHelper {

    private static final String[] strings = decode(new String[]{"", ""});

    /**
     * Null until init runs; set only once.
     */
    private static SharedPreferences prefs;

    // The string table is stored XOR-masked and unmasked once when the class loads
    private static String[] decode(String[] encoded) {
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                switch (pos % 5) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 31;
                        break;
                    case 2:
                        mask = 75;
                        break;
                    case 3:
                        mask = 8;
                        break;
                    default:
                        mask = 121;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            encoded[index] = new String(chars).intern();
        }
        return encoded;
    }

    public static void init(Context context) {
        if (prefs == null) {
            prefs = context.getSharedPreferences(strings[1], Context.MODE_PRIVATE);
        }
    }

    protected static void putInt(String key, int value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(key, value);
        editor.apply();
    }

    protected static void putLong(String key, long value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(key, value);
        editor.apply();
    }

    protected static void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        editor.apply();
    }

    protected static void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(key, value);
        editor.apply();
    }

    protected static int getInt(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    protected static long getLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }

    /**
     * The primitive from SharedPreferences is boxed on return, so callers get a Boolean that is
     * never null.
     */
    protected static Boolean getBoolean(String key, boolean defaultValue) {
        return prefs.getBoolean(key, defaultValue);
    }

    protected static String getString(String key, String defaultValue) {
        return prefs.getString(key, defaultValue);
    }

    /**
     * Synchronized so that two callers of this method cannot interleave the read and the write.
     * Each call stores and returns (stored % 32766) + 2. For example, a stored 100 gives 102, and
     * a stored 32766 wraps to 2. Because both the modulus and the step are even, an even start
     * stays even as long as only this method writes the key, keeping results in 2..32766.
     */
    public static synchronized long nextSequence() {
        String sequenceKey = strings[0];
        // nextInt(32767) already gives 0..32766. This start value is used only when nothing is
        // stored yet, and it is made even. For example, 32765 becomes 32766, and a first call
        // starting from 40 returns 42.
        long initialSeq = Math.abs(new Random().nextInt(32767));
        if (initialSeq % 2 != 0) {
            initialSeq++;
        }
        long seq = getLong(sequenceKey, initialSeq);
        seq = seq % 32766;
        seq += 2;
        putLong(sequenceKey, seq);
        return seq;
    }

}
