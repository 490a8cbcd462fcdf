package unnamed;

import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import org.jsoup.Connection;
import org.jsoup.helper.HttpConnection;
import org.jsoup.select.Elements;

import java.io.IOException;

/**
 * Small helpers shared by the providers and the screens: page requests, element text, string
 * building, view inflation and view/menu state.
 */
public final class HttpRequestHelper {

    private HttpRequestHelper() {
    }

    /**
     * Runs the request with the given user agent and body size limit. An HTTP error status does not
     * throw: the response is handed back and the caller tests statusCode(). Network failures still
     * throw IOException.
     */
    public static Connection.Response execute(HttpConnection connection, String userAgent, int maxBodySize) throws IOException {
        return connection.userAgent(userAgent).maxBodySize(maxBodySize).ignoreHttpErrors(true).execute();
    }

    public static Connection.Response getResponse(HttpConnection connection, String userAgent, int maxBodySize) throws IOException {
        return execute(connection, userAgent, maxBodySize);
    }

    /**
     * Combined text of the matched elements, "" when none match, never null.
     */
    public static String getText(Elements elements) {
        return elements.text();
    }

    public static String textOf(Elements elements) {
        return elements.text();
    }

    public static String joinText(Elements elements) {
        return elements.text();
    }

    public static String text(Elements elements) {
        return elements.text();
    }

    /**
     * A builder holding the text followed by the separator, for "a, b, c" lists.
     */
    public static StringBuilder joinWith(String text, String separator) {
        return new StringBuilder(text).append(separator);
    }

    public static StringBuilder startJoin(String text, String separator) {
        return joinWith(text, separator);
    }

    public static StringBuilder startBuilder(String text, String separator) {
        return joinWith(text, separator);
    }

    public static StringBuilder startBuilder(String text) {
        return new StringBuilder(text);
    }

    public static StringBuilder newBuilder(String text) {
        return new StringBuilder(text);
    }

    public static String withSeparator(String text, String separator) {
        return text + separator;
    }

    public static String concat(String first, String second) {
        return first + second;
    }

    public static String join(Object first, String separator, Object second) {
        return first + separator + second;
    }

    public static View inflate(ViewGroup parent, int layoutId, ViewGroup root, boolean attachToRoot) {
        return LayoutInflater.from(parent.getContext()).inflate(layoutId, root, attachToRoot);
    }

    public static void setViewsVisibility(View rootView, int firstId, int firstVisibility, int secondId, int secondVisibility) {
        rootView.findViewById(firstId).setVisibility(firstVisibility);
        rootView.findViewById(secondId).setVisibility(secondVisibility);
    }

    public static void setMenuItemsState(Menu menu, int firstId, boolean firstVisible, int secondId, boolean secondVisible) {
        menu.findItem(firstId).setVisible(firstVisible);
        menu.findItem(secondId).setVisible(secondVisible);
    }
}
