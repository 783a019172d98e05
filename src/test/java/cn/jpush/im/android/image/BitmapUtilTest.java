package cn.jpush.im.android.image;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import cn.jpush.im.android.ApplicationHolder;
import cn.jpush.im.android.TestSdk;

@RunWith(RobolectricTestRunner.class)
public class BitmapUtilTest {

    private float density;

    @Before
    public void setUp() {
        TestSdk.login(); // BitmapUtil reads the context when it loads
        density = BitmapUtil.displayMetrics.density;
        BitmapUtil.displayMetrics.density = 1f;
    }

    @After
    public void tearDown() {
        BitmapUtil.displayMetrics.density = density;
    }

    private static int sampleSize(int width, int height) {
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.outWidth = width;
        o.outHeight = height;
        return BitmapUtil.calculateInSampleSize(o, 150);
    }

    @Test
    public void savesDownsampledPng() throws Exception {
        File src = new File(ApplicationHolder.context.getCacheDir(), "big.png");
        try (FileOutputStream out = new FileOutputStream(src)) {
            Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        String path = BitmapUtil.saveDownsampledFile(src.getPath(), null, "small.png");
        assertNotNull(path);
        byte[] head = Arrays.copyOf(Files.readAllBytes(new File(path).toPath()), 4);
        assertArrayEquals(new byte[]{(byte) 0x89, 'P', 'N', 'G'}, head);
        BitmapFactory.Options o = new BitmapFactory.Options();
        o.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, o);
        assertEquals(150, o.outWidth); // 600x400 over 150 dp: sample size 4
        assertEquals(100, o.outHeight);
    }

    @Test
    public void sampleSizeRoundsUpToPowerOfTwoThenToMultipleOfEight() {
        assertEquals(1, sampleSize(100, 100));
        assertEquals(1, sampleSize(150, 150));
        assertEquals(4, sampleSize(450, 450));   // 3 -> 4
        assertEquals(8, sampleSize(1200, 1200)); // 8 stays
        assertEquals(16, sampleSize(1350, 1350)); // 9 -> 16
        assertEquals(16, sampleSize(2400, 2400)); // 16 stays
        assertEquals(8, sampleSize(3000, 160));  // by pixel count: ceil(sqrt(3000*160/150^2)) = 5 -> 8
    }

    @Test
    public void sampleSizeScalesTheLimitByDensity() {
        BitmapUtil.displayMetrics.density = 2f;
        assertEquals(2, sampleSize(450, 450)); // limit 300 px: 1.5 -> 2
        assertEquals(1, sampleSize(300, 300));
    }

    @Test
    public void nullBitmapsSaveNothing() {
        assertNull(BitmapUtil.saveBitmap(null, "a.png"));
    }
}
