package net.melvono.kamuy.provider;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.FriendBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.select.Elements;

import unnamed.HttpRequestHelper;

/**
 * Fetches MyAnimeList pages with jsoup and turns their HTML, or the JSON embedded in them, into
 * beans.
 */
public class MyAnimeListProvider {
    private static final String MAL_BASE_URL = "https://myanimelist.net";
    private static final String MAL_CDN_IMAGE_BASE_URL = "https://cdn.myanimelist.net";

    private static final String HTML_CLASS_NORMAL_HEADER = "normal_header";

    /**
     * This is combined with the header class into "div.normal_header:containsOwn(Voice Actors)".
     * It matches headers whose own text contains that phrase.
     */
    private static final String HTML_SELECT_CHARACTER_UNIQUE_HEADER = ":containsOwn(Voice Actors)";
    private static final String HTML_SELECT_CHARACTER_UNIQUE_HEADER_FIRST_SIBLING = "table";

    private static final String HTML_SELECT_FRIENDS = "div.friendBlock";
    private static final String HTML_SELECT_FRIENDS_DOUBLE_CHILDREN = "> div";
    private static final String HTML_SELECT_FRIENDS_ANCHOR = "a";
    private static final String HTML_SELECT_FRIENDS_NAME = "strong";
    /**
     * The same selector serves both the anime and the manga list pages.
     */
    private static final String HTML_SELECT_ANIME_LIST_JSONDATA = "div#app[data-list]";

    private static final String HTML_SELECT_IMG_CDN = "#content div > a > img";

    /**
     * Returns a character data.
     *
     * @throws IOException If a network error occurs.
     */
    public static AnimeCharacterBean getCharacter(String id) throws IOException {
        // Scrapes the character page. The name, native name, description, image and voice actors
        // are each optional and stay null or empty when their markup is missing.
        AnimeCharacterBean characterBean = null;

        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/character/%1$s", id)), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            String name = null;
            String nativeName = null;
            String desc = null;
            String imageUrl = null;

            // Both lists are always returned, empty when no actor matches.
            ArrayList<String> vaJapanese = new ArrayList<>(1);
            ArrayList<String> vaEnglish = new ArrayList<>(1);

            //first parse the name
            Document dom = response.parse();

            Elements elements = dom.select("td:has(#horiznav_nav) > div.normal_header");
            if (!elements.isEmpty()) {
                name = HttpRequestHelper.getText(elements);

                Elements namesEs = elements.first().select("small");
                if (!namesEs.isEmpty()) {
                    nativeName = HttpRequestHelper.getText(namesEs);
                    // The parentheses are stripped one side at a time, so an unbalanced "(abc"
                    // still ends up as "abc".
                    if (nativeName.endsWith(")")) {
                        nativeName = nativeName.substring(0, nativeName.length() - 1);
                    }
                    if (nativeName.startsWith("(")) {
                        nativeName = nativeName.substring(1);
                    }
                }
            }

            //then parse the description text
            Element info = dom.select("td:has(#horiznav_nav)").first();
            //the description is made of the nodes between the first two headers
            if (info != null) {
                Elements nodes = info.children();
                List<Node> allNodes = info.childNodes();
                Elements elementsHeaders = nodes.select("div.normal_header");
                if (elementsHeaders.size() >= 2) {
                    int first = allNodes.indexOf(elementsHeaders.get(0));
                    int second = allNodes.indexOf(elementsHeaders.get(1));
                    // The description is every child node strictly between the first two headers,
                    // both excluded. For example, with headers at node indexes 3 and 9, nodes 4 to
                    // 8 are used. Text nodes and elements both count, because the text sits loose
                    // between tags.
                    List<Node> descNodes = allNodes.subList(first + 1, second);
                    StringBuilder sb = new StringBuilder(100);
                    for (Node node : descNodes) {
                        if (node instanceof TextNode) {
                            String text = ((TextNode) node).text();
                            if (text != null && text.trim().length() > 0) {
                                sb.append(text.trim());
                            }
                        } else if (node instanceof Element) {
                            sb.append(HtmlCompat.fromHtml(node.outerHtml()));
                        }
                    }
                    //remove any \n\n
                    desc = sb.toString();
                    // This repeats until no pair is left, because one pass leaves pairs behind.
                    // For example, three newlines become two after the first pass and one after
                    // the second.
                    while (desc.contains("\n\n")) {
                        desc = desc.replace("\n\n", "\n");
                    }
                }
            }

            Elements photoImageUrls = dom.select(HTML_SELECT_IMG_CDN);
            if (!photoImageUrls.isEmpty()) {
                Element imgEs = photoImageUrls.first();
                imageUrl = cleanImageUrl(imgEs.attr("src"));
            }

            //now parse the voice actors
            Elements staffHeaders = dom.select("div." + HTML_CLASS_NORMAL_HEADER + HTML_SELECT_CHARACTER_UNIQUE_HEADER);
            if (!staffHeaders.isEmpty()) {
                Element firstHeader = staffHeaders.first();
                Element firstHeaderSibling = firstHeader.nextElementSibling();
                // This walks only the run of consecutive table siblings straight after the "Voice
                // Actors" header, one table per actor. It stops at the first sibling that is not a
                // table.
                while (firstHeaderSibling != null && HTML_SELECT_CHARACTER_UNIQUE_HEADER_FIRST_SIBLING.equalsIgnoreCase(firstHeaderSibling.tag().getName())) {
                    ArrayList<Element> vaTds = firstHeaderSibling.select("td");
                    // The second cell holds the actor link and the language in a small tag. Rows
                    // with fewer than two cells are skipped.
                    if (vaTds.size() >= 2) {
                        String vaName = null;
                        String vaLangAbb = null;

                        Elements vas = vaTds.get(1).select("a");
                        if (!vas.isEmpty()) {
                            vaName = vas.first().ownText();
                        }

                        Elements vasType = vaTds.get(1).select("small");
                        if (!vasType.isEmpty()) {
                            vaLangAbb = vasType.first().ownText();
                        }

                        if (vaName != null && vaName.trim().length() > 0) {
                            // Only Japanese and English actors are kept. Any other language, or a
                            // missing language tag, is dropped.
                            if ("Japanese".equalsIgnoreCase(vaLangAbb)) {
                                vaJapanese.add(vaName);
                            } else if ("English".equalsIgnoreCase(vaLangAbb)) {
                                vaEnglish.add(vaName);
                            }
                        }
                    }
                    firstHeaderSibling = firstHeaderSibling.nextElementSibling();
                }
            }

            // A bean is built for any 200 response, even when every parsed field is still null. A
            // non-200 status returns null instead.
            characterBean = new AnimeCharacterBean(Constants.Source.MY_ANIME_LIST, id, name, imageUrl, null, vaJapanese, vaEnglish);
            characterBean.description = desc;
            characterBean.nativeName = nativeName;
        }

