/*
 * Shows the app's About screen as a list of labeled items, each bound to an action that opens a
 * dialog, an email chooser or a web page. The changelog, terms and privacy entries build
 * AlertDialogs around a WebView, and the link entries pass fixed addresses to Utils.openURL.
 * onCreate registers every item after the theme and base setup, and the up button closes the
 * screen.
 */
package net.melvono.kamuy.activity;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MenuItem;
import android.webkit.WebView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.danielstone.materialaboutlibrary.MaterialAboutActivity;

import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.cyl.changelog.Changelog;
import unnamed.AboutFirstClickAction;
import unnamed.AboutFourthClickAction;
import unnamed.AboutSecondClickAction;
import unnamed.AboutThirdClickAction;

public class AboutActivity extends MaterialAboutActivity {

    public void showChangelog() {
        // On devices flagged by the is_high_resolution_device resource, only the latest changelog
        // entry is requested.
        Changelog.Builder builder = new Changelog.Builder(AboutActivity.this, R.style.AlertDialogTheme_Primary);
        builder.titleColor = ContextCompat.getColor(AboutActivity.this, R.color.colorAccent);
        if (getResources().getBoolean(R.bool.is_high_resolution_device)) {
            builder.showLastOnly = true;
        }
        // Copy the builder's settings into the changelog
        Changelog changelog = new Changelog(builder.context, builder.themeResId);
        if (builder.title != null) {
            changelog.title = builder.title;
        }
        if (builder.titleColor != null) {
            changelog.titleColor = builder.titleColor;
        }
        if (builder.subtitle != null) {
            changelog.subtitle = builder.subtitle;
        }
        if (builder.subtitleColor != null) {
            changelog.subtitleColor = builder.subtitleColor;
        }
        if (builder.style != null) {
            changelog.style = builder.style;
        }
        // The neutral button needs both a label and a listener; if either is missing, neither is
        // copied.
        if (builder.buttonText != null && builder.buttonListener != null) {
            changelog.buttonText = builder.buttonText;
            changelog.buttonListener = builder.buttonListener;
        }
        if (builder.showLastOnly) {
            changelog.showLastOnly = true;
        }
        // Any failure, such as a missing package entry, is caught, and no dialog appears.
        try {
            String title = changelog.title;
            // Without an explicit title, one is built from the app label and version name; for
            // example, the label Notes with version 1.2 gives "Notes v1.2".
            if (title == null) {
                PackageManager packageManager = changelog.context.getPackageManager();
                ApplicationInfo applicationInfo = packageManager.getApplicationInfo(changelog.context.getPackageName(), 0);
                PackageInfo packageInfo = packageManager.getPackageInfo(changelog.context.getPackageName(), 0);
                title = applicationInfo.loadLabel(packageManager) + " v" + packageInfo.versionName;
            }
            WebView view = new WebView(changelog.context);
            view.setBackgroundColor(Color.TRANSPARENT);
            String changelogData = changelog.getChangelog(null);
            // A null or empty changelog shows nothing; otherwise the title is prepended as an
            // h1-styled span above the changelog HTML.
            if (changelogData != null && changelogData.length() > 0) {
                view.loadDataWithBaseURL(null, "<div><span class='h1'>" + title + "</span></div><br/>" + changelogData, "text/html", "utf-8", null);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(changelog.context).setView(view);
                alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
                if (changelog.buttonText != null && changelog.buttonListener != null) {
                    alertDialogBuilder.setNeutralButton(changelog.buttonText, changelog.buttonListener);
                }
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void showTermsConditions() {
        WebView view = new WebView(AboutActivity.this);
        // The page is loaded from the app's bundled assets, so it needs no network.
        view.loadUrl("file:///android_asset/legal_terms_conditions.html");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AboutActivity.this).setTitle("Terms & Conditions").setView(view);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void showPrivacyPolicy() {
        WebView view = new WebView(AboutActivity.this);
        view.loadUrl("file:///android_asset/legal_privacy_policy.html");
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(AboutActivity.this).setTitle("Privacy Policy").setView(view);
        alertDialogBuilder.setPositiveButton(android.R.string.ok, null);
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    public void sendFeedbackEmail() {
        // The message/rfc822 type narrows the chooser to apps that handle email; the subject is
        // the app name.
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("message/rfc822");
        intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.kamuy_app_name));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@developer.example"});
        startActivity(Intent.createChooser(intent, getString(R.string.kamuy_app_name)));
    }

    public void openWebsite() {
        // Each link method hands a fixed address to Utils.openURL with this activity as the
        // context.
        Utils.openURL(this, "https://developer.example/");
    }

    public void openTwitter() {
        Utils.openURL(this, "https://social.example/developer");
    }

    public void openReddit() {
        Utils.openURL(this, "https://forum.example/app/");
    }

    public void openDiscord() {
        Utils.openURL(this, "https://chat.example/invite");
    }

    public void openIssueTracker() {
        Utils.openURL(this, "https://issues.example/app/issues");
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        // Called before super.onCreate, so whatever it changes is in place before the base class
        // builds its views.
        Utils.applyTheme(this);
        super.onCreate(savedInstanceState);
        // The first four items use separate action classes that are given this activity, while the
        // rest bind methods of this class directly.
        addItem("Changelog", new AboutFirstClickAction(this));
        addItem("Website", new AboutSecondClickAction(this));
        addItem("Discord", new AboutThirdClickAction(this));
        addItem("Twitter", new AboutFourthClickAction(this));
        addItem("Reddit", this::openReddit);
        addItem("Issue tracker", this::openIssueTracker);
        addItem("Send feedback", this::sendFeedbackEmail);
        addItem("Terms & Conditions", this::showTermsConditions);
        addItem("Privacy Policy", this::showPrivacyPolicy);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // Only the home (up) button is handled, and it closes the screen; other items return false
        // so the default handling still runs.
        final int id = menuItem.getItemId();
        switch (id) {
            case android.R.id.home:
                finish();
                return true;
        }
        return false;
    }

}
