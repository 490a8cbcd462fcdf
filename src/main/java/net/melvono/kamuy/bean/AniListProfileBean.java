package net.melvono.kamuy.bean;

import java.util.List;

/**
 * An AniList user's profile and list statistics. avatarPath is the local file the avatar was
 * cached in; the counts are the entries per list status.
 */
public class AniListProfileBean {

    public String name;
    public String about;
    public String avatarPath;
    public int minutesWatched;
    public int chaptersRead;

    public int watchingCount;
    public int completedCount;
    public int onHoldCount;
    public int droppedCount;
    public int planningCount;
    public Integer meanScore;

    public int readingCount;
    public int completedMangaCount;
    public int onHoldMangaCount;
    public int droppedMangaCount;
    public int planningMangaCount;
    public Integer mangaMeanScore;

    public List<FavouredGenreBean> favouredGenres;

    public AniListProfileBean() {
    }
}
