/*
 * Voice message content: the server media id plus a local file path that stays null until
 * setLocalPath is called.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class VoiceContent extends MediaContent {

    private String localPath;

    private VoiceContent() {
        contentType = ContentType.voice;
    }

    public String getLocalPath() {
        return localPath;
    }

    public void setLocalPath(String path) {
        this.localPath = path;
    }
}
