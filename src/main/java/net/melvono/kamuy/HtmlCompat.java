/*
 * Converts HTML to styled text, passing the legacy-mode flag on Android N and later and using the
 * one-argument call on older releases.
 */
package net.melvono.kamuy;

import android.os.Build;
import android.text.Html;
import android.text.Spanned;

public class HtmlCompat {

    @SuppressWarnings("Deprecation")
    public static Spanned fromHtml(String message) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return Html.fromHtml(message, Html.FROM_HTML_MODE_LEGACY);
        } else {
            return Html.fromHtml(message);
        }
    }

}
