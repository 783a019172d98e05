package cn.jpush.im.android.api.enums;

/** Message content kinds; the names are the raw type strings of the message JSON. */
public enum ContentType {
    /**
     * Only text, image, voice, prompt and eventNotification get a content class in fromJson. The
     * other kinds yield null.
     */
    text, image, voice, file, video, location, custom, eventNotification, prompt, unknown
}
