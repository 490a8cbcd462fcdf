package net.melvono.kamuy.provider;

import android.content.Context;
import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.MangaHistoryBean;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Scrapes MyAnimeList HTML pages with jsoup. Every field is read through a CSS selector and set
 * only when the selector matches, so missing markup leaves that field null instead of throwing.
 * Network failures are thrown as IOException.
 */
public class MyAnimeListProvider {

    public static ArrayList<MangaCharacterBean> getMangaCharacters(String mangaUrl) throws IOException {
        ArrayList<MangaCharacterBean> mangaCharacters = new ArrayList<>(50);

        URL url;
        try {
            url = new URL(mangaUrl);
        } catch (Exception e) {
            e.getMessage();
            url = null;
        }

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(mangaUrl),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        Elements anchors;
        Element anchor;
        String charactersUrl = null;
        if (response.statusCode() == 200) {
            final Document document = response.parse();
            anchors = document.select("a[href*=/characters]");
            if (!anchors.isEmpty()) {
                // The first link whose href contains "/characters" is taken, and it is resolved
                // against the manga page URL when relative.
                charactersUrl = new URL(url, anchors.first().attr("href")).toExternalForm();
            }
        }

        // Cleared so the block below parses only the characters page. When no link was found, no
        // second request is made and the list comes back empty.
        response = null;
        if (charactersUrl != null) {
            response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(charactersUrl),
                    "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        }

        if (response != null && response.statusCode() == 200) {
            final Document document = response.parse();
            final Elements elements = document.select(
                    "div#content > table td > div > table");

            String characterUrlId, characterName, characterImageUrl, characterRole;
            for (final Element element : elements) {
                characterUrlId = null;
                characterName = null;
                characterImageUrl = null;
                characterRole = null;

                final Elements cells = element.select("td.borderClass");
                // The first cell holds the image; the second holds the name link and the role.
                if (!cells.isEmpty() && cells.size() >= 2) {
                    Elements images = cells.get(0).select("img");
                    if (!images.isEmpty()) {
                        final Element image = images.first();
                        // data-src is checked first because lazily loaded images carry the real
                        // address there.
                        if (image.hasAttr("data-src"))
                            characterImageUrl = image.attr("data-src");
                        else if (image.hasAttr("src"))
                            characterImageUrl = image.attr("src");
                        characterImageUrl = toJpgUrl(characterImageUrl);
                    }

                    anchors = cells.get(1).select("a");
                    if (!anchors.isEmpty()) {
                        anchor = anchors.first();
                        characterUrlId = Utils.getUrlPart(anchor.attr("href"), 3);
                        characterName = anchor.ownText().trim();
                    }

                    anchors = cells.get(1).select("small");
                    if (!anchors.isEmpty()) {
                        characterRole = HttpRequestHelper.textOf(anchors);
                    }
                }

                // Rows without a link id are dropped; name, image and role may still be null.
                if (characterUrlId != null) {
                    mangaCharacters.add(new MangaCharacterBean(Constants.Source.MY_ANIME_LIST, characterUrlId,
                            characterName, characterImageUrl, characterRole));
                }
            }
        }

        return mangaCharacters;
    }

    public static MangaDetailBean getMangaDetail(final Context context, String mangaId,
                                                 String mangaUrl) throws IOException {
        MangaDetailBean mangaDetail = null;

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(mangaUrl),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        if (response.statusCode() == 200) {
            Elements elements;

            final Document document = response.parse();

            String name = null;
            elements = document.select("h1 > span[itemprop=name]");
            if (!elements.isEmpty()) {
                name = elements.first().ownText();
            }

            String alternativeTitles = null;
            // jsoup's containsOwn matches the heading's own text without regard to case.
            elements = document.select("h2:containsOwn(Alternative Titles)");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                element = element.nextElementSibling();
                // Reads consecutive div siblings after the heading and stops at the first non-div.
                // The Information and Statistics sections below use the same walk.
                while (element != null && element.tagName().equalsIgnoreCase("div")) {
                    if (alternativeTitles == null) {
                        alternativeTitles = element.ownText();
                    } else {
                        alternativeTitles = HttpRequestHelper.startJoin(alternativeTitles, ", ")
                                .append(element.ownText())
                                .toString();
                    }

                    element = element.nextElementSibling();
                }
            }

            ArrayList<String> genres = null;
            String type = null, authors = null, serialization = null;
            Integer volumes = null, chapters = null;
            String status = null, published = null;
            elements = document.select("h2:containsOwn(Information)");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                element = element.nextElementSibling();
                while (element != null && element.tagName().equalsIgnoreCase("div")) {
                    elements = element.select("span");
                    if (!elements.isEmpty()) {
                        final String span_ownText = elements.first().ownText();
                        if (span_ownText != null) {
                            // Labels are matched by prefix, so "Type:" and "Type" both match.
                            if (span_ownText.startsWith("Type")) {
                                elements = element.select("a");
                                if (!elements.isEmpty()) {
                                    type = HttpRequestHelper.textOf(elements);
                                }
                            } else if (span_ownText.startsWith("Volumes")) {
                                // Non-numeric text leaves volumes null; the same applies to
                                // chapters below.
                                try {
                                    volumes = Integer.valueOf(element.ownText().trim());
                                } catch (Exception e) {
                                }
                            } else if (span_ownText.startsWith("Chapters")) {
                                try {
                                    chapters = Integer.valueOf(element.ownText().trim());
                                } catch (Exception e) {
                                }
                            } else if (span_ownText.startsWith("Status")) {
                                status = element.ownText().trim();
                            } else if (span_ownText.startsWith("Published")) {
                                published = element.ownText().trim();
                            } else if (span_ownText.startsWith("Genres")) {
                                final ArrayList<Element> elementsArray = element.select("a");
                                genres = new ArrayList<>(elementsArray.size());
                                for (final Element entry : elementsArray) {
                                    genres.add(entry.ownText().trim());
                                }
                                // A lone "add some" entry is the page's placeholder and counts as
                                // no genres.
                                if (genres.size() == 1 && "add some".equalsIgnoreCase(genres.get(0))) {
                                    genres = null;
                                }
                            } else if (span_ownText.startsWith("Authors")) {
                                elements = element.select("a");
                                for (final Element entry : elements) {
                                    if (authors == null) {
                                        authors = entry.ownText().trim();
                                    } else {
                                        authors = HttpRequestHelper.startJoin(authors, ", ")
                                                .append(entry.ownText().trim())
                                                .toString();
                                    }
                                }
                                // This compares the joined string, so it matches only when "add
                                // some" is the single link.
                                if ("add some".equalsIgnoreCase(authors)) {
                                    authors = null;
                                }
                            } else if (span_ownText.startsWith("Serialization")) {
                                elements = element.select("a");
                                if (!elements.isEmpty()) {
                                    serialization = HttpRequestHelper.textOf(elements);
                                }
                            }
                        }
                    }

                    element = element.nextElementSibling();
                }
            }

            Float scoreOutOf10 = null;
            String ranked = null, popularity = null, members = null, favorites = null;
            elements = document.select("h2:containsOwn(Statistics)");
            if (!elements.isEmpty()) {
                Element element = elements.first();
                element = element.nextElementSibling();
                while (element != null && element.tagName().equalsIgnoreCase("div")) {
                    elements = element.select("span.dark_text");
                    if (!elements.isEmpty()) {
                        final String span_ownText = HttpRequestHelper.textOf(elements);
                        if (span_ownText != null) {
                            if (span_ownText.startsWith("Score")) {
                                elements = element.select("span[itemprop=ratingValue]");
                                if (!elements.isEmpty()) {
                                    try {
                                        // An unparsable score leaves scoreOutOf10 null.
                                        scoreOutOf10 = Float.valueOf(elements.first().ownText().trim());
                                    } catch (Exception ignored) {
                                    }
                                }
                            } else if (span_ownText.startsWith("Ranked")) {
                                // Only '#' is removed, so "#1,234" becomes "1,234"; members and
                                // favorites drop commas instead, so "12,345" becomes "12345".
                                ranked = element.ownText().trim().replaceAll("#", "");
                            } else if (span_ownText.startsWith("Popularity")) {
                                popularity = element.ownText().trim().replaceAll("#", "");
                            } else if (span_ownText.startsWith("Members")) {
                                members = element.ownText().trim().replaceAll(",", "");
                            } else if (span_ownText.startsWith("Favorites")) {
                                favorites = element.ownText().trim().replaceAll(",", "");
                            }
                        }
                    }

                    element = element.nextElementSibling();
                }
            }

            String description = null;
            elements = document.select("span[itemprop=description]");
            if (!elements.isEmpty()) {
                // ownText skips text inside child elements, so only the span's direct text is
                // kept.
                description = elements.first().ownText().trim().replaceAll("<br>", "\n");
            }

            String imageUrl = null;
            elements = document.select("img.ac");
            if (!elements.isEmpty()) {
                final Element element = elements.first();
                if (element.hasAttr("data-src")) {
                    imageUrl = element.attr("data-src");
                } else {
                    // src is resolved to an absolute URL, while data-src is used as written.
                    imageUrl = element.absUrl("src");
                }
                imageUrl = imageUrl.trim();
            }

            mangaDetail = new MangaDetailBean(Constants.Source.MY_ANIME_LIST, mangaId, name, volumes,
                    mangaUrl, imageUrl, scoreOutOf10, type, false);

            mangaDetail.alternativeTitles = alternativeTitles;
            mangaDetail.chapters = chapters;
            mangaDetail.status = status;
            mangaDetail.published = published;
            mangaDetail.genres = genres;
            mangaDetail.authors = authors;
            mangaDetail.serialization = serialization;
            mangaDetail.ranked = ranked;
            mangaDetail.popularity = popularity;
            mangaDetail.members = members;
            mangaDetail.favorites = favorites;
            mangaDetail.description = description;

            // With a null context the library lookup is skipped, so the edit-page step below never
            // runs.
            if (context != null) {
                DbManager dbManager = new DbManager(context);
                try {
                    dbManager.open();
                    LibraryMangaDetailBean libraryMangaDetail = dbManager.getLibraryMangaDetail(
                            Constants.Source.MY_ANIME_LIST, mangaId);
                    if (libraryMangaDetail != null) {
                        mangaDetail.mangaStatus = libraryMangaDetail.mangaStatus;
                        mangaDetail.myScore = libraryMangaDetail.myScore;
                        mangaDetail.chaptersRead = libraryMangaDetail.chaptersRead;
                        mangaDetail.volumesRead = libraryMangaDetail.volumesRead;
                        mangaDetail.tags = libraryMangaDetail.tags;

                        mangaDetail.inLibrary = true;
                        mangaDetail.startDate = libraryMangaDetail.startDate;
                        mangaDetail.finishDate = libraryMangaDetail.finishDate;
                    }

                    mangaDetail.sync = dbManager.findSync(Constants.Source.MY_ANIME_LIST,
                            Constants.Type.MANGA, mangaId);
                } catch (Exception e) {
                    e.getMessage();
                } finally {
                    if (dbManager.isOpen()) {
                        try {
                            dbManager.close();
                        } catch (Exception ignored) {
                        }
                    }
                }
            }

            // Entries in the library also carry the user's list data from the edit page
            if (mangaDetail.mangaStatus != null) {
                // This request bypasses HttpRequestHelper and uses a 20 second timeout. An
                // IOException here leaves the method, and the detail built so far is not returned.
                elements = document.select("a[href*=/ownlist/manga]");
                if (!elements.isEmpty()) {
                    HttpConnection connection = (HttpConnection) Jsoup.connect(elements.first()
                            .absUrl("href"));
                    connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

                    final Document myAnimeListEditPageDocument = connection
                            .timeout(20000)
                            .maxBodySize(Integer.MAX_VALUE)
                            .get();

                    String startDateDayOfMonth = null, startDateMonth = null, startDateYear = null;
                    String finishDateDayOfMonth = null, finishDateMonth = null,
                            finishDateYear = null;
                    String reread = null;
                    String tags = null;
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[start_date][day]] > option[selected]");
                    if (!elements.isEmpty()) {
                        startDateDayOfMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[start_date][month]] > option[selected]");
                    if (!elements.isEmpty()) {
                        startDateMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[start_date][year]] > option[selected]");
                    if (!elements.isEmpty()) {
                        startDateYear = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[finish_date][day]] > option[selected]");
                    if (!elements.isEmpty()) {
                        finishDateDayOfMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[finish_date][month]] > option[selected]");
                    if (!elements.isEmpty()) {
                        finishDateMonth = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "select[name=add_manga[finish_date][year]] > option[selected]");
                    if (!elements.isEmpty()) {
                        finishDateYear = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select(
                            "input[name=add_manga[num_read_times]]");
                    if (!elements.isEmpty()) {
                        reread = elements.first().val();
                    }
                    elements = myAnimeListEditPageDocument.select("textarea[name=add_manga[tags]]");
                    if (!elements.isEmpty()) {
                        tags = elements.first().val();
                    }

                    // The do/while(false) lets the break skip the block. A date is set only when
                    // day, month and year were all selected; otherwise the start date copied from
                    // the library stays.
                    do {
                        if (startDateDayOfMonth == null || startDateMonth == null
                                || startDateYear == null) {
                            break;
                        }

                        final Calendar calendar = Calendar.getInstance();
                        // Starting from epoch zero drops the current time's fields, so only the
                        // year, month and day set below differ between calls.
                        calendar.setTimeInMillis(0L);
                        calendar.setLenient(true);
                        try {
                            calendar.set(Calendar.YEAR, Integer.parseInt(startDateYear));
                            // The form's months count from 1 and Calendar's count from 0, so "3"
                            // becomes 2, which is March. Lenient mode rolls out-of-range days
                            // forward, so April 31 becomes May 1. Non-numeric option values throw
                            // and leave the date unchanged.
                            calendar.set(Calendar.MONTH, Integer.parseInt(startDateMonth) - 1);
                            calendar.set(Calendar.DAY_OF_MONTH,
                                    Integer.parseInt(startDateDayOfMonth));

                            mangaDetail.startDate = calendar.getTime();
                        } catch (Exception ignored) {
                        }
                    } while (false);

                    do {
                        if (finishDateDayOfMonth == null || finishDateMonth == null
                                || finishDateYear == null) {
                            break;
                        }

                        final Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis(0L);
                        calendar.setLenient(true);
                        try {
                            calendar.set(Calendar.YEAR, Integer.parseInt(finishDateYear));
                            calendar.set(Calendar.MONTH, Integer.parseInt(finishDateMonth) - 1);
                            calendar.set(Calendar.DAY_OF_MONTH,
                                    Integer.parseInt(finishDateDayOfMonth));

                            mangaDetail.finishDate = calendar.getTime();
                        } catch (Exception ignored) {
                        }
                    } while (false);

                    // A count that does not parse leaves rereadCount as it was.
                    if (reread != null) {
                        try {
                            mangaDetail.rereadCount = Integer.parseInt(reread);
                        } catch (Exception ignored) {
                        }
                    }

                    // This replaces the tags copied from the library, and sets null when the
                    // textarea is absent.
                    mangaDetail.tags = tags;
                }
            }
        }

