package cn.jpush.im.android.image;

import static org.junit.Assert.assertEquals;

import android.content.SharedPreferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    // PrefsHelper keeps the first app's preferences in a static: start each test from this app's
    private static SharedPreferences prefs(boolean reset) throws Exception {
        Field f = PrefsHelper.class.getDeclaredField("prefs");
        f.setAccessible(true);
        if (reset) {
            f.set(null, null);
        }
        return (SharedPreferences) f.get(null);
    }

    @Before
    public void setUp() throws Exception {
        prefs(true);
        PrefsHelper.init(RuntimeEnvironment.getApplication());
    }

    // The sequence's key, from PrefsHelper's own table
    private static String key() throws Exception {
        Field f = PrefsHelper.class.getDeclaredField("strings");
        f.setAccessible(true);
        return ((String[]) f.get(null))[0];
    }

    // Each test stores a known value first: the random first value would make the result vary
    @Test
    public void sequenceIsEvenAndStepsByTwo() throws Exception {
        prefs(false).edit().putLong(key(), 100).commit();
        for (int i = 1; i <= 3; i++) {
            assertEquals(100 + 2L * i, PrefsHelper.nextSequence());
        }
    }

    @Test
    public void storedValueCarriesAcrossInitAndWrapsBelow32767() throws Exception {
        String key = key();
        prefs(false).edit().putLong(key, 500).commit();
        assertEquals(502, PrefsHelper.nextSequence());
        assertEquals(502, prefs(false).getLong(key, -1));
        prefs(true);
        PrefsHelper.init(RuntimeEnvironment.getApplication());
        assertEquals(504, PrefsHelper.nextSequence());

        prefs(false).edit().putLong(key, 32764).commit();
        assertEquals(32766, PrefsHelper.nextSequence());
        assertEquals(2, PrefsHelper.nextSequence()); // 32766 % 32766 + 2: still even
        assertEquals(2, prefs(false).getLong(key, -1));
    }
}
