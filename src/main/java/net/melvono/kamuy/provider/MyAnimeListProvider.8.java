package net.melvono.kamuy.provider;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.MalProfileBean;
import net.melvono.kamuy.bean.MangaDetailBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

public class MyAnimeListProvider {

    public enum Result {
        SUCCESS,
        UNAUTHORIZED,
        ERROR,
    }

    public static MalProfileBean getProfile(Context context, String username)
            throws IOException {
        final MalProfileBean bean = new MalProfileBean();
        // The profile page is fetched for the name as given, with no URL encoding applied to it.
        final Connection.Response response = HttpRequestHelper.execute((HttpConnection)
                Jsoup.connect(String.format("https://myanimelist.net/profile/%1$s", username)),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        // Any non-200 status returns the bean as newly constructed, with nothing copied into it.
        // Only a failed request throws.
        if (response.statusCode() == HttpURLConnection.HTTP_OK) {
            final Document document = response.parse();
            // Every stat starts as null and stays null when its element is missing or its text
            // does not parse. Null therefore means unknown, not zero.
            Double animeDaysWatched = null;
            Double animeMeanScore = null;
            Integer animeWatching = null;
            Integer animeCompleted = null;
            Integer animeOnHold = null;
            Integer animeDropped = null;
            Integer animePlanToWatch = null;
            Integer animeTotalEntries = null;
            Integer animeRewatched = null;
            Integer animeEpisodesWatched = null;
            // A missing anime stats block leaves all anime fields null. The manga block is still
            // parsed independently.
            final Elements eleAnimeStats = document.select("div.stats.anime");
            if (!eleAnimeStats.isEmpty()) {
                final ArrayList<Element> eleStatScores =
                        eleAnimeStats.first().select("div.stat-score > div");
                // The two divs are read by position: the first is days, the second is the mean
                // score. Any other count leaves both null.
                if (eleStatScores.size() == 2) {
                    try {
                        // Unlike the counts below, no commas are stripped here. A value such as
                        // "1,234.5" fails to parse and leaves the field null.
                        animeDaysWatched = Double.valueOf(eleStatScores.get(0).ownText());
                    } catch (Exception e) {
                    }
                    try {
                        animeMeanScore = Double.valueOf(eleStatScores.get(1).ownText());
                    } catch (Exception e) {
                    }
                }
                final ArrayList<Element> eleAnimeStatusItems =
                        eleAnimeStats.first().select("ul.stats-status > li");
                if (!eleAnimeStatusItems.isEmpty()) {
                    for (final Element eleItem : eleAnimeStatusItems) {
                        // An item needs a label child and a value child. Shorter items are
                        // skipped, labels not listed in the switch are ignored, and a repeated
                        // label keeps the last value that parsed.
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            // Labels are matched on exact text, case and hyphen included. A label
                            // worded any other way leaves its field null.
                            switch (text) {
                                case "Watching":
                                    try {
                                        // Thousands separators are removed first, so "1,234"
                                        // becomes 1234. Text that still is not an int, or that
                                        // exceeds int range, is caught and leaves the field null.
                                        animeWatching = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Completed":
                                    try {
                                        animeCompleted = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "On-Hold":
                                    try {
                                        animeOnHold = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Dropped":
                                    try {
                                        animeDropped = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Plan to Watch":
                                    try {
                                        animePlanToWatch = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
                // These labels come from a different list than the status counts above, so the
                // same label text cannot clash between the two.
                final ArrayList<Element> eleAnimeListItems =
                        eleAnimeStats.first().select("ul.stats-data > li");
                if (!eleAnimeListItems.isEmpty()) {
                    for (final Element eleItem : eleAnimeListItems) {
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                case "Total Entries":
                                    try {
                                        animeTotalEntries = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Rewatched":
                                    try {
                                        animeRewatched = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Episodes":
                                    try {
                                        animeEpisodesWatched = Integer.valueOf(eleItem.
                                                children().get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
            }

            Double mangaDaysRead = null;
            Double mangaMeanScore = null;
            Integer mangaReading = null;
            Integer mangaCompleted = null;
            Integer mangaOnHold = null;
            Integer mangaDropped = null;
            Integer mangaPlanToRead = null;
            Integer mangaTotalEntries = null;
            Integer mangaReread = null;
            Integer mangaChaptersRead = null;
            Integer mangaVolumesRead = null;
            // Same layout as the anime block, with manga labels: "Reading", "Plan to Read",
            // "Reread", "Chapters" and "Volumes".
            final Elements eleMangaStats = document.select("div.stats.manga");
            if (!eleMangaStats.isEmpty()) {
                final ArrayList<Element> eleStatScores =
                        eleMangaStats.first().select("div.stat-score > div");
                if (eleStatScores.size() == 2) {
                    try {
                        mangaDaysRead = Double.valueOf(eleStatScores.get(0).ownText());
                    } catch (Exception e) {
                    }
                    try {
                        mangaMeanScore = Double.valueOf(eleStatScores.get(1).ownText());
                    } catch (Exception e) {
                    }
                }
                final ArrayList<Element> eleMangaStatusItems =
                        eleMangaStats.first().select("ul.stats-status > li");
                if (!eleMangaStatusItems.isEmpty()) {
                    for (final Element eleItem : eleMangaStatusItems) {
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                // The status labels differ from anime here: "Reading" and "Plan to
                                // Read".
                                case "Reading":
                                    try {
                                        mangaReading = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Completed":
                                    try {
                                        mangaCompleted = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "On-Hold":
                                    try {
                                        mangaOnHold = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Dropped":
                                    try {
                                        mangaDropped = Integer.valueOf(eleItem.children().get(1).
                                                ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Plan to Read":
                                    try {
                                        mangaPlanToRead = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
                final ArrayList<Element> eleMangaListItems =
                        eleMangaStats.first().select("ul.stats-data > li");
                if (!eleMangaListItems.isEmpty()) {
                    for (final Element eleItem : eleMangaListItems) {
                        if (eleItem.children().size() >= 2) {
                            final String text = eleItem.children().get(0).ownText();
                            switch (text) {
                                case "Total Entries":
                                    try {
                                        mangaTotalEntries = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Reread":
                                    try {
                                        mangaReread = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Chapters":
                                    try {
                                        mangaChaptersRead = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                                case "Volumes":
                                    try {
                                        mangaVolumesRead = Integer.valueOf(eleItem.children().
                                                get(1).ownText().replace(",", ""));
                                    } catch (Exception e) {
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
            final Elements eleAvatar = document.select("div.user-image > img");
            // Null when the page has no avatar image, which skips caching entirely.
            String imageUrl = null;
            if (!eleAvatar.isEmpty()) {
                final Element eleImage = eleAvatar.first();
                // data-src is preferred over src when present. absUrl resolves a relative address
                // against the page address.
                if (eleImage.hasAttr("data-src")) {
                    imageUrl = eleImage.absUrl("data-src");
                } else {
                    imageUrl = eleImage.absUrl("src");
                }
            }
            File absoluteFile = null;
            if (imageUrl != null) {
                final File cachedLocation =
                        Utils.getProfileCoverCachePath(context, Constants.Source.MY_ANIME_LIST, imageUrl);
                // A null cache path skips both the cache and the download.
                if (cachedLocation != null) {
                    boolean loadImage = true;
                    // A file already at the cache path is used as is. Only a missing one is
                    // downloaded.
                    if (cachedLocation.exists()) {
                        absoluteFile = cachedLocation.getAbsoluteFile();
                        loadImage = false;
                    }
                    if (loadImage) {
                        // If the download fails, absoluteFile stays null and the bean gets no
                        // location.
                        if (Utils.downloadImage(imageUrl, cachedLocation)) {
                            absoluteFile = cachedLocation.getAbsoluteFile();
                        }
                    }
                }
            }
            String userAvatar = null;
            String userStatus = null;
            final ArrayList<Element> eleSelectedItems =
                    document.select("div.user-profile > ul.user-status > li.clearfix");
            // Read by position, and only when there are exactly two items. Any other count leaves
            // both values null.
            if (eleSelectedItems.size() == 2) {
                final Elements elements1 = eleSelectedItems.get(0).select(".user-status-data");
                if (!elements1.isEmpty()) {
                    userAvatar = elements1.first().ownText();
                }
                final Elements elements2 = eleSelectedItems.get(1).select(".user-status-data");
                if (!elements2.isEmpty()) {
                    userStatus = elements2.first().ownText();
                }
            }
            bean.animeDaysWatched = animeDaysWatched;
            bean.animeMeanScore = animeMeanScore;
            bean.animeWatching = animeWatching;
            bean.animeCompleted = animeCompleted;
            bean.animeOnHold = animeOnHold;
            bean.animeDropped = animeDropped;
            bean.animePlanToWatch = animePlanToWatch;
            bean.animeTotalEntries = animeTotalEntries;
            bean.animeRewatched = animeRewatched;
            bean.animeEpisodesWatched = animeEpisodesWatched;
            bean.mangaDaysRead = mangaDaysRead;
            bean.mangaMeanScore = mangaMeanScore;
            bean.mangaReading = mangaReading;
            bean.mangaCompleted = mangaCompleted;
            bean.mangaOnHold = mangaOnHold;
            bean.mangaDropped = mangaDropped;
            bean.mangaPlanToRead = mangaPlanToRead;
            bean.mangaTotalEntries = mangaTotalEntries;
            bean.mangaReread = mangaReread;
            bean.mangaChaptersRead = mangaChaptersRead;
            bean.mangaVolumesRead = mangaVolumesRead;
            // Null when there was no avatar element, no cache path, or the download failed.
            bean.location = absoluteFile != null ? absoluteFile.getAbsolutePath() : null;
            bean.avatarUrl = userAvatar;
            bean.birthday = userStatus;
        }
        return bean;
    }

    public static ArrayList<AnimeDetailBean> searchAnime(String referer, String title)
            throws IOException {
        final ArrayList<AnimeDetailBean> media = new ArrayList<>(10);
        String keyword = "";
        if (title != null) {
            // A null title gives an empty keyword rather than an exception.
            keyword = URLEncoder.encode(title, "UTF8");
        }
        final HttpConnection connection = (HttpConnection)
                Jsoup.connect(String.format(
                        "https://myanimelist.net/search/prefix.json?type=anime&keyword=%1$s&v=1",
                        keyword));
        // 1 * 60 * 1000 = 60,000 ms, one minute for connect and read.
        connection.timeout(1 * 60 * 1000);
        final Connection.Response response = connection
                .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                .referrer("https://myanimelist.net")
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .ignoreContentType(true)
                .method(Connection.Method.GET)
                .execute();
        try {
            final JSONObject query = new JSONObject(response.body());
            // Only the first category is read. Missing or null categories or items give an empty
            // list, not an error.
            if (query.has("categories") && !query.isNull("categories")) {
                final JSONArray jsonArray = query.getJSONArray("categories");
                if (jsonArray.length() > 0) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("items") && !jsonObject.isNull("items")) {
                        final JSONArray array = jsonObject.getJSONArray("items");
                        for (int index = 0; index < array.length(); index++) {
                            final AnimeDetailBean anime = new AnimeDetailBean();
                            final JSONObject item = array.getJSONObject(index);
                            // id and name become null when absent, because of the explicit null
                            // fallback.
                            anime.animeId = item.optString("id", null);
                            anime.url = "https://myanimelist.net/anime/" + anime.animeId;
                            anime.title = item.optString("name", null);
                            anime.imageUrl = item.optString("image_url", null);
                            if (item.has("payload") && !item.isNull("payload")) {
                                final JSONObject payload = item.getJSONObject("payload");
                                // optString without a fallback gives "" for a missing key, while
                                // aired gives null. Callers see different empty values for these
                                // fields.
                                anime.season = payload.optString("media_type");
                                anime.animeStatus = payload.optString("status");
                                anime.aired = payload.optString("aired", null);
                            }
                            media.add(anime);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // JSON errors are rethrown as IOException so callers handle a single exception type. A
            // null message becomes the text "null".
            throw new IOException("" + ex.getMessage(), ex);
        }
        ProviderUtils.sortAnime(media);
        return media;
    }

    public static ArrayList<MangaDetailBean> searchManga(String referer, String title)
            throws IOException {
        // The initial capacity of 10 is only a sizing hint. Every item in the first category is
        // added.
        final ArrayList<MangaDetailBean> media = new ArrayList<>(10);
        String keyword = "";
        if (title != null) {
            keyword = URLEncoder.encode(title, "UTF8");
        }
        final HttpConnection connection = (HttpConnection)
                Jsoup.connect(String.format(
                        "https://myanimelist.net/search/prefix.json?type=manga&keyword=%1$s&v=1",
                        keyword));
        // 1 * 60 * 1000 = 60,000 ms, one minute for connect and read.
        connection.timeout(1 * 60 * 1000);
        final Connection.Response response = connection
                .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                .referrer("https://myanimelist.net")
                .header("Accept", "application/json")
                .header("X-Requested-With", "XMLHttpRequest")
                .ignoreContentType(true)
                .method(Connection.Method.GET)
                .execute();
        try {
            final JSONObject query = new JSONObject(response.body());
            // Only the first category is read. Missing or null categories or items give an empty
            // list.
            if (query.has("categories") && !query.isNull("categories")) {
                final JSONArray jsonArray = query.getJSONArray("categories");
                if (jsonArray.length() > 0) {
                    final JSONObject jsonObject = jsonArray.getJSONObject(0);
                    if (jsonObject.has("items") && !jsonObject.isNull("items")) {
                        final JSONArray array = jsonObject.getJSONArray("items");
                        for (int index = 0; index < array.length(); index++) {
                            final MangaDetailBean manga = new MangaDetailBean();
                            final JSONObject item = array.getJSONObject(index);
                            // id, name and image_url become null when absent, because of the
                            // explicit null fallback.
                            manga.seriesId = item.optString("id", null);
                            manga.url = "https://myanimelist.net/manga/" + manga.seriesId;
                            manga.title = item.optString("name", null);
                            manga.coverUrl = item.optString("image_url", null);
                            if (item.has("payload") && !item.isNull("payload")) {
                                final JSONObject payload = item.getJSONObject("payload");
                                // media_type falls back to "" when missing, while published falls
                                // back to null.
                                manga.summary = payload.optString("media_type");
                                manga.finishedText = payload.optString("published", null);
                            }
                            media.add(manga);
                        }
                    }
                }
            }
        } catch (JSONException ex) {
            // JSON errors are rethrown as IOException, matching the declared throws clause.
            throw new IOException("" + ex.getMessage(), ex);
        }
        ProviderUtils.sortManga(media);
        return media;
    }

    public static Result updateAnime(String referer, String user, String password, Integer progress) {
        // Stays ERROR unless the edit POST answers 200. Every exception in the body is caught, so
        // this method never throws, and a non-JSON list item response also ends as ERROR.
        Result result = Result.ERROR;
        try {
            HttpConnection connection = (HttpConnection)
                    Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", referer));
            connection.timeout(1 * 60 * 1000);
            Document document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
            // Not signed in: log in, then reload the page with the new session
            if (!isLoggedIn(document)) {
                // A failed login returns ERROR before the list is touched.
                if (login(document, user, password)) {
                    connection = (HttpConnection)
                            Jsoup.connect(String.format("https://myanimelist.net/anime/%1$s", referer));
                    connection.timeout(1 * 60 * 1000);
                    document = connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36").get();
                } else {
                    return result;
                }
            }
            // When a login happened, these are read from the reloaded page, so the csrf token
            // comes from the document fetched last.
            final ArrayList<Element> eleAddButton = document.select("span.btn-add-to-list");
            final Elements csrfToken = document.select("meta[name=csrf_token]");
            if (!eleAddButton.isEmpty()) {
                // The update needs both the add-to-list button and a non-empty csrf token on the
                // page. If either is missing, no list request is sent and ERROR is returned.
                final String csrf = csrfToken.isEmpty() ? null : csrfToken.first().attr("content");
                if (csrf != null && csrf.length() > 0) {
                    // The list item is queried with the same id that forms the anime page path.
                    connection = (HttpConnection)
                            Jsoup.connect(String.format("https://myanimelist.net/ownlist/get_list_item?id=%1$s&list=anime", referer));
                    connection.timeout(1 * 60 * 1000);
                    final Connection.Response response = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json")
                            .referrer(document.location())
                            .header("X-Referral-Path", "/anime/" + referer)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .method(Connection.Method.GET)
                            .ignoreContentType(true)
                            .execute();
                    // The current list entry is fetched first so that its score and status are
                    // known before building the edit.
                    final JSONObject query = new JSONObject(response.body());
                    final int score = query.optInt("score", 0);
                    // Status falls back to 1 and score to 0 when the list item lacks them. Both
                    // are sent back unchanged in the edit, so in practice only the episode count
                    // changes.
                    final int watching = query.optInt("status", 1);
                    // referer and progress are joined into the JSON text without quoting. referer
                    // must therefore be a bare number, and a null progress is written as a JSON
                    // null.
                    final String payload = "{\"status\": " + watching +
                            ", \"score\": " + score +
                            ", \"anime_id\": " + referer +
                            ", \"num_watched_episodes\": " + progress +
                            "}";
                    // The POST carries the csrf token from the page, along with the referrer and
                    // referral path of that page.
                    connection = (HttpConnection)
                            Jsoup.connect("https://myanimelist.net/ownlist/anime/edit.json");
                    connection.timeout(1 * 60 * 1000);
                    final Connection.Response updateAnime = connection
                            .userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                            .header("Accept", "application/json, text/plain, */*")
                            .referrer(document.location())
                            .header("Content-Type", "application/json")
                            .header("X-CSRF-Token", csrf)
                            .header("X-Referral-Path", "/anime/" + referer)
                            .header("X-Requested-With", "XMLHttpRequest")
                            .requestBody(payload)
                            .ignoreContentType(true)
                            .method(Connection.Method.POST)
                            .execute();
                    // Only the status code is checked. The response body is not read.
                    if (updateAnime.statusCode() == HttpURLConnection.HTTP_OK) {
                        result = Result.SUCCESS;
                    }
                }
            }
        } catch (Exception e) {
            e.getMessage();
        }
        return result;
    }

}
