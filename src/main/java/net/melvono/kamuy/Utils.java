package net.melvono.kamuy;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Parcelable;
import android.view.View;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;

import com.google.android.material.snackbar.Snackbar;

import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.PopupImageActivity;
import net.melvono.kamuy.activity.SignInActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

public class Utils {

    /**
     * Must run before super.onCreate. MainActivity sets its own Toolbar as the action bar and
     * SignInActivity shows none, so they take the theme without a window action bar; the other
     * screens (settings, about) use the window's one.
     */
    public static void applyTheme(Activity activity) {
        int theme = activity instanceof MainActivity || activity instanceof SignInActivity ? R.style.AppTheme : R.style.AppTheme_ActionBar;
        activity.setTheme(theme);
    }

    /**
     * The activity behind a context that views and dialogs wrap, or the innermost base context
     * when no activity is found.
     */
    public static Context getRootContext(Context context) {
        while (context instanceof ContextWrapper && !(context instanceof Activity)) {
            Context base = ((ContextWrapper) context).getBaseContext();
            if (base == null) {
                break;
            }
            context = base;
        }
        return context;
    }

    public static void showMessage(Context context, int messageResId) {
        showMessage(context, messageResId, null, null);
    }

    /**
     * Shows the message (a string resource id or a text) in a Snackbar over the activity's
     * content, with an action button when both actionResId and listener are given. Without an
     * activity it falls back to a Toast.
     */
    public static void showMessage(Context context, Object message, Integer actionResId, View.OnClickListener listener) {
        if (context == null) {
            return;
        }
        CharSequence text = message instanceof Integer ? context.getString((Integer) message) : String.valueOf(message);
        Context rootContext = getRootContext(context);
        if (rootContext instanceof Activity) {
            View view = ((Activity) rootContext).findViewById(android.R.id.content);
            if (view != null) {
                Snackbar snackbar = Snackbar.make(view, text, Snackbar.LENGTH_LONG);
                if (actionResId != null && listener != null) {
                    snackbar.setAction(actionResId, listener);
                }
                snackbar.show();
                return;
            }
        }
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static boolean isOnline(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    /**
     * Opens the address in the browser. Nothing happens when no app can show it.
     */
    public static void openURL(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            e.getMessage();
        }
    }

    /**
     * Shows the cover of an AnimeDetailBean or MangaDetailBean full size in PopupImageActivity,
     * which reads the bean from the "params" extra. The popup grows out of the tapped view.
     */
    public static void openThumbnail(View view, Parcelable detail) {
        Context context = getRootContext(view.getContext());
        Intent intent = new Intent(context, PopupImageActivity.class);
        intent.putExtra("params", detail);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        ActivityOptionsCompat options = ActivityOptionsCompat.makeScaleUpAnimation(view, 0, 0, view.getWidth(), view.getHeight());
        context.startActivity(intent, options.toBundle());
    }

    /**
     * A null count counts as 0.
     */
    public static int getInt(Integer value) {
        return value == null ? 0 : value;
    }

    /**
     * Capitalises the first letter of every word: "plan to watch" gives "Plan To Watch".
     */
    public static String wordCap(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder builder = new StringBuilder(text.length());
        boolean wordStart = true;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            builder.append(wordStart ? Character.toUpperCase(c) : c);
            wordStart = Character.isWhitespace(c);
        }
        return builder.toString();
    }

    /**
     * Part of an address by position: 0 the scheme, 1 the host, 2 the first path segment, 3 the
     * second and so on; query and fragment are left out. Null when the part does not exist, so
     * "https://myanimelist.net/anime/21/One_Piece" gives "anime" for 2, "21" for 3 and null for 5.
     */
    public static String getUrlPart(String url, int index) {
        if (url == null || index < 0) {
            return null;
        }
        int end = url.length();
        int query = url.indexOf('?');
        if (query >= 0) {
            end = query;
        }
        int fragment = url.indexOf('#');
        if (fragment >= 0 && fragment < end) {
            end = fragment;
        }
        String address = url.substring(0, end);

        List<String> parts = new ArrayList<>();
        int schemeEnd = address.indexOf("://");
        if (schemeEnd >= 0) {
            parts.add(address.substring(0, schemeEnd));
            address = address.substring(schemeEnd + 3);
        } else {
            parts.add(null);
            if (address.startsWith("//")) {
                address = address.substring(2);
            }
        }
        parts.addAll(Arrays.asList(address.split("/")));

        if (index >= parts.size()) {
            return null;
        }
        String part = parts.get(index);
        return part == null || part.isEmpty() ? null : part;
    }

