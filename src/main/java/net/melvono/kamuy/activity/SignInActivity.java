/*
 * Presents a sign-in screen for several anime and drama tracking sources, verifies the entered
 * credentials or an AniList OAuth code off the main thread, and saves the result to the default
 * shared preferences. onCreate builds a bottom navigation bar from the "setting_db_default"
 * preference and wires it to showSourceLogin. showSourceLogin switches between a username and
 * password form and an AniList pane, and prefills saved credentials. The sign-in button and the
 * AniList redirect delivered to onNewIntent both start a SigninAsyncTask, whose onPostExecute
 * stores the source's keys and the default source, then finishes with RESULT_OK. The keys written
 * on success are the same ones showSourceLogin reads back.
 */
package net.melvono.kamuy.activity;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import androidx.annotation.IdRes;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.textfield.TextInputLayout;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.LiveChartProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.provider.MyDramaListProvider;

import unnamed.HttpRequestHelper;

/**
 * Activity that collects and verifies one source's login, finishing with RESULT_OK once a source
 * is saved or once the user chooses to open the already configured default.
 */
public class SignInActivity extends AppCompatActivity {

  /**
   * Holds two panes chosen by showSourceLogin: child 0 is the shared username and password form,
   * child 1 the AniList OAuth pane.
   */
  public ViewSwitcher viewSwitcher;
  /**
   * Its checked menu item decides which source the sign-in and register buttons act on.
   */
  public BottomNavigationView bottomNavigation;

