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

    @Test
    public void sequenceIsEvenAndStepsByTwo() {
        long first = PrefsHelper.nextSequence();
        assertEquals(0, first % 2);
        for (int i = 1; i <= 3; i++) {
            assertEquals(first + 2L * i, PrefsHelper.nextSequence());
        }
    }

    @Test
    public void storedValueCarriesAcrossInitAndWrapsBelow32769() throws Exception {
        long first = PrefsHelper.nextSequence();
        String key = prefs(false).getAll().keySet().iterator().next();
        assertEquals(first, prefs(false).getLong(key, -1));
        prefs(true);
        PrefsHelper.init(RuntimeEnvironment.getApplication());
        assertEquals(first + 2, PrefsHelper.nextSequence());

        prefs(false).edit().putLong(key, 32764).commit();
        assertEquals(32766, PrefsHelper.nextSequence());
        assertEquals(32768, PrefsHelper.nextSequence()); // 32766 % 32767 + 2
        assertEquals(3, PrefsHelper.nextSequence());     // 32768 % 32767 + 2
        assertEquals(3, prefs(false).getLong(key, -1));
    }
}
