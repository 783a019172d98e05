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
        File file = new File(new File(ApplicationHolder.context.getFilesDir(), "media"),
                mediaId.replaceAll("[^A-Za-z0-9._-]", "_"));
        return file.exists() ? file.getAbsolutePath() : null;
    }
}
