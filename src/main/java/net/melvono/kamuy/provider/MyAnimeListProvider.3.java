package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.ReviewBean;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Static scrapers for MyAnimeList pages, all sending the same desktop browser User-Agent. A
 * non-200 page gives an empty result rather than an exception, while IOException from the request
 * itself still propagates. Library status for each entry is looked up through DbManager when it
 * opens.
 */
public class MyAnimeListProvider {

    public static ArrayList<AnimeBean> getAnimeRecommendations(Context context, String urlAsString) throws IOException {
        ArrayList<AnimeBean> beans = null;
        Connection.Response response = null;
        String userRecsUrl = null;
        beans = new ArrayList<>(50);

        // Two requests are made: this page only supplies the link to the user recommendations
        // page, which holds the entries.
        response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(urlAsString),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );
        if (response.statusCode() == 200) {
            Document doc = null;
            Elements elements = null;

            doc = response.parse();
            elements = doc.select("a[href*=/userrecs]");
            if (!elements.isEmpty())
                userRecsUrl = elements.first().attr("href");
        }
        if (userRecsUrl != null) {
            response = HttpRequestHelper.execute(
                    (HttpConnection) Jsoup.connect(userRecsUrl),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                    Integer.MAX_VALUE
            );
        } else {
            response = null;
        }

        // With no recommendations link or a non-200 second page, the list is returned empty.
        if (response == null || response.statusCode() != 200)
            return beans;

        Document doc = null;
        Elements elements = null;

        doc = response.parse();

        URL baseUrl = null;

        try {
            baseUrl = new URL(doc.baseUri());
        } catch (Exception ex) {
            ex.getMessage();
        }

        DbManager dbManager = new DbManager(context);

        // If the database cannot be opened, entries are still returned, just with isInLibrary
        // false and no status.
        try {
            dbManager.open();
        } catch (Exception ex) {
            ex.getMessage();
            dbManager = null;
        }

        elements = doc.select("div#content div.borderClass > table");
        for (Element rec : elements) {
            String urlPart = null;
            String rawUrl = null;
            String imgUrl = null;
            String animeTitle = null;
            // Starts at 1 and adds the count shown on the similar-recommendations button, so a
            // button reading "4" gives 5. If the button is missing or not a number, the count
            // stays 1. The result is carried in the bean's progress field.
            int recommendationMade = 1;

            Elements data = null;

            // The image is taken from data-src, not src.
            data = rec.select("div.picSurround > a > img");
            if (!data.isEmpty())
                imgUrl = cleanImageUrl(data.first().attr("data-src"));

            data = rec.select("a:has(strong)");
            if (!data.isEmpty()) {
                rawUrl = data.first().attr("href");
                animeTitle = data.first().text().trim();

                // Without a parsable base URI, urlPart stays null and the entry is not added.
                if (baseUrl != null) {
                    rawUrl = new URL(baseUrl, rawUrl).toExternalForm();
                    urlPart = Utils.getUrlPart(rawUrl, 3);
                }
            }

            data = rec.select("a.js-similar-recommendations-button > strong");
            if (!data.isEmpty()) {
                try {
                    recommendationMade += Integer.parseInt(data.first().ownText());
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            boolean isInLibrary = false;
            Constants.AnimeStatus animeStatus = null;

            if (dbManager != null && urlPart != null) {
                LibraryAnimeDetailBean bean = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, urlPart);

                isInLibrary = (bean != null);
                animeStatus = isInLibrary ? bean.status : null;
            }

            if (urlPart != null) {
                AnimeBean bean = new AnimeBean(Constants.Source.MY_ANIME_LIST, urlPart, animeTitle, null, rawUrl,
                        imgUrl, null, null, isInLibrary);

                bean.status = animeStatus;
                bean.progress = recommendationMade;
                beans.add(bean);
            }
        }

        if (dbManager != null && dbManager.isOpen())
            dbManager.close();

        return beans;
    }


    public static ArrayList getAnimeRelated(Context context, String urlAsString) throws IOException {
        ArrayList beans = null;
        beans = new ArrayList(50);
        Connection.Response response = null;

        response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(urlAsString),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );
        if (response.statusCode() == 200) {
            Document doc = null;
            Elements elements = null;

            doc = response.parse();

            URL baseUrl = null;
            try {
                baseUrl = new URL(doc.baseUri());
            } catch (Exception ex) {
                ex.getMessage();
            }

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception ex) {
                ex.getMessage();
                dbManager = null;
            }

