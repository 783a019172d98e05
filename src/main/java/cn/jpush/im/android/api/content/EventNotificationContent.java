package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/** A group event shown as a message: who did what to which members. */
public class EventNotificationContent extends MessageContent {

    /**
     * Gson matches these constant names against the JSON strings, so renaming one stops that event
     * type from parsing.
     */
    public enum EventNotificationType {
        group_member_added, group_member_removed, group_member_exit, group_dissolved, group_info_updated,
        group_type_changed, group_max_member_count_changed, group_member_keep_silence,
        group_member_keep_silence_cancel, group_keeper_added, group_keeper_removed, group_owner_changed
    }

    /**
     * Only this field has its own JSON key. The other fields use their Java names as keys, so
     * renaming them changes the JSON format.
     */
    @SerializedName("group_id")
    protected long groupID;
    protected long operator;
    protected EventNotificationType eventNotificationType;
    protected List<String> userNames;
    protected List<String> userDisplayNames;
    protected boolean isContainsMyself;
    protected List<String> otherMemberDisplayNames;
    protected String extra;
    protected String custom;

    /**
     * contentType is transient, so it is set here and set again by fromJson after Gson builds the
     * object.
     */
    protected EventNotificationContent() {
        contentType = ContentType.eventNotification;
    }

    /** Uid of the user who caused the event (0 for the server). */
    public long getOperator() {
        return operator;
    }

    public EventNotificationType getEventNotificationType() {
        return eventNotificationType;
    }

    public List<String> getUserNames() {
        return userNames;
    }

    public List<String> getUserDisplayNames() {
        return userDisplayNames;
    }

    /** Display names of the other members (at most 300, without the operator and the own user). */
    public List<String> getOtherMemberDisplayNames() {
        return otherMemberDisplayNames;
    }

    public boolean isContainsMyself() {
        return isContainsMyself;
    }

    public String getExtra() {
        return extra;
    }
}
