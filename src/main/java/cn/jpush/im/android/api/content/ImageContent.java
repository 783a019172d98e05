/*
 * Image message content: the server media id from MediaContent plus width and height, and a
 * settable local thumbnail path. The private constructor fixes the type to image.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class ImageContent extends MediaContent {

    private int width;
    private int height;
    private String localThumbnailPath;

    private ImageContent() {
        contentType = ContentType.image;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public String getLocalThumbnailPath() {
        return localThumbnailPath;
    }

    public void setLocalThumbnailPath(String path) {
        this.localThumbnailPath = path;
    }
}
