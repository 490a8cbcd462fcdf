package net.melvono.kamuy.provider;

import android.content.Context;
import android.util.JsonReader;
import android.util.JsonToken;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;

/**
 * Fetches a user's anime list from the AniList GraphQL endpoint and turns it into library beans
 * tagged with the ANILIST source.
 */
public class AniListProvider {

    /**
     * Returns null when the response has no "data" key. When it does, returns the entries sorted
     * by title, and with a non-null context also replaces the stored ANILIST library. Network
     * failures, non-200 responses and malformed JSON leave this method as exceptions. Database
     * failures do not.
     */
    public static LibraryAnimeBean getLibraryAnime(Context context, String accessToken, String userId) throws IOException {
        try {
            LibraryAnimeBean result = null;
            ArrayList<LibraryAnimeDetailBean> content = null;
            // userId goes unquoted into the GraphQL text and into a JSON string, so it must be the
            // numeric id. A quote or backslash in it would corrupt the request body. The field
            // names asked for here must match the cases read below, and isCustomList must stay
            // before entries (see the custom-list check further down).
            String query = String.format("{\"query\":\"query {   MediaListCollection(type: ANIME, userId:%1$s) {    lists {      isCustomList,       entries {         id, mediaId, status, score(format:POINT_100), progress, private,         startedAt {year, month, day}, completedAt {year, month, day},         updatedAt, notes, repeat, media {           title{userPreferred, romaji}, siteUrl, episodes, coverImage{large}, format, status         }      }    }  }}\", \"variables\":null}", userId);
            HttpURLConnection urlConnection = null;
            try {
                // The connection comes from Utils and is cast to HttpURLConnection, so Utils must
                // return an HTTP(S) connection for this URL.
                urlConnection = (HttpURLConnection) Utils.getURLConnection(new URL("https://graphql.anilist.co/"));
                // With redirects off, a 3xx reply is not followed. It fails the 200 check below
                // and surfaces as an IOException carrying the code.
                urlConnection.setInstanceFollowRedirects(false);
                urlConnection.setRequestMethod("POST");
                urlConnection.setRequestProperty("Authorization", "Bearer " + accessToken);
                urlConnection.setRequestProperty("Accept", "application/json");
                urlConnection.setRequestProperty("Content-Type", "application/json");
                // The length is the byte count of the same getBytes() call used for the body, so
                // the header and the bytes written stay in step even for non-ASCII text.
                urlConnection.setRequestProperty("Content-Length", String.valueOf(query.getBytes().length));
                // Getting the output stream opens the connection. The request body is sent before
                // any response code is read.
                urlConnection.getOutputStream().write(query.getBytes());
                urlConnection.getOutputStream().close();
                // The connection is already open after the body is written, so this call has no
                // further effect.
                urlConnection.connect();
                // Any status other than 200 throws, including other 2xx codes, with the code and
                // message as the exception text.
                if (urlConnection.getResponseCode() != 200) {
                    throw new IOException(urlConnection.getResponseCode() + " (" + urlConnection.getResponseMessage() + ")");
                }
                // The body is decoded as UTF-8 whatever charset the response headers name.
                JsonReader reader = new JsonReader(new InputStreamReader(urlConnection.getInputStream(), "UTF-8"));
                // If the top level is not an object, nothing is read, content stays null and the
                // method returns null without touching the database.
                if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                    reader.beginObject();
                    while (reader.hasNext()) {
                        // The list is created as soon as the "data" key appears, even if its value
                        // is null or not an object. In that case an empty library is returned and,
                        // with a context, stored in place of the previous one.
                        if ("data".equals(reader.nextName())) {
                            content = new ArrayList<>(10);
                            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                reader.beginObject();
                                while (reader.hasNext()) {
                                    // Every sibling key of MediaListCollection is skipped whole.
                                    if ("MediaListCollection".equals(reader.nextName())) {
                                        if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                            reader.beginObject();
                                            while (reader.hasNext()) {
                                                if ("lists".equals(reader.nextName())) {
                                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                        reader.beginArray();
                                                        // Each element of "lists" is opened as an object, so
                                                        // a null element throws.
                                                        while (reader.hasNext()) {
                                                            reader.beginObject();
                                                            // Reset for every list. A list without an
                                                            // isCustomList key counts as non-custom.
                                                            boolean isCustomList = false;
                                                            while (reader.hasNext()) {
                                                                String name = reader.nextName();
                                                                if ("isCustomList".equals(name)) {
                                                                    isCustomList = reader.nextBoolean();
                                                                } else if ("entries".equals(name) && !isCustomList) {
                                                                    if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                                        reader.beginArray();
                                                                        while (reader.hasNext()) {
                                                                            reader.beginObject();
                                                                            // Fields absent from the response stay null, and
                                                                            // isPrivate stays false. The bean is built from
                                                                            // whatever was seen.
                                                                            String id = null;
                                                                            String mediaId = null;
                                                                            String status = null;
                                                                            String userPreferredTitle = null;
                                                                            String romajiTitle = null;
                                                                            String mediaStatus = null;
                                                                            String mediaFormat = null;
                                                                            Integer episodes = null;
                                                                            Integer score = null;
                                                                            Integer progress = null;
                                                                            boolean isPrivate = false;
                                                                            Date startDate = null;
                                                                            Date endDate = null;
                                                                            String siteUrl = null;
                                                                            String coverImageLarge = null;
                                                                            Date lastUpdated = null;
                                                                            String note = null;
                                                                            Integer rewatched = null;
                                                                            // id, mediaId, status, score, progress, private and
                                                                            // updatedAt are read with no null check. A JSON null
                                                                            // in any of them stops parsing with an exception.
                                                                            while (reader.hasNext()) {
                                                                                String name2 = reader.nextName();
                                                                                switch (name2) {
                                                                                    case "id":
                                                                                        // Numeric ids are kept as decimal strings. For
                                                                                        // example, 1234 becomes "1234".
                                                                                        id = String.valueOf(reader.nextInt());
                                                                                        break;
                                                                                    case "mediaId":
                                                                                        mediaId = String.valueOf(reader.nextInt());
                                                                                        break;
                                                                                    case "status":
                                                                                        status = reader.nextString();
                                                                                        break;
                                                                                    // Integer division truncates, so a score of 85 is
                                                                                    // kept as 8 and 79 as 7. Any score below 10,
                                                                                    // including 0, becomes 0.
                                                                                    case "score":
                                                                                        // requested on a 100-point scale, kept out of 10
                                                                                        score = reader.nextInt() / 10;
                                                                                        break;
                                                                                    case "progress":
                                                                                        progress = reader.nextInt();
                                                                                        break;
                                                                                    case "private":
                                                                                        isPrivate = reader.nextBoolean();
                                                                                        break;
                                                                                    case "startedAt":
                                                                                        // A null startedAt leaves startDate null.
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.skipValue();
                                                                                        } else {
                                                                                            reader.beginObject();
                                                                                            // Zero stands for "not given". A part that is null
                                                                                            // or missing stays 0, and the date is then left
                                                                                            // null.
                                                                                            int year = 0;
                                                                                            int month = 0;
                                                                                            int day = 0;
                                                                                            while (reader.hasNext()) {
                                                                                                String name3 = reader.nextName();
                                                                                                switch (name3) {
                                                                                                    case "year":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            year = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "month":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            month = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "day":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            day = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    default:
                                                                                                        reader.skipValue();
                                                                                                        break;
                                                                                                }
                                                                                            }
                                                                                            // A date is built only when year, month and day are
                                                                                            // all positive. A date with only the year or only
                                                                                            // year and month gives no start date.
                                                                                            if (year > 0 && month > 0 && day > 0) {
                                                                                                // getInstance() uses the device's default time zone.
                                                                                                // The fields set below turn the current moment into
                                                                                                // local midnight of the given day. The calendar is
                                                                                                // lenient by default, so an out-of-range day rolls
                                                                                                // into the next month instead of failing.
                                                                                                Calendar calendar = Calendar.getInstance();
                                                                                                // Field 1 is Calendar.YEAR.
                                                                                                calendar.set(1, year);
                                                                                                // Field 2 is Calendar.MONTH, which counts from 0, so
                                                                                                // the API's month 1 becomes 0.
                                                                                                calendar.set(2, month - 1);
                                                                                                // Field 5 is Calendar.DAY_OF_MONTH.
                                                                                                calendar.set(5, day);
                                                                                                // Fields 11 to 14 are HOUR_OF_DAY, MINUTE, SECOND
                                                                                                // and MILLISECOND. All are cleared so the time
                                                                                                // carries no leftover from the current moment.
                                                                                                calendar.set(11, 0);
                                                                                                calendar.set(12, 0);
                                                                                                calendar.set(13, 0);
                                                                                                calendar.set(14, 0);
                                                                                                startDate = calendar.getTime();
                                                                                            }
                                                                                            // The object is closed after the date is built. Both
                                                                                            // paths consume exactly the startedAt value.
                                                                                            reader.endObject();
                                                                                        }
                                                                                        break;
                                                                                    case "completedAt":
                                                                                        // Same rules as startedAt: null or partial values
                                                                                        // leave endDate null.
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.skipValue();
                                                                                        } else {
                                                                                            reader.beginObject();
                                                                                            int year2 = 0;
                                                                                            int month2 = 0;
                                                                                            int day2 = 0;
                                                                                            while (reader.hasNext()) {
                                                                                                String name4 = reader.nextName();
                                                                                                switch (name4) {
                                                                                                    case "year":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            year2 = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "month":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            month2 = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "day":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.skipValue();
                                                                                                        } else {
                                                                                                            day2 = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    default:
                                                                                                        reader.skipValue();
                                                                                                        break;
                                                                                                }
                                                                                            }
                                                                                            // Built only when all three parts are positive, at
                                                                                            // local midnight in the default time zone.
                                                                                            if (year2 > 0 && month2 > 0 && day2 > 0) {
                                                                                                Calendar calendar2 = Calendar.getInstance();
                                                                                                calendar2.set(1, year2);
                                                                                                calendar2.set(2, month2 - 1);
                                                                                                calendar2.set(5, day2);
                                                                                                calendar2.set(11, 0);
                                                                                                calendar2.set(12, 0);
                                                                                                calendar2.set(13, 0);
                                                                                                calendar2.set(14, 0);
                                                                                                endDate = calendar2.getTime();
                                                                                            }
                                                                                            reader.endObject();
                                                                                        }
                                                                                        break;
                                                                                    case "updatedAt":
                                                                                        // seconds since the epoch
                                                                                        Calendar calendar3 = Calendar.getInstance();
                                                                                        // Seconds are scaled to milliseconds in long
                                                                                        // arithmetic. For example, 1000 seconds becomes
                                                                                        // 1000000 ms.
                                                                                        calendar3.setTimeInMillis(reader.nextLong() * 1000L);
                                                                                        lastUpdated = calendar3.getTime();
                                                                                        break;
                                                                                    case "notes":
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            // Consuming the null keeps the reader aligned on the
                                                                                            // next name. note stays null.
                                                                                            reader.nextNull();
                                                                                        } else {
                                                                                            note = reader.nextString();
                                                                                        }
                                                                                        break;
                                                                                    case "repeat":
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.nextNull();
                                                                                        } else {
                                                                                            rewatched = reader.nextInt();
                                                                                        }
                                                                                        break;
                                                                                    case "media":
                                                                                        // A null media object leaves title, episodes,
                                                                                        // siteUrl, cover, format and media status all null.
                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                            reader.nextNull();
                                                                                        } else {
                                                                                            reader.beginObject();
                                                                                            while (reader.hasNext()) {
                                                                                                String name5 = reader.nextName();
                                                                                                // media "status" is the show's own status and goes
                                                                                                // to mediaStatus. It is distinct from the list
                                                                                                // entry's status read above.
                                                                                                switch (name5) {
                                                                                                    case "siteUrl":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            siteUrl = reader.nextString();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "episodes":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            episodes = reader.nextInt();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "format":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            mediaFormat = reader.nextString();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "status":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            mediaStatus = reader.nextString();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "title":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            reader.beginObject();
                                                                                                            while (reader.hasNext()) {
                                                                                                                String name6 = reader.nextName();
                                                                                                                // Only userPreferred and romaji are kept. Other
                                                                                                                // title variants are skipped.
                                                                                                                if ("userPreferred".equals(name6)) {
                                                                                                                    if (reader.peek() == JsonToken.NULL) {
                                                                                                                        reader.nextNull();
                                                                                                                    } else {
                                                                                                                        userPreferredTitle = reader.nextString();
                                                                                                                    }
                                                                                                                } else if ("romaji".equals(name6)) {
                                                                                                                    if (reader.peek() == JsonToken.NULL) {
                                                                                                                        reader.nextNull();
                                                                                                                    } else {
                                                                                                                        romajiTitle = reader.nextString();
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    reader.skipValue();
                                                                                                                }
                                                                                                            }
                                                                                                            reader.endObject();
                                                                                                        }
                                                                                                        break;
                                                                                                    case "coverImage":
                                                                                                        if (reader.peek() == JsonToken.NULL) {
                                                                                                            reader.nextNull();
                                                                                                        } else {
                                                                                                            reader.beginObject();
                                                                                                            while (reader.hasNext()) {
                                                                                                                // Only the large cover URL is kept.
                                                                                                                if ("large".equals(reader.nextName())) {
                                                                                                                    if (reader.peek() == JsonToken.NULL) {
                                                                                                                        reader.nextNull();
                                                                                                                    } else {
                                                                                                                        coverImageLarge = reader.nextString();
                                                                                                                    }
                                                                                                                } else {
                                                                                                                    reader.skipValue();
                                                                                                                }
                                                                                                            }
                                                                                                            reader.endObject();
                                                                                                        }
                                                                                                        break;
                                                                                                    default:
                                                                                                        reader.skipValue();
                                                                                                        break;
                                                                                                }
                                                                                            }
                                                                                            reader.endObject();
                                                                                        }
                                                                                        break;
                                                                                    default:
                                                                                        reader.skipValue();
                                                                                        break;
                                                                                }
                                                                            }
                                                                            Constants.Source source = Constants.Source.ANILIST;
                                                                            // userPreferred wins whenever it is non-null, with
                                                                            // romaji as the fallback. If both are missing, the
                                                                            // title is null.
                                                                            String title = userPreferredTitle == null ? romajiTitle : userPreferredTitle;
                                                                            Constants.Source source2 = Constants.Source.ANILIST;
                                                                            // Entry status is mapped through the ANILIST table.
                                                                            // Media status and format pass through formatStatus
                                                                            // and formatMediaFormat, which may receive null.
                                                                            LibraryAnimeDetailBean anime = new LibraryAnimeDetailBean(source, mediaId, title, progress, episodes, Constants.AnimeStatus.getStatusFromCode(source2, status), siteUrl, coverImageLarge, score, formatStatus(mediaStatus), formatMediaFormat(mediaFormat), lastUpdated);
                                                                            anime.setStartDate(startDate);
                                                                            anime.setFinishDate(endDate);
                                                                            anime.setPrivate(isPrivate);
                                                                            anime.setNote(note);
                                                                            anime.setRewatched(rewatched);
                                                                            // The list-entry id becomes the source library id,
                                                                            // while mediaId identifies the show itself.
                                                                            anime.setSourceLibraryId(id);
                                                                            // Entries are appended in response order across all
                                                                            // non-custom lists, and sorted only after the whole
                                                                            // body is read.
                                                                            content.add(anime);
                                                                            // Closes this entry's object so the next hasNext()
                                                                            // sees either the next entry or the end of the
                                                                            // array.
                                                                            reader.endObject();
                                                                        }
                                                                        reader.endArray();
                                                                    } else {
                                                                        reader.skipValue();
                                                                    }
                                                                } else {
                                                                    reader.skipValue();
                                                                }
                                                            }
                                                            reader.endObject();
                                                        }
                                                        reader.endArray();
                                                    }
                                                } else {
                                                    reader.skipValue();
                                                }
                                            }
                                            reader.endObject();
                                        } else {
                                            reader.skipValue();
                                        }
                                    } else {
                                        reader.skipValue();
                                    }
                                }
                                reader.endObject();
                            } else {
                                reader.skipValue();
                            }
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                }
            } catch (Throwable th) {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
                throw th;
            }
            // Disconnect happens only after the whole body has been read. The reader is not closed
            // on its own.
            urlConnection.disconnect();
            // content is null only when no "data" key was seen. Then null is returned and the
            // stored library is left as it was.
            if (content != null) {
                // Titles must be non-null here, since compareToIgnoreCase is called on them.
                // Collections.sort is stable, so titles equal ignoring case keep their response
                // order.
                Collections.sort(content, (library1, library2) -> library1.title.compareToIgnoreCase(library2.title));
                // The library is stamped with the local time of this fetch, not with any time from
                // the response.
                LibraryAnimeBean libraryAnimeBean = new LibraryAnimeBean(Constants.Source.ANILIST, new Date(), content);
                result = libraryAnimeBean;
                // A null context skips persistence, and the fetched library is only returned.
                if (context != null) {
                    DbManager db = new DbManager(context);
                    try {
                        db.open();
                        // The clear and the populate run inside one transaction.
                        // setTransactionSuccessful is reached only if both finish without an
                        // exception.
                        db.beginTransaction();
                        // The old ANILIST rows are removed before the new ones go in, so entries
                        // dropped on the server do not remain stored.
                        db.clearLibraryAnime(Constants.Source.ANILIST);
                        db.populateLibraryAnime(libraryAnimeBean);
                        db.setTransactionSuccessful();
                    } catch (Exception e) {
                        // Database errors end here. The fetched library is still returned to the
                        // caller.
                        e.getMessage();
                    } finally {
                        // endTransaction and close run only if the database is open, and any
                        // exception from them is ignored.
                        if (db.isOpen()) {
                            try {
                                db.endTransaction();
                                db.close();
                            } catch (Exception e3) {
                            }
                        }
                    }
                }
            }
            // Either null or the freshly fetched library, whether or not it was stored.
            return result;
        } catch (Throwable th) {
            throw rethrow$(th);
        }
    }
}
