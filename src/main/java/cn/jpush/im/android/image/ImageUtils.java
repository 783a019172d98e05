package cn.jpush.im.android.image;

import cn.jpush.im.android.ApplicationHolder;

import java.io.File;

public final class ImageUtils {

    // Where the media file of this id is kept (files/media/<id with unsafe chars as '_'>); null when
    // there is no id or the file has not been downloaded
    public static String toLocalPath(String mediaId) {
        if (SqlUtil.isEmpty(mediaId)) {
            return null;
        }
        File file = mediaFile(mediaId);
        // null also before the download finishes, so callers should not take null as "no media".
        return file.exists() ? file.getAbsolutePath() : null;
    }

    // The file the media of this id is downloaded to
    public static File mediaFile(String mediaId) {
        // Every char outside letters, digits and . _ - becomes _, so the id can't reach outside
        // files/media: "a/b:c" is stored as "a_b_c".
        return new File(new File(ApplicationHolder.context.getFilesDir(), "media"),
                mediaId.replaceAll("[^A-Za-z0-9._-]", "_"));
    }
}
