package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.image.JsonUtils;

import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

/** Body of a message: its kind plus the extras the app attaches (string, number or boolean values). */
public abstract class MessageContent {

    /**
     * transient keeps the kind out of the JSON, and Gson skips it when parsing. Constructors and
     * fromJson therefore set it.
     */
    protected transient ContentType contentType;
    /**
     * Values parsed into a Map of Object by Gson come back as Double for numbers, so 3 reads back
     * as 3.0.
     */
    protected Map<String, Object> extras;

    /**
     * Builds the content of a received message body: text, image, voice, prompt and
     * event-notification bodies; null for a kind without a class here (the message keeps the JSON).
     */
    public static MessageContent fromJson(JsonElement body, ContentType type) {
        Class<? extends MessageContent> cls;
        switch (type) {
            case text:
                cls = TextContent.class;
                break;
            case image:
                cls = ImageContent.class;
                break;
            case voice:
                cls = VoiceContent.class;
                break;
            case prompt:
                cls = PromptContent.class;
                break;
            case eventNotification:
                cls = EventNotificationContent.class;
                break;
            default:
                return null;
        }
        // The element is turned back into a string for the parser. A null parse result is returned
        // as it is.
        MessageContent content = JsonUtils.fromJson(body.toString(), cls);
        if (content != null) {
            // This overwrites what the constructor set, so the given type wins.
            content.contentType = type;
        }
        return content;
    }

    public ContentType getContentType() {
        return contentType;
    }

    public Map<String, Object> getExtras() {
        return extras;
    }

    public void setExtras(Map<String, String> map) {
        // Copies into a new map, so later changes to the caller's map do not reach the content.
        // null drops all extras.
        extras = map == null ? null : new HashMap<String, Object>(map);
    }

    public void setStringExtra(String key, String value) {
        putExtra(key, value);
    }

    public void setNumberExtra(String key, Number value) {
        putExtra(key, value);
    }

    public void setBooleanExtra(String key, Boolean value) {
        putExtra(key, value);
    }

    /**
     * The map is created on the first put. Putting an existing key replaces its value, whatever
     * the old value's type.
     */
    private void putExtra(String key, Object value) {
        if (extras == null) {
            extras = new HashMap<String, Object>();
        }
        extras.put(key, value);
    }
}
