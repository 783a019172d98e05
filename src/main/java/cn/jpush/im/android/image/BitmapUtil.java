/*
 * Decodes image files at a reduced size and writes bitmaps as PNG files into subfolders of the
 * app's private files directory. decodeSampledFile reads only the image bounds first, asks
 * calculateInSampleSize for a power-of-two or multiple-of-eight divisor based on screen density,
 * and then decodes the real bitmap. saveBitmap, saveThumbnail and saveBitmapToPictures all funnel
 * into saveBitmapToDir, which differs only by the subfolder string. saveDownsampledFile chains the
 * decode and the save, then frees the bitmap.
 */
package cn.jpush.im.android.image;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.DisplayMetrics;

import cn.jpush.im.android.ApplicationHolder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BitmapUtil {
    static {
        String[] decoded = new String[9];
        for (int index = 0; index < decoded.length; index++) {
            decoded[index] = decode("");
        }
        strings = decoded;
        cacheDir = ApplicationHolder.context.getFilesDir() + decode("");
        displayMetrics = ApplicationHolder.context.getApplicationContext().getResources().getDisplayMetrics();
        lock = new Object();
    }

    public static DisplayMetrics displayMetrics;

    private static final String cacheDir;
    private static final Object lock;
    private static final String[] strings;

    // Reverses the XOR obfuscation applied to string literals.
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 48;
                    break;
                case 1:
                    key = 24;
                    break;
                case 2:
                    key = 55;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 54;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    /**
     * Worked example: with density 2 and maxDp 150, the limit becomes 300 px and 90000 px². A
     * 4000x3000 image gives a pixel-based divisor of ceil(sqrt(12000000/90000)) = 12 and an
     * edge-based divisor of min(13, 10) = 10. Since 10 < 12, 12 is used and rounded up to a
     * multiple of eight, giving 16.
     */
    public static int calculateInSampleSize(BitmapFactory.Options options, int maxDp) {
        float scale = displayMetrics.density;
        Logger.debug(strings[6], strings[8] + scale + strings[7] + maxDp);
        // Compound assignment truncates the scaled float back to int, so fractional densities lose
        // their remainder.
        maxDp *= scale;

        int maxSize = (int) Math.pow(maxDp, 2);
        double width = options.outWidth;
        double height = options.outHeight;
        int desiredPixelSize = maxSize == -1 ? 1 : (int) Math.ceil(Math.sqrt(width * height
                / maxSize));
        int desiredSize = maxDp == -1 ? 128 : (int) Math.min(Math.floor(width / maxDp), Math
                .floor(height / maxDp));

        int initialSize;
        if (desiredSize < desiredPixelSize) {
            initialSize = desiredPixelSize;
        } else if (maxSize == -1 && maxDp == -1) {
            initialSize = 1;
        } else {
            initialSize = (maxDp == -1) ? desiredPixelSize : desiredSize;
        }

        int roundedSize;
        // Small divisors are rounded up to the next power of two (for example 3 becomes 4). Larger
        // ones are rounded up to a multiple of eight.
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        Logger.debug(strings[6], strings[5] + options.outWidth + strings[4] + options.outHeight);
        Logger.debug(strings[6], strings[3] + roundedSize);
        return roundedSize;
    }

    /**
     * The caller's options object is changed: it is left with inJustDecodeBounds set and the
     * measured size filled in. The real decode uses a fresh options object, so no other caller
     * settings carry over.
     */
    public static synchronized Bitmap decodeSampledFile(String filePath, BitmapFactory.Options options, int maxDp) {
        if (options == null) {
            options = new BitmapFactory.Options();
        }
        options.inJustDecodeBounds = true;
        // Bounds-only pass: fills outWidth and outHeight without allocating pixel memory.
        BitmapFactory.decodeFile(filePath, options);
        // Calculate inSampleSize

        // Decode bitmap with inSampleSize set
        BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        decodeOptions.inSampleSize = calculateInSampleSize(options, maxDp);
        decodeOptions.outWidth = options.outWidth;
        decodeOptions.outHeight = options.outHeight;
        decodeOptions.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(filePath, decodeOptions);
    }

    public static synchronized String saveBitmap(Bitmap bitmap, String fileName) {
        return saveBitmapToDir(bitmap, strings[0], fileName);
    }

    /**
     * Returns the absolute path written, or null when the bitmap is null or any file step throws.
     */
    private static synchronized String saveBitmapToDir(Bitmap bitmap, String dir, String fileName) {
        if (bitmap == null) {
            return null;
        }
        String result = null;
        FileOutputStream fos = null;
        File picture;
        try {
            File pictureDir = new File(cacheDir + dir);
            if (!pictureDir.exists()) {
                pictureDir.mkdirs();
            }
            // No separator is inserted between the folder path and fileName, so the name is
            // appended directly to the folder string.
            picture = new File(pictureDir.getAbsoluteFile() + fileName);
            picture.createNewFile();
            fos = new FileOutputStream(picture);
            // PNG is lossless, so Android ignores the quality value of 80 for this format.
            bitmap.compress(Bitmap.CompressFormat.PNG, 80, fos);
            fos.flush();
            result = picture.getAbsolutePath();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return result;
    }

    /**
     * Uses a fixed 150 dp limit. The decoded bitmap is recycled once written, so only the saved
     * path is returned. Null means decoding or saving failed.
     */
    public static String saveDownsampledFile(String sourcePath, BitmapFactory.Options options, String newFile) {
        Bitmap bitmap = decodeSampledFile(sourcePath, options, 150);
        if (bitmap != null) {
            String path = saveBitmapToPictures(bitmap, newFile);
            bitmap.recycle();
            return path;
        } else {
            return null;
        }
    }

    public static synchronized String saveThumbnail(Bitmap bitmap, String fileName) {
        return saveBitmapToDir(bitmap, strings[2], fileName);
    }

    private static synchronized String saveBitmapToPictures(Bitmap bitmap,
                                                            String fileName) {
        return saveBitmapToDir(bitmap, strings[1], fileName);
    }
}
