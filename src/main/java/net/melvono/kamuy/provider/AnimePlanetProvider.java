/*
 * Scrapes a public anime and manga site with Jsoup and turns its pages into the app's bean types:
 * search pages, top and upcoming lists, entry pages, character pages, recommendations, reviews and
 * a user's paged library. It changes a user's list through the site's JSON list endpoints. No
 * session state is kept in fields: userLogged, login and logout act on the site session. Every
 * Result-returning method first makes sure the requested user is signed in, then calls an endpoint
 * that carries a caller-supplied token, the kind the detail methods scrape from an entry page.
 * Where a Context is given, DbManager marks results already in the stored library, and the two
 * library methods replace the stored library with what they fetched. Page readers let IOException
 * escape, while list writers catch every exception and report Result.ERROR.
 */
package net.melvono.kamuy.provider;

import android.content.Context;

import java.io.IOException;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.HtmlCompat;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.AnimeCharacterBean;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;
import net.melvono.kamuy.bean.MangaCharacterBean;
import net.melvono.kamuy.bean.MangaDetailBean;
import net.melvono.kamuy.bean.ReviewBean;

import org.json.JSONObject;
import org.jsoup.Connection;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * Holds only static methods and the Result enum and keeps no fields. The only state calls share is
 * the site session carried by the default cookie handler and the local database, which each method
 * that uses it opens and closes itself.
 */
public class AnimePlanetProvider
{

