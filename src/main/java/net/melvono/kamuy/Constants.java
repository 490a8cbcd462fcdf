package net.melvono.kamuy;

public class Constants {

    /**
     * The sites a user can sign in to. The code is what the database, the preferences
     * (SETTINGS_DEFAULT_SOURCE, setting_db_default) and the PARAM_SOURCE arguments hold.
     */
    public enum Source {
        MY_ANIME_LIST("MAL", Type.ANIME, Type.MANGA, true, true, true),
        KITSU("KITSU", Type.ANIME, Type.MANGA, true, true, true),
        ANILIST("AL", Type.ANIME, Type.MANGA, true, true, true),
        ANIME_PLANET("AP", Type.ANIME, Type.MANGA, true, true, true),
        // LiveChart and MyDramaList keep no manga list, so their manga type is null.
        LIVECHART("LC", Type.ANIME, null, true, true, false),
        MY_DRAMA_LIST("MDL", Type.ANIME, null, true, true, true);

        public final String code;
        /**
         * The library types this source keeps; null where it keeps none of that type.
         */
        public final Type supportsAnime;
        public final Type supportsManga;
        /**
         * The library screens offer a search for this source.
         */
        public final boolean searchable;
        /**
         * A library entry opens its detail screen on a tap.
         */
        public final boolean detailEnabled;
        /**
         * A library entry opens the edit sheet on a long press.
         */
        public final boolean editEnabled;

        Source(String code, Type supportsAnime, Type supportsManga, boolean searchable, boolean detailEnabled, boolean editEnabled) {
            this.code = code;
            this.supportsAnime = supportsAnime;
            this.supportsManga = supportsManga;
            this.searchable = searchable;
            this.detailEnabled = detailEnabled;
            this.editEnabled = editEnabled;
        }

        /**
         * Returns null for a null or unknown code, which callers read as "no source signed in".
         */
        public static Source getSourceFromCode(String code) {
            if (code != null) {
                for (Source source : values()) {
                    if (source.code.equals(code)) {
                        return source;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Anime or manga. The int code is stored in preferences (SETTINGS_DEFAULT_TYPE, whose -1
     * default means none), bundles, parcels and the type columns of the database.
     */
    public enum Type {
        ANIME(0),
        MANGA(1);

        public final int code;

        Type(int code) {
            this.code = code;
        }

        /**
         * Returns null for a code that is no type, such as the -1 default.
         */
        public static Type getTypeFromCode(int code) {
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * A list entry's status. The adapters pick the status icon by position, so the order of the
     * constants is: on hold, dropped, planned, watching, completed, skipping.
     */
    public enum AnimeStatus {
        //         MyAnimeList, Kitsu, AniList, Anime-Planet, LiveChart, MyDramaList
        ONHOLD("3", "on_hold", "PAUSED", "5", "paused", "4"),
        DROPPED("4", "dropped", "DROPPED", "3", "dropped", "5"),
        PLANTOWATCH("6", "planned", "PLANNING", "4", "considering", "3"),
        WATCHING("1", "current", "CURRENT", "2", "watching", "1"),
        COMPLETED("2", "completed", "COMPLETED", "1", "completed", "2"),
        // Only LiveChart has this status.
        SKIPPING(null, null, null, null, "skipping", null);

        private final String malCode, kitsuCode, aniListCode, animePlanetCode, liveChartCode, myDramaListCode;

        AnimeStatus(String malCode, String kitsuCode, String aniListCode, String animePlanetCode, String liveChartCode, String myDramaListCode) {
            this.malCode = malCode;
            this.kitsuCode = kitsuCode;
            this.aniListCode = aniListCode;
            this.animePlanetCode = animePlanetCode;
            this.liveChartCode = liveChartCode;
            this.myDramaListCode = myDramaListCode;
        }

        /**
         * The code the given site uses for this status; null where the site has no such status.
         */
        public String getCode(Source source) {
            if (source == null) {
                return null;
            }
            switch (source) {
                case MY_ANIME_LIST:
                    return malCode;
                case KITSU:
                    return kitsuCode;
                case ANILIST:
                    return aniListCode;
                case ANIME_PLANET:
                    return animePlanetCode;
                case LIVECHART:
                    return liveChartCode;
                case MY_DRAMA_LIST:
                    return myDramaListCode;
                default:
                    return null;
            }
        }

        /**
         * Returns null for a null or unknown code.
         */
        public static AnimeStatus getStatusFromCode(Source source, String code) {
            if (code != null) {
                for (AnimeStatus status : values()) {
                    if (code.equals(status.getCode(source))) {
                        return status;
                    }
                }
            }
            return null;
        }
    }

    /**
     * Same order as AnimeStatus, for the same icons: on hold, dropped, planned, reading,
     * completed.
     */
    public enum MangaStatus {
        //        MyAnimeList, Kitsu, AniList, Anime-Planet
        ONHOLD("3", "on_hold", "PAUSED", "5"),
        DROPPED("4", "dropped", "DROPPED", "3"),
        PLANTOREAD("6", "planned", "PLANNING", "4"),
        READING("1", "current", "CURRENT", "2"),
        COMPLETED("2", "completed", "COMPLETED", "1");

        private final String malCode, kitsuCode, aniListCode, animePlanetCode;

        MangaStatus(String malCode, String kitsuCode, String aniListCode, String animePlanetCode) {
            this.malCode = malCode;
            this.kitsuCode = kitsuCode;
            this.aniListCode = aniListCode;
            this.animePlanetCode = animePlanetCode;
        }

        /**
         * The code the given site uses for this status; null for a site without manga lists.
         */
        public String getCode(Source source) {
            if (source == null) {
                return null;
            }
            switch (source) {
                case MY_ANIME_LIST:
                    return malCode;
                case KITSU:
                    return kitsuCode;
                case ANILIST:
                    return aniListCode;
                case ANIME_PLANET:
                    return animePlanetCode;
                default:
                    return null;
            }
        }

        /**
         * Returns null for a null or unknown code.
         */
        public static MangaStatus getStatusFromCode(Source source, String code) {
            if (code != null) {
                for (MangaStatus status : values()) {
                    if (code.equals(status.getCode(source))) {
                        return status;
                    }
                }
            }
            return null;
        }
    }

    /**
     * How the library adapters lay out their entries.
     */
    public enum ListMode {
        LIST,
        GRID
    }
}
