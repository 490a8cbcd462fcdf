// Stand-in web sites: the small shared catalogue every stand-in site serves (anime, manga,
// characters, people, staff, reviews, recommendations, relations, seasons, users and the starting
// lists of the users). Each site renders it in its own page or JSON shape and keeps its own copy of
// the users' lists.
package sites;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Catalogue {
    /** The account the app signs in with on every stand-in site. */
    public static final String USER = "kamuy";
    public static final String PASSWORD = "secret123";
    public static final String EMAIL = "kamuy@example.com";

    private Catalogue() {
    }

    public enum Airing { FINISHED, CURRENT, UPCOMING }

    /** List statuses as words; each site maps them to its own codes. */
    public enum ListStatus { CURRENT, COMPLETED, ON_HOLD, DROPPED, PLANNED }

    public static final class User {
        public final String name, password, email, birthday, joined, gender, location;
        public final List<String> friends = new ArrayList<>();

        User(String name, String password, String email, String birthday, String joined, String gender, String location) {
            this.name = name;
            this.password = password;
            this.email = email;
            this.birthday = birthday;
            this.joined = joined;
            this.gender = gender;
            this.location = location;
        }
    }

    public static final class Person {
        public final int id;
        public final String name, nativeName, language;

        Person(int id, String name, String nativeName, String language) {
            this.id = id;
            this.name = name;
            this.nativeName = nativeName;
            this.language = language;
        }
    }

    public static final class Character {
        public final int id;
        public final String name, nativeName, description;
        public final List<Person> voices;

        Character(int id, String name, String nativeName, String description, Person... voices) {
            this.id = id;
            this.name = name;
            this.nativeName = nativeName;
            this.description = description;
            this.voices = Arrays.asList(voices);
        }

        /** The entries this character appears in, with the role there. */
        public List<Cast> appearances() {
            List<Cast> list = new ArrayList<>();
            for (Entry e : all()) {
                for (Cast c : e.cast) {
                    if (c.character == this) {
                        list.add(c);
                    }
                }
            }
            return list;
        }
    }

    public static final class Cast {
        public final Entry entry;
        public final Character character;
        public final String role;

        Cast(Entry entry, Character character, String role) {
            this.entry = entry;
            this.character = character;
            this.role = role;
        }
    }

    public static final class Staff {
        public final Person person;
        public final String job;

        Staff(Person person, String job) {
            this.person = person;
            this.job = job;
        }
    }

    public static final class Review {
        public final int id;
        public final String user;
        public final int rating, helpful;
        public final LocalDate date;
        public final List<String> paragraphs;

        Review(int id, String user, int rating, int helpful, LocalDate date, String... paragraphs) {
            this.id = id;
            this.user = user;
            this.rating = rating;
            this.helpful = helpful;
            this.date = date;
            this.paragraphs = Arrays.asList(paragraphs);
        }
    }

    public static final class Recommendation {
        public final Entry from, to;
        public final String user, text;
        public final int users;

        Recommendation(Entry from, Entry to, String user, int users, String text) {
            this.from = from;
            this.to = to;
            this.user = user;
            this.users = users;
            this.text = text;
        }
    }

    public static final class Relation {
        public final String type;
        public final Entry target;

        Relation(String type, Entry target) {
            this.type = type;
            this.target = target;
        }
    }

    /** A seeded list row of a user: status, score, progress (episodes or chapters), volumes. */
    public static final class ListSeed {
        public final String user;
        public final Entry entry;
        public final ListStatus status;
        public final int score, progress, volumes, repeats;
        public final LocalDate start, finish;
        public final String tags, notes;

        ListSeed(String user, Entry entry, ListStatus status, int score, int progress, int volumes, int repeats,
                 LocalDate start, LocalDate finish, String tags, String notes) {
            this.user = user;
            this.entry = entry;
            this.status = status;
            this.score = score;
            this.progress = progress;
            this.volumes = volumes;
            this.repeats = repeats;
            this.start = start;
            this.finish = finish;
            this.tags = tags;
            this.notes = notes;
        }
    }

    /** A social notification of a user (friend request, profile comment). */
    public static final class Social {
        public final int id;
        public final String user, kind, from, text;
        public final LocalDate date;

        Social(int id, String user, String kind, String from, String text, LocalDate date) {
            this.id = id;
            this.user = user;
            this.kind = kind;
            this.from = from;
            this.text = text;
            this.date = date;
        }
    }

    public abstract static class Entry {
        public final int id;
        public final String kind;
        public final String title, english, japanese, synonyms, type;
        public final Airing airing;
        public final LocalDate start, end;
        public final List<String> genres;
        public final String synopsis;
        public final double score;
        public final int members, favorites;
        public final List<Cast> cast = new ArrayList<>();
        public final List<Staff> staff = new ArrayList<>();
        public final List<Review> reviews = new ArrayList<>();
        public final List<Relation> relations = new ArrayList<>();

        Entry(int id, String kind, String title, String english, String japanese, String synonyms, String type,
              Airing airing, LocalDate start, LocalDate end, List<String> genres, double score, int members,
              int favorites, String synopsis) {
            this.id = id;
            this.kind = kind;
            this.title = title;
            this.english = english;
            this.japanese = japanese;
            this.synonyms = synonyms;
            this.type = type;
            this.airing = airing;
            this.start = start;
            this.end = end;
            this.genres = genres;
            this.score = score;
            this.members = members;
            this.favorites = favorites;
            this.synopsis = synopsis;
        }

        public boolean isAnime() {
            return "anime".equals(kind);
        }

        /** "Harbor Lights: Afterglow" gives "Harbor_Lights__Afterglow". */
        public String slug() {
            return title.replaceAll("[^A-Za-z0-9]", "_");
        }

        /** Rank by score among the entries of the same kind that have a score (1 = best), or 0. */
        public int rank() {
            if (score <= 0) {
                return 0;
            }
            int r = 1;
            for (Entry e : sameKind()) {
                if (e.score > score) {
                    r++;
                }
            }
            return r;
        }

        /** Rank by members among the entries of the same kind (1 = most). */
        public int popularity() {
            int r = 1;
            for (Entry e : sameKind()) {
                if (e.members > members) {
                    r++;
                }
            }
            return r;
        }

        public List<Recommendation> recommendations() {
            List<Recommendation> list = new ArrayList<>();
            for (Recommendation r : RECOMMENDATIONS) {
                if (r.from == this) {
                    list.add(r);
                } else if (r.to == this) {
                    list.add(new Recommendation(this, r.from, r.user, r.users, r.text));
                }
            }
            return list;
        }

        /** True when the query is empty or found in one of the titles (case-insensitive). */
        public boolean matches(String query) {
            if (query == null || query.trim().isEmpty()) {
                return true;
            }
            String q = query.trim().toLowerCase(Locale.ROOT);
            for (String s : new String[] {title, english, japanese, synonyms}) {
                if (s != null && s.toLowerCase(Locale.ROOT).contains(q)) {
                    return true;
                }
            }
            return false;
        }

        private List<? extends Entry> sameKind() {
            return isAnime() ? ANIME : MANGA;
        }
    }

    public static final class Anime extends Entry {
        public final int episodes;
        public final String season;
        public final int seasonYear;
        public final String broadcast, source, duration, rating, trailer;
        public final List<String> producers, licensors, studios, openings, endings;

        Anime(int id, String title, String english, String japanese, String synonyms, String type, int episodes,
              Airing airing, LocalDate start, LocalDate end, String season, int seasonYear, String broadcast,
              List<String> producers, List<String> licensors, List<String> studios, String source,
              List<String> genres, String duration, String rating, double score, int members, int favorites,
              List<String> openings, List<String> endings, String trailer, String synopsis) {
            super(id, "anime", title, english, japanese, synonyms, type, airing, start, end, genres, score, members,
                    favorites, synopsis);
            this.episodes = episodes;
            this.season = season;
            this.seasonYear = seasonYear;
            this.broadcast = broadcast;
            this.producers = producers;
            this.licensors = licensors;
            this.studios = studios;
            this.source = source;
            this.duration = duration;
            this.rating = rating;
            this.openings = openings;
            this.endings = endings;
            this.trailer = trailer;
        }

        /** Minutes of one episode, read from the duration text ("24 min. per ep.", "1 hr. 48 min."). */
        public int minutes() {
            int m = 0;
            java.util.regex.Matcher hr = java.util.regex.Pattern.compile("(\\d+) hr").matcher(duration);
            if (hr.find()) {
                m += 60 * Integer.parseInt(hr.group(1));
            }
            java.util.regex.Matcher min = java.util.regex.Pattern.compile("(\\d+) min").matcher(duration);
            if (min.find()) {
                m += Integer.parseInt(min.group(1));
            }
            return m;
        }
    }

    public static final class Manga extends Entry {
        public final int volumes, chapters;
        public final List<String> authors;
        public final String serialization;

        Manga(int id, String title, String english, String japanese, String synonyms, String type, int volumes,
              int chapters, Airing airing, LocalDate start, LocalDate end, List<String> genres, List<String> authors,
              String serialization, double score, int members, int favorites, String synopsis) {
            super(id, "manga", title, english, japanese, synonyms, type, airing, start, end, genres, score, members,
                    favorites, synopsis);
            this.volumes = volumes;
            this.chapters = chapters;
            this.authors = authors;
            this.serialization = serialization;
        }
    }

    // ---- the data ----

    public static final List<User> USERS = new ArrayList<>();
    public static final List<Anime> ANIME = new ArrayList<>();
    public static final List<Manga> MANGA = new ArrayList<>();
    public static final List<Character> CHARACTERS = new ArrayList<>();
    public static final List<Person> PEOPLE = new ArrayList<>();
    public static final List<Recommendation> RECOMMENDATIONS = new ArrayList<>();
    public static final List<ListSeed> LISTS = new ArrayList<>();
    public static final List<Social> SOCIAL = new ArrayList<>();
    /** Genre name to id, the ids the search forms use. */
    public static final Map<String, Integer> GENRES = new LinkedHashMap<>();
    /** Studio/producer name to id. */
    public static final Map<String, Integer> COMPANIES = new LinkedHashMap<>();
    /** Magazine name to id. */
    public static final Map<String, Integer> MAGAZINES = new LinkedHashMap<>();

    private static List<String> l(String... s) {
        return Collections.unmodifiableList(Arrays.asList(s));
    }

    private static LocalDate d(int y, int m, int day) {
        return LocalDate.of(y, m, day);
    }

    static {
        String[] genres = {"Action", "Adventure", "Comedy", "Drama", "Fantasy", "Mystery", "Romance", "Sci-Fi",
                "Slice of Life", "Sports"};
        int[] genreIds = {1, 2, 4, 8, 10, 7, 22, 24, 36, 30};
        for (int k = 0; k < genres.length; k++) {
            GENRES.put(genres[k], genreIds[k]);
        }

        User kamuy = new User(USER, PASSWORD, EMAIL, "Apr 2, 1996", "Mar 3, 2019", "Female", "Sapporo");
        User mirei = new User("mirei", "mirei-pass", "mirei@example.com", "Jan 15, 1994", "Jul 21, 2016", "Female", "Osaka");
        User tobias = new User("tobias", "tobias-pass", "tobias@example.com", "Sep 9, 1990", "Feb 2, 2015", "Male", "Bremen");
        User hana = new User("hana", "hana-pass", "hana@example.com", "Dec 1, 1999", "Oct 10, 2020", "Female", "Busan");
        USERS.addAll(Arrays.asList(kamuy, mirei, tobias, hana));
        kamuy.friends.addAll(Arrays.asList("mirei", "tobias"));
        mirei.friends.add(USER);
        tobias.friends.add(USER);

        Person rin = person(401, "Hanazawa, Rin", "花沢 凛", "Japanese");
        Person jess = person(402, "Miller, Jess", null, "English");
        Person kenta = person(403, "Ono, Kenta", "小野 健太", "Japanese");
        Person mark = person(404, "Reyes, Mark", null, "English");
        Person mai = person(405, "Aoki, Mai", "青木 舞", "Japanese");
        Person sho = person(406, "Kamiya, Sho", "神谷 翔", "Japanese");
        Person dan = person(407, "Okafor, Dan", null, "English");
        Person emi = person(408, "Sawa, Emi", "沢 恵美", "Japanese");
        Person yuu = person(409, "Kuno, Yuu", "久野 優", "Japanese");
        Person kei = person(501, "Fujimoto, Kei", "藤本 慶", "Japanese");
        Person yuka = person(502, "Nakai, Yuka", "中井 由佳", "Japanese");
        Person taku = person(503, "Mori, Taku", "森 拓", "Japanese");
        Person sana = person(504, "Ibuki, Sana", "伊吹 紗奈", "Japanese");

        Anime harbor = anime(new Anime(101, "Harbor Lights", "Harbor Lights", "ハーバーライツ", "HL", "TV", 12,
                Airing.FINISHED, d(2023, 4, 5), d(2023, 6, 21), "spring", 2023, "Wednesdays at 23:00 (JST)",
                l("Aoi Records", "Northwind Media"), l("Beacon Pictures"), l("Studio Lantern"), "Manga",
                l("Drama", "Romance", "Slice of Life"), "24 min. per ep.", "PG-13 - Teens 13 or older", 8.41,
                184233, 5120, l("\"Tidewater\" by Sora Kite"), l("\"Night Ferry\" by Hoshimi"), "hl2023pv01",
                "Kaori Minase returns to the harbor town she left as a child to run her late grandmother's ferry. "
                        + "Between timetables and storms she finds the friends she once wrote letters to."));
        Anime meadow = anime(new Anime(102, "Steel Meadow", "Steel Meadow", "スチールメドウ", null, "TV", 24,
                Airing.CURRENT, d(2026, 10, 3), null, "fall", 2026, "Saturdays at 01:30 (JST)",
                l("Northwind Media"), l(), l("Kiln Works"), "Original", l("Action", "Drama", "Sci-Fi"),
                "23 min. per ep.", "R - 17+ (violence & profanity)", 7.92, 96410, 2210,
                l("\"Iron Bloom\" by GEARS"), l("\"Field of Wires\" by Nadia"), "sm2026pv01",
                "On a planet of farm machines gone wild, mechanic Ryo Tachibana rebuilds a harvester "
                        + "into the last guard of his valley."));
        Anime afterglow = anime(new Anime(103, "Harbor Lights: Afterglow", "Harbor Lights: Afterglow",
                "ハーバーライツ アフターグロウ", null, "Movie", 1, Airing.FINISHED, d(2024, 8, 9), d(2024, 8, 9),
                null, 0, "Unknown", l("Aoi Records"), l("Beacon Pictures"), l("Studio Lantern"), "Manga",
                l("Drama", "Romance"), "1 hr. 48 min.", "PG-13 - Teens 13 or older", 8.63, 70211, 1840, l(), l(),
                "hl2024mv01", "One summer after the series, the last ferry of the season carries Kaori and "
                        + "Daichi to the island festival."));
        Anime comet = anime(new Anime(104, "Comet Relay", null, "コメットリレー", null, "TV", 0, Airing.UPCOMING,
                d(2027, 1, 9), null, "winter", 2027, "Saturdays at 22:00 (JST)", l("Aoi Records"), l(),
                l("Kiln Works"), "Light novel", l("Adventure", "Comedy", "Sci-Fi"), "23 min. per ep.",
                "PG-13 - Teens 13 or older", 0, 20544, 310, l(), l(), "cr2027pv01",
                "A delivery crew races a comet across the solar system with a parcel nobody may open."));
        Anime foxes = anime(new Anime(105, "Paper Foxes", "Paper Foxes", "ペーパーフォックス", null, "OVA", 6,
                Airing.FINISHED, d(2021, 10, 20), d(2022, 3, 16), null, 0, "Unknown", l("Northwind Media"),
                l(), l("Studio Pinwheel"), "Original", l("Comedy", "Fantasy", "Mystery"), "28 min. per ep.",
                "PG-13 - Teens 13 or older", 7.35, 41877, 730, l("\"Origami Night\" by Kuno Yuu"), l(),
                null, "Folded foxes come to life in a stationery shop and solve the small mysteries of the street."));
        Anime lantern = anime(new Anime(106, "Lantern Street", "Lantern Street", "ランタン通り", null, "TV", 12,
                Airing.CURRENT, d(2026, 10, 8), null, "fall", 2026, "Thursdays at 00:00 (JST)",
                l("Aoi Records"), l("Beacon Pictures"), l("Studio Lantern"), "Light novel",
                l("Comedy", "Slice of Life"), "24 min. per ep.", "PG - Children", 7.66, 58803, 960, l(), l(),
                "ls2026pv01", "Suzu Arima keeps the diary of a street where every shop sells lanterns."));

        Manga harborManga = manga(new Manga(201, "Harbor Lights", "Harbor Lights", "ハーバーライツ", null, "Manga", 10,
                82, Airing.FINISHED, d(2018, 5, 11), d(2022, 12, 9), l("Drama", "Romance", "Slice of Life"),
                l("Minase, Aoi (Story & Art)"), "Monthly Lantern", 8.55, 40120, 1450,
                "The original story of Kaori Minase and the harbor ferry."));
        Manga gaiden = manga(new Manga(202, "Steel Meadow Gaiden", null, "スチールメドウ外伝", null, "Manga", 0, 0,
                Airing.CURRENT, d(2026, 11, 1), null, l("Action", "Sci-Fi"),
                l("Kuroda, Ren (Story)", "Ishii, Mao (Art)"), "Weekly Forge", 7.40, 8120, 120,
                "Side stories of the valley guards."));
        Manga diaries = manga(new Manga(203, "Lantern Street Diaries", "Lantern Street Diaries", "ランタン通り日記", null,
                "Light Novel", 5, 40, Airing.FINISHED, d(2019, 2, 1), d(2023, 7, 14), l("Comedy", "Slice of Life"),
                l("Hayase, Tomo (Story)"), "Monthly Lantern", 7.81, 12009, 300,
                "The diary of a street of lantern makers, one shop per chapter."));
        Manga orbit = manga(new Manga(204, "Quiet Orbit", "Quiet Orbit", "クワイエットオービット", null, "Manga", 3, 24,
                Airing.FINISHED, d(2020, 3, 2), d(2021, 6, 7), l("Mystery", "Sci-Fi"),
                l("Sakaki, Yui (Story & Art)"), "Weekly Forge", 7.05, 9304, 150,
                "A station keeper finds a message that should not exist in the logs of a silent satellite."));
        for (Anime a : ANIME) {
            for (String c : a.studios) {
                company(c);
            }
            for (String c : a.producers) {
                company(c);
            }
        }
        for (Manga m : MANGA) {
            if (m.serialization != null && !MAGAZINES.containsKey(m.serialization)) {
                MAGAZINES.put(m.serialization, 10 + MAGAZINES.size());
            }
        }

        Character kaori = character(301, "Kaori Minase", "水瀬 香織",
                "A ferry captain at twenty-two.\nShe keeps every letter she ever got.", rin, jess);
        Character daichi = character(302, "Daichi Sato", "佐藤 大地",
                "The harbor master's son, who never left town.", kenta, mark);
        Character umi = character(303, "Umi Kurose", "黒瀬 海", "Runs the lighthouse cafe.", mai);
        Character ryo = character(304, "Ryo Tachibana", "立花 涼", "A mechanic with a harvester named Bess.", sho, dan);
        Character nadia = character(305, "Nadia Vell", "ナディア・ヴェル", "A pilot from the orbital farms.", emi);
        Character pico = character(306, "Pico", "ピコ", "The first paper fox that woke up.", yuu);
        Character suzu = character(307, "Suzu Arima", "有馬 鈴", "Writes the street's diary every night.", mai);
        Character oda = character(308, "Captain Oda", "小田 艦長", "Leader of the relay crew.", kenta);
        Character iris = character(309, "Iris Kaneda", "金田 アイリス", "Keeper of the silent station.");

        cast(harbor, kaori, "Main");
        cast(harbor, daichi, "Main");
        cast(harbor, umi, "Supporting");
        cast(afterglow, kaori, "Main");
        cast(afterglow, daichi, "Supporting");
        cast(meadow, ryo, "Main");
        cast(meadow, nadia, "Main");
        cast(foxes, pico, "Main");
        cast(lantern, suzu, "Main");
        cast(comet, oda, "Main");
        cast(harborManga, kaori, "Main");
        cast(harborManga, daichi, "Main");
        cast(harborManga, umi, "Supporting");
        cast(gaiden, ryo, "Main");
        cast(diaries, suzu, "Main");
        cast(orbit, iris, "Main");

        harbor.staff.add(new Staff(kei, "Director"));
        harbor.staff.add(new Staff(yuka, "Character Design"));
        afterglow.staff.add(new Staff(kei, "Director"));
        meadow.staff.add(new Staff(taku, "Director"));
        meadow.staff.add(new Staff(sana, "Series Composition"));
        lantern.staff.add(new Staff(sana, "Series Composition"));

        relate(harbor, "Sequel", afterglow, "Prequel");
        relate(harbor, "Adaptation", harborManga, "Adaptation");
        relate(afterglow, "Adaptation", harborManga, null);
        relate(meadow, "Side story", gaiden, "Parent story");
        relate(lantern, "Adaptation", diaries, "Adaptation");
        relate(harborManga, "Spin-off", diaries, "Parent story");

        harbor.reviews.add(new Review(9001, "mirei", 9, 42, d(2023, 7, 2),
                "A quiet story that trusts its viewers.",
                "The ferry scenes are worth the whole season, and the ending earns its tears."));
        harbor.reviews.add(new Review(9002, "tobias", 7, 8, d(2023, 7, 20),
                "Beautiful but slow.", "The middle episodes drift; the last two pull it together."));
        meadow.reviews.add(new Review(9003, "hana", 8, 15, d(2026, 11, 30),
                "Loud, earnest and full of machines.", "Half a season in, the fights still feel new."));
        afterglow.reviews.add(new Review(9004, "tobias", 9, 21, d(2024, 9, 1),
                "The film the series deserved.", "Every loose end of the harbor gets tied, gently."));
        foxes.reviews.add(new Review(9005, "mirei", 7, 5, d(2022, 4, 2),
                "Small mysteries, big charm.", "Six episodes is exactly right."));
        harborManga.reviews.add(new Review(9006, "hana", 9, 20, d(2023, 1, 8),
                "Better than the anime.", "The letters between chapters carry the whole story."));
        diaries.reviews.add(new Review(9007, "mirei", 8, 4, d(2023, 8, 1),
                "A warm read.", "One shop per chapter, and each one is a small world."));

        RECOMMENDATIONS.add(new Recommendation(harbor, foxes, "mirei", 3,
                "Both are gentle stories about a small town and its people."));
        RECOMMENDATIONS.add(new Recommendation(harbor, lantern, "hana", 1,
                "Same studio, same calm evenings."));
        RECOMMENDATIONS.add(new Recommendation(meadow, comet, "tobias", 2,
                "Crews of misfits with machines they love."));
        RECOMMENDATIONS.add(new Recommendation(harborManga, orbit, "hana", 2,
                "Letters and logs: both tell a story through old messages."));
        RECOMMENDATIONS.add(new Recommendation(harborManga, diaries, "mirei", 1,
                "The same author circle and the same warm tone."));

        seed(USER, harbor, ListStatus.COMPLETED, 9, 12, 0, 1, d(2023, 4, 5), d(2023, 6, 25), "favourite", "Rewatch every summer.");
        seed(USER, meadow, ListStatus.CURRENT, 0, 5, 0, 0, d(2026, 10, 3), null, "", "");
        seed(USER, afterglow, ListStatus.ON_HOLD, 8, 0, 0, 0, null, null, "", "");
        seed(USER, foxes, ListStatus.PLANNED, 0, 0, 0, 0, null, null, "", "");
        seed(USER, harborManga, ListStatus.CURRENT, 8, 40, 5, 0, d(2022, 1, 10), null, "", "");
        seed(USER, orbit, ListStatus.COMPLETED, 7, 24, 3, 0, d(2021, 5, 1), d(2021, 6, 30), "", "");
        seed("mirei", harbor, ListStatus.COMPLETED, 10, 12, 0, 0, d(2023, 4, 5), d(2023, 6, 21), "", "");
        seed("mirei", foxes, ListStatus.COMPLETED, 8, 6, 0, 0, null, null, "", "");
        seed("mirei", diaries, ListStatus.COMPLETED, 8, 40, 5, 0, null, null, "", "");

        SOCIAL.add(new Social(7001, USER, "friend_request", "hana", null, d(2026, 12, 14)));
        SOCIAL.add(new Social(7002, USER, "profile_comment", "mirei", "See you at the Afterglow screening!", d(2026, 12, 15)));
    }

    private static Person person(int id, String name, String nativeName, String language) {
        Person p = new Person(id, name, nativeName, language);
        PEOPLE.add(p);
        return p;
    }

    private static Anime anime(Anime a) {
        ANIME.add(a);
        return a;
    }

    private static Manga manga(Manga m) {
        MANGA.add(m);
        return m;
    }

    private static void company(String name) {
        if (!COMPANIES.containsKey(name)) {
            COMPANIES.put(name, 100 + COMPANIES.size());
        }
    }

    private static Character character(int id, String name, String nativeName, String description, Person... voices) {
        Character c = new Character(id, name, nativeName, description, voices);
        CHARACTERS.add(c);
        return c;
    }

    private static void cast(Entry e, Character c, String role) {
        e.cast.add(new Cast(e, c, role));
    }

    private static void relate(Entry a, String type, Entry b, String back) {
        a.relations.add(new Relation(type, b));
        if (back != null) {
            b.relations.add(new Relation(back, a));
        }
    }

    private static void seed(String user, Entry e, ListStatus status, int score, int progress, int volumes, int repeats,
                             LocalDate start, LocalDate finish, String tags, String notes) {
        LISTS.add(new ListSeed(user, e, status, score, progress, volumes, repeats, start, finish, tags, notes));
    }

    // ---- look-ups ----

    /** The name as a URL word: "Harbor Lights: Afterglow" gives "harbor-lights-afterglow". */
    public static String slug(String name) {
        return name.toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-").replaceAll("^-|-$", "");
    }

    public static List<Entry> all() {
        List<Entry> list = new ArrayList<>(ANIME);
        list.addAll(MANGA);
        return list;
    }

    public static Anime anime(int id) {
        for (Anime a : ANIME) {
            if (a.id == id) {
                return a;
            }
        }
        return null;
    }

    public static Manga manga(int id) {
        for (Manga m : MANGA) {
            if (m.id == id) {
                return m;
            }
        }
        return null;
    }

    /** The anime or manga with that id of that kind ("anime" or "manga"), or null. */
    public static Entry entry(String kind, int id) {
        return "anime".equals(kind) ? anime(id) : "manga".equals(kind) ? manga(id) : null;
    }

    public static Character character(int id) {
        for (Character c : CHARACTERS) {
            if (c.id == id) {
                return c;
            }
        }
        return null;
    }

    public static Person person(int id) {
        for (Person p : PEOPLE) {
            if (p.id == id) {
                return p;
            }
        }
        return null;
    }

    public static User user(String name) {
        for (User u : USERS) {
            if (u.name.equalsIgnoreCase(name)) {
                return u;
            }
        }
        return null;
    }

    /** The user's place in USERS counting from 1, or 0 when there is no such user. */
    public static int userNumber(String name) {
        for (int k = 0; k < USERS.size(); k++) {
            if (USERS.get(k).name.equalsIgnoreCase(name)) {
                return k + 1;
            }
        }
        return 0;
    }

    /** The user at that place in USERS counting from 1, or null. */
    public static User userNumbered(int number) {
        return number >= 1 && number <= USERS.size() ? USERS.get(number - 1) : null;
    }

    public static User userByEmail(String email) {
        for (User u : USERS) {
            if (u.email.equalsIgnoreCase(email)) {
                return u;
            }
        }
        return null;
    }

    /** The user when the password is right, else null. */
    public static User signIn(String nameOrEmail, String password) {
        User u = nameOrEmail == null ? null : nameOrEmail.contains("@") ? userByEmail(nameOrEmail) : user(nameOrEmail);
        return u != null && u.password.equals(password) ? u : null;
    }
}
