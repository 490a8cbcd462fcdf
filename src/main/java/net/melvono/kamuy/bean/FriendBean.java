package net.melvono.kamuy.bean;

/**
 * One friend of a MyAnimeList profile, as the friends page shows it.
 */
public class FriendBean {

    public String userName;
    public String displayName;
    public String status;
    public String bio;

    public FriendBean(String userName, String displayName, String status, String bio) {
        this.userName = userName;
        this.displayName = displayName;
        this.status = status;
        this.bio = bio;
    }
}
