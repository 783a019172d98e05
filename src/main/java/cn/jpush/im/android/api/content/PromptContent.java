package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

/** A line of text the SDK shows in place of a message (e.g. a retracted one). */
public class PromptContent extends MessageContent {

    /**
     * Gson matches the constant name against the JSON string.
     */
    public enum PromptType {
        message_retract
    }

    private String promptText;
    private PromptType promptType;

    private PromptContent() {
        contentType = ContentType.prompt;
    }

    /**
     * Chains to this() so that contentType is set for prompts built in code as well.
     */
    public PromptContent(String promptText, PromptType promptType) {
        this();
        this.promptText = promptText;
        this.promptType = promptType;
    }

    public String getPromptText() {
        return promptText;
    }

    public PromptType getPromptType() {
        return promptType;
    }
}