            elements = doc.select(".anime_detail_related_anime a[href]");
            for (Element aLink : elements) {
                // Each link has its own try so a failure on one related entry skips only that
                // entry.
                try {
                    String urlPart = null;
                    String animeTitle = null;
                    String rawUrl = aLink.attr("href");
                    String category = null;
                    Integer episodes = null;
                    String type = null;
                    Float score = null;
                    String premiered = null;
                    ArrayList<String> genres = null;
                    Constants.AnimeStatus animeStatus = null;
                    boolean isInLibrary = false;

                    animeTitle = aLink.ownText().trim();
                    // When the base URI cannot be parsed, no related entry is added.
                    if (baseUrl != null) {
                        rawUrl = new URL(baseUrl, rawUrl).toExternalForm();
                        category = Utils.getUrlPart(rawUrl, 2);
                        // Links whose second URL part is not "anime" are skipped, and so are links
                        // with no third part.
                        if (!"anime".equalsIgnoreCase(category))
                            continue;
                        urlPart = Utils.getUrlPart(rawUrl, 3);
                        if (urlPart == null)
                            continue;

                        // One extra page request is made for every related anime link, to fill
                        // episodes, type, score, premiered and genres.
                        AnimeDetailBean bean = getAnimeDetail(context, urlPart, rawUrl);

                        if (dbManager != null) {
                            LibraryAnimeDetailBean bean1 = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, urlPart);

                            isInLibrary = (bean1 != null);
                            animeStatus = isInLibrary ? bean1.status : null;
                        }

                        episodes = bean.episodes;
                        type = bean.type;
                        score = bean.score;
                        premiered = bean.premiered;
                        genres = bean.genres;

                        AnimeBean bean1 = new AnimeBean(Constants.Source.MY_ANIME_LIST, urlPart,
                                animeTitle, episodes, rawUrl, type, score, premiered, isInLibrary);

                        bean1.status = animeStatus;
                        bean1.genres = genres;
                        beans.add(bean1);
                    }
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            if (dbManager != null && dbManager.isOpen())
                dbManager.close();
        }
        return beans;
    }


    public static ArrayList<ReviewBean> getAnimeReviews(String urlAsString) throws IOException {
        Connection.Response response = null;
        ArrayList<ReviewBean> beans = null;
        String reviewUrl = null;

        beans = new ArrayList<>(50);
        response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(urlAsString),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );

        if (response.statusCode() == 200) {
            Document doc = null;
            Elements elements = null;

            doc = response.parse();
            // The reviews page is found through the tab navigation link whose href contains
            // /reviews.
            elements = doc.select("div#horiznav_nav > ul > li > a[href*=/reviews]");
            if (!elements.isEmpty()) {
                reviewUrl = elements.first().attr("href");
            }
        }

        if (reviewUrl != null) {
            response = HttpRequestHelper.execute(
                    (HttpConnection) Jsoup.connect(reviewUrl),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                    Integer.MAX_VALUE
            );
        } else {
            response = null;
        }

        if (response == null || response.statusCode() != 200)
            return beans;

        Document doc = null;
        Elements elements = null;

        doc = response.parse();
        try {
            new URL(doc.baseUri());
        } catch (Exception ex) {
            ex.getMessage();
        }

        // Only blocks that contain review text are read.
        elements = doc.select("div.borderDark:has(div.textReadability)");
        for (Element item : elements) {
           ReviewBean bean = null;
           String userName = null;
           String imgUrl = null;
           Integer likeCount = null;
           Double rating = null;
           String reviewText = null;

           Elements data = null;

           data = item.select("div.picSurround img");
           if (!data.isEmpty())
               imgUrl = data.first().attr("src");
           if (imgUrl != null)
               imgUrl = imgUrl.replace("/thumbs/", "/").replace("_thumb.", ".");

            data = item.select("div.spaceit table td > a");
            if (!data.isEmpty()) {
                userName = data.first().ownText();

                Elements data1 = data.first().parent().select("div > strong > span[id]");
                if (!data1.isEmpty()) {
                    try {
                        likeCount = Integer.valueOf(data1.first().ownText().trim());
                    } catch (Exception ex) {
                        ex.getMessage();
                    }
                }
            }

            // The rating is the second strong cell in the header table; with fewer than two cells
            // it stays null.
            data = item.select("div.spaceit > div > table tr > td > strong");
            if (!data.isEmpty() && data.size() >= 2) {
                try {
                    rating = Double.valueOf(data.get(1).text().trim());
                } catch (Exception ex) {
                    ex.getMessage();
                }
            }

            data = item.select("div.textReadability");
            if (!data.isEmpty()) {
                // The review's own text nodes are joined with newlines. A newline is placed before
                // a non-empty node only when text already exists, so there is no leading newline.
                StringBuilder builder = new StringBuilder(1000);

                if (data.first().textNodes() != null) {
                    for (TextNode node : data.first().textNodes()) {
                        if (builder.length() > 0 && node.text().trim().length() > 0)
                            builder.append('\n');

                        builder.append(node.text().trim());
                    }
                }

                // Text in the span with an id follows after a space, each non-empty node ending in
                // a newline, so the result may end with '\n'.
                Elements data1 = data.first().select("span[id]");
                if (!data1.isEmpty()) {
                    if (data1.first().textNodes() != null) {
                        builder.append(' ');

                        for (TextNode node : data1.first().textNodes()) {
                            if (node.text().trim().length() > 0) {
                                builder.append(node.text().trim());
                                builder.append('\n');
                            }
                        }
                    }
                }

                reviewText = builder.toString();
            }

            // A review is kept only when a text block was found; the user name, rating and like
            // count may still be null.
            if (reviewText != null) {
                bean = new ReviewBean(Constants.Source.MY_ANIME_LIST, userName, reviewText);
                bean.seriesId = userName;
                bean.score = rating;
                bean.likeCount = likeCount;
                bean.text = imgUrl;
                beans.add(bean);
            }
        }
        return beans;
    }


    public static HashMap<String, ArrayList<KeyValuePair>> getAnimeSearchCriteria(Context context) throws IOException {
        HashMap<String, ArrayList<KeyValuePair>> criteria = new HashMap<>(5);

        final Constants.Type type = Constants.Type.ANIME;

        // With no context the empty map is returned at once, with no database or network access.
        if (context != null) {
            DbManager manager = new DbManager(context);

            try {
                manager.open();
                criteria = manager.getSearchCriteria(Constants.Source.MY_ANIME_LIST, type);
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                if (manager.isOpen()) {
                    try {
                        manager.close();
                    } catch (Exception ex) {}
                }
            }

            // Cached criteria are used only when all six keys are present; otherwise the page is
            // fetched again. If the database read throws, criteria stays the empty map and the
            // fetch runs.
            if (criteria.containsKey("type") && criteria.containsKey("score") &&
                    criteria.containsKey("status") && criteria.containsKey("producer") &&
                    criteria.containsKey("rated") && criteria.containsKey("genre"))
                return criteria;
        } else
            return criteria;

        Connection.Response response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect("https://myanimelist.net/anime.php"),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );
        // On a non-200 status, whatever the database returned, possibly partial or empty, is
        // returned unchanged.
        if (response.statusCode() == 200) {
            Document doc = null;

            doc = response.parse();

            ArrayList<KeyValuePair> entryType = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryScore = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryStatus = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryProducer = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryRating = new ArrayList<>(10);
            ArrayList<KeyValuePair> entryCategory = new ArrayList<>(10);

            ArrayList<Element> list = null;

            list = doc.select("select#filterByType > option");
            // A select with only one option is skipped and its list stays empty.
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryType.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#score > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryScore.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#status > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryStatus.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#p > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryProducer.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            list = doc.select("select#r > option");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    entryRating.add(new KeyValuePair(elem.attr("value"), elem.ownText().trim()));
                }
            }

            // Genre labels come from the element after each checkbox. A checkbox with no next
            // sibling is dropped.
            list = doc.select("input[name=genre[]]");
            if (!list.isEmpty() && list.size() > 1) {
                for (Element elem : list) {
                    String key = elem.attr("value");
                    String value = null;
                    if (elem.nextElementSibling() != null)
                        value = elem.nextElementSibling().ownText().trim();

                    if (key != null && value != null)
                        entryCategory.add(new KeyValuePair(key, value));
                }
            }

            // Cleared first because the map may be the partial one read from the database, so the
            // six keys below replace it completely rather than merging.
            criteria.clear();

            criteria.put("type", entryType);
            criteria.put("score", entryScore);
            criteria.put("status", entryStatus);
            criteria.put("producer", entryProducer);
            criteria.put("rated", entryRating);
            criteria.put("genre", entryCategory);

            DbManager manager = new DbManager(context);
            try {
                manager.open();
                // The criteria are written inside one transaction. If populateSearchCriteria
                // throws, setTransactionSuccessful is never reached, and endTransaction in the
                // finally block rolls the writes back.
                manager.database.beginTransaction();
                manager.populateSearchCriteria(Constants.Source.MY_ANIME_LIST, type, criteria);
                manager.database.setTransactionSuccessful();
            } catch (Exception ex) {
                ex.getMessage();
            } finally {
                if (manager.isOpen()) {
                    try {
                        manager.database.endTransaction();
                        manager.close();
                    } catch (Exception ex) {}
                }
            }
        }

        return criteria;
    }


    public static ArrayList<AnimeBean> getAnimeUpcoming(Context context, String season) throws IOException {
        // Only the first '-' splits the input: the text before it fills the second path segment
        // and the rest fills the first, so "a-b" requests season/b/a. Input with no '-' fails
        // before any request.
        int pos = season.indexOf('-');

        if (pos < 0)
            throw new IOException("Invalid parameter");

        String year = season.substring(0, pos);
        String name = season.substring(pos + 1);

        ArrayList<AnimeBean> beans = null;
        beans = new ArrayList<>(50);

        Connection.Response response = HttpRequestHelper.execute(
                (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/anime/season/%1$s/%2$s", name, year)),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE
        );

        if (response.statusCode() == 200) {
            Document doc = null;

            doc = response.parse();
            Elements elements = null;

            DbManager dbManager = new DbManager(context);
            try {
                dbManager.open();
            } catch (Exception ex) {
                ex.getMessage();
                dbManager = null;
            }

            // Only the first seasonal list group is read, and every entry gets the category "TV".
            elements = doc.select("div.js-seasonal-anime-list-key-1 > div.seasonal-anime");
            for (Element item : elements) {
                AnimeBean bean = null;
                String animeTitle = null;
                String urlPart = null;
                String category = "TV";
                String animeUrl = null;
                String imgUrl = null;
                Float rating = null;
                Integer episodes = null;
                ArrayList<String> genres = new ArrayList<>(5);

                Constants.AnimeStatus status = null;
                boolean isInLibrary = false;
                Elements data = null;

                data = item.select("div.title > p.title-text > a");
                if (!data.isEmpty()) {
                    Element aLink = data.first();
                    animeTitle = aLink.ownText().trim();
                    animeUrl = aLink.attr("href");
                    urlPart = Utils.getUrlPart(animeUrl, 3);
                }

                data = item.select("div.eps > a > span");
                if (!data.isEmpty()) {
                    // Uses the last span and strips "eps", so "12 eps" gives 12. Non-numeric text
                    // leaves episodes null.
                    String episodeString = data.last().ownText();
                    episodeString = episodeString.replace("eps", "").trim();
                    try {
                        episodes = Integer.valueOf(episodeString);
                    } catch (Exception ex) {}
                }

                // data-src is preferred and src is the fallback; with neither present the image
                // stays null.
                data = item.select("div.image > a > img[data-src]");
                if (!data.isEmpty()) {
                    imgUrl = data.first().attr("data-src");
                    imgUrl = cleanImageUrl(imgUrl);
                } else {
                    data = item.select("div.image > a > img[src]");
                    if (!data.isEmpty()) {
                        imgUrl = data.first().attr("src");
                        imgUrl = cleanImageUrl(imgUrl);
                    }
                }

                data = item.select("span.score");
                if (!data.isEmpty()) {
                    String ratingString = data.first().ownText();
                    // A score that is not a number leaves the rating null.
                    try {
                        rating = Float.valueOf(ratingString);
                    } catch (Exception ex) {}
                }

                data = item.select("span.genre > a");
                if (!data.isEmpty()) {
                    for (Element genre : data) {
                        genres.add(genre.ownText().trim());
                    }
                }

                if (dbManager != null && urlPart != null) {
                    LibraryAnimeDetailBean bean1 = dbManager.getLibraryAnimeDetail(Constants.Source.MY_ANIME_LIST, urlPart);

                    isInLibrary = (bean1 != null);
                    status = isInLibrary ? bean1.status : null;
                }

                if (urlPart != null) {
                    bean = new AnimeBean(Constants.Source.MY_ANIME_LIST, urlPart, animeTitle, episodes,
                            animeUrl, imgUrl, rating, category, isInLibrary);

                    bean.status = status;
                    bean.genres = genres;
                    beans.add(bean);
                }
            }

            if (dbManager != null && dbManager.isOpen())
                dbManager.close();
        }

        // Sorts by title without regard to case, with a null title treated as "" so it sorts
        // first; this runs even when the page failed and the list is empty.
        Collections.sort(beans, (AnimeBean t, AnimeBean t1) -> {
            String s = (t.title != null ? t.title : "");
            String s1 = (t1.title != null ? t1.title : "");

            return s.compareToIgnoreCase(s1);
        });

        return beans;
    }

}
