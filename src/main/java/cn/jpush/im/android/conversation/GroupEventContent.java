/*
 * Builds the event-notification content that group events carry. createEvent is the factory: it
 * rejects empty id or name lists, turns the affected user ids into display names, and records
 * whether the session user is among them. When a member set is available, it also collects display
 * names for up to 300 other members, leaving out the operator and the session user. The
 * constructors chain to the private six-argument one, which sets the content type to
 * eventNotification; the public constructors add the other-member names or an extra string.
 */
package cn.jpush.im.android.conversation;

import cn.jpush.im.android.UserSession;
import cn.jpush.im.android.api.content.EventNotificationContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.image.CommonUtils;
import cn.jpush.im.android.image.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 群组事件消息体.
 */
public class GroupEventContent extends EventNotificationContent {

    /**
     * Decoded once when the class loads; createEvent logs it when it rejects empty input.
     */
    private static final String LOG_MESSAGE = decode("");

    private static final String tag = GroupEventContent.class.getSimpleName();

    private GroupEventContent(long groupId,
                              long operator,
                              EventNotificationType eventNotificationType,
                              List<String> userNames,
                              List<String> userDisplayNames,
                              boolean isContainsMyself) {
        this.contentType = ContentType.eventNotification;
        this.groupID = groupId;
        this.operator = operator;
        this.eventNotificationType = eventNotificationType;
        this.userNames = userNames;
        this.userDisplayNames = userDisplayNames;
        this.isContainsMyself = isContainsMyself;
    }

    public GroupEventContent(long groupId,
                             long operator,
                             EventNotificationType eventNotificationType,
                             List<String> userNames,
                             List<String> userDisplayNames,
                             boolean isContainsMyself,
                             List<String> otherMemberDisplayNames) {
        this(groupId, operator, eventNotificationType, userNames, userDisplayNames, isContainsMyself);
        this.otherMemberDisplayNames = otherMemberDisplayNames;
    }

    /**
     * For events with no user lists: names, display names and other-member names stay null, and
     * only extra is carried.
     */
    public GroupEventContent(long groupId,
                             long operator,
                             EventNotificationType eventNotificationType,
                             boolean isContainsMyself,
                             String extra) {
        this(groupId, operator, eventNotificationType, null, null, isContainsMyself, null);
        this.extra = extra;
    }

    /**
     * Returns null instead of content when either list is empty; a null list throws
     * NullPointerException at isEmpty.
     */
    public static GroupEventContent createEvent(long groupId,
                                                long operator,
                                                EventNotificationType eventNotificationType,
                                                List<Long> userIdList,
                                                List<String> userNames,
                                                Set<Long> memberIds) {

        if (userIdList.isEmpty() || userNames.isEmpty()) {
            Logger.warn(tag, LOG_MESSAGE);
            return null;
        }

        Set<Long> allMemberIds = memberIds;
        // For member-added events, the new ids are merged into memberIds in place, so the caller's
        // set grows; members {1, 2} plus added [3] leave it as {1, 2, 3}. If no set is given, a
        // new one is built from the ids. Other event types use memberIds as passed, which may be
        // null.
        if (eventNotificationType == EventNotificationType.group_member_added) {
            if (memberIds == null) {
                allMemberIds = new HashSet<Long>(userIdList);
            } else {
                allMemberIds.addAll(userIdList);
            }
        }

        List<String> displayNames = CommonUtils.toDisplayNames(userIdList);
        // True when the session user's id is one of the affected ids.
        boolean isContainsMyself = userIdList.contains(UserSession.getUid());

        List<String> otherMemberDisplayNames = null;

        if (allMemberIds != null) {

            // 最多取前 300 个成员
            List<Long> otherMemberIds;
            // Sets have no order, so which 300 members are kept depends on the set's iteration
            // order. With 450 members, the array is cut to its first 300 entries.
            if (allMemberIds.size() > 300) {
                Long[] allMemberArray = new Long[allMemberIds.size()];
                allMemberIds.toArray(allMemberArray);
                otherMemberIds = new ArrayList<Long>(Arrays.asList(Arrays.copyOf(allMemberArray, 300)));
            } else {
                otherMemberIds = new ArrayList<Long>(allMemberIds);
            }

            // operator is a long, which cannot narrow to int, so it is boxed and remove(Object)
            // deletes the first matching id rather than an index. Removal happens after the cut,
            // so the list can end up with fewer than 300 entries.
            otherMemberIds.remove(operator);
            otherMemberIds.remove(UserSession.getUid());

            otherMemberDisplayNames = CommonUtils.toDisplayNames(otherMemberIds);
        }

        return new GroupEventContent(groupId,
                operator,
                eventNotificationType,
                userNames,
                displayNames,
                isContainsMyself,
                otherMemberDisplayNames);

    }

    public final void setCustom(String custom) {
        this.custom = custom;
    }

    @Override
    public List<String> getOtherMemberDisplayNames() {
        return otherMemberDisplayNames;
    }

    @Override
    public List<String> getUserDisplayNames() {
        return userDisplayNames;
    }

    // 按五位循环密钥逐字符异或, 还原混淆过的字符串常量
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 86;
                    break;
                case 1:
                    key = 121;
                    break;
                case 2:
                    key = 90;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 125;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }


}
