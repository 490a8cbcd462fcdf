package net.melvono.kamuy.bean;

/**
 * A Kitsu user's profile. avatarPath is the local file the avatar was cached in.
 */
public class KitsuProfileBean {

    public String name;
    public String description;
    public String gender;
    public String website;
    public String joinedDate;
    public Integer watchedMinutes;
    public String avatarPath;

    public KitsuProfileBean() {
    }
}