  @Override
  public void onCreate(final Bundle savedInstanceState) {

    // The theme is applied before super.onCreate and setContentView so the inflated views pick it
    // up.
    Utils.applyTheme(this);

    super.onCreate(savedInstanceState);

    setContentView(R.layout.activity_sign_in);

    bottomNavigation = findViewById(R.id.bottom_nav_bar);

    Menu menuView = bottomNavigation.getMenu();

    // Source codes the user enabled; an empty set, which is also the result when the preference is
    // absent, lets every source pass its check below.
    Set<String> dbsDefault = PreferenceManager
        .getDefaultSharedPreferences(this)
        .getStringSet("setting_db_default", new HashSet<String>(0));

    // menuView is the live menu, so its size grows after each inflateMenu. The check stops adding
    // sources once five items are present, the most a bottom navigation bar holds, so sources
    // later in this order are the ones dropped.
    if (menuView.size() < 5 && (dbsDefault.isEmpty() || dbsDefault.contains("MAL"))) {
      bottomNavigation.inflateMenu(R.menu.source_sign_in);
    }

    if (menuView.size() < 5 && (dbsDefault.isEmpty() || dbsDefault.contains("KITSU"))) {
      bottomNavigation.inflateMenu(R.menu.source_sign_in_kitsu);
    }

    if (menuView.size() < 5 && (dbsDefault.isEmpty() || dbsDefault.contains("AL"))) {
      bottomNavigation.inflateMenu(R.menu.source_sign_in_anilist);
    }

    if (menuView.size() < 5 && (dbsDefault.isEmpty() || dbsDefault.contains("AP"))) {
      bottomNavigation.inflateMenu(R.menu.source_sign_in_anime_planet);
    }

    if (menuView.size() < 5 && (dbsDefault.isEmpty() || dbsDefault.contains("LC"))) {
      bottomNavigation.inflateMenu(R.menu.source_sign_in_livechart);
    }

    if (menuView.size() < 5 && (dbsDefault.isEmpty() || dbsDefault.contains("MDL"))) {
      bottomNavigation.inflateMenu(R.menu.source_sign_in_mdl);
    }

    // Returning true marks the tapped item as selected, which the button handlers later read
    // through isChecked.
    bottomNavigation.setOnNavigationItemSelectedListener(item -> {
      showSourceLogin(item.getItemId());
      return true;
    });

    viewSwitcher = findViewById(R.id.view_switcher);

    View signIn = findViewById(R.id.sign_in_button);
    signIn.setOnClickListener(v -> {

      // A source whose menu was never inflated yields null from findItem and counts as unchecked.
      boolean mal = bottomNavigation.getMenu().findItem(R.id.mal_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.mal_sign_in).isChecked();

      boolean kitsu = bottomNavigation.getMenu().findItem(R.id.kitsu_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.kitsu_sign_in).isChecked();

      boolean animePlanet = bottomNavigation.getMenu().findItem(R.id.anime_planet_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.anime_planet_sign_in).isChecked();

      boolean liveChart = bottomNavigation.getMenu().findItem(R.id.livechart_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.livechart_sign_in).isChecked();

      boolean myDramaList = bottomNavigation.getMenu().findItem(R.id.mydramalist_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.mydramalist_sign_in).isChecked();

      // Both fields are trimmed, and the task starts only when each is non-empty; otherwise the
      // tap does nothing. The source is picked in the order MyAnimeList, Kitsu, Anime-Planet,
      // LiveChart, so with Kitsu checked the task gets KITSU.
      String username = ((TextView) findViewById(R.id.username)).getText().toString();
      username = username == null ? null:username.trim();

      String password = ((TextView) findViewById(R.id.password)).getText().toString();
      password = password == null ? null:password.trim();

      // MyDramaList is the fallback when no other source is checked
      if (username != null && username.length() > 0 && password != null && password.length() > 0)
        new SigninAsyncTask(mal ? Constants.Source.MY_ANIME_LIST:kitsu ? Constants.Source.KITSU:animePlanet?Constants.Source.ANIME_PLANET:liveChart?Constants.Source.LIVECHART:Constants.Source.MY_DRAMA_LIST, username, password)
            .execute();
    });

    // Opens the sign-up page of whichever credential source is checked, in the same order as
    // sign-in; with AniList or nothing checked, no page opens.
    View register = findViewById(R.id.sign_up_button);
    register.setOnClickListener(v -> {

      boolean mal = bottomNavigation.getMenu().findItem(R.id.mal_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.mal_sign_in).isChecked();

      boolean kitsu = bottomNavigation.getMenu().findItem(R.id.kitsu_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.kitsu_sign_in).isChecked();

      boolean animePlanet = bottomNavigation.getMenu().findItem(R.id.anime_planet_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.anime_planet_sign_in).isChecked();

      boolean liveChart = bottomNavigation.getMenu().findItem(R.id.livechart_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.livechart_sign_in).isChecked();

      boolean myDramaList = bottomNavigation.getMenu().findItem(R.id.mydramalist_sign_in) == null ?
          false:bottomNavigation.getMenu().findItem(R.id.mydramalist_sign_in).isChecked();

      if (mal) {
        Utils.openURL(SignInActivity.this, "https://myanimelist.net/register.php");
      } else if (kitsu) {
        Utils.openURL(SignInActivity.this, "https://kitsu.io/");
      } else if (animePlanet) {
        Utils.openURL(SignInActivity.this, "https://www.anime-planet.com/sign-up");
      } else if (liveChart) {
        Utils.openURL(SignInActivity.this, "https://www.livechart.me/users/signup");
      } else if (myDramaList) {
        Utils.openURL(SignInActivity.this, "https://mydramalist.com/signup");
      }
    });

    // Starts AniList's OAuth authorization in a browser; the answer comes back through
    // onNewIntent, which tests for the same redirect prefix as the one built here.
    View aniList = findViewById(R.id.al_sign_in);
    aniList.setOnClickListener(v -> {

      // %1$s takes the client ID and %2$s the redirect URI, and response_type=code asks for an
      // authorization code that SigninAsyncTask later exchanges for tokens.
      String oauthReqURLFormat = "https://anilist.co/api/v2/oauth/authorize?client_id=%1$s&redirect_uri=%2$s&response_type=code";

      String redirectURI = "intent://net.melvono.kamuy";     //custom URI so that we can be called back and get the access token

      String oauthReqURL = String.format(oauthReqURLFormat,
          "ANILIST_CLIENT_ID_PLACEHOLDER",
          redirectURI
      );

      startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(oauthReqURL)));
    });

    // The shortcut is shown only when an earlier sign-in stored SETTINGS_DEFAULT_SOURCE; tapping
    // it returns RESULT_OK without signing in again.
    if (PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_DEFAULT_SOURCE", null) == null) {
      findViewById(R.id.open_default_activity).setVisibility(View.GONE);
    } else {
      findViewById(R.id.open_default_activity).setVisibility(View.VISIBLE);
      findViewById(R.id.open_default_activity).setOnClickListener(v -> {
        setResult(RESULT_OK, new Intent());
        finish();
      });
    }

    // onCreate's listener only fires on taps, so the first inflated item picks the initial pane
    // here; the menu must hold at least one item at this point.
    showSourceLogin(menuView.getItem(0).getItemId());
  }

  /**
   * Switches the visible pane for a menu item ID and refills the shared form from that source's
   * saved keys; IDs without a case change nothing.
   */
  public final void showSourceLogin(@IdRes int sourceId) {
    switch (sourceId) {
      case R.id.mal_sign_in: {
        // All credential sources share one form, so each case resets the hint and both fields,
        // keeping another source's values from staying visible.
        viewSwitcher.setDisplayedChild(0);
        String username =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_MAL_USER", null);
        String password =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_MAL_PASSWORD", null);

        ((TextInputLayout)findViewById(R.id.username_t_container)).setHint(getString(R.string.username));

        // Saved values are shown only when both user and password exist; a saved user without a
        // password is cleared rather than shown.
        if (username == null || password == null) {
          ((TextView) findViewById(R.id.username)).setText("");
          ((TextView) findViewById(R.id.password)).setText("");
        } else {
          ((TextView) findViewById(R.id.username)).setText(username);
          ((TextView) findViewById(R.id.password)).setText(password);
        }
        break;
      }
      case R.id.kitsu_sign_in: {
        viewSwitcher.setDisplayedChild(0);
        String username =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_KITSU_USER", null);
        String password =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_KITSU_PASSWORD", null);

        ((TextInputLayout)findViewById(R.id.username_t_container)).setHint(getString(R.string.username));

        if (username == null || password == null) {
          ((TextView) findViewById(R.id.username)).setText("");
          ((TextView) findViewById(R.id.password)).setText("");
        } else {
          ((TextView) findViewById(R.id.username)).setText(username);
          ((TextView) findViewById(R.id.password)).setText(password);
        }
        break;
      }
      case R.id.anime_planet_sign_in: {
        viewSwitcher.setDisplayedChild(0);
        String username =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null);
        String password =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null);

        ((TextInputLayout)findViewById(R.id.username_t_container)).setHint(getString(R.string.username));

        if (username == null || password == null) {
          ((TextView) findViewById(R.id.username)).setText("");
          ((TextView) findViewById(R.id.password)).setText("");
        } else {
          ((TextView) findViewById(R.id.username)).setText(username);
          ((TextView) findViewById(R.id.password)).setText(password);
        }
        break;
      }
      // LiveChart and MyDramaList use the email-or-username hint, the other credential sources the
      // plain username hint.
      case R.id.livechart_sign_in: {
        viewSwitcher.setDisplayedChild(0);
        String username =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_LIVECHART_USER", null);
        String password =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null);

        ((TextInputLayout)findViewById(R.id.username_t_container)).setHint(getString(R.string.email_or_username_short));

        if (username == null || password == null) {
          ((TextView) findViewById(R.id.username)).setText("");
          ((TextView) findViewById(R.id.password)).setText("");
        } else {
          ((TextView) findViewById(R.id.username)).setText(username);
          ((TextView) findViewById(R.id.password)).setText(password);
        }
        break;
      }
      case R.id.mydramalist_sign_in: {
        viewSwitcher.setDisplayedChild(0);
        String username =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null);
        String password =
            PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null);

        ((TextInputLayout)findViewById(R.id.username_t_container)).setHint(getString(R.string.email_or_username_short));

        if (username == null || password == null) {
          ((TextView) findViewById(R.id.username)).setText("");
          ((TextView) findViewById(R.id.password)).setText("");
        } else {
          ((TextView) findViewById(R.id.username)).setText(username);
          ((TextView) findViewById(R.id.password)).setText(password);
        }
        break;
      }
      // AniList signs in by OAuth only, so its pane replaces the form instead of filling it.
      case R.id.aniLisit_sign_in:
        viewSwitcher.setDisplayedChild(1);
        break;
    }
  }

  /**
   * Receives the OAuth redirect when the browser hands the redirect URI back to this activity.
   */
  @Override
  public void onNewIntent(final Intent intent) {
    super.onNewIntent(intent);

    String redirectURIPrefix = "intent://net.melvono.kamuy";

    if (intent != null) {
      Uri data = intent.getData();

      // Intents without data, or whose data doesn't start with the redirect prefix, are ignored.
      if (data != null && data.toString().startsWith(redirectURIPrefix)) {
        String code = data.getQueryParameter("code"),
            error = data.getQueryParameter("error"),
            errorDesc = data.getQueryParameter("error_description");

        if (code != null) {
          // An empty code starts nothing; a non-empty one is exchanged for tokens by an AniList
          // task.
          if (code.length() > 0) {
            new SigninAsyncTask(Constants.Source.ANILIST, code).execute();
          }
        } else if (error != null || errorDesc != null) {
          // With no code, error and error_description are passed to HttpRequestHelper.join with a
          // space between them, each missing part replaced by an empty string.
          Utils.showMessage(
              this,
              HttpRequestHelper.join((error == null ? "":error), " ", (errorDesc == null ? "":errorDesc)),
              null,
              null
          );
        }
        return;
      }
    }
  }

  /**
   * Runs one verification for a single source. The result is 1 when verified, -1 when rejected or
   * when the source has no branch, and -2 when the request failed. The constructor used decides
   * whether username and password or authCode are filled.
   */
  public class SigninAsyncTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Tokens and user IDs are set in doInBackground and read in onPostExecute; AsyncTask makes
     * such field writes visible to the UI thread callback.
     */
    public AniListProvider.Tokens aniListTokens;
    public KitsuProvider.Tokens kitsuTokens;
    public Constants.Source source;
    /**
     * username can be replaced by the Anime-Planet login's answer; liveChartUserId and
     * myDramaListUserId hold the IDs returned by those logins.
     */
    public String username, liveChartUserId, myDramaListUserId, password, authCode;
    /**
     * Created in onPreExecute and dismissed at the end of onPostExecute, including when the
     * activity is finishing.
     */
    public Dialog progressDialog;

    /**
     * Used for every source that takes a username and password.
     */
    public SigninAsyncTask(final Constants.Source source, final String username, final String password) {
      this.source = source;
      this.username = username;
      this.password = password;
    }

    /**
     * Used only for AniList, with the code taken from the OAuth redirect.
     */
    public SigninAsyncTask(final Constants.Source source, final String authCode) {
      this.source = source;
      this.authCode = authCode;
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      progressDialog = DialogHelper.createIndeterminateProgressDialog(SignInActivity.this, getString(R.string.verifying_credentials));
      progressDialog.show();
    }

    @Override
    public Integer doInBackground(Void... features) {

        // Each branch maps a null or false provider answer to -1 and an IOException to -2.
        if (source == Constants.Source.MY_ANIME_LIST) {
          try {
            return MyAnimeListProvider.verifyCredentials(username, password) ? 1 : -1;
          } catch (IOException ignored) {
            return -2;
          }
        } else if (source == Constants.Source.KITSU) {
          try {
            this.kitsuTokens = KitsuProvider.getToken(username, password);
            return kitsuTokens != null ? 1:-1;
          } catch (IOException ignored) {
            return -2;
          }
        } else if (source == Constants.Source.ANILIST) {
            // Unlike the other branches, AniList catches any Exception, so any failure of the
            // token exchange becomes -2.
            try {
              this.aniListTokens = AniListProvider.getAccessToken(authCode);
              return aniListTokens != null ? 1 : -1;
            } catch (Exception ignored) {
              return -2;
            }
        } else if (source == Constants.Source.ANIME_PLANET) {
          try {
            // A non-null return counts as success.
            String loginName = AnimePlanetProvider.login(username, password);
            if (loginName != null) {
              // the name returned by the login replaces the one typed in
              username = loginName;
              return 1;
            }
            return -1;
          } catch (IOException ignored) {
            return -2;
          }
        } else if (source == Constants.Source.LIVECHART) {
          try {
            String userId = LiveChartProvider.login(username, password);
            liveChartUserId = userId;
            return userId != null ? 1:-1;
          } catch (IOException ignored) {
            ignored.getMessage();
            return -2;
          }
        } else if (source == Constants.Source.MY_DRAMA_LIST) {
          try {
            String userId = MyDramaListProvider.login(username, password);
            myDramaListUserId = userId;
            return userId != null ? 1:-1;
          } catch (IOException ignored) {
            return -2;
          }
        }

      // Reached only by a source without a branch.
      return -1;
    }

      /**
       * Runs on the UI thread: saves on success, or shows why sign-in failed.
       */
      @Override
      public void onPostExecute(Integer verified) {
        super.onPostExecute(verified);

        // When the activity is finishing, nothing is saved or shown and only the dialog is
        // dismissed; exceptions from dismissing are swallowed.
        if (SignInActivity.this == null || SignInActivity.this.isFinishing()) {
          try {
            progressDialog.dismiss();
          } catch (Exception ignored) {
            ignored.getMessage();
          }
          return;
        }

        ((TextInputLayout)findViewById(R.id.password_t_container)).setError(null);
        // The password field's error was cleared just above, so an earlier failure's message
        // doesn't linger after this attempt.
        if (verified == 1) {
          SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(SignInActivity.this).edit();
          // SETTINGS_DEFAULT_SOURCE is what makes the open-default shortcut appear on the next
          // visit.
          editor.putString("SETTINGS_DEFAULT_SOURCE", source.code);

          // Each source's keys match the ones showSourceLogin reads, so the form is prefilled when
          // that source is chosen again.
          if (source == Constants.Source.MY_ANIME_LIST) {
            editor.putString("SETTINGS_SOURCE_MAL_USER", username)
                .putString("SETTINGS_SOURCE_MAL_PASSWORD", password);
          } else if (source == Constants.Source.KITSU) {
            editor.putString("SETTINGS_SOURCE_KITSU_USER", username)
                .putString("SETTINGS_SOURCE_KITSU_PASSWORD", password)
                .putString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", kitsuTokens.accessToken)
                .putString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", kitsuTokens.refreshToken)
                .putString("SETTINGS_SOURCE_KITSU_USER_ID", kitsuTokens.userId);
          } else if (source == Constants.Source.ANILIST) {
              editor.putString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", aniListTokens.accessToken)
                  .putString("SETTINGS_SOURCE_ANILIST_USER_ID", aniListTokens.refreshToken)
                  .putString("SETTINGS_SOURCE_ANILIST_USER", aniListTokens.scope);
          } else if (source == Constants.Source.ANIME_PLANET) {
            editor.putString("SETTINGS_SOURCE_ANIME_PLANET_USER", username)
                .putString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", password);
          } else if (source == Constants.Source.LIVECHART) {
            editor.putString("SETTINGS_SOURCE_LIVECHART_USER_ID", liveChartUserId)
                .putString("SETTINGS_SOURCE_LIVECHART_USER", username)
                .putString("SETTINGS_SOURCE_LIVECHART_PASSWORD", password);
          } else if (source == Constants.Source.MY_DRAMA_LIST) {
            editor.putString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", myDramaListUserId)
                    .putString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", username)
                    .putString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", password);
          }

          // commit writes synchronously, so the values are stored before finish hands RESULT_OK to
          // the caller.
          editor.commit();

          Intent intent = new Intent();
          setResult(RESULT_OK, intent);
          finish();
        } else
        if (verified < 0 && source == Constants.Source.ANILIST) {
          // AniList failures go to a message because the AniList pane has no password field; the
          // other sources mark the password field instead. -1 and -2 show the same text.
          Utils.showMessage(SignInActivity.this, R.string.oauth_issue_cause);
        } else if (verified < 0 && source != Constants.Source.ANILIST) {
          ((TextInputLayout)findViewById(R.id.password_t_container)).setError(getString(R.string.oauth_issue_cause));
        }
        // Also runs after finish on success, since finish doesn't destroy the activity right away.
        try {
          progressDialog.dismiss();
        } catch (Exception ignored) {
          ignored.getMessage();
        }
      }
    }
}
