package cn.jpush.im.android.api.content;

/** Content whose data is a media file on the server, fetched by its id. */
public abstract class MediaContent extends MessageContent {

    /**
     * Filled from the JSON key mediaId, the field name. It stays null when the body has no such
     * key.
     */
    protected String mediaId;

    public String getMediaID() {
        return mediaId;
    }
}