        return characterBean;
    }

    /**
     * Returns a list of MAL friends for a user.
     *
     * @throws IOException If a network error occurs.
     */
    @Deprecated
    public static ArrayList<FriendBean> getFriends(String targetUser) throws IOException {
        // Scrapes the friend blocks from the profile's friends page. A non-200 response gives an
        // empty list, not null.
        ArrayList<FriendBean> all = new ArrayList<>(50);
        Connection.Response response = HttpRequestHelper.execute((HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/profile/%1$s/friends", targetUser)), "Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0", Integer.MAX_VALUE);
        if (response.statusCode() == 200) {
            Document dom = response.parse();
            Elements elements = dom.select(HTML_SELECT_FRIENDS);
            ArrayList<Element> list = elements;
            for (Element element : list) {
                //first round
                String malUsername = null;

                String friendName = null;
                String friendClubs = null;
                String friendFavorites = null;

                Elements firstRoundElements = element.select(HTML_SELECT_FRIENDS_DOUBLE_CHILDREN);
                // At least four child divs are needed. Div 1 holds the profile link and the name,
                // div 2 the clubs and div 3 the favorites.
                if (!firstRoundElements.isEmpty() && firstRoundElements.size() >= 4) {
                    Element secondElement = firstRoundElements.get(1);
                    Elements anchors = secondElement.select(HTML_SELECT_FRIENDS_ANCHOR);
                    if (!anchors.isEmpty()) {
                        malUsername = Utils.getUrlPart(anchors.first().attr("href"), 3);
                    }
                    Elements friendNames = secondElement.select(HTML_SELECT_FRIENDS_NAME);
                    if (!friendNames.isEmpty()) {
                        friendName = friendNames.first().ownText();
                    }

                    friendClubs = firstRoundElements.get(2).ownText();
                    friendFavorites = firstRoundElements.get(3).ownText();
                }

                // A friend whose username could not be taken from the link is dropped. The other
                // fields may still be null.
                if (malUsername != null) {
                    all.add(new FriendBean(malUsername, friendName, friendClubs, friendFavorites));
                }
            }
        }

        return all;
    }

    /**
     * Returns an anime list
     *
     * @throws IOException If a network error occurs or the server returns an error response.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String userName) throws IOException {
        // Reads the JSON embedded in the animelist page, sorts it by title and, when a context is
        // given, replaces this source's stored anime library with it.
        LibraryAnimeBean animeLibrary = null;

        HttpConnection connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/animelist/%1$s", userName));
        connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        // The 60 second timeout and the body size of Integer.MAX_VALUE keep jsoup's default limit
        // from cutting off a large page. A cut page would also cut the JSON in the data-list
        // attribute.
        Connection.Response response = connection.timeout(60000)
                .maxBodySize(Integer.MAX_VALUE)
                .execute();
        // Any status other than 200 leaves the result null.
        if (response.statusCode() == 200) {
            Document dom = response.parse();
            Elements animeListElements = dom.select(HTML_SELECT_ANIME_LIST_JSONDATA);
            // Without the data-list element no library is built, and null is returned.
            if (!animeListElements.isEmpty()) {
                ArrayList<LibraryAnimeDetailBean> animes = new ArrayList<>(10);
                final String dataList = animeListElements.first().attr("data-list");
                JsonReader listReader = new JsonReader(new StringReader(dataList));
                // Expected shape: a root object whose "items" member is an object of objects, one
                // per entry. Any other root key, or an "items" or entry value that is not an
                // object, is skipped so the reader stays in step.
                if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                    listReader.beginObject();
                    while (listReader.hasNext()) {
                        final String rootName = listReader.nextName();
                        if ("items".equals(rootName)) {
                            if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                listReader.beginObject();
                                while (listReader.hasNext()) {
                                    // the entry key is not used
                                    listReader.nextName();
                                    if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                        listReader.beginObject();
                                        String animeId = null;
                                        String imageUrl = null;
                                        String animeName = null;
                                        Constants.AnimeStatus userConvertedStatus = null;
                                        String userStatus = null;
                                        String pageUrl = null;
                                        Integer userSeenEpisodes = null;
                                        Integer animeEpisodes = null;
                                        Integer distributorScore = null;

                                        while (listReader.hasNext()) {
                                            final String name = listReader.nextName();
                                            switch (name) {
                                                case "score":
                                                    // The score must be a JSON number that fits in an
                                                    // int. Other values make nextInt throw, which ends
                                                    // the whole parse.
                                                    distributorScore = listReader.nextInt();
                                                    break;

                                                case "totalEpisodes":
                                                    animeEpisodes = listReader.nextInt();
                                                    // Zero is stored as null, so a count of 0 and an
                                                    // absent field look the same downstream.
                                                    if (animeEpisodes != null && animeEpisodes.equals(0)) {
                                                        animeEpisodes = null;
                                                    }
                                                    break;

                                                case "watchedEpisodes":
                                                    userSeenEpisodes = listReader.nextInt();
                                                    // Zero watched episodes is stored as null, the same
                                                    // as when the field is missing.
                                                    if (userSeenEpisodes != null && userSeenEpisodes.equals(0)) {
                                                        userSeenEpisodes = null;
                                                    }
                                                    break;

                                                case "title":
                                                    animeName = listReader.nextString();
                                                    break;

                                                case "path":
                                                    // "path" is appended to the site base URL to form
                                                    // the page link. "image" below is appended to the
                                                    // CDN base in the same way.
                                                    pageUrl = HttpRequestHelper.newBuilder(MAL_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                case "statusId": {
                                                    // Only codes 1 to 3 map to a text. Any other code
                                                    // leaves userStatus null. Here the texts are fixed
                                                    // English strings, unlike the manga list, which
                                                    // takes them from resources.
                                                    switch (listReader.nextInt()) {
                                                        case 1:
                                                            userStatus = "Currently Airing";
                                                            break;
                                                        case 2:
                                                            userStatus = "Finished";
                                                            break;
                                                        case 3:
                                                            userStatus = "Not yet aired";
                                                            break;
                                                    }
                                                    break;
                                                }

                                                case "id":
                                                    // nextString also accepts a numeric id, so the id is
                                                    // always kept as a string.
                                                    animeId = listReader.nextString();
                                                    break;

                                                case "userStatusId": {
                                                    //special rule - if the id is present then status is generated from the id
                                                    String animeIds = listReader.nextString();
                                                    if (animeIds != null && !animeIds.isEmpty()) {
                                                        userConvertedStatus = Constants.AnimeStatus.getStatusFromCode(Constants.Source.MY_ANIME_LIST, animeIds);
                                                    }
                                                    break;
                                                }

                                                case "image":
                                                    imageUrl = HttpRequestHelper.newBuilder(MAL_CDN_IMAGE_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                default:
                                                    listReader.skipValue();
                                            }
                                        }
                                        listReader.endObject();
                                        LibraryAnimeDetailBean animeLibraryItem = new LibraryAnimeDetailBean(Constants.Source.MY_ANIME_LIST, animeId, animeName, userSeenEpisodes, animeEpisodes,
                                                userConvertedStatus, pageUrl, imageUrl, distributorScore, userStatus, null, null);
                                        // This source fills no start date, finish date or notes,
                                        // so they are set to null.
                                        animeLibraryItem.startDate = null;
                                        animeLibraryItem.finishDate = null;
                                        animeLibraryItem.notes = null;
                                        animes.add(animeLibraryItem);
                                    } else {
                                        listReader.skipValue();
                                    }
                                }
                                listReader.endObject();
                            } else {
                                listReader.skipValue();
                            }
                        } else {
                            listReader.skipValue();
                        }
                    }
                    listReader.endObject();
                }
                listReader.close();

                //now order the data
                Collections.sort(animes, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));

                // The date is the time of this fetch, not a value from the list.
                animeLibrary = new LibraryAnimeBean(Constants.Source.MY_ANIME_LIST, new Date(), animes);

                if (context != null) {
                    //populate the internal db
                    DbManager dbManager = new DbManager(context);
                    try {
                        dbManager.open();

                        // The clear and the repopulate share one transaction. If
                        // populateLibraryAnime throws, setTransactionSuccessful is skipped and
                        // endTransaction rolls back, so the rows already stored for this source
                        // are kept rather than left empty.
                        dbManager.database.beginTransaction(); // manually start it

                        dbManager.clearLibraryAnime(Constants.Source.MY_ANIME_LIST);

                        dbManager.populateLibraryAnime(animeLibrary);

                        dbManager.database.setTransactionSuccessful(); // commit your changes

                    } catch (Exception e) {
                        // A storage failure is swallowed here. The parsed library is still
                        // returned to the caller either way.
                        e.getMessage();
                    } finally {
                        // The transaction is ended only when the database was opened. If open()
                        // itself threw, there is no transaction to end.
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close(); // Closing database connection
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }

        return animeLibrary;
    }

    /**
     * Returns a manga list
     *
     * @throws IOException If a network error occurs or the server returns an error response.
     */
    public static LibraryMangaBean getLibraryManga(final Context context, String userName) throws IOException {
        // Reads the JSON embedded in the mangalist page, sorts it by title and, when a context is
        // given, replaces this source's stored manga library with it. A null context also leaves
        // the status texts null.
        LibraryMangaBean mangaLibrary = null;

        HttpConnection connection = (HttpConnection) Jsoup.connect(String.format("https://myanimelist.net/mangalist/%1$s", userName));
        connection.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36");
        Connection.Response response = connection.timeout(60000)
                .maxBodySize(Integer.MAX_VALUE)
                .execute();
        if (response.statusCode() == 200) {
            Document dom = response.parse();
            Elements mangaListElements = dom.select(HTML_SELECT_ANIME_LIST_JSONDATA);
            if (!mangaListElements.isEmpty()) {
                ArrayList<LibraryMangaDetailBean> mangas = new ArrayList<>(10);
                final String dataList = mangaListElements.first().attr("data-list");
                JsonReader listReader = new JsonReader(new StringReader(dataList));
                if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                    listReader.beginObject();
                    while (listReader.hasNext()) {
                        final String rootName = listReader.nextName();
                        if ("items".equals(rootName)) {
                            if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                listReader.beginObject();
                                while (listReader.hasNext()) {
                                    // the entry key is not used
                                    listReader.nextName();
                                    if (listReader.peek() == JsonToken.BEGIN_OBJECT) {
                                        listReader.beginObject();
                                        String mangaId = null;
                                        String imageUrl = null;
                                        String animeName = null;
                                        Constants.MangaStatus userConvertedStatus = null;
                                        String userStatus = null;
                                        String pageUrl = null;
                                        Integer userReadChapters = null;
                                        Integer mangaChapters = null;
                                        Integer userReadVolumes = null;
                                        Integer mangaVolumes = null;
                                        Integer distributorScore = null;

                                        while (listReader.hasNext()) {
                                            final String name = listReader.nextName();
                                            switch (name) {
                                                case "score":
                                                    distributorScore = listReader.nextInt();
                                                    break;

                                                case "readChapters":
                                                    userReadChapters = listReader.nextInt();
                                                    // For the four chapter and volume counts, zero is
                                                    // stored as null, the same as when the field is
                                                    // missing.
                                                    if (userReadChapters != null && userReadChapters.equals(0)) {
                                                        userReadChapters = null;
                                                    }
                                                    break;

                                                case "totalChapters":
                                                    mangaChapters = listReader.nextInt();
                                                    if (mangaChapters != null && mangaChapters.equals(0)) {
                                                        mangaChapters = null;
                                                    }
                                                    break;

                                                case "readVolumes":
                                                    userReadVolumes = listReader.nextInt();
                                                    if (userReadVolumes != null && userReadVolumes.equals(0)) {
                                                        userReadVolumes = null;
                                                    }
                                                    break;

                                                case "totalVolumes":
                                                    mangaVolumes = listReader.nextInt();
                                                    if (mangaVolumes != null && mangaVolumes.equals(0)) {
                                                        mangaVolumes = null;
                                                    }
                                                    break;


                                                case "title":
                                                    animeName = listReader.nextString();
                                                    break;

                                                case "path":
                                                    pageUrl = HttpRequestHelper.newBuilder(MAL_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                case "statusId": {
                                                    // Only codes 1 to 3 map to a text, and only when a
                                                    // context is given. Without a context, or with
                                                    // another code, userStatus stays null.
                                                    switch (listReader.nextInt()) {
                                                        case 1:
                                                            userStatus = context != null ? context.getString(R.string.anime_status_currently_airing) : null;
                                                            break;
                                                        case 2:
                                                            userStatus = context != null ? context.getString(R.string.anime_status_finished) : null;
                                                            break;
                                                        case 3:
                                                            userStatus = context != null ? context.getString(R.string.anime_status_to_be_aired) : null;
                                                            break;
                                                    }
                                                    break;
                                                }

                                                case "id":
                                                    mangaId = listReader.nextString();
                                                    break;

                                                case "userStatusId": {
                                                    //special rule - if the id is present then status is generated from the id
                                                    String animeIds = listReader.nextString();
                                                    if (animeIds != null && !animeIds.isEmpty()) {
                                                        userConvertedStatus = Constants.MangaStatus.getStatusFromCode(Constants.Source.MY_ANIME_LIST, animeIds);
                                                    }
                                                    break;
                                                }

                                                case "image":
                                                    imageUrl = HttpRequestHelper.newBuilder(MAL_CDN_IMAGE_BASE_URL).append(listReader.nextString()).toString();
                                                    break;

                                                default:
                                                    listReader.skipValue();
                                            }
                                        }
                                        listReader.endObject();
                                        LibraryMangaDetailBean mangaLibraryItem = new LibraryMangaDetailBean(Constants.Source.MY_ANIME_LIST, mangaId, animeName, userReadChapters, mangaChapters,
                                                userReadVolumes, mangaVolumes, userConvertedStatus, pageUrl, imageUrl, distributorScore, userStatus, null, null);
                                        // This source fills no start date, finish date or notes,
                                        // so they are set to null.
                                        mangaLibraryItem.startDate = null;
                                        mangaLibraryItem.finishDate = null;
                                        mangaLibraryItem.notes = null;
                                        mangas.add(mangaLibraryItem);
                                    } else {
                                        listReader.skipValue();
                                    }
                                }
                                listReader.endObject();
                            } else {
                                listReader.skipValue();
                            }
                        } else {
                            listReader.skipValue();
                        }
                    }
                    listReader.endObject();
                }
                listReader.close();

                //now order the data
                Collections.sort(mangas, (o1, o2) -> o1.title.compareToIgnoreCase(o2.title));

                mangaLibrary = new LibraryMangaBean(Constants.Source.MY_ANIME_LIST, new Date(), mangas);

                if (context != null) {
                    //populate the internal db
                    DbManager dbManager = new DbManager(context);
                    try {
                        dbManager.open();

                        // The clear and the repopulate share one transaction. If
                        // populateLibraryManga throws, nothing is committed and the rows already
                        // stored for this source stay as they were.
                        dbManager.database.beginTransaction(); // manually start it

                        dbManager.clearLibraryManga(Constants.Source.MY_ANIME_LIST);

                        dbManager.populateLibraryManga(mangaLibrary);

                        dbManager.database.setTransactionSuccessful(); // commit your changes

                    } catch (Exception e) {
                        // A storage failure is swallowed here. The parsed library is still
                        // returned to the caller either way.
                        e.getMessage();
                    } finally {
                        if (dbManager.isOpen()) {
                            try {
                                dbManager.database.endTransaction();
                                dbManager.close(); // Closing database connection
                            } catch (Exception e) {
                                // ignored
                            }
                        }
                    }
                }
            }
        }

        return mangaLibrary;
    }

}
