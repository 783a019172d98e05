/*
 * Kinds of conversation target: one user, a group, or a chat room.
 */
package cn.jpush.im.android.api.enums;

public enum ConversationType {
    single, group, chatroom
}
