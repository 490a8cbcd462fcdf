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

import net.melvono.kamuy.Constants.MangaStatus;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;

/**
 * Reads a user's manga library from the AniList GraphQL endpoint and mirrors it into the local
 * database.
 */
public class AniListProvider {

   /**
    * Fetches the user's manga list from AniList and, when a context is given,
    * replaces the locally stored AniList library with it.
    */
   public static LibraryMangaBean getLibraryManga(Context context, String accessToken,
                                                  String sourceUsername) throws IOException
   {
      // request media list collection
      String json = String.format("{\"query\":\"query {" +
            "   MediaListCollection(type: MANGA, userId:%1$s) {" +
            "    lists {" +
            "      isCustomList, " +
            "      entries { " +
            "        id, mediaId, status, score(format:POINT_100), progress, progressVolumes, " +
            "private, " +
            "        startedAt {year, month, day}, completedAt {year, month, day}, " +
            "        updatedAt, notes, repeat, media { " +
            "          title{userPreferred, romaji}, siteUrl, chapters, volumes, coverImage{large}," +
            " format, " +
            "status" +
            "         }" +
            "      }" +
            "    }" +
            "  }" +
            "}\", \"variables\":null}", sourceUsername);

      ArrayList<LibraryMangaDetailBean> mangaDetailBeans = null;

      int responseCode;
      HttpURLConnection connection = null;
      try
      {
         URL mediaListCollectionUrl = new URL("https://graphql.anilist.co/");

         connection = (HttpURLConnection) Utils.getURLConnection(mediaListCollectionUrl);
         // Redirects are not followed, so a 3xx response is not HTTP_OK and is reported as an
         // IOException instead of being retried at another address.
         connection.setInstanceFollowRedirects(false);
         connection.setRequestMethod("POST");
         connection.setRequestProperty("Authorization", "Bearer " + accessToken);
         connection.setRequestProperty("Accept", "application/json");
         connection.setRequestProperty("Content-Type", "application/json");
         // The length is taken from the same getBytes() call pattern used for the write below, so
         // header and body agree in byte count.
         connection.setRequestProperty("Content-Length", String.valueOf(json.getBytes().length));

         // write JSON
         connection.getOutputStream().write(json.getBytes());
         connection.getOutputStream().close();
         connection.connect();

         // getResponseCode reads the status only after the request body has been written and the
         // output stream closed. The body has to be complete before this line.
         responseCode = connection.getResponseCode();
         if ( responseCode == HttpURLConnection.HTTP_OK)
         {
            // read the JSON response
            InputStreamReader inputStreamReader =
                  new InputStreamReader(connection.getInputStream(), "UTF-8");

            // The reader walks the response by hand, data → MediaListCollection → lists → entries,
            // skipping every member it does not use.
            JsonReader reader = new JsonReader(inputStreamReader);
            if (reader.peek() == JsonToken.BEGIN_OBJECT) {
               reader.beginObject();
               while (reader.hasNext()) {
                  String name = reader.nextName();
                  if ("data".equals(name)) {
                     // The list is created as soon as "data" is seen, even if the value under it
                     // turns out not to be an object. That is what tells the caller the request
                     // reached the data section.
                     mangaDetailBeans = new ArrayList<>(10);
                     if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                        reader.beginObject();
                        while (reader.hasNext()) {
                           name = reader.nextName();
                           if ("MediaListCollection".equals(name)) {
                              if (reader.peek() == JsonToken.BEGIN_OBJECT) {
                                 reader.beginObject();
                                 while (reader.hasNext()) {
                                    name = reader.nextName();
                                    if ("lists".equals(name)) {
                                       if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                          reader.beginArray();
                                          while (reader.hasNext()) {
                                             // Each list element is assumed to be an object, and
                                             // nothing is peeked before beginObject.
                                             reader.beginObject();

                                             boolean isCustom = false;

                                             while (reader.hasNext()) {
                                                name = reader.nextName();
                                                if ("isCustomList".equals(name)) {
                                                   isCustom = reader.nextBoolean();
                                                } else
                                                   if ("entries".equals(name) && !isCustom) {
                                                   if (reader.peek() == JsonToken.BEGIN_ARRAY) {
                                                      reader.beginArray();
                                                      while (reader.hasNext()) {
                                                         reader.beginObject();

                                                         String sourceLibraryId = null;
                                                         String mediaId = null;
                                                         String title = null;
                                                         String titleRomaji = null;
                                                         String statusCode = null;
                                                         Integer score = null;
                                                         Date startDate = null;
                                                         Date finishDate = null;
                                                         Date updateDate = null;
                                                         String coverUrl = null;
                                                         Integer progress = null;
                                                         Integer progressVolumes = null;
                                                         Integer chapters = null;
                                                         Integer volumes = null;
                                                         String siteUrl = null;
                                                         String notes = null;
                                                         String mediaFormat = null;
                                                         String status = null;
                                                         Integer repeat = null;
                                                         boolean isPrivate = false;

                                                         while (reader.hasNext()) {
                                                            name = reader.nextName();
                                                            switch (name) {
                                                               // id, mediaId, status, progress and progressVolumes
                                                               // are read without a null check, so the response
                                                               // must carry a value of the right type for each. A
                                                               // JSON null there makes the read throw and aborts
                                                               // the whole fetch.
                                                               case "id":
                                                                  sourceLibraryId =
                                                                        String.valueOf(reader.nextInt());
                                                                  break;
                                                               case "mediaId":
                                                                  mediaId = String.valueOf(reader.nextInt());
                                                                  break;
                                                               case "status":
                                                                  statusCode = reader.nextString();
                                                                  break;
                                                               case "score":
                                                                  // The query asks for POINT_100, and integer division
                                                                  // brings it down to a 0..10 scale that truncates: 85
                                                                  // becomes 8 and 7 becomes 0. A null score is not
                                                                  // checked for and would make nextInt throw.
                                                                  score = reader.nextInt() / 10;
                                                                  break;
                                                               case "progress":
                                                                  progress = reader.nextInt();
                                                                  break;
                                                               case "progressVolumes":
                                                                  progressVolumes = reader.nextInt();
                                                                  break;
                                                               case "startedAt": {
                                                                  // A null startedAt is consumed with skipValue so the
                                                                  // reader stays aligned with the next key.
                                                                  if (reader.peek() != JsonToken.NULL) {
                                                                     reader.beginObject();
                                                                     int year = 0;
                                                                     int month = 0;
                                                                     int day = 0;
                                                                     while (reader.hasNext()) {
                                                                        name = reader.nextName();
                                                                        switch (name) {
                                                                           case "year":
                                                                              // Each date part may be null on its own, and then it
                                                                              // stays 0, which the completeness check below treats
                                                                              // as missing.
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 year = reader.nextInt();
                                                                              break;
                                                                           case "month":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 month = reader.nextInt();
                                                                              break;
                                                                           case "day":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 day = reader.nextInt();
                                                                              break;
                                                                           // Unknown keys inside a date object are skipped so
                                                                           // that endObject below matches the right brace.
                                                                           default:
                                                                              reader.skipValue();
                                                                        }
                                                                     }
                                                                     // A date is built only when year, month and day are
                                                                     // all present and positive. A partial date such as
                                                                     // year only, or a null object, leaves startDate
                                                                     // null.
                                                                     if (year > 0 && month > 0 && day > 0) {
                                                                        Calendar calendar =
                                                                              Calendar.getInstance();
                                                                        calendar.set(Calendar.YEAR,
                                                                              year);
                                                                        // Calendar months are zero-based, so AniList month 3
                                                                        // (March) is stored as 2.
                                                                        calendar.set(Calendar.MONTH, month - 1);
                                                                        calendar.set(Calendar.DAY_OF_MONTH,
                                                                              day);
                                                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                                                        calendar.set(Calendar.MINUTE, 0);
                                                                        calendar.set(Calendar.SECOND, 0);
                                                                        calendar.set(Calendar.MILLISECOND, 0);
                                                                        startDate = calendar.getTime();
                                                                     }
                                                                     reader.endObject();
                                                                  } else {
                                                                     reader.skipValue();
                                                                  }
                                                                  break;
                                                               }
                                                               case "completedAt": {
                                                                  if (reader.peek() != JsonToken.NULL) {
                                                                     reader.beginObject();
                                                                     int year = 0;
                                                                     int month = 0;
                                                                     int day = 0;
                                                                     while (reader.hasNext()) {
                                                                        name = reader.nextName();
                                                                        switch (name) {
                                                                           case "year":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 year = reader.nextInt();
                                                                              break;
                                                                           case "month":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 month = reader.nextInt();
                                                                              break;
                                                                           case "day":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.skipValue();
                                                                              else
                                                                                 day = reader.nextInt();
                                                                              break;
                                                                           default:
                                                                              reader.skipValue();
                                                                        }
                                                                     }
                                                                     // Same rule as for startedAt: any missing or zero
                                                                     // part leaves finishDate null.
                                                                     if (year > 0 && month > 0 && day > 0) {
                                                                        Calendar calendar =
                                                                              Calendar.getInstance();
                                                                        calendar.set(Calendar.YEAR,
                                                                              year);
                                                                        calendar.set(Calendar.MONTH, month - 1);
                                                                        calendar.set(Calendar.DAY_OF_MONTH,
                                                                              day);
                                                                        calendar.set(Calendar.HOUR_OF_DAY, 0);
                                                                        calendar.set(Calendar.MINUTE, 0);
                                                                        calendar.set(Calendar.SECOND, 0);
                                                                        calendar.set(Calendar.MILLISECOND, 0);
                                                                        finishDate = calendar.getTime();
                                                                     }
                                                                     reader.endObject();
                                                                  } else {
                                                                     reader.skipValue();
                                                                  }
                                                                  break;
                                                               }
                                                               case "updatedAt": {
                                                                  Calendar calendar = Calendar.getInstance();
                                                                  calendar.setTimeInMillis(
                                                                        reader.nextLong() * 1000);
                                                                  updateDate = calendar.getTime();
                                                                  break;
                                                               }
                                                               case "notes":
                                                                  // notes and repeat are optional and stay null when
                                                                  // the server sends null.
                                                                  if (reader.peek() == JsonToken.NULL)
                                                                     reader.nextNull();
                                                                  else
                                                                     notes = reader.nextString();
                                                                  break;
                                                               case "repeat":
                                                                  if (reader.peek() == JsonToken.NULL)
                                                                     reader.nextNull();
                                                                  else
                                                                     repeat = reader.nextInt();
                                                                  break;
                                                               case "private":
                                                                  isPrivate = reader.nextBoolean();
                                                                  break;
                                                               case "media": {
                                                                  // A null media object leaves title, cover, chapters,
                                                                  // volumes, format and status all null for this
                                                                  // entry.
                                                                  if (reader.peek() == JsonToken.NULL)
                                                                     reader.nextNull();
                                                                  else {
                                                                     reader.beginObject();
                                                                     while (reader.hasNext()) {
                                                                        switch (reader.nextName()) {
                                                                           case "title":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else {
                                                                                 reader.beginObject();
                                                                                 while (reader.hasNext()) {
                                                                                    switch (reader.nextName()) {
                                                                                       case "userPreferred":
                                                                                          if (reader.peek() == JsonToken.NULL)
                                                                                             reader.nextNull();
                                                                                          else
                                                                                             title =
                                                                                                   reader.nextString();
                                                                                          break;
                                                                                       case "romaji":
                                                                                          if (reader.peek() == JsonToken.NULL)
                                                                                             reader.nextNull();
                                                                                          else
                                                                                             titleRomaji =
                                                                                                   reader.nextString();
                                                                                          break;
                                                                                       default:
                                                                                          reader.skipValue();
                                                                                    }
                                                                                 }
                                                                                 reader.endObject();
                                                                              }
                                                                              break;
                                                                           case "siteUrl":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 siteUrl = reader.nextString();
                                                                              break;
                                                                           case "chapters":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 chapters = reader.nextInt();
                                                                              break;
                                                                           case "volumes":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 volumes = reader.nextInt();
                                                                              break;
                                                                           case "format":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 mediaFormat = formatMediaFormat(
                                                                                       reader.nextString());
                                                                              break;
                                                                           case "status":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else
                                                                                 status = formatStatus(
                                                                                       reader.nextString());
                                                                              break;
                                                                           case "coverImage":
                                                                              if (reader.peek() == JsonToken.NULL)
                                                                                 reader.nextNull();
                                                                              else {
                                                                                 reader.beginObject();
                                                                                 while (reader.hasNext()) {
                                                                                    name = reader.nextName();
                                                                                    // Only the large cover is kept, and any other size
                                                                                    // key is skipped.
                                                                                    if ("large".equals(name)) {
                                                                                       if (reader.peek() == JsonToken.NULL)
                                                                                          reader.nextNull();
                                                                                       else
                                                                                          coverUrl =
                                                                                                reader.nextString();
                                                                                    } else
                                                                                       reader.skipValue();
                                                                                 }
                                                                                 reader.endObject();
                                                                              }
                                                                              break;
                                                                           default:
                                                                              reader.skipValue();
                                                                        }
                                                                     }
                                                                     reader.endObject();
                                                                  }
                                                                  break;
                                                               }
                                                               // Unrequested or unknown entry fields are skipped
                                                               // whole, keeping the reader aligned for the next
                                                               // name.
                                                               default:
                                                                  reader.skipValue();
                                                            }
                                                         }

                                                         // userPreferred is preferred, and romaji is the
                                                         // fallback when it is missing or null.
                                                         if (title == null)
                                                            title = titleRomaji;

                                                         LibraryMangaDetailBean bean =
                                                               new LibraryMangaDetailBean(
                                                                     Source.ANILIST, mediaId, title,
                                                                     progress, chapters, progressVolumes,
                                                                     volumes,
                                                                     MangaStatus.getStatusFromCode(Source.ANILIST, statusCode),
                                                                     siteUrl, coverUrl, score,
                                                                     status,
                                                                     mediaFormat, updateDate);
                                                         bean.setStartDate(startDate);
                                                         bean.setFinishDate(finishDate);
                                                         bean.setPrivate(isPrivate);
                                                         bean.setNote(notes);
                                                         // repeat holds AniList's reread count and may be
                                                         // null.
                                                         bean.setReread(repeat);
                                                         // The list entry id, as opposed to mediaId,
                                                         // identifies this library row on AniList.
                                                         bean.setSourceLibraryId(sourceLibraryId);
                                                         mangaDetailBeans.add(bean);

                                                         // Closes the entry object. This must come after all
                                                         // fields are read, or the next beginObject would
                                                         // fail.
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
                     } else {
                        reader.skipValue();
                     }
                  } else {
                     reader.skipValue();
                  }
               }
               reader.endObject();
            }
         } else {
            // Any status other than 200 is raised as an IOException carrying the code and message.
            // The finally block still disconnects.
            throw new IOException(connection.getResponseCode() + " (" +
                                        connection.getResponseMessage() + ")");
         }
      }
      finally {
         // The connection is released even when writing, reading or parsing throws.
         if ( connection != null ) {
            connection.disconnect();
         }
      }

      LibraryMangaBean libraryMangaBean = null;
      // The list stays null, and both the database and the return value are left untouched (null),
      // when the response had no "data" member or the top-level value was not an object. A "data"
      // object with no usable lists still produces an empty, non-null list.
      if ( mangaDetailBeans != null ) {
         // Sorted case-insensitively by display title, so "abc" and "ABC" compare as equal and
         // order follows letters, not case.
         Collections.sort(mangaDetailBeans, (b1, b2) -> b1.title.compareToIgnoreCase(b2.title));

         // The current time is stored as the moment this library snapshot was fetched.
         libraryMangaBean = new LibraryMangaBean(Source.ANILIST, new Date(), mangaDetailBeans);

         // With a null context the library is only returned and never written locally.
         if ( context != null ) {
            DbManager dbManager = new DbManager(context);
            try
            {
               dbManager.open();
               dbManager.beginTransaction();
               // Clearing and repopulating run inside one transaction. setTransactionSuccessful is
               // reached only when both calls return without throwing. An empty list from a
               // successful response still clears the stored AniList library.
               dbManager.clearLibraryManga(Source.ANILIST);
               dbManager.populateLibraryManga(libraryMangaBean);
               dbManager.setTransactionSuccessful();
            }
            catch (Exception e)
            {
               e.getMessage();
            }
            finally
            {
               try
               {
                  // endTransaction and close run only while the database is open. If open() itself
                  // failed, no transaction was started and there is nothing to end.
                  if ( dbManager.isOpen() ) {
                     dbManager.endTransaction();
                     dbManager.close();
                  }
               }
               catch (Exception e)
               {
                  e.getMessage();
               }
            }
         }
      }

      return libraryMangaBean;
   }




}
