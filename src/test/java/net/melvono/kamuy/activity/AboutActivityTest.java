/*
 * Drives AboutActivity by clicking its entries, found by their visible text. The website entry
 * must start a view intent for the site's address; the changelog entry must show a dialog whose
 * WebView holds the first change read from res/xml/changelog, so the test follows the resource
 * instead of a copied string.
 */
package net.melvono.kamuy.activity;

import static net.melvono.kamuy.AppDriver.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.XmlResourceParser;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import net.melvono.kamuy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.xmlpull.v1.XmlPullParser;

@RunWith(RobolectricTestRunner.class)
public class AboutActivityTest {

    @Test
    public void websiteEntryOpensTheWebsite() {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);

        find(activity.getWindow().getDecorView(), TextView.class, "Website").performClick();

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://developer.example/", intent.getDataString());
    }

    @Test
    public void changelogEntryShowsTheChangelogInADialog() throws Exception {
        AboutActivity activity = Robolectric.setupActivity(AboutActivity.class);
        XmlResourceParser parser = activity.getResources().getXml(R.xml.changelog);
        // next() does the advancing, so the body is empty; the loop stops at the first start tag
        // named change.
        while (parser.next() != XmlPullParser.START_TAG || !"change".equals(parser.getName())) {
        }
        // nextText returns the element's text content; trim drops the whitespace the XML puts
        // around it.
        String firstChange = parser.nextText().trim();

        find(activity.getWindow().getDecorView(), TextView.class, "Changelog").performClick();
        // Running the main looper's queued work lets the click create and show the dialog before
        // it is looked up.
        shadowOf(Looper.getMainLooper()).idle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        WebView webView = find(dialog.getWindow().getDecorView(), WebView.class, null);
        String html = shadowOf(webView).getLastLoadDataWithBaseURL().data;
        // The change is escaped with htmlEncode first, so a change holding an ampersand must
        // appear as &amp; in the HTML.
        assertTrue(html, html.contains("<li>" + TextUtils.htmlEncode(firstChange) + "</li>"));
    }
}
