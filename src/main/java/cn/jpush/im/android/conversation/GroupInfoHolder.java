/*
 * Extends the user record with setters, a text form of gender, an alias, a flag and a deleted
 * marker, so the SDK can fill it from rows and server data and merge fresher copies. Gender is
 * held twice, as the enum and as its ordinal text, and setGender and setGenderString keep the two
 * in step. updateFrom overwrites the profile from another record but keeps local relationship
 * state unless told to copy it.
 */
package cn.jpush.im.android.conversation;

import android.text.TextUtils;

import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.android.image.JsonUtils;

import com.google.gson.reflect.TypeToken;

import java.util.Map;

/** The SDK's own user record (despite its name it holds a user, not a group). */
public class GroupInfoHolder extends UserInfo {

    /**
     * Starts as empty text, which setGenderString would read as unknown, matching the enum's
     * default.
     */
    private String genderString = "";
    private String alias;
    private int userFlag;
    private boolean deleted;

    public void setUserID(long userId) {
        this.userId = userId;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public void setNotename(String notename) {
        this.notename = notename;
    }

    public void setNoteText(String noteText) {
        this.noteText = noteText;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    /**
     * Writes the same field as setBirthday.
     */
    public void setBirthdayString(String birthday) {
        this.birthday = birthday;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setThumbnailPath(String thumbnailPath) {
        this.thumbnailPath = thumbnailPath;
    }

    public void setmTime(int mTime) {
        this.mTime = mTime;
    }

    public void setStar(int star) {
        this.star = star;
    }

    public void setBlacklist(int blacklist) {
        this.blacklist = blacklist;
    }

    public void setNoDisturb(int noDisturb) {
        this.noDisturb = noDisturb;
    }

    public void setFriend(boolean friend) {
        this.friend = friend;
    }

    public void setUserExtras(Map<String, String> extras) {
        this.extras = extras;
    }

    /**
     * Returns null when there are no extras, rather than an empty JSON object.
     */
    public String getExtrasJson() {
        return extras == null ? null : JsonUtils.toJson(extras);
    }

    /**
     * Parses a JSON object of string pairs into extras; JsonUtils decides what null or malformed
     * text yields.
     */
    public void setExtrasJson(String json) {
        extras = JsonUtils.fromJson(json, new TypeToken<Map<String, String>>() {
        });
    }

    /** The gender as stored: its ordinal as text, "" when not known. Never null. */
    public String getGenderString() {
        return genderString;
    }

    /**
     * Null becomes empty text. Text that is not a number, including empty text, gives unknown, and
     * an out-of-range number also gives unknown through Gender.get. For example, "1" gives male,
     * while "7" gives unknown and genderString keeps "7".
     */
    public void setGenderString(String value) {
        genderString = value == null ? "" : value;
        try {
            gender = Gender.get(Integer.valueOf(genderString));
        } catch (NumberFormatException e) {
            gender = Gender.unknown;
        }
    }

    public void setGender(Gender gender) {
        this.gender = gender;
        // Keeps genderString equal to the ordinal, e.g. female gives "2". A null gender gives
        // empty text.
        genderString = gender == null ? "" : String.valueOf(gender.ordinal());
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setUserFlag(int userFlag) {
        this.userFlag = userFlag;
    }

    /** Note name if asked for and set, else nickname, else user name. */
    public String getDisplayName(boolean withNoteName) {
        if (withNoteName && !TextUtils.isEmpty(notename)) {
            return notename;
        }
        // An empty nickname, whether null or "", falls through to the user name.
        return TextUtils.isEmpty(nickname) ? userName : nickname;
    }

    /**
     * Copies the profile of a fresher record. The blacklist flag and the contact state
     * (friend flag, note name, note text) are copied only when asked; isDeleted marks the user deleted.
     */
    public void updateFrom(GroupInfoHolder other, boolean isDeleted, boolean isInBlackList, boolean isContact) {
        // Fields not handled here are left as they were: user id, thumbnail path, star,
        // no-disturb, alias and user flag.
        userName = other.userName;
        appKey = other.appKey;
        nickname = other.nickname;
        signature = other.signature;
        gender = other.gender;
        genderString = other.genderString;
        birthday = other.birthday;
        region = other.region;
        address = other.address;
        avatar = other.avatar;
        extras = other.extras;
        mTime = other.mTime;
        // This is set on every merge, so a later merge with false clears an earlier deleted mark.
        deleted = isDeleted;
        if (isInBlackList) {
            blacklist = other.blacklist;
        }
        if (isContact) {
            friend = other.friend;
            notename = other.notename;
            noteText = other.noteText;
        }
    }
}
