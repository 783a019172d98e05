/*
 * Text message content holding just its string; the private constructor sets the type to text.
 */
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class TextContent extends MessageContent {

    private String text;

    private TextContent() {
        contentType = ContentType.text;
    }

    public String getText() {
        return text;
    }
}