    public static URLConnection getURLConnection(URL url) throws IOException {
        URLConnection connection = url.openConnection();
        connection.setConnectTimeout(20000);
        connection.setReadTimeout(20000);
        return connection;
    }

    /**
     * Visits an address that answered 503 while the site checks its visitors: the page is read to
     * the end with the same user agent, so the cookies it sets are kept by the default
     * CookieHandler for the retry.
     */
    public static void getProtectedConnection(URL url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) getURLConnection(url);
        try {
            if (userAgent != null) {
                connection.setRequestProperty("User-Agent", userAgent);
            }
            InputStream inputStream = connection.getResponseCode() < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (inputStream != null) {
                byte[] buffer = new byte[4096];
                while (inputStream.read(buffer) != -1) {
                    // the body is only read to the end
                }
                inputStream.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    /**
     * The file in the cache directory that holds a profile image of the source, one file per
     * image address.
     */
    public static File getProfileCoverCachePath(Context context, Constants.Source source, String imageUrl) {
        File dir = new File(context.getCacheDir(), "profiles");
        dir.mkdirs();
        return new File(dir, source.code + "_" + Integer.toHexString(imageUrl.hashCode()));
    }

    /**
     * Saves the image at the address into the file. False when the site does not answer 200; a
     * download broken off leaves no file behind.
     */
    public static boolean downloadImage(String imageUrl, File file) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) getURLConnection(new URL(imageUrl));
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }
            InputStream inputStream = connection.getInputStream();
            OutputStream outputStream = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[4096];
                int length;
                while ((length = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, length);
                }
            } catch (IOException e) {
                outputStream.close();
                file.delete();
                throw e;
            } finally {
                outputStream.close();
                inputStream.close();
            }
            return true;
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Null when the file does not decode to an image.
     */
    public static Drawable loadProfileImage(Context context, File file) {
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        return bitmap == null ? null : new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * Hands out the sockets of the platform's TLS factory with every TLS version they support
     * switched on, TLS 1.1 and 1.2 included, which API 19 and older leave off by default.
     */
    public static class TLSSocketFactory extends SSLSocketFactory {

        private final SSLSocketFactory delegate;

        public TLSSocketFactory() throws KeyManagementException, NoSuchAlgorithmException {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, null, null);
            delegate = context.getSocketFactory();
        }

        @Override
        public String[] getDefaultCipherSuites() {
            return delegate.getDefaultCipherSuites();
        }

        @Override
        public String[] getSupportedCipherSuites() {
            return delegate.getSupportedCipherSuites();
        }

        @Override
        public Socket createSocket() throws IOException {
            return enableTLS(delegate.createSocket());
        }

        @Override
        public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
            return enableTLS(delegate.createSocket(s, host, port, autoClose));
        }

        @Override
        public Socket createSocket(String host, int port) throws IOException {
            return enableTLS(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
            return enableTLS(delegate.createSocket(host, port, localHost, localPort));
        }

        @Override
        public Socket createSocket(InetAddress host, int port) throws IOException {
            return enableTLS(delegate.createSocket(host, port));
        }

        @Override
        public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
            return enableTLS(delegate.createSocket(address, port, localAddress, localPort));
        }

        private Socket enableTLS(Socket socket) {
            if (socket instanceof SSLSocket) {
                SSLSocket sslSocket = (SSLSocket) socket;
                List<String> protocols = new ArrayList<>();
                for (String protocol : sslSocket.getSupportedProtocols()) {
                    if (protocol.startsWith("TLS")) {
                        protocols.add(protocol);
                    }
                }
                sslSocket.setEnabledProtocols(protocols.toArray(new String[0]));
            }
            return socket;
        }
    }
}