    /**
     * Sends status 0 for the given anime through the same status endpoint that updateAnime with an
     * AnimeStatus uses. Returns SUCCESS only when the JSON reply holds success true. A failed
     * login, an HTTP error, a non-JSON body or a missing flag all give ERROR, because every
     * exception is caught below.
     */
    public static Result deleteAnime(String animeUrlSlug, String username, String password, String token)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            // userLogged costs one home-page request, and a null name means no session, so login
            // is tried. A login that finds no signed-in link returns null and ends the call with
            // ERROR before any list request is sent.
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                // The name match above is exact and case-sensitive, so any difference forces a
                // logout and a fresh login. Switching users therefore costs a home-page check, the
                // logout, the login post and a second home-page fetch before the list call.
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // The path carries the slug, the status code 0 and the token, in that order; with slug
            // "some-show" and token "t" the path ends in some-show/0/t.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/status/anime/%1$s/0/%2$s",
                    animeUrlSlug, token);
            // ignoreContentType is needed because the reply is JSON and Jsoup rejects non-HTML
            // content types otherwise. The X-Requested-With header marks the call as an
            // XMLHttpRequest, as login also does. The 20000 ms timeout bounds both connect and
            // read.
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            // JSONObject throws on a body that is not a JSON object, and the catch turns that into
            // ERROR. A reply without the success key is also treated as failure, without an
            // exception.
            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Manga counterpart of deleteAnime, with the same login handling and reply check, but it sends
     * status 0 to the manga status endpoint.
     */
    public static Result deleteManga(String mangaUrlSlug, String username, String password, String token)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            // Same session check as deleteAnime: no session means login, a different user means
            // logout then login, and a null login result stops here with ERROR.
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // Path order is slug, status 0, token, matching updateManga with a MangaStatus except
            // that the status is fixed.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/status/manga/%1$s/0/%2$s",
                    mangaUrlSlug, token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            // Only a JSON object with success true counts; a parse failure is caught below and
            // leaves ERROR.
            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Reads one character page by slug into an AnimeCharacterBean. The description is assembled in
     * fixed order from the link-free entry-bar lines, then the synopsis, then a comma-joined tag
     * line, each on its own line. Voice actors come from the table after the "Anime Roles"
     * heading. Returns null when the status is not 200, and rethrows IOException, including
     * MalformedURLException from a bad base URI.
     */
    public static AnimeCharacterBean getAnimeCharacter(String characterUrlSlug) throws IOException
    {
        try
        {
            Connection.Response response = Jsoup.connect(String.
                        format("https://www.anime-planet.com/characters/%1$s", characterUrlSlug))
                        .method(Connection.Method.GET)
                        .timeout(20000)
                        .execute();
            // With Jsoup's defaults an HTTP error status throws HttpStatusException before this
            // line, so the null result below is reached only for a non-error status other than
            // 200.
            int statusCode = response.statusCode();

            AnimeCharacterBean retObj = null;

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                Document document = response.parse();
                // The final page address becomes the base against which relative image paths are
                // made absolute.
                URL absolute = new URL(document.baseUri());

                String nameEn = null;
                String nameJp = null;
                String description = null;
                String imageUrl = null;

                ArrayList<String> japaneseActors = new ArrayList<>(1);
                ArrayList<String> englishActors = new ArrayList<>(1);

                // Get image
                Elements imageLink = document.select("div.mainEntry > img.screenshots");
                if (!imageLink.isEmpty())
                {
                    // Only the first matching screenshot image is used, even if the page shows
                    // several.
                    imageUrl = new URL(absolute, imageLink.first().attr("src")).toExternalForm();
                }

                Elements nameHeading = document.select("#siteContainer h1[itemprop=name]");
                if (!nameHeading.isEmpty())
                {
                    nameEn = nameHeading.first().ownText().trim();
                }

                Elements akaHeading = document.select("#siteContainer h2.aka");
                if (!akaHeading.isEmpty())
                {
                    // The aka heading loses its "Aka:" label, so "Aka: X" yields "X"; the result
                    // goes into nativeName on the bean.
                    nameJp = akaHeading.first().ownText().replace("Aka:", "").trim();
                }

                // Collect the entry bar texts into the description
                for (Element e : document.select("section.entryBar > div:not(:has(a))"))
                {
                    // Only divs with no link inside are taken, and only their own text, so linked
                    // entry-bar items are skipped. Blank lines are dropped and the rest are joined
                    // with newlines, so divs "A" and "B" give "A\nB".
                    String text = e.ownText().trim();

                    if (text.length() > 0)
                    {
                        if (description == null)
                        {
                            description = text;
                        }
                        else
                        {
                            description += "\n" + text;
                        }
                    }
                }

                Elements synopsisSource = document.select("div.entrySynopsis div[itemprop=description] > p");
                if (!synopsisSource.isEmpty())
                {
                    // html() joins the inner HTML of every matched paragraph, and HtmlCompat turns
                    // it into plain text so tags and entities do not reach the description. The
                    // text is added on its own line after the entry-bar lines.
                    String synopsisText = HtmlCompat.fromHtml(synopsisSource.html()).toString();
                    if (synopsisText != null)
                    {
                        if (synopsisText.length() > 0)
                        {
                            if (synopsisText.length() > 0)
                            {
                                if (description == null)
                                {
                                    description = synopsisText;
                                }
                                else
                                {
                                    description += "\n" + synopsisText;
                                }
                            }
                        }
                    }
                }

                // Every tag link's own text is joined with ", " into one line, so tags "X" and "Y"
                // become "X, Y", appended as the last line of the description.
                ArrayList<Element> tags = document.select("div.tags > ul > li > a");
                if (!tags.isEmpty())
                {
                    String tagLine = null;
                    for (Element e : tags)
                    {
                        if (tagLine == null)
                        {
                            tagLine = e.ownText().trim();
                        }
                        else
                        {
                            tagLine += ", " + e.ownText().trim();
                        }
                    }

                    if (tagLine != null)
                    {
                        if (description == null)
                        {
                            description = tagLine;
                        }
                        else
                        {
                            description += "\n" + tagLine;
                        }
                    }
                }

                // Get voice actors based on role on anime
                Elements role = document.select("h3:containsOwn(Anime Roles)");
                // The element right after the heading is taken as the roles table; each of its
                // rows stands for one anime role of the character.
                if (!role.isEmpty())
                {
                    // Get animes where names belong
                    Elements roleRows = role.first().nextElementSibling().select("tr");
                    for (Element e : roleRows)
                    {
                        ArrayList<Element> tds = e.select("td");
                        // Rows with fewer than three cells, such as a header row, are skipped. The
                        // third cell holds the actors, split by the JP and US flag divs.
                        if (tds.size() >= 3)
                        {
                            Element actorCell = tds.get(2);

                            // Get name in japanese
                            ArrayList<Element> names = actorCell.select("div.flagJP > a");
                            for (Element n : names)
                            {
                                String actorName = n.ownText().trim();
                                // The same actor can appear in several role rows, so a name is
                                // added only once per list, keeping first-seen order.
                                if (!japaneseActors.contains(actorName))
                                {
                                    japaneseActors.add(actorName);
                                }
                            }

                            names = actorCell.select("div.flagUS > a");
                            for (Element n : names)
                            {
                                String actorName = n.ownText().trim();
                                if (!englishActors.contains(actorName))
                                {
                                    englishActors.add(actorName);
                                }
                            }
                        }
                    }
                }

                // Both actor lists are non-null here, possibly empty. The nature argument is null,
                // unlike getAnimeCharacters, which sets Main or Minor from the table index.
                retObj = new AnimeCharacterBean(Constants.Source.ANIME_PLANET, characterUrlSlug,
                        nameEn, imageUrl, null, japaneseActors, englishActors);
                retObj.nativeName = nameJp;
                retObj.description = description;
            }

            return retObj;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            // Rethrown unchanged so callers see the network or URL failure.
            throw ex;
        }
    }

    /**
     * Lists an anime's characters from its characters page. Each row becomes a bean with name,
     * slug, full-size image, nature and voice actors; rows without a name link are left out.
     * Returns null rather than an empty list when the status is not 200, so callers can tell a
     * missing page from an anime with no characters.
     */
    public static ArrayList<AnimeCharacterBean> getAnimeCharacters(String animeUrlSlug) throws IOException
    {
        try
        {
            Connection.Response response = Jsoup.connect(String.
                        format("https://www.anime-planet.com/anime/%1$s/characters", animeUrlSlug))
                        .method(Connection.Method.GET)
                        .timeout(20000)
                        .execute();
            int statusCode = response.statusCode();

            ArrayList<AnimeCharacterBean> retArr = null;

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                // Created only on a 200 reply, so a page with no matching tables yields an empty
                // list.
                retArr = new ArrayList<>(10);

                Document document = response.parse();
                URL absolute = new URL(document.baseUri());

                // Get list of characters
                Elements characterTables = document.select("div:has(h3:containsOwn(Main Characters)) > table");
                // Selects the tables that are direct children of any div containing a "Main
                // Characters" heading. Their order on the page decides below which one counts as
                // Main and which as Minor.
                final int size = characterTables.size();

                // Only the first two tables are read: index 0 is labelled Main, index 1 Minor, and
                // any later table is ignored.
                for (int i = 0; i < size && i < 2; i++)
                {
                    Element table = characterTables.get(i);
                    ArrayList<Element> trs = table.select("tr");

                    for (Element e : trs)
                    {
                        String name = null;
                        String characterUrlSlug = null;
                        String imageUrl = null;
                        ArrayList<String> japaneseActors = null;
                        ArrayList<String> englishActors = null;

                        Elements imageLink = e.select("td.tableAvatar img");
                        if (!imageLink.isEmpty())
                        {
                            // Resolves the avatar against the page address. The replace drops a
                            // "/thumbs/" segment, so ".../thumbs/x.jpg" becomes ".../x.jpg".
                            imageUrl = new URL(absolute, imageLink.first().attr("src")).toExternalForm();
                            // Remove thumbs in url to get the full size image
                            imageUrl = imageUrl.replace("/thumbs/", "/");
                        }

                        Elements elemName = e.select("td.tableCharInfo a.name");
                        if (!elemName.isEmpty())
                        {
                            name = elemName.first().ownText().trim();

                            // The href is relative, so the site root is prefixed to make a full
                            // address before Utils.getUrlPart takes part 3 of it as the slug.
                            characterUrlSlug = Utils.getUrlPart("https://www.anime-planet.com" +
                                                                        elemName.first().attr("href"), 3);
                        }

                        // Get names in japanese from voice actors
                        ArrayList<Element> names = e.select("td.tableActors div.flagJP > a");
                        // Actor lists stay null when a row shows none, unlike getAnimeCharacter
                        // where they are empty lists, and names are not deduplicated here.
                        if (!names.isEmpty())
                        {
                            japaneseActors = new ArrayList<>(1);
                            for (Element n : names)
                            {
                                japaneseActors.add(n.ownText().trim());
                            }
                        }

                        // Get names in english from voice actors
                        names = e.select("td.tableActors div.flagUS > a");
                        if (!names.isEmpty())
                        {
                            englishActors = new ArrayList<>(1);
                            for (Element n : names)
                            {
                                englishActors.add(n.ownText().trim());
                            }
                        }

                        // A row needs both a slug and a name; rows missing the name link add
                        // nothing.
                        if (characterUrlSlug != null && name != null)
                        {
                            String nature = (i == 0) ? "Main" : "Minor";
                            AnimeCharacterBean bean = new AnimeCharacterBean(Constants.Source.ANIME_PLANET,
                                    characterUrlSlug, name, imageUrl, nature, japaneseActors, englishActors);
                            retArr.add(bean);
                        }
                    }
                }
            }

            return retArr;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            throw ex;
        }
    }

    /**
     * Loads an anime entry page into an AnimeDetailBean, including the list token that the write
     * methods take. The id is both the bean id and the value that finds the entry's own episode
     * form on the page. When a Context is given, a matching local library entry fills in status,
     * episodes watched, personal rating and the linked flag. Returns null for a non-200 reply;
     * IOException is rethrown.
     */
    public static AnimeDetailBean getAnimeDetail(Context ctx, String username, String password, String id,
                                                 String externalUrl) throws IOException
    {
        try
        {
            // Makes sure the given user holds the session before the page is fetched. login's
            // result is not checked, so the fetch goes ahead even when it returns null.
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                login(username, password);
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                login(username, password);
            }

            Connection connection = Jsoup.connect(externalUrl);
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // Lifting Jsoup's body-size cap keeps a long entry page from being truncated before
            // the selectors and the token search run over it.
            Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                    .timeout(20000)
                    .execute();
            int statusCode = response.statusCode();

            AnimeDetailBean retObj = null;

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                Document document = response.parse();

                String titleEnglish = null;
                String titleJapanese = null;
                Integer episodeCount = null;
                Float ratingAverage = null;
                String type = null;
                ArrayList<String> genres = null;
                String airedFrom = null;
                String synopsis = null;
                String posterImage = null;
                String token = null;

                Elements title = document.select("h1[itemprop=name]");
                if (!title.isEmpty())
                {
                    titleEnglish = title.first().ownText();
                }

                // Get aka title
                Elements aka = document.select("h2.aka:containsOwn(Alt title)");
                if (!aka.isEmpty())
                {
                    // Only an aka heading containing "Alt title" is used; "Alt title: X" becomes
                    // "X" and is stored as the alternative name.
                    titleJapanese = aka.first().ownText().replace("Alt title:", "").trim();
                }

                // Get episodes
                Elements eps = document.select("form[data-id=" + id +"] select.episodes");
                // The entry id is put into the attribute selector, so only this entry's form is
                // read even if forms for other entries are on the page. data-eps holds the episode
                // total.
                if (!eps.isEmpty())
                {
                    try
                    {
                        // A missing or non-numeric data-eps leaves the episode count null instead
                        // of failing the whole page.
                        episodeCount = Integer.valueOf(eps.first().attr("data-eps"));
                    }
                    catch (Exception ex2)
                    {
                        episodeCount = null;
                    }
                }

                // Get photo
                Elements image = document.select("img.screenshots");
                if (!image.isEmpty())
                {
                    try
                    {
                        // The page's base URI resolves a relative screenshot path; any URL error
                        // leaves the poster null.
                        posterImage = new URL(new URL(document.baseUri()), image.first().attr("src")).toExternalForm();
                    }
                    catch (Exception ex2)
                    {
                        posterImage = null;
                    }
                }

                // Get type
                Elements typeElems = document.select("span.type");
                if (!typeElems.isEmpty())
                {
                    type = typeElems.first().ownText();
                    // The type text is cut before the first parenthesis and trimmed, so "TV (12
                    // eps)" becomes "TV". A '(' at index 0 is not cut, because the check is for a
                    // position greater than zero.
                    int parenIndex = type.indexOf('(');
                    if (parenIndex > 0)
                    {
                        type = type.substring(0, parenIndex);
                    }
                    type = type.trim();
                }

                // Get score
                Elements meta = document.select("div.avgRating > meta[itemprop=ratingValue]");
                if (!meta.isEmpty())
                {
                    String value = meta.first().attr("content");
                    try
                    {
                        // The average comes from a meta content attribute; an empty or non-numeric
                        // value leaves it null.
                        ratingAverage = Float.valueOf(value);
                    }
                    catch (Exception ex4)
                    {
                        ratingAverage = null;
                    }
                }

                // Get synopsis
                Elements synopsisElems = document.select("div[itemprop=description] > p");
                if (!synopsisElems.isEmpty())
                {
                    // Only the first paragraph's own text is kept, so text inside child tags such
                    // as links is dropped.
                    synopsis = synopsisElems.first().ownText().trim();
                }

                // Get genres
                ArrayList<Element> genresElems = document.select("div.tags > ul > li[itemprop=genre] > a");
                if (!genresElems.isEmpty())
                {
                    genres = new ArrayList<>(genresElems.size());
                    for (Element e : genresElems)
                    {
                        // Genre names keep page order and are trimmed.
                        genres.add(e.ownText().trim());
                    }
                }

                // Get air date
                Elements airDateElem = document.select("div:has(span.iconYear) > a");
                if (!airDateElem.isEmpty())
                {
                    // The air date is the text of the first link in a div holding the year icon,
                    // kept as a raw string.
                    airedFrom = airDateElem.first().ownText().trim();
                }

                // Get token
                String html = document.html();
                // The token is the text between the first two single quotes after "var TOKEN" in
                // the serialized page, so "var TOKEN = 'abc';" yields abc. If the marker is
                // missing, sits at index 0, or has no closing quote after it, the token stays
                // null.
                int index = html.indexOf("var TOKEN");
                if (index > 0)
                {
                    int fIndex = html.indexOf('\'', index);
                    if (fIndex > 0)
                    {
                        int lIndex = html.indexOf('\'', fIndex + 1);
                        if (lIndex > fIndex)
                        {
                            if (fIndex > 0)
                            {
                                token = html.substring(fIndex + 1, lIndex);
                            }
                        }
                    }
                }

                // The bean starts unlinked; only a local library match below turns the flag on.
                retObj = new AnimeDetailBean(Constants.Source.ANIME_PLANET, id, titleEnglish, episodeCount,
                        externalUrl, posterImage, ratingAverage, type, false);
                retObj.setAlternativeNames(titleJapanese);
                retObj.setAired(airedFrom);
                retObj.setGenreList(genres);
                retObj.setSynopsis(synopsis);
                retObj.token = token;

                // With no Context the local library is not consulted, so status, progress and
                // personal rating stay unset.
                if (ctx != null)
                {
                    DbManager dbManager = new DbManager(ctx);

                    try
                    {
                        dbManager.open();

                        // Looks the entry up by source and id. Any database failure is swallowed
                        // and the scraped bean is still returned.
                        LibraryAnimeDetailBean libBean = dbManager.getLibraryAnimeDetail(Constants.Source.ANIME_PLANET, id);
                        if (libBean != null)
                        {
                            retObj.setStatus(libBean.getStatus());
                            retObj.setEpisodesWatched(libBean.getEpisodesWatched());
                            retObj.setMyRating(libBean.getRating());
                            retObj.setLinked(true);
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.getMessage();
                    }
                    finally
                    {
                        // Closed only if it was opened. Close errors are ignored so they cannot
                        // replace the result.
                        if (dbManager.isOpen())
                        {
                            try
                            {
                                dbManager.close();
                            }
                            catch (Exception ex2)
                            {
                            }
                        }
                    }
                }
            }

            return retObj;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            throw ex;
        }
    }

    /**
     * Reads the recommendations page under the given entry address and returns one AnimeBean per
     * recommended anime, with vote count and local library status. The list is empty, not null,
     * when the status is not 200 or nothing matches. The DbManager is built from ctx; if opening
     * it fails, the items are returned without library data.
     */
    public static ArrayList<AnimeBean> getAnimeRecommendations(Context ctx, String externalUrl) throws IOException
    {
        ArrayList<AnimeBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect(externalUrl + "/recommendations");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        // Under Jsoup's defaults an HTTP error status already threw from execute, so only a
        // non-error, non-200 reply reaches the empty return.
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            // A failed open sets the manager to null, which below skips both the library lookups
            // and the close.
            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
            }
            catch (Exception ex)
            {
                // Remove Manager just in case
                ex.getMessage();
                dbManager = null;
            }

            Elements aList = document.select("div#recsArea > h3.flipMain > a");
            for (Element a : aList)
            {
                // A null base still works for absolute hrefs. With a relative one it throws
                // MalformedURLException, which leaves the method as an IOException.
                String recUrl = new URL(absolute, a.attr("href")).toExternalForm();
                String recTitle = a.ownText();

                // A recommendation's details sit in the element right after the heading that holds
                // its link.
                final Element wrapper = a.parent().nextElementSibling();
                String recImage = null;
                String recType = null;
                String recId = null;
                Integer recEps = null;

                int recVotes = 1;

                Elements elems = wrapper.select("a > img");
                if (!elems.isEmpty())
                {
                    // The image address is read from data-src, not src.
                    recImage = new URL(absolute, elems.first().attr("data-src")).toExternalForm();
                }

                elems = wrapper.select("ul.entryBar > li.type");
                if (!elems.isEmpty())
                {
                    recType = elems.first().ownText();
                    // Only the first word of the type text is kept, so "TV (13 eps)" becomes "TV";
                    // text without a space is kept whole.
                    int spaceIndex = recType.indexOf(' ');
                    if (spaceIndex > 0)
                    {
                        recType = recType.substring(0, spaceIndex);
                    }
                }

                Elements recomForm = wrapper.select("form[id]");
                if (!recomForm.isEmpty())
                {
                    // The form's data-id is the entry id used for the library lookup and the bean;
                    // data-eps gives the episode total when it is numeric.
                    recId = recomForm.first().attr("data-id");

                    Elements select = recomForm.first().select("select.episodes");
                    if (!select.isEmpty())
                    {
                        try
                        {
                            recEps = Integer.valueOf(select.first().attr("data-eps"));
                        }
                        catch (Exception exParse)
                        {
                            exParse.getMessage();
                            recEps = null;
                        }
                    }
                }

                elems = wrapper.select("div.cta > p > strong");
                if (!elems.isEmpty())
                {
                    try
                    {
                        // "votes" is removed before "vote" so a plural count leaves no stray "s":
                        // "12 votes" gives 12 and "1 vote" gives 1. A missing or unparsable count
                        // keeps the default of 1.
                        recVotes = Integer.parseInt(elems.first().ownText().replace("votes", "").
                                                                              replace("vote", "").trim());
                    }
                    catch (Exception exParse)
                    {
                        exParse.getMessage();
                        recVotes = 1;
                    }
                }

                AnimeStatus libStatus = null;
                boolean inLibrary = false;
                // Library status is looked up only when the database opened and the entry has an
                // id. Otherwise the item reports not in library with a null status.
                if (dbManager != null && recId != null)
                {
                    LibraryAnimeDetailBean libBean = dbManager.getLibraryAnimeDetail(Constants.Source.ANIME_PLANET, recId);
                    inLibrary = (libBean != null);
                    if (inLibrary)
                    {
                        libStatus = libBean.getStatus();
                    }
                }

                // Recommendations without a form id are dropped.
                if (recId != null)
                {
                    AnimeBean recommendation = new AnimeBean(Constants.Source.ANIME_PLANET, recId, recTitle,
                            recEps, recUrl, recImage, null, recType, inLibrary);
                    recommendation.setStatus(libStatus);
                    recommendation.recommendations = recVotes;

                    retArr.add(recommendation);
                }
            }

            // The database is closed only when the open above succeeded.
            if (dbManager != null)
            {
                if (dbManager.isOpen())
                {
                    dbManager.close();
                }
            }
        }

        return retArr;
    }

    /**
     * Reads the reviews page under the given entry address and returns one ReviewBean per review
     * section that has both a reviewer name and a body. The Context is not used. The score is
     * parsed from an "n/10" text and the helpful count from the element after each section; either
     * stays null when missing or not numeric.
     */
    public static ArrayList<ReviewBean> getAnimeReviews(Context ctx, String externalUrl) throws IOException
    {
        ArrayList<ReviewBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect(externalUrl + "/reviews");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            // Each section with an id attribute is treated as one review.
            Elements sections = document.select("section[id]");
            for (Element section : sections)
            {
                Elements elems = section.select("div.avatarHeader > a.avatar > img");
                final String photo;
                if (!elems.isEmpty())
                {
                    photo = new URL(absolute, elems.first().attr("src")).toExternalForm();
                }
                else
                {
                    photo = null;
                }

                elems = section.select("div.avatarHeader span[itemprop=author] > a[itemprop=name]");
                final String reviewerName;
                if (!elems.isEmpty())
                {
                    reviewerName = elems.first().ownText().trim();
                }
                else
                {
                    reviewerName = null;
                }

                elems = section.select("div[itemprop=reviewBody]");
                final String reviewText;
                if (!elems.isEmpty())
                {
                    // text() gathers the text of all descendants, so the whole review body is
                    // kept, unlike the ownText used for the reviewer name.
                    reviewText = elems.first().text().trim();
                }
                else
                {
                    reviewText = null;
                }

                elems = section.select("div.scores > div[itemprop=ratingValue]");
                Double rate;
                if (!elems.isEmpty())
                {
                    // "8/10" becomes "8" and then 8.0. A value with other text around it fails to
                    // parse and leaves the score null.
                    String value = elems.first().ownText().replace("/10", "").trim();
                    try
                    {
                        rate = Double.valueOf(value);
                    }
                    catch (Exception exVal)
                    {
                        exVal.getMessage();
                        rate = null;
                    }
                }
                else
                {
                    rate = null;
                }

                // The helpful link is read from the element that follows the section. Jsoup's
                // :contains ignores case, while the replace calls are case-sensitive, so "Helpful
                // (3)" yields 3.
                elems = section.nextElementSibling().select("a.rated:contains(helpful)");
                Integer helpful;
                if (!elems.isEmpty())
                {
                    String value = elems.first().ownText().replace("Helpful", "").
                                                           replace("(", "").replace(")", "").trim();
                    try
                    {
                        helpful = Integer.valueOf(value);
                    }
                    catch (Exception exVal)
                    {
                        exVal.getMessage();
                        helpful = null;
                    }
                }
                else
                {
                    helpful = null;
                }

                // Sections missing a reviewer name or a body are skipped.
                if (reviewerName != null && reviewText != null)
                {
                    ReviewBean review = new ReviewBean(Constants.Source.ANIME_PLANET,
                            reviewerName, reviewText);
                    review.seriesId = reviewerName;
                    review.score = rate;
                    review.likeCount = helpful;
                    review.text = photo;

                    retArr.add(review);
                }
            }
        }

        return retArr;
    }

    /**
     * Reads the site's top anime table and returns one AnimeBean per row that has an entry id, in
     * page order. Each bean carries title, address, cover, rating, type, episode total and local
     * library status. Cover and rating come from the HTML held in the title link's title
     * attribute. The list is empty when the status is not 200.
     */
    public static ArrayList<AnimeBean> getAnimeTop(Context ctx) throws IOException
    {
        ArrayList<AnimeBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect("https://www.anime-planet.com/anime/top-anime");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
            }
            catch (Exception ex)
            {
                // Remove Manager just in case
                ex.getMessage();
                dbManager = null;
            }

            // Rows are table rows with a title cell, which leaves out header rows.
            Elements rows = document.select("table tr:has(td.tableTitle)");
            for (Element tr : rows)
            {
                String url = null;
                String recTitle = null;
                String recImage = null;
                Float rating = null;
                String type = null;
                String id = null;
                Integer epsCount = null;

                Elements elems = tr.select("td.tableTitle > a");
                if (!elems.isEmpty())
                {
                    try
                    {
                        // A bad href leaves the address null without dropping the row.
                        url = new URL(absolute, elems.first().attr("href")).toExternalForm();
                    }
                    catch (Exception ex)
                    {
                        url = null;
                    }

                    recTitle = elems.first().ownText().trim();
                    // The link's title attribute holds an HTML fragment, so it is parsed as its
                    // own document to reach the cover image and the rating box.
                    Element wrapper = Jsoup.parse(elems.first().attr("title"));

                    Elements alt = wrapper.select("img");
                    if (!alt.isEmpty())
                    {
                        try
                        {
                            recImage = new URL(absolute, alt.first().attr("src")).toExternalForm();
                        }
                        catch (Exception ex2)
                        {
                            recImage = null;
                        }
                    }

                    alt = wrapper.select("div.ttRating");
                    if (!alt.isEmpty())
                    {
                        try
                        {
                            // The fragment's rating is doubled, so "4.2" becomes 8.4, the same
                            // factor the library readers use and the score writers undo.
                            // Non-numeric text leaves it null.
                            rating = Float.valueOf(alt.first().ownText().trim()) * 2;
                        }
                        catch (Exception ex2)
                        {
                            rating = null;
                        }
                    }
                }

                elems = tr.select("td.tableType");
                if (!elems.isEmpty())
                {
                    type = elems.first().ownText().trim();
                }

                elems = tr.select("td.epsRating > form");
                if (!elems.isEmpty())
                {
                    // The form's data-id is the entry id; a row without the form has no id and is
                    // dropped below.
                    id = elems.first().attr("data-id");

                    Elements select = elems.first().select("select.episodes");
                    if (!select.isEmpty())
                    {
                        try
                        {
                            epsCount = Integer.valueOf(select.first().attr("data-eps"));
                        }
                        catch (Exception exParse)
                        {
                            epsCount = null;
                        }
                    }
                }

                AnimeStatus libStatus = null;
                boolean inLibrary = false;
                // Library lookup by id, the same as in getAnimeRecommendations; it is skipped when
                // the database did not open.
                if (dbManager != null && id != null)
                {
                    LibraryAnimeDetailBean libBean = dbManager.getLibraryAnimeDetail(Constants.Source.ANIME_PLANET, id);
                    inLibrary = (libBean != null);
                    if (inLibrary)
                    {
                        libStatus = libBean.getStatus();
                    }
                }

                if (id != null)
                {
                    AnimeBean topItem = new AnimeBean(Constants.Source.ANIME_PLANET, id, recTitle, epsCount,
                            url, recImage, rating, type, inLibrary);
                    topItem.setStatus(libStatus);
                    retArr.add(topItem);
                }
            }

            if (dbManager != null)
            {
                if (dbManager.isOpen())
                {
                    dbManager.close();
                }
            }
        }

        return retArr;
    }

    /**
     * Reads the upcoming-season list view with the same row parsing as getAnimeTop, and sorts the
     * result by title before returning it. An empty list comes back on a non-200 status.
     */
    public static ArrayList<AnimeBean> getAnimeUpcoming(Context ctx) throws IOException
    {
        ArrayList<AnimeBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect("https://www.anime-planet.com/anime/seasons/upcoming?vm=list");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
            }
            catch (Exception ex)
            {
                // Remove Manager just in case
                ex.getMessage();
                dbManager = null;
            }

            // Each row is read as in getAnimeTop: title link, tooltip fragment for cover and
            // doubled rating, type cell, then the episode form for id and total.
            Elements rows = document.select("table tr:has(td.tableTitle)");
            for (Element tr : rows)
            {
                String url = null;
                String recTitle = null;
                String recImage = null;
                Float rating = null;
                String type = null;
                String id = null;
                Integer epsCount = null;

                Elements elems = tr.select("td.tableTitle > a");
                if (!elems.isEmpty())
                {
                    try
                    {
                        url = new URL(absolute, elems.first().attr("href")).toExternalForm();
                    }
                    catch (Exception ex)
                    {
                        url = null;
                    }

                    recTitle = elems.first().ownText().trim();
                    Element wrapper = Jsoup.parse(elems.first().attr("title"));

                    Elements alt = wrapper.select("img");
                    if (!alt.isEmpty())
                    {
                        try
                        {
                            recImage = new URL(absolute, alt.first().attr("src")).toExternalForm();
                        }
                        catch (Exception ex2)
                        {
                            recImage = null;
                        }
                    }

                    alt = wrapper.select("div.ttRating");
                    if (!alt.isEmpty())
                    {
                        try
                        {
                            // Doubled as in getAnimeTop, so "3.5" gives 7.0.
                            rating = Float.valueOf(alt.first().ownText().trim()) * 2;
                        }
                        catch (Exception ex2)
                        {
                            rating = null;
                        }
                    }
                }

                elems = tr.select("td.tableType");
                if (!elems.isEmpty())
                {
                    type = elems.first().ownText().trim();
                }

                elems = tr.select("td.epsRating > form");
                if (!elems.isEmpty())
                {
                    id = elems.first().attr("data-id");

                    Elements select = elems.first().select("select.episodes");
                    if (!select.isEmpty())
                    {
                        try
                        {
                            epsCount = Integer.valueOf(select.first().attr("data-eps"));
                        }
                        catch (Exception exParse)
                        {
                            epsCount = null;
                        }
                    }
                }

                AnimeStatus libStatus = null;
                boolean inLibrary = false;
                // Library status is added only for rows with an id and only when the database
                // opened.
                if (dbManager != null && id != null)
                {
                    LibraryAnimeDetailBean libBean = dbManager.getLibraryAnimeDetail(Constants.Source.ANIME_PLANET, id);
                    inLibrary = (libBean != null);
                    if (inLibrary)
                    {
                        libStatus = libBean.getStatus();
                    }
                }

                if (id != null)
                {
                    AnimeBean topItem = new AnimeBean(Constants.Source.ANIME_PLANET, id, recTitle,
                            epsCount, url, recImage, rating, type, inLibrary);
                    topItem.setStatus(libStatus);
                    retArr.add(topItem);
                }
            }

            if (dbManager != null)
            {
                if (dbManager.isOpen())
                {
                    dbManager.close();
                }
            }
        }

        // Sort by name
        Collections.sort(retArr, (AnimeBean f1, AnimeBean f2) ->
                                                    ((f1.title == null) ? "" : f1.title)
                                                     .compareToIgnoreCase(
                                                     (f2.title == null) ? "" : f2.title));

        // Collections.sort is stable and the comparator treats a null title as an empty string, so
        // untitled items come first and equal titles keep page order. The comparison ignores case,
        // so "b" and "B" tie.
        return retArr;
    }

    /**
     * Fetches every page of the user's anime list and builds a LibraryAnimeDetailBean for each row
     * with an id and a non-null status. It wraps them in a LibraryAnimeBean stamped with the
     * current time. With a Context, the stored anime library for this source is cleared and
     * refilled in one transaction. A page error propagates as IOException before any database
     * change.
     */
    public static LibraryAnimeBean getLibraryAnime(Context ctx, String username, String password)
                                                                                throws IOException
    {
        ArrayList<LibraryAnimeDetailBean> animeList = new ArrayList<>(10);
        // The first page asks for 120 rows per page, sorted by title, in list view. Later pages
        // come from the next link, not from this template.
        String externalUrl = String.format("https://www.anime-planet.com/users/" +
                                           "%1$s/anime?per_page=120&sort=title&mylist_view=list", username);
        Document document;

        URL absolute;
        try
        {
            // This address is the base for every row's links, including rows from later pages. If
            // it cannot be built it stays null, and relative row links then end up null through
            // the catches below.
            absolute = new URL(externalUrl);
        }
        catch (Exception exUrl)
        {
            absolute = null;
        }

        // The session is switched to the given user before reading; login's result is not checked.
        String usr = userLogged();
        if (usr == null)
        {
            // Not logged
            login(username, password);
        }
        else if (!usr.equals(username))
        {
            // Different user logged
            logout();
            login(username, password);
        }

        // Each pass reads one page, then sets externalUrl to the next page's address, or to null
        // to stop, so a page without a next link ends the loop.
        while (externalUrl != null)
        {
            Connection connection = Jsoup.connect(externalUrl);
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // get() throws on an HTTP error status, so one failing page aborts the whole fetch
            // with nothing stored.
            document = connection.timeout(20000)
                    .maxBodySize(Integer.MAX_VALUE)
                    .get();

            // Only rows with data cells are taken, so header rows are skipped.
            Elements tableList = document.select("table.personalList tr:has(td)");
            if (!tableList.isEmpty())
            {
                for (Element tr : tableList)
                {
                    String url = null;
                    String libTitle = null;
                    String libImage = null;
                    String libId = null;
                    String type = null;
                    Integer progress = null;
                    Integer total = null;
                    Integer personalRating = null;
                    AnimeStatus libStatus = null;

                    Elements elems = tr.select("td.tableTitle > a");
                    if (!elems.isEmpty())
                    {
                        try
                        {
                            url = new URL(absolute, elems.first().attr("href")).toExternalForm();
                        }
                        catch (Exception ex)
                        {
                            url = null;
                        }

                        libTitle = elems.first().ownText().trim();

                        // The cover is found inside the HTML fragment held in the title link's
                        // title attribute.
                        elems = Jsoup.parse(elems.first().attr("title")).select("img");
                        if (!elems.isEmpty())
                        {
                            try
                            {
                                libImage = new URL(absolute, elems.first().attr("src")).toExternalForm();
                            }
                            catch (Exception exUrl)
                            {
                                libImage = null;
                            }
                        }
                    }

                    elems = tr.select("td.tableType");
                    if (!elems.isEmpty())
                    {
                        type = elems.first().ownText().trim();
                    }

                    // Status, episode total, progress and personal rating all come from this one
                    // form in the row.
                    elems = tr.select("td.epsRating form");
                    if (!elems.isEmpty())
                    {
                        libId = elems.first().attr("data-id");

                        Elements span = elems.first().select("span.display");
                        if (!span.isEmpty())
                        {
                            Element actualSpan = span.first();
                            String code = null;

                            // The status is carried by a class on the display span. Classes
                            // status1 to status5 map to codes "1" to "5", checked in that order; a
                            // span with none of them leaves the code null.
                            if(actualSpan.hasClass("status1"))
                            {
                                code = "1";
                            }
                            else if(actualSpan.hasClass("status2"))
                            {
                                code = "2";
                            }
                            else if(actualSpan.hasClass("status3"))
                            {
                                code = "3";
                            }
                            else if(actualSpan.hasClass("status4"))
                            {
                                code = "4";
                            }
                            else if(actualSpan.hasClass("status5"))
                            {
                                code =  "5";
                            }

                            // The source-specific code is turned into an AnimeStatus, and a row
                            // whose status ends up null is dropped below.
                            libStatus = AnimeStatus.getStatusFromCode(Constants.Source.ANIME_PLANET, code);
                        }

                        Elements select = elems.first().select("select.episodes");
                        if (!select.isEmpty())
                        {
                            try
                            {
                                // data-eps holds the episode total; a bad value leaves it null.
                                total = Integer.valueOf(select.first().attr("data-eps"));
                            }
                            catch (Exception exParse)
                            {
                            }

                            // Get current
                            select = select.first().select("option[selected]");
                            // With no selected option the progress is 0. A selected option whose
                            // value is not a number leaves progress null.
                            if (select.isEmpty())
                            {
                                progress = 0;
                            }
                            else
                            {
                                try
                                {
                                    progress = Integer.valueOf(select.first().attr("value"));
                                }
                                catch (Exception exParse)
                                {
                                }
                            }
                        }

                        elems = elems.first().select("div.starrating > div[id]");
                        if (!elems.isEmpty())
                        {
                            try
                            {
                                // The star rating's name attribute is doubled and truncated to an
                                // int, so "3.5" gives 7 and "2.25" gives 4.
                                personalRating = (int)(Float.valueOf(elems.first().attr("name")) * 2);
                            }
                            catch (Exception exParse)
                            {
                                personalRating = null;
                            }
                        }
                    }

                    // Only rows with both an id and a status go into the library.
                    if (libStatus != null && libId != null)
                    {
                        LibraryAnimeDetailBean animeItem = new LibraryAnimeDetailBean(Constants.Source.ANIME_PLANET,
                                libId, libTitle, progress, total, libStatus, url, libImage,
                                personalRating, null, type, null);
                        animeList.add(animeItem);
                    }
                }
            }

            // Get next page
            Elements elems = document.select("ul.nav > li.next > a");
            // The next link is resolved against the page actually served, so a relative href still
            // works after a redirect. A bad href ends paging.
            if (elems.isEmpty())
            {
                externalUrl = null;
            }
            else
            {
                try
                {
                    externalUrl = new URL(new URL(document.baseUri()), elems.first().attr("href")).toExternalForm();
                }
                catch (Exception exUrl)
                {
                    externalUrl = null;
                }
            }
        }

        // Stamped with the time the fetch finished, after all pages were read.
        LibraryAnimeBean libAnime = new LibraryAnimeBean(Constants.Source.ANIME_PLANET,
                                                         new Date(), animeList);

        if (ctx != null)
        {
            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
                // The clear and the refill share one transaction, which is marked successful only
                // after both finish. Under the begin/mark/end pattern of Android's SQLite API, a
                // failure in between ends it unmarked, so the old rows are not replaced by a
                // half-written set.
                dbManager.getDB().beginTransaction();

                dbManager.clearLibraryAnime(Constants.Source.ANIME_PLANET);

                dbManager.populateLibraryAnime(libAnime);

                dbManager.getDB().setTransactionSuccessful();
            }
            catch (Exception ex3)
            {
                ex3.getMessage();
            }
            finally
            {
                // endTransaction runs before close and only when the database is open. Any error
                // there is ignored, and the fetched library is still returned.
                if (dbManager.isOpen())
                {
                    try
                    {
                        dbManager.getDB().endTransaction();
                        dbManager.close();
                    }
                    catch (Exception ex4)
                    {
                    }
                }
            }
        }

        return libAnime;
    }

    /**
     * Manga counterpart of getLibraryAnime. It pages through the user's manga list, records
     * chapters and volumes read and their totals, and replaces the stored manga library in one
     * transaction when a Context is given.
     */
    public static LibraryMangaBean getLibraryManga(Context ctx, String username, String password)
                                                                                throws IOException
    {
        ArrayList<LibraryMangaDetailBean> mangaList = new ArrayList<>(10);
        // Same list view as the anime library (120 rows per page, sorted by title), here for the
        // manga list.
        String externalUrl = String.format("https://www.anime-planet.com/users/" +
                "%1$s/manga?per_page=120&sort=title&mylist_view=list", username);
        Document document;

        URL absolute;
        try
        {
            absolute = new URL(externalUrl);
        }
        catch (Exception exUrl)
        {
            absolute = null;
        }

        String usr = userLogged();
        if (usr == null)
        {
            // Not logged
            login(username, password);
        }
        else if (!usr.equals(username))
        {
            // Different user logged
            logout();
            login(username, password);
        }

        while (externalUrl != null)
        {
            Connection connection = Jsoup.connect(externalUrl);
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            document = connection.timeout(20000)
                    .maxBodySize(Integer.MAX_VALUE)
                    .get();

            // Header rows without data cells are skipped.
            Elements tableList = document.select("table.personalList tr:has(td)");
            if (!tableList.isEmpty())
            {
                for (Element tr : tableList)
                {
                    String url = null;
                    String libTitle = null;
                    String libImage = null;
                    String libId = null;
                    Integer chaptersRead = null;
                    Integer chapterCount = null;
                    Integer volumesRead = null;
                    Integer volumeCount = null;
                    Integer personalRating = null;
                    MangaStatus libStatus = null;

                    Elements elems = tr.select("td.tableTitle > a");
                    if (!elems.isEmpty())
                    {
                        try
                        {
                            url = new URL(absolute, elems.first().attr("href")).toExternalForm();
                        }
                        catch (Exception ex)
                        {
                            url = null;
                        }

                        libTitle = elems.first().ownText().trim();

                        elems = Jsoup.parse(elems.first().attr("title")).select("img");
                        if (!elems.isEmpty())
                        {
                            try
                            {
                                libImage = new URL(absolute, elems.first().attr("src")).toExternalForm();
                            }
                            catch (Exception exUrl)
                            {
                                libImage = null;
                            }
                        }
                    }

                    // Get status, progress and score
                    elems = tr.select("td.volsChRating form");
                    if (!elems.isEmpty())
                    {
                        // The form's data-id is the entry id. The same form holds the status span,
                        // the volume and chapter selects and the star rating.
                        libId = elems.first().attr("data-id");

                        Elements span = elems.first().select("span.display");
                        if (!span.isEmpty())
                        {
                            Element actualSpan = span.first();
                            String code = null;

                            // status1 to status5 map to codes "1" to "5". A span with none of them
                            // leaves a null code, and the row is then dropped.
                            if(actualSpan.hasClass("status1"))
                            {
                                code = "1";
                            }
                            else if(actualSpan.hasClass("status2"))
                            {
                                code = "2";
                            }
                            else if(actualSpan.hasClass("status3"))
                            {
                                code = "3";
                            }
                            else if(actualSpan.hasClass("status4"))
                            {
                                code = "4";
                            }
                            else if(actualSpan.hasClass("status5"))
                            {
                                code =  "5";
                            }

                            libStatus = MangaStatus.getStatusFromCode(Constants.Source.ANIME_PLANET, code);
                        }

                        Elements select = elems.first().select("select.volumes");
                        if (!select.isEmpty())
                        {
                            try
                            {
                                // The total is one less than the option count, so a select with 13
                                // options gives 12 volumes.
                                volumeCount = select.first().select("option").size() - 1;
                            }
                            catch (Exception exParse)
                            {
                            }

                            // Get current
                            select = select.first().select("option[selected]");
                            if (select.isEmpty())
                            {
                                // No selected option means 0 volumes read; a non-numeric selected
                                // value leaves the count null.
                                volumesRead = 0;
                            }
                            else
                            {
                                try
                                {
                                    volumesRead = Integer.valueOf(select.first().attr("value"));
                                }
                                catch (Exception exParse)
                                {
                                }
                            }
                        }

                        select = elems.first().select("select.chapters");
                        if (!select.isEmpty())
                        {
                            try
                            {
                                // Chapters follow the same rule, one less than the option count.
                                chapterCount = select.first().select("option").size() - 1;
                            }
                            catch (Exception exParse)
                            {
                                chapterCount = null;
                            }

                            // Get current
                            select = select.first().select("option[selected]");
                            if (select.isEmpty())
                            {
                                chaptersRead = 0;
                            }
                            else
                            {
                                try
                                {
                                    chaptersRead = Integer.valueOf(select.first().attr("value"));
                                }
                                catch (Exception exParse)
                                {
                                }
                            }
                        }

                        elems = elems.first().select("div.starrating > div[id]");
                        if (!elems.isEmpty())
                        {
                            try
                            {
                                // Same star-rating doubling as the anime library, so "4.5" gives
                                // 9.
                                personalRating = (int)(Float.valueOf(elems.first().attr("name")) * 2);
                            }
                            catch (Exception exParse)
                            {
                                personalRating = null;
                            }
                        }
                    }

                    // Only rows with both an id and a status go into the library.
                    if (libStatus != null && libId != null)
                    {
                        LibraryMangaDetailBean mangaItem = new LibraryMangaDetailBean(Constants.Source.ANIME_PLANET,
                                libId, libTitle, chaptersRead, chapterCount, volumesRead, volumeCount, libStatus,
                                url, libImage, personalRating, null, null, null);
                        mangaList.add(mangaItem);
                    }
                }
            }

            // Get next page
            Elements elems = document.select("ul.nav > li.next > a");
            if (elems.isEmpty())
            {
                externalUrl = null;
            }
            else
            {
                try
                {
                    // Resolved against the served page's base; a bad href ends the paging loop.
                    externalUrl = new URL(new URL(document.baseUri()), elems.first().attr("href")).toExternalForm();
                }
                catch (Exception exUrl)
                {
                    externalUrl = null;
                }
            }
        }

        LibraryMangaBean libManga = new LibraryMangaBean(Constants.Source.ANIME_PLANET,
                                                         new Date(), mangaList);

        if (ctx != null)
        {
            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
                // Same single transaction as the anime library: the clear and the refill are
                // marked successful together, only after both finish.
                dbManager.getDB().beginTransaction();

                dbManager.clearLibraryManga(Constants.Source.ANIME_PLANET);

                dbManager.populateLibraryManga(libManga);

                dbManager.getDB().setTransactionSuccessful();
            }
            catch (Exception ex3)
            {
                ex3.getMessage();
            }
            finally
            {
                if (dbManager.isOpen())
                {
                    try
                    {
                        dbManager.getDB().endTransaction();
                        dbManager.close();
                    }
                    catch (Exception ex4)
                    {
                    }
                }
            }
        }

        return libManga;
    }

    /**
     * Manga counterpart of getAnimeCharacter. It reads the same character page for name, aka name,
     * image and three-part description, without the voice-actor table. Returns null on a non-200
     * reply and rethrows IOException.
     */
    public static MangaCharacterBean getMangaCharacter(String characterUrlSlug) throws IOException
    {
        try
        {
            Connection.Response response = Jsoup.connect(String.
                        format("https://www.anime-planet.com/characters/%1$s", characterUrlSlug))
                        .method(Connection.Method.GET)
                        .timeout(20000)
                        .execute();
            int statusCode = response.statusCode();

            MangaCharacterBean retObj = null;

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                Document document = response.parse();
                URL absolute = new URL(document.baseUri());

                String nameEn = null;
                String nameJp = null;
                String description = null;
                String imageUrl = null;

                // Get image
                Elements imageLink = document.select("div.mainEntry > img.screenshots");
                if (!imageLink.isEmpty())
                {
                    imageUrl = new URL(absolute, imageLink.first().attr("src")).toExternalForm();
                }

                Elements nameHeading = document.select("#siteContainer h1[itemprop=name]");
                if (!nameHeading.isEmpty())
                {
                    nameEn = nameHeading.first().ownText().trim();
                }

                Elements akaHeading = document.select("#siteContainer h2.aka");
                if (!akaHeading.isEmpty())
                {
                    // The "Aka:" label is removed, as in getAnimeCharacter.
                    nameJp = akaHeading.first().ownText().replace("Aka:", "").trim();
                }

                // Collect the entry bar texts into the description
                for (Element e : document.select("section.entryBar > div:not(:has(a))"))
                {
                    String text = e.ownText().trim();

                    if (text.length() > 0)
                    {
                        if (description == null)
                        {
                            description = text;
                        }
                        else
                        {
                            description += "\n" + text;
                        }
                    }
                }

                Elements synopsisSource = document.select("div.entrySynopsis div[itemprop=description] > p");
                if (!synopsisSource.isEmpty())
                {
                    // Synopsis HTML becomes plain text and is appended after the entry-bar lines.
                    String synopsisText = HtmlCompat.fromHtml(synopsisSource.html()).toString();
                    if (synopsisText != null)
                    {
                        if (synopsisText.length() > 0)
                        {
                            if (synopsisText.length() > 0)
                            {
                                if (description == null)
                                {
                                    description = synopsisText;
                                }
                                else
                                {
                                    description += "\n" + synopsisText;
                                }
                            }
                        }
                    }
                }

                // Tags are joined with ", " into the last line of the description.
                ArrayList<Element> tags = document.select("div.tags > ul > li > a");
                if (!tags.isEmpty())
                {
                    String tagLine = null;
                    for (Element e : tags)
                    {
                        if (tagLine == null)
                        {
                            tagLine = e.ownText().trim();
                        }
                        else
                        {
                            tagLine += ", " + e.ownText().trim();
                        }
                    }

                    if (tagLine != null)
                    {
                        if (description == null)
                        {
                            description = tagLine;
                        }
                        else
                        {
                            description += "\n" + tagLine;
                        }
                    }
                }

                // The nature argument is null here too; the aka name and the description are set
                // on the bean afterwards.
                retObj = new MangaCharacterBean(Constants.Source.ANIME_PLANET, characterUrlSlug,
                            nameEn, imageUrl, null);
                retObj.nativeName = nameJp;
                retObj.description = description;
            }

            return retObj;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            throw ex;
        }
    }

    /**
     * Lists a manga's characters from its characters page, reading up to three tables and taking
     * each table's role label from the page where it can. Returns null on a non-200 reply,
     * otherwise a list that may be empty.
     */
    public static ArrayList<MangaCharacterBean> getMangaCharacters(String mangaUrlSlug)
                                                                                throws IOException
    {
        try
        {
            Connection.Response response = Jsoup.connect(String.
                        format("https://www.anime-planet.com/manga/%1$s/characters", mangaUrlSlug))
                        .method(Connection.Method.GET)
                        .timeout(20000)
                        .execute();
            int statusCode = response.statusCode();

            ArrayList<MangaCharacterBean> retArr = null;

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                retArr = new ArrayList<>(10);

                Document document = response.parse();
                URL absolute = new URL(document.baseUri());

                // Get list of characters
                Elements characterTables = document.select("div:has(h3:containsOwn(Main Characters)) > table");
                final int size = characterTables.size();

                // Up to three tables are read, one more than for anime. The index gives the
                // fallback label: Main for the first, Minor for any other.
                for (int i = 0; i < size && i < 3; i++)
                {
                    final Element table = characterTables.get(i);

                    String nature = (i == 0) ? "Main" : "Minor";

                    // The label is read from the element two places before the table, with
                    // "Characters" removed, so "Main Characters" gives "Main". If either sibling
                    // is missing, the Main or Minor fallback stays.
                    Element previousElement = table.previousElementSibling();
                    if (previousElement != null)
                    {
                        // Get role of character
                        previousElement = previousElement.previousElementSibling();
                        if (previousElement != null)
                        {
                            nature = previousElement.ownText().replace("Characters", "").trim();
                        }
                    }

                    ArrayList<Element> trs = table.select("tr");

                    for (Element e : trs)
                    {
                        String name = null;
                        String characterUrlSlug = null;
                        String imageUrl = null;

                        Elements imageLink = e.select("td.tableAvatar img");
                        if (!imageLink.isEmpty())
                        {
                            // Resolved against the page, then the "/thumbs/" segment is dropped
                            // for the full-size image.
                            imageUrl = new URL(absolute, imageLink.first().attr("src")).toExternalForm();
                            // Remove thumbs in url to get the full size image
                            imageUrl = imageUrl.replace("/thumbs/", "/");
                        }

                        Elements elemName = e.select("td.tableCharInfo a.name");
                        if (!elemName.isEmpty())
                        {
                            name = elemName.first().ownText().trim();

                            characterUrlSlug = Utils.getUrlPart("https://www.anime-planet.com" +
                                                                        elemName.first().attr("href"), 3);
                        }

                        // Rows need both a slug and a name; manga beans carry no voice actors.
                        if (characterUrlSlug != null && name != null)
                        {
                            MangaCharacterBean bean = new MangaCharacterBean(Constants.Source.ANIME_PLANET,
                                    characterUrlSlug, name, imageUrl, nature);
                            retArr.add(bean);
                        }
                    }
                }
            }

            return retArr;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            throw ex;
        }
    }

    /**
     * Loads a manga entry page into a MangaDetailBean. It reads title, alternative title, volume
     * and chapter totals from the entry's own form, cover, average rating, synopsis, genres and
     * the list token. With a Context, a local library match fills in status, volumes and chapters
     * read, personal score and the library flag. Returns null on a non-200 reply.
     */
    public static MangaDetailBean getMangaDetail(Context ctx, String username, String password,
                                                 String id, String externalUrl) throws IOException
    {
        try
        {
            // Same session switch as getAnimeDetail; login's result is not checked.
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                login(username, password);
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                login(username, password);
            }

            Connection connection = Jsoup.connect(externalUrl);
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            // The body-size cap is lifted so a long page is read whole before the token search.
            Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                    .timeout(20000)
                    .execute();
            int statusCode = response.statusCode();

            MangaDetailBean retObj = null;

            if (statusCode == HttpURLConnection.HTTP_OK)
            {
                Document document = response.parse();

                String titleEnglish = null;
                String titleJapanese = null;
                Integer volumeCount = null;
                Integer chapterCount = null;
                Float ratingAverage = null;
                ArrayList<String> genres = null;
                String synopsis = null;
                String posterImage = null;
                String token = null;

                Elements title = document.select("h1[itemprop=name]");
                if (!title.isEmpty())
                {
                    titleEnglish = title.first().ownText();
                }

                // Get aka title
                Elements aka = document.select("h2.aka:containsOwn(Alt title)");
                if (!aka.isEmpty())
                {
                    titleJapanese = aka.first().ownText().replace("Alt title:", "").trim();
                }

                // Get Volumes
                ArrayList<Element> volumeOptions = document.select("form[data-id=" + id +"] select.volumes > option");
                // Totals are one less than the option count, scoped to this entry's form by its
                // id, so 13 volume options give 12.
                if (!volumeOptions.isEmpty())
                {
                    volumeCount = volumeOptions.size() - 1;
                }

                // Get Chapters
                ArrayList<Element> chapterOptions = document.select("form[data-id=" + id +"] select.chapters > option");
                // The chapter total is derived the same way from the chapters select.
                if (!chapterOptions.isEmpty())
                {
                    chapterCount = chapterOptions.size() - 1;
                }

                // Get photo
                Elements image = document.select("img.screenshots");
                if (!image.isEmpty())
                {
                    try
                    {
                        posterImage = new URL(new URL(document.baseUri()), image.first().attr("src")).toExternalForm();
                    }
                    catch (Exception ex2)
                    {
                        posterImage = null;
                    }
                }

                // Get score
                Elements meta = document.select("div.avgRating > meta[itemprop=ratingValue]");
                if (!meta.isEmpty())
                {
                    String value = meta.first().attr("content");
                    try
                    {
                        ratingAverage = Float.valueOf(value);
                    }
                    catch (Exception ex4)
                    {
                        ratingAverage = null;
                    }
                }

                // Get synopsis
                Elements synopsisElems = document.select("div[itemprop=description] > p");
                if (!synopsisElems.isEmpty())
                {
                    synopsis = synopsisElems.first().ownText().trim();
                }

                // Get genres
                ArrayList<Element> genresElems = document.select("div.tags > ul > li[itemprop=genre] > a");
                if (!genresElems.isEmpty())
                {
                    genres = new ArrayList<>(genresElems.size());
                    for (Element e : genresElems)
                    {
                        genres.add(e.ownText().trim());
                    }
                }

                // Get token
                String html = document.html();
                // Same token extraction as getAnimeDetail: the text between the first pair of
                // single quotes after "var TOKEN", or null.
                int index = html.indexOf("var TOKEN");
                if (index > 0)
                {
                    int fIndex = html.indexOf('\'', index);
                    if (fIndex > 0)
                    {
                        int lIndex = html.indexOf('\'', fIndex + 1);
                        if (lIndex > fIndex)
                        {
                            if (fIndex > 0)
                            {
                                token = html.substring(fIndex + 1, lIndex);
                            }
                        }
                    }
                }

                // Passes the volume total and a null type; the in-library flag starts false.
                retObj = new MangaDetailBean(Constants.Source.ANIME_PLANET, id, titleEnglish, volumeCount,
                        externalUrl, posterImage, ratingAverage, null, false);
                retObj.originalTitle = titleJapanese;
                retObj.repeatCount = chapterCount;
                retObj.genres = genres;
                retObj.summary = synopsis;
                retObj.token = token;

                if (ctx != null)
                {
                    DbManager dbManager = new DbManager(ctx);

                    try
                    {
                        dbManager.open();

                        // A local match fills in progress, score and status. Database failures are
                        // swallowed and the scraped bean is kept.
                        LibraryMangaDetailBean libBean = dbManager.getLibraryMangaDetail(Constants.Source.ANIME_PLANET, id);
                        if (libBean != null)
                        {
                            retObj.status = libBean.status;
                            retObj.volumesRead = libBean.volumesRead;
                            retObj.chaptersRead = libBean.chaptersRead;
                            retObj.userScore = libBean.rating;
                            retObj.isInLibrary = true;
                        }
                    }
                    catch (Exception ex)
                    {
                        ex.getMessage();
                    }
                    finally
                    {
                        // Closed only if opened; close errors are ignored.
                        if (dbManager.isOpen())
                        {
                            try
                            {
                                dbManager.close();
                            }
                            catch (Exception ex2)
                            {
                            }
                        }
                    }
                }
            }

            return retObj;
        }
        catch (IOException ex)
        {
            ex.getMessage();
            throw ex;
        }
    }

    /**
     * Manga counterpart of getAnimeRecommendations. It uses the same recommendation blocks, vote
     * parsing and library lookup, with the volume total in place of episodes and no type.
     */
    public static ArrayList<MangaBean> getMangaRecommendations(Context ctx,
                                                               String externalUrl) throws IOException
    {
        ArrayList<MangaBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect(externalUrl + "/recommendations");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
            }
            catch (Exception ex)
            {
                // Remove Manager just in case
                ex.getMessage();
                dbManager = null;
            }

            Elements aList = document.select("div#recsArea > h3.flipMain > a");
            for (Element a : aList)
            {
                // A relative href needs the base; with a null base it throws MalformedURLException
                // out of the method.
                String recUrl = new URL(absolute, a.attr("href")).toExternalForm();
                String recTitle = a.ownText();

                final Element wrapper = a.parent().nextElementSibling();
                String recImage = null;
                String recId = null;
                Integer recTotal = null;

                int recVotes = 1;

                Elements elems = wrapper.select("a > img");
                if (!elems.isEmpty())
                {
                    recImage = new URL(absolute, elems.first().attr("data-src")).toExternalForm();
                }

                Elements recomForm = wrapper.select("form[id]");
                if (!recomForm.isEmpty())
                {
                    recId = recomForm.first().attr("data-id");

                    Elements volsSelect = recomForm.first().select("select.volumes > option");
                    // The volume total is one less than the option count in the recommendation's
                    // form.
                    if (!volsSelect.isEmpty())
                    {
                        recTotal = volsSelect.size() - 1;
                    }
                }

                elems = wrapper.select("div.cta > p > strong");
                if (!elems.isEmpty())
                {
                    try
                    {
                        // "votes" is stripped before "vote", so "3 votes" gives 3; an unparsable
                        // count keeps the default of 1.
                        recVotes = Integer.parseInt(elems.first().ownText().replace("votes", "").
                                                                            replace("vote", "").trim());
                    }
                    catch (Exception exParse)
                    {
                        exParse.getMessage();
                        recVotes = 1;
                    }
                }

                MangaStatus libStatus = null;
                boolean inLibrary = false;
                // Skipped when the database did not open or the item has no id.
                if (dbManager != null && recId != null)
                {
                    LibraryMangaDetailBean libBean = dbManager.getLibraryMangaDetail(Constants.Source.ANIME_PLANET, recId);
                    inLibrary = (libBean != null);
                    if (inLibrary)
                    {
                        libStatus = libBean.status;
                    }
                }

                // Items without a form id are dropped.
                if (recId != null)
                {
                    MangaBean recommendation = new MangaBean(Constants.Source.ANIME_PLANET, recId, recTitle,
                            recTotal, recUrl, recImage, null, null, inLibrary);
                    recommendation.status = libStatus;
                    recommendation.recommendations = recVotes;

                    retArr.add(recommendation);
                }
            }

            if (dbManager != null)
            {
                if (dbManager.isOpen())
                {
                    dbManager.close();
                }
            }
        }

        return retArr;
    }

    /**
     * Manga counterpart of getAnimeReviews. It reads the reviews page under the manga address with
     * the same per-section rules; the Context is not used.
     */
    public static ArrayList<ReviewBean> getMangaReviews(Context ctx, String externalUrl) throws IOException
    {
        ArrayList<ReviewBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect(externalUrl + "/reviews");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            // One review per section with an id attribute.
            Elements sections = document.select("section[id]");
            for (Element section : sections)
            {
                Elements elems = section.select("div.avatarHeader > a.avatar > img");
                final String photo;
                if (!elems.isEmpty())
                {
                    photo = new URL(absolute, elems.first().attr("src")).toExternalForm();
                }
                else
                {
                    photo = null;
                }

                elems = section.select("div.avatarHeader span[itemprop=author] > a[itemprop=name]");
                final String reviewerName;
                if (!elems.isEmpty())
                {
                    reviewerName = elems.first().ownText().trim();
                }
                else
                {
                    reviewerName = null;
                }

                elems = section.select("div[itemprop=reviewBody]");
                final String reviewText;
                if (!elems.isEmpty())
                {
                    reviewText = elems.first().text().trim();
                }
                else
                {
                    reviewText = null;
                }

                elems = section.select("div.scores > div[itemprop=ratingValue]");
                Double rate;
                if (!elems.isEmpty())
                {
                    // "7/10" becomes 7.0; other surrounding text leaves the score null.
                    String value = elems.first().ownText().replace("/10", "").trim();
                    try
                    {
                        rate = Double.valueOf(value);
                    }
                    catch (Exception exVal)
                    {
                        exVal.getMessage();
                        rate = null;
                    }
                }
                else
                {
                    rate = null;
                }

                // The helpful count is read from the element after the section; "Helpful (12)"
                // gives 12.
                elems = section.nextElementSibling().select("a.rated:contains(helpful)");
                Integer helpful;
                if (!elems.isEmpty())
                {
                    String value = elems.first().ownText().replace("Helpful", "").
                                                           replace("(", "").replace(")", "").trim();
                    try
                    {
                        helpful = Integer.valueOf(value);
                    }
                    catch (Exception exVal)
                    {
                        exVal.getMessage();
                        helpful = null;
                    }
                }
                else
                {
                    helpful = null;
                }

                // Sections without a reviewer name or body are skipped.
                if (reviewerName != null && reviewText != null)
                {
                    ReviewBean review = new ReviewBean(Constants.Source.ANIME_PLANET,
                            reviewerName, reviewText);
                    review.seriesId = reviewerName;
                    review.score = rate;
                    review.likeCount = helpful;
                    review.text = photo;

                    retArr.add(review);
                }
            }
        }

        return retArr;
    }

    /**
     * Reads the top manga table into MangaBeans with title, address, cover, doubled tooltip
     * rating, volume total and library status. Rows without an entry id are left out, and an empty
     * list comes back on a non-200 status.
     */
    public static ArrayList<MangaBean> getMangaTop(Context ctx) throws IOException
    {
        ArrayList<MangaBean> retArr = new ArrayList<>(50);

        Connection connection = Jsoup.connect("https://www.anime-planet.com/manga/top-manga");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.maxBodySize(Integer.MAX_VALUE)
                .timeout(20000)
                .execute();
        if (response != null && (response.statusCode() == HttpURLConnection.HTTP_OK))
        {
            Document document = response.parse();
            URL absolute;
            try
            {
                absolute = new URL(document.baseUri());
            }
            catch (Exception ex)
            {
                ex.getMessage();
                absolute = null;
            }

            DbManager dbManager = new DbManager(ctx);
            try
            {
                dbManager.open();
            }
            catch (Exception ex)
            {
                // Remove Manager just in case
                ex.getMessage();
                dbManager = null;
            }

            Elements rows = document.select("table tr:has(td.tableTitle)");
            for (Element tr : rows)
            {
                String url = null;
                String recTitle = null;
                String recImage = null;
                Float rating = null;
                String id = null;
                Integer volsCount = null;

                Elements elems = tr.select("td.tableTitle > a");
                if (!elems.isEmpty())
                {
                    try
                    {
                        url = new URL(absolute, elems.first().attr("href")).toExternalForm();
                    }
                    catch (Exception ex)
                    {
                        url = null;
                    }

                    recTitle = elems.first().ownText().trim();
                    // The title attribute holds an HTML fragment that is parsed for the cover and
                    // the rating.
                    Element wrapper = Jsoup.parse(elems.first().attr("title"));

                    Elements alt = wrapper.select("img");
                    if (!alt.isEmpty())
                    {
                        try
                        {
                            recImage = new URL(absolute, alt.first().attr("src")).toExternalForm();
                        }
                        catch (Exception ex2)
                        {
                            recImage = null;
                        }
                    }

                    alt = wrapper.select("div.ttRating");
                    if (!alt.isEmpty())
                    {
                        try
                        {
                            // Doubled as in the anime lists, so "4.5" gives 9.0.
                            rating = Float.valueOf(alt.first().ownText().trim()) * 2;
                        }
                        catch (Exception ex2)
                        {
                            rating = null;
                        }
                    }
                }

                elems = tr.select("td.volsChRating > form");
                if (!elems.isEmpty())
                {
                    // The id comes from the volumes-and-chapters form; a row without it is dropped
                    // below.
                    id = elems.first().attr("data-id");

                    Elements select = elems.first().select("select.volumes");
                    if (!select.isEmpty())
                    {
                        try
                        {
                            // The volume total is one less than the option count.
                            volsCount = select.first().select("option").size() - 1;
                        }
                        catch (Exception exParse)
                        {
                            volsCount = null;
                        }
                    }

                    select = elems.first().select("select.chapters");
                    if (!select.isEmpty())
                    {
                        try
                        {
                            select.first().select("option").size();
                        }
                        catch (Exception exParse)
                        {
                        }
                    }
                }

                MangaStatus libStatus = null;
                boolean inLibrary = false;
                // The library lookup needs both an open database and an id.
                if (dbManager != null && id != null)
                {
                    LibraryMangaDetailBean libBean = dbManager.getLibraryMangaDetail(Constants.Source.ANIME_PLANET, id);
                    inLibrary = (libBean != null);
                    if (inLibrary)
                    {
                        libStatus = libBean.status;
                    }
                }

                if (id != null)
                {
                    MangaBean topItem = new MangaBean(Constants.Source.ANIME_PLANET, id, recTitle, volsCount,
                            url, recImage, rating, null, inLibrary);
                    topItem.status = libStatus;
                    retArr.add(topItem);
                }
            }

            if (dbManager != null)
            {
                if (dbManager.isOpen())
                {
                    dbManager.close();
                }
            }
        }

        return retArr;
    }

    /**
     * Signs in by posting the username and password as form fields to the site's login handler,
     * then confirms by reading the signed-in link on the home page. Returns the user name taken
     * from that link. Returns null when the reply is not exactly "Success" or no signed-in link is
     * found. Network errors propagate as IOException.
     */
    public static String login(String username, String password) throws IOException
    {
        // Empties the process-wide default cookie store first so no earlier session survives. No
        // request here passes cookies itself, so the new session lives in that store. The cast
        // throws unless a CookieManager is installed as the default handler, and a missing handler
        // makes the call throw NullPointerException.
        CookieManager cookieManager = (CookieManager)CookieManager.getDefault();
        cookieManager.getCookieStore().removeAll();

        Connection connection = Jsoup.connect("https://www.anime-planet.com/ajaxDelegator.php?mode=login");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        // A form-encoded POST, marked as an XMLHttpRequest; ignoreContentType lets a non-HTML
        // reply through.
        Connection request = connection.timeout(20000)
                .ignoreContentType(true)
                .header("X-Requested-With", "XMLHttpRequest")
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(Connection.Method.POST);
        request.data("usr", username);
        request.data("pwd", password);
        String responseBody = request.execute().body();
        // A null body is treated as empty and whitespace is trimmed, so "Success\n" still matches.
        responseBody = (responseBody == null) ? "" : responseBody.trim();

        // Only an exact, case-sensitive "Success" counts; any other text ends with null.
        if ("Success".equals(responseBody))
        {
            connection = Jsoup.connect("https://www.anime-planet.com");
            connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

            Document document = connection.timeout(20000).get();

            Elements block = document.select("#siteUser > .loggedIn > a");
            if (!block.isEmpty())
            {
                // The link's href has "/users/" removed, so "/users/name" gives "name"; userLogged
                // parses it the same way.
                return block.first().attr("href").replace("/users/", "");
            }
        }

        return null;
    }

    /**
     * Ends the site session by posting to the logout address; the reply is not read. An error
     * status or network failure throws IOException. The local cookie store is not cleared here;
     * login does that.
     */
    public static void logout() throws IOException
    {
        Connection connection = Jsoup.connect("https://www.anime-planet.com/login.php?logout=true");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        // A form-encoded POST; ignoreContentType keeps a non-HTML reply from throwing.
        connection.timeout(20000)
                .ignoreContentType(true)
                .header("Content-Type", "application/x-www-form-urlencoded")
                .method(Connection.Method.POST)
                .execute();
    }

    /**
     * Searches anime by name on the site's list view and returns one AnimeDetailBean per result
     * row, with title, address, constructed cover address, type, episode total and id. The list
     * goes through ProviderUtils.sortAnime before it is returned, and on a non-200 status that
     * list is null. Rows are kept even when no id was found.
     */
    public static ArrayList<AnimeDetailBean> searchAnime(String q) throws IOException
    {
        // The query is URL-encoded as UTF-8 ("UTF8" is an accepted charset alias), so spaces
        // become + and symbols are percent-encoded.
        String searchURL = String.format("https://www.anime-planet.com/anime/all?name=%1$s&bvm=list",
                                         URLEncoder.encode(q, "UTF8"));
        Connection connection = Jsoup.connect(searchURL);
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.timeout(20000).execute();

        ArrayList<AnimeDetailBean> retArr = null;
        URL absolute;
        try
        {
            absolute = new URL(searchURL);
        }
        catch (Exception ex)
        {
            absolute = null;
        }

        // Only a 200 reply creates the list; any other non-error status leaves it null.
        if (response.statusCode() == HttpURLConnection.HTTP_OK)
        {
            retArr = new ArrayList<>(10);
            Document document = response.parse();

            Elements rows = document.select("table tr:has(td.tableTitle)");
            if (!rows.isEmpty())
            {
                for (Element tr : rows)
                {
                    String url = null;
                    String recTitle = null;
                    String recImage = null;
                    String type = null;
                    Integer epsCount = null;
                    String id = null;

                    // Get title and url
                    Elements elems = tr.select("td.tableTitle > a");
                    if (!elems.isEmpty())
                    {
                        // absUrl resolves against the page's base and yields an empty string when
                        // it cannot.
                        url = elems.first().absUrl("href");
                        recTitle = elems.first().ownText().trim();

                        String tooltipType = elems.first().attr("data-tooltip");
                        String tooltipId = elems.first().attr("data-tooltip-id");
                        // The slug is part 3 of the resolved address as given by Utils.getUrlPart,
                        // the same index used for character slugs.
                        String slug = Utils.getUrlPart(url, 3);

                        // Generate image
                        try
                        {
                            // The cover address is built rather than scraped, from the link's
                            // data-tooltip and data-tooltip-id values and the slug. Type "anime",
                            // slug "s" and id "9" give /images/anime/covers/s-9.jpg on the search
                            // page's host. Errors leave it null.
                            recImage = new URL(absolute, "/images/" + tooltipType + "/covers/" + slug + "-" + tooltipId + ".jpg").toExternalForm();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    // Get type
                    elems = tr.select("td.tableType");
                    if (!elems.isEmpty())
                    {
                        type = elems.first().ownText().trim();
                    }

                    // Get episodes
                    elems = tr.select("td.epsRating > form");
                    if (!elems.isEmpty())
                    {
                        // The episode form's data-id is the entry id; without the form the id
                        // stays null.
                        id = elems.first().attr("data-id");

                        Elements select = elems.first().select("select.episodes");
                        if (!select.isEmpty())
                        {
                            try
                            {
                                epsCount = Integer.valueOf(select.first().attr("data-eps"));
                            }
                            catch (Exception ex)
                            {
                            }
                        }
                    }

                    // Unlike the top lists, rows are added even when the id or title is null.
                    AnimeDetailBean searchItem = new AnimeDetailBean(Constants.Source.ANIME_PLANET, id, recTitle,
                                                                     epsCount, url, recImage, null, type, false);
                    retArr.add(searchItem);
                }
            }
        }
        // On a non-200 reply retArr is still null here and is passed on as null.
        ProviderUtils.sortAnime(retArr);

        return retArr;
    }

    /**
     * Manga counterpart of searchAnime. It uses the same list view and cover construction, with
     * volume and chapter totals taken from the row's form.
     */
    public static ArrayList<MangaDetailBean> searchManga(String q) throws IOException
    {
        // Encoded as UTF-8 the same way as in searchAnime.
        String searchURL = String.format("https://www.anime-planet.com/manga/all?name=%1$s&bvm=list",
                                         URLEncoder.encode(q, "UTF8"));
        Connection connection = Jsoup.connect(searchURL);
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Connection.Response response = connection.timeout(20000).execute();

        ArrayList<MangaDetailBean> retArr = null;
        URL absolute;
        try
        {
            absolute = new URL(searchURL);
        }
        catch (Exception ex)
        {
            absolute = null;
        }

        if (response.statusCode() == HttpURLConnection.HTTP_OK)
        {
            retArr = new ArrayList<>(10);
            Document document = response.parse();

            Elements rows = document.select("table tr:has(td.tableTitle)");
            if (!rows.isEmpty())
            {
                for (Element tr : rows)
                {
                    String url = null;
                    String recTitle = null;
                    String recImage = null;
                    Integer volsCount = null;
                    Integer chptCount = null;
                    String id = null;

                    // Get title and url
                    Elements elems = tr.select("td.tableTitle > a");
                    if (!elems.isEmpty())
                    {
                        url = elems.first().absUrl("href");
                        recTitle = elems.first().ownText().trim();

                        String type = elems.first().attr("data-tooltip");
                        String tooltipId = elems.first().attr("data-tooltip-id");
                        String slug = Utils.getUrlPart(url, 3);

                        // Generate image
                        try
                        {
                            // The cover address is built from the tooltip type, slug and tooltip
                            // id, as in searchAnime.
                            recImage = new URL(absolute, "/images/" + type + "/covers/" + slug + "-" + tooltipId + ".jpg").toExternalForm();
                        }
                        catch (Exception ignored)
                        {
                        }
                    }

                    // Get volumes and chapters
                    elems = tr.select("td.volsChRating > form");
                    if (!elems.isEmpty())
                    {
                        id = elems.first().attr("data-id");

                        Elements volsSelect = elems.first().select("select.volumes > option");
                        // Both totals are one less than their select's option count, so 13 options
                        // give 12.
                        if (!volsSelect.isEmpty())
                        {
                            volsCount = volsSelect.size() - 1;
                        }

                        Elements chptSelect = elems.first().select("select.chapters > option");
                        if (!chptSelect.isEmpty())
                        {
                            chptCount = chptSelect.size() - 1;
                        }
                    }

                    // Rows are kept even without an id.
                    MangaDetailBean searchItem = new MangaDetailBean(Constants.Source.ANIME_PLANET, id, recTitle,
                                            volsCount, url, recImage, null, null, false);
                    searchItem.repeatCount = chptCount;
                    retArr.add(searchItem);
                }
            }
        }
        ProviderUtils.sortManga(retArr);

        return retArr;
    }

    /**
     * Sets the episodes-watched count of a list entry through the update endpoint, after the usual
     * session check. A null progress is sent as 0. Returns SUCCESS only for a JSON reply with
     * success true.
     */
    public static Result updateAnime(String animeUrlSlug, String username, String password,
                                     String token, Integer progress)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            // Same session switch as the other writers; a null login result ends the call with
            // ERROR.
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // The path is slug, progress, token, so progress 5 gives .../slug/5/token.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/update/anime/%1$s/%2$s/%3$s",
                    animeUrlSlug, (progress == null) ? "0" : progress.toString(), token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            // A body that is not a JSON object throws here and ends as ERROR.
            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Sets a personal score for an anime entry. The score comes in as a ten-point integer and is
     * halved, with ".5" added for odd values, the inverse of the doubling used when the library is
     * read.
     */
    public static Result updateAnimeScore(String animeUrlSlug, String username, String password,
                                          String token, Integer score)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // Integer halving with ".5" for odd values: 7 gives "3.5", 8 gives "4", and null gives
            // "0". A negative odd score has remainder -1, so -3 gives "-1".
            final String scoreStr = (score == null) ? "0" : ((score / 2) + ((score % 2 == 1) ? ".5" : ""));
            // The path is slug, score string, token on the anime rate endpoint.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/rate/anime/%1$s/%2$s/%3$s",
                    animeUrlSlug, scoreStr, token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Sets chapters and volumes read for a manga entry through the update endpoint; a null count
     * is sent as 0.
     */
    public static Result updateManga(String mangaUrlSlug, String username, String password,
                                     String token, Integer chaptersRead, Integer volumesRead)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // Chapters come before volumes in the path, so 10 chapters and 2 volumes give
            // .../slug/10/2/token.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/update/manga/%1$s/" +
                    "%2$s/%3$s/%4$s", mangaUrlSlug, (chaptersRead == null) ? "0" : chaptersRead.toString(),
                    (volumesRead == null) ? "0" : volumesRead.toString(), token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Manga counterpart of updateAnimeScore, using the same halving on the manga rate endpoint.
     */
    public static Result updateMangaScore(String mangaUrlSlug, String username, String password,
                                          String token, Integer score)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // 9 gives "4.5" and 10 gives "5"; null is sent as "0".
            final String scoreStr = (score == null) ? "0" : ((score / 2) + ((score % 2 == 1) ? ".5" : ""));
            final String strUrl = String.format("https://www.anime-planet.com/api/list/rate/manga/%1$s/%2$s/%3$s",
                    mangaUrlSlug, scoreStr, token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Returns the name of the user the current session belongs to, or null when the home page
     * shows no signed-in link. Each call fetches the home page, and every write method calls it
     * first, so each write costs at least one extra request. Network errors and error statuses
     * throw IOException.
     */
    public static String userLogged() throws IOException
    {
        Connection connection = Jsoup.connect("https://www.anime-planet.com");
        connection.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        Document document = connection.timeout(20000).get();

        Elements block = document.select("#siteUser > .loggedIn > a");
        // The href "/users/name" gives "name"; without the signed-in link the result is null.
        return (!block.isEmpty()) ? block.first().attr("href").replace("/users/", "") : null;
    }

    /**
     * Sets an entry's list status to the site code of the given AnimeStatus, on the same endpoint
     * that deleteAnime uses with code 0. A null status throws inside the try and ends as ERROR.
     */
    public static Result updateAnime(String animeUrlSlug, String username, String password,
                                     String token, AnimeStatus status)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // The path is slug, the status code that getCode gives for this source, then the
            // token.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/status/anime/%1$s/%2$s/%3$s",
                    animeUrlSlug, status.getCode(Constants.Source.ANIME_PLANET), token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Manga counterpart of the status update, sending MangaStatus codes to the manga status
     * endpoint; a null status ends as ERROR.
     */
    public static Result updateManga(String mangaUrlSlug, String username, String password,
                                     String token, MangaStatus status)
    {
        Result result = Result.ERROR;
        String responseBody;
        Connection.Response response;

        try
        {
            String usr = userLogged();
            if (usr == null)
            {
                // Not logged
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }
            else if (!usr.equals(username))
            {
                // Different user logged
                logout();
                usr = login(username, password);
                if (usr == null)
                {
                    // Login failed
                    return result;
                }
            }

            // The path is slug, the MangaStatus code for this source, then the token.
            final String strUrl = String.format("https://www.anime-planet.com/api/list/status/manga/%1$s/%2$s/%3$s",
                    mangaUrlSlug, status.getCode(Constants.Source.ANIME_PLANET), token);
            response = Jsoup.connect(strUrl)
                    .userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0")
                    .timeout(20000)
                    .ignoreContentType(true)
                    .header("X-Requested-With", "XMLHttpRequest")
                    .method(Connection.Method.GET)
                    .execute();
            responseBody = response.body();

            JSONObject jo = new JSONObject(responseBody);
            if ((jo.has("success") ? jo.getBoolean("success") : false))
            {
                result = Result.SUCCESS;
            }
        }
        catch (Exception ex)
        {
            ex.getMessage();
        }

        return result;
    }

    /**
     * Outcome reported by the list-writing methods. SUCCESS means the endpoint answered with
     * success true. ERROR covers failed logins, HTTP and parse exceptions, and replies without
     * that flag.
     */
    public enum Result
    {
        SUCCESS,
        UNAUTHORIZED,
        ERROR
    }
}
