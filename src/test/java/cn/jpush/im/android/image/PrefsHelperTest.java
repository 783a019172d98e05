package cn.jpush.im.android.image;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsHelperTest {

    @Test
    public void sequenceIsEvenAndStepsByTwo() {
        PrefsHelper.init(RuntimeEnvironment.getApplication());
        long first = PrefsHelper.nextSequence();
        assertEquals(0, first % 2);
        for (int i = 1; i <= 3; i++) {
            assertEquals(first + 2L * i, PrefsHelper.nextSequence());
        }
    }
}