        return mangaDetail;
    }

    /**
     * The user name is inserted into the path as given, without encoding.
     */
    public static ArrayList<MangaHistoryBean> getMangaHistory(String userName) throws IOException {
        ArrayList<MangaHistoryBean> mangaHistoryArray = new ArrayList<>(50);

        String pathGetMangaHistory = "https://myanimelist.net/history/%1$s/manga";
        pathGetMangaHistory = String.format(pathGetMangaHistory, userName);

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(pathGetMangaHistory),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);

        if (response.statusCode() == 200) {
            Document document = response.parse();

            URL url;
            try {
                // The URL the page was parsed from resolves relative links. If it cannot be
                // parsed, every row lacks an id and the list comes back empty.
                url = new URL(document.baseUri());
            } catch (Exception e) {
                e.getMessage();
                url = null;
            }

            Elements elements = document.select("div#content table tr:has(td.borderClass)");
            for (final Element element : elements) {
                String mangaId = null;
                String mangaUrl = null;
                String name = null;
                Integer chapter = null;
                String dateUpdated = null;

                Elements columns = element.select("td");
                // Only rows with exactly two cells are read: title and chapter first, update date
                // second.
                if (!columns.isEmpty() && columns.size() == 2) {
                    Element column = columns.first();

                    final Elements elementAs = column.select("a");
                    if (!elementAs.isEmpty()) {
                        final Element elementA = elementAs.first();
                        if (url != null) {
                            mangaUrl = new URL(url, elementA.attr("href")).toExternalForm();
                            // The id is the text after the last '=', so "a?b=42" gives "42". An
                            // '=' at position 0 or none at all leaves the id null and the row is
                            // dropped.
                            int index = mangaUrl.lastIndexOf('=');
                            if (index > 0) {
                                mangaId = mangaUrl.substring(index + 1);
                            }
                        }
                        name = elementA.ownText();
                    }

                    final Elements strongs = column.select("strong");
                    if (!strongs.isEmpty()) {
                        try {
                            // A non-numeric chapter leaves chapter null, but the row is still
                            // kept.
                            chapter = Integer.valueOf(strongs.first().ownText());
                        } catch (Exception e) {
                            e.getMessage();
                        }
                    }

                    column = columns.get(1);
                    dateUpdated = column.ownText();
                }

                if (mangaId != null) {
                    mangaHistoryArray.add(new MangaHistoryBean(Constants.Source.MY_ANIME_LIST, mangaId, name,
                            chapter, mangaUrl, dateUpdated));
                }
            }
        }

        return mangaHistoryArray;
    }

    public static ArrayList<MangaBean> getMangaJustAdded(Context context) throws IOException {
        ArrayList<MangaBean> mangaJustAdded = new ArrayList<>(50);

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup
                        .connect("https://myanimelist.net/manga.php?o=9&c[0]=a&c[1]=b&c[2]=c&cv=2"),
                "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0",
                Integer.MAX_VALUE);

        // A non-200 response returns an empty list before the database is opened.
        if (response.statusCode() != 200) {
            return mangaJustAdded;
        }

        Document document = response.parse();

        // If opening fails, dbManager is null and entries are still returned with inLibrary false
        // and no status.
        DbManager dbManager = new DbManager(context);
        try {
            dbManager.open();
        } catch (Exception e) {
            dbManager = null;
            e.getMessage();
        }

        // gt(0) skips the header row.
        Elements elements = document.select("div#content table tr:gt(0)");
        for (Element element : elements) {
            String mangaId = null;
            String name = null;
            String chapterNumbers = null, chapterNumber = null;
            Integer chapter = null;
            String mangaUrl = null;
            String mangaImageUrl = null;
            Float scoreOutOf10 = null;
            Elements columns = element.select("td");

            // Rows with fewer than five cells get no id and are skipped.
            if (!columns.isEmpty() && columns.size() >= 5) {
                Element column = columns.first();
                final Elements elementA = column.select("a.hoverinfo_trigger");
                if (!elementA.isEmpty()) {
                    mangaUrl = elementA.first().attr("href");
                    mangaId = Utils.getUrlPart(mangaUrl, 3);

                    final Elements img = elementA.first().select("img");
                    if (!img.isEmpty()) {
                        final Element image = img.first();
                        mangaImageUrl = cleanImageUrl(image.attr("data-src"));
                    }
                }

                column = columns.get(1);
                final Elements elementStrong = column
                        .select("a.hoverinfo_trigger > strong");
                if (!elementStrong.isEmpty()) {
                    name = elementStrong.first().ownText();
                }

                column = columns.get(2);
                chapterNumbers = column.ownText();
                // "-" means no count is known and becomes null.
                if ("-".equals(chapterNumbers)) {
                    chapterNumbers = null;
                }

                column = columns.get(3);
                chapterNumber = column.ownText();
                // A "-" or unparsable chapter leaves chapter null.
                if (!"-".equals(chapterNumber)) {
                    try {
                        chapter = Integer.valueOf(chapterNumber);
                    } catch (Exception e) {
                    }
                }

                column = columns.get(4);
                String scoreOutOf10String = column.ownText();
                try {
                    scoreOutOf10 = Float.valueOf(scoreOutOf10String);
                } catch (Exception e) {
                }
            }

            Constants.MangaStatus status = null;
            boolean inLibrary = false;
            if (dbManager != null && mangaId != null) {
                LibraryMangaDetailBean libraryDetail = dbManager.getLibraryMangaDetail(Constants.Source.MY_ANIME_LIST, mangaId);
                inLibrary = libraryDetail != null;
                // Status comes only from the local library, never from the page.
                status = inLibrary ? libraryDetail.mangaStatus : null;
            }
            if (mangaId != null) {
                MangaBean myAnimeListManga = new MangaBean(Constants.Source.MY_ANIME_LIST, mangaId,
                        name, chapter, mangaUrl, mangaImageUrl, scoreOutOf10, chapterNumbers, inLibrary);
                myAnimeListManga.mangaStatus = status;
                mangaJustAdded.add(myAnimeListManga);
            }
        }

        if (dbManager != null && dbManager.isOpen()) {
            dbManager.close();
        }

        return mangaJustAdded;
    }

}
