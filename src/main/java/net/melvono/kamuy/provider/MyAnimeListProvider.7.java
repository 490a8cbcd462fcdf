package net.melvono.kamuy.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import net.melvono.kamuy.R;
import net.melvono.kamuy.bean.NotificationBean;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.helper.HttpConnection;
import org.jsoup.nodes.Document;

public class MyAnimeListProvider {

    /**
     * Fetches the notification page, reads the JSON embedded in it and returns one bean per entry
     * whose id was not stored by the previous call. The ids found on this page then replace the
     * stored set. Network failures propagate as IOException. A JSONException stops parsing and
     * keeps the beans built so far.
     */
    public static ArrayList<NotificationBean> getNotifications(Context context, String id, String password)
            throws IOException{

        ArrayList<NotificationBean> notifications = new ArrayList<>(10);
        HttpConnection myAnimeListCon = (HttpConnection) Jsoup.connect("https://myanimelist.net");
        // The home page request gets 60 seconds, while the notification request below gets 20.
        myAnimeListCon.req.timeout(60000);
        Document myAnimeList = myAnimeListCon.userAgent("Mozilla/5.0 (Linux; Android 7.0; PLUS Build/NRD90M) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/61.0.3163.98 Mobile Safari/537.36")
                .get();

        if(isLoggedIn(myAnimeList) || !login(myAnimeList, id, password))
            return notifications;

        String notificationConnectionString = "https://myanimelist.net/notification";

        HttpConnection notificationCon =
                (HttpConnection) Jsoup.connect(notificationConnectionString);

        notificationCon.userAgent("Mozilla/5.0 (Windows NT 6.1; Win64; x64; rv:67.0) Gecko/20100101 Firefox/67.0");

        String notificationPage = notificationCon.timeout(20000)
                .execute()
                .body();

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // This set is only read. The set that gets stored is a separate one, built below.
        Set<String> notificationIds = pref.getStringSet("MAL_notification_ids", new HashSet<String>(0));
        Set<String> currentNotificationIds = new HashSet<>(20);

        // The notification data is embedded in the page as a JavaScript object literal
        int beginIndex = notificationPage.indexOf("window.MAL.notification =");
        if(beginIndex > 0) {

            // Starting at the first brace after the marker skips the assignment text and any
            // whitespace before the literal.
            beginIndex = notificationPage.indexOf("{", beginIndex);
            // This relies on the first "};" after the brace being the end of the literal.
            int endIndex = notificationPage.indexOf("};", beginIndex);

            // Adding 1 keeps the closing brace and drops the semicolon, so "{...};" becomes
            // "{...}".
            String notificationJSON = notificationPage.substring(beginIndex, endIndex + 1);

            try {

                JSONObject notificationObject = new JSONObject(notificationJSON);
                // If "items" is missing, null or not an array, no beans are built and an empty id
                // set is stored.
                if(notificationObject.has("items") && !notificationObject.isNull("items") &&
                        notificationObject.get("items") instanceof JSONArray) {

                    JSONArray array = notificationObject.getJSONArray("items");

                    int length = array.length();

                    for (int i = 0; i < length; i++) {

                        JSONObject object = array.getJSONObject(i);
                        if(!object.has("typeIdentifier") || object.isNull("typeIdentifier"))
                            continue;

                        String type = object.has("typeIdentifier") && !object.isNull("typeIdentifier")?
                                object.getString("typeIdentifier") : null;
                        String notificationId = object.has("id") && !object.isNull("id")?
                                object.getString("id") : null;
                        // The "categoryName" value is what every bean below receives as its date.
                        String date = object.has("categoryName") && !object.isNull("categoryName")?
                                object.getString("categoryName") : null;

                        if(type == null || notificationId == null) {
                            continue;
                        }

                        // The id is recorded before the seen check and before the per-type field
                        // checks. That way already reported ids, and entries skipped for missing
                        // fields, stay in the stored set and are not retried next time.
                        currentNotificationIds.add(notificationId);

                        // Only ids that were absent from the previous run's stored set produce
                        // beans.
                        if(notificationIds.contains(notificationId))
                            continue;

                        switch (type) {
                            case "on_air":

                                JSONArray animeArray = object.has("animes") && !object.isNull("animes") &&
                                        object.get("animes") instanceof JSONArray?
                                        object.getJSONArray("animes") : null;

                                String airDate = object.has("date") && !object.isNull("date") ?
                                        object.getString("date") : null;
                                if(date == null || airDate == null || animeArray == null || animeArray.length() <= 0)
                                    continue;

                                int animeCount = animeArray.length();

                                // One "on_air" entry yields one bean per anime with a title, and
                                // all of them share the same notification id. Three titled anime
                                // give three beans.
                                for (int j = 0; j < animeCount; j++) {

                                    String animeTitle = !animeArray.getJSONObject(j).has("title") ||
                                            animeArray.getJSONObject(j).isNull("title") ?
                                            null : animeArray.getJSONObject(j).getString("title");

                                    String animeUrl = !animeArray.getJSONObject(j).has("url") ||
                                            animeArray.getJSONObject(j).isNull("url") ?
                                            null : animeArray.getJSONObject(j).getString("url");

                                    // A missing url is allowed and gives a bean with a null link.
                                    // A missing title skips only that anime.
                                    if(animeTitle == null)
                                        continue;

                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.on_air_text, animeTitle, airDate), animeUrl));
                                }

                                break;
                            case "related_anime_add":

                                String animeRelatedUrl = object.has("url") && !object.isNull("url") ?
                                        object.getString("url") : null;

                                JSONObject animeObj = object.has("anime") && !object.isNull("anime") &&
                                        object.get("anime") instanceof JSONObject ?
                                        object.getJSONObject("anime") : null;

                                String relatedTitle = animeObj != null &&
                                        animeObj.has("title") && !animeObj.isNull("title") ?
                                        animeObj.getString("title") : null;

                                // The link may be null. Only the date, the anime object and its
                                // title are required.
                                if(date == null || animeObj == null || relatedTitle == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.related_added_text, relatedTitle), animeRelatedUrl));
                                break;
                            case "user_mention_in_forum_message":

                                String topic = object.has("pageTitle") && !object.isNull("pageTitle") ?
                                        object.getString("pageTitle") : null;

                                String sender = object.has("senderName") && !object.isNull("senderName") ?
                                        object.getString("senderName") : null;

                                String topicUrl = object.has("url") && !object.isNull("url") ?
                                        object.getString("url") : null;

                                if(date == null || topic == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.user_mention_forum_text, sender, topic), topicUrl));
                                break;
                            case "blog_comment":

                                if(date == null)
                                    continue;

                                // "blog_comment" entries carry no other fields here, so the date
                                // string is used as both the date and the text.
                                notifications.add(new NotificationBean(notificationId, date, date));
                                break;
                            case "watched_topic_message":

                                topic = object.has("topicTitle") && !object.isNull("topicTitle") ?
                                        object.getString("topicTitle") : null;

                                sender = object.has("postedUserName") && !object.isNull("postedUserName") ?
                                        object.getString("postedUserName") : null;

                                topicUrl = object.has("topicUrl") && !object.isNull("topicUrl") ?
                                        object.getString("topicUrl") : null;

                                if(date == null || topic == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.new_message_text, sender, topic), topicUrl));
                                break;
                            case "forum_quote":

                                topic = object.has("topicTitle") && !object.isNull("topicTitle") ?
                                        object.getString("topicTitle") : null;

                                sender = object.has("quoteUserName") && !object.isNull("quoteUserName") ?
                                        object.getString("quoteUserName") : null;

                                topicUrl = object.has("url") && !object.isNull("url") ?
                                        object.getString("url") : null;

                                if(date == null || topic == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.user_quoted_text, sender, topic), topicUrl));
                                break;
                            case "user_mention_in_club_comment":
                                sender = object.has("senderName") && !object.isNull("senderName") ?
                                        object.getString("senderName") : null;

                                String mentionedInPlace = object.has("pageTitle") && !object.isNull("pageTitle") ?
                                        object.getString("pageTitle") : null;

                                topicUrl = object.has("pageUrl") && !object.isNull("pageUrl") ?
                                        object.getString("pageUrl") : null;

                                if (date == null || mentionedInPlace == null || sender == null)
                                    continue;

                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.user_mention_club_text, sender, mentionedInPlace), topicUrl));
                                break;
                            case "profile_comment":

                                sender = object.has("commentUserName") && !object.isNull("commentUserName") ?
                                        object.getString("commentUserName") : null;

                                String comment = object.has("text") && !object.isNull("text") ?
                                        object.getString("text") : null;

                                if(date == null || sender == null || comment == null)
                                    continue;

                                // Profile comments produce a bean without a link.
                                notifications.add(new NotificationBean(notificationId, date,
                                        context.getString(R.string.new_comment_text, sender, comment)));
                                break;
                            case "friend_request":
                            case "friend_request_accept":
                            case "friend_request_deny":

                                // All three friend request types read the same "friendName" field
                                // and differ only in the text resource chosen below.
                                sender = object.has("friendName") && !object.isNull("friendName") ?
                                        object.getString("friendName") : null;

                                if(date == null || sender == null)
                                    continue;

                                if("friend_request".equals(type)) {
                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.friend_request_text, sender)));
                                }
                                else if("friend_request_accept".equals(type)) {
                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.friend_request_accept_text, sender)));
                                }
                                else {
                                    notifications.add(new NotificationBean(notificationId, date,
                                            context.getString(R.string.friend_request_deny_text, sender)));
                                }
                                break;
                        }
                    }
                }

            } catch (JSONException e) {
                e.getMessage();
            }
        }

        // The saved set holds only the ids seen on this fetch. Ids that have left the page drop
        // out, and if the marker is absent the stored set becomes empty.
        pref.edit().putStringSet("MAL_notification_ids", currentNotificationIds).commit();

        return notifications;
    }

}
