/*
 * Holds a user's profile, relationship flags and avatar references as protected fields, which only
 * subclasses such as GroupInfoHolder write; this class only reads them. Gender is an enum whose
 * ordinal is its stored form. The avatar resolves to a local file through the thumbnail path first
 * and the avatar media id second.
 */
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.image.ImageUtils;

import java.io.File;
import java.util.Map;

/** A user as the app sees it; the SDK's own record is conversation.GroupInfoHolder. */
public abstract class UserInfo {

    /** Profile fields an update may carry; toString() is the column / map key. */
    public enum Field {
        nickname, birthday, signature, gender, region, address, extras
    }

    /** Stored as its ordinal. */
    public enum Gender {
        unknown, male, female;

        /**
         * Maps a stored ordinal back to a Gender. Null or any index outside 0..2 falls back to
         * unknown instead of throwing, e.g. 2 gives female and 5 gives unknown.
         */
        public static Gender get(Integer value) {
            if (value == null || value < 0 || value >= values().length) {
                return unknown;
            }
            return values()[value];
        }
    }

    protected long userId;
    protected String userName;
    protected String appKey;
    protected String nickname;
    protected String notename;
    protected String noteText;
    protected String signature;
    /**
     * Starts as unknown, so a record that nobody gave a gender reads as unknown rather than null.
     */
    protected Gender gender = Gender.unknown;
    protected String birthday;
    protected String region;
    protected String address;
    protected String avatar;
    protected String thumbnailPath;
    protected Map<String, String> extras;
    protected int mTime;
    protected int star;
    protected int blacklist;
    protected int noDisturb;
    protected boolean friend;

    public long getUserID() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }

    public String getAppKey() {
        return appKey;
    }

    public String getNickname() {
        return nickname;
    }

    public String getNotename() {
        return notename;
    }

    public String getNoteText() {
        return noteText;
    }

    public String getSignature() {
        return signature;
    }

    public Gender getGender() {
        return gender;
    }

    public String getBirthdayString() {
        return birthday;
    }

    public String getRegion() {
        return region;
    }

    public String getAddress() {
        return address;
    }

    /** Media id of the avatar. */
    public String getAvatar() {
        return avatar;
    }

    /** The local avatar file: the downloaded thumbnail, else the media file of the avatar id; null if none. */
    public File getAvatarFile() {
        // The thumbnail wins only while its file still exists on disk. Otherwise ImageUtils maps
        // the avatar media id to a local path, and a null path yields a null file.
        if (thumbnailPath != null && new File(thumbnailPath).exists()) {
            return new File(thumbnailPath);
        }
        String path = ImageUtils.toLocalPath(avatar);
        return path == null ? null : new File(path);
    }

    public Map<String, String> getExtras() {
        return extras;
    }

    public int getmTime() {
        return mTime;
    }

    public int getStar() {
        return star;
    }

    public int getBlacklist() {
        return blacklist;
    }

    public int getNoDisturb() {
        return noDisturb;
    }

    public boolean isFriend() {
        return friend;
    }
}
