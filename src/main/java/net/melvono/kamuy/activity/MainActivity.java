/*
 * Runs the app's main screen: a navigation drawer, a toolbar, a bottom anime/manga bar and one
 * fragment container, all driven by the signed-in `source` and content `type` held in fields.
 * onCreate reads the stored default source and type from the default SharedPreferences and wires
 * the views. It then either starts sign-in with request code 100 or posts openDefaultLibrary.
 * onActivityResult and the drawer's sign-out and change-source actions rewrite the stored default,
 * reset to anime and reopen the library. Fragment screens are shown through openFragment, and
 * updateMenuForSource must run after `source` or `type` changes so the drawer, header and bottom
 * bar match them.
 */
package net.melvono.kamuy.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.core.view.ViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;

import io.leftshift.logcat.LogcatActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.Constants.Type;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.broadcastreceiver.DeviceBootReceiver;
import net.melvono.kamuy.fragment.AniListProfileFragment;
import net.melvono.kamuy.fragment.AnimeListAiringFragment;
import net.melvono.kamuy.fragment.AnimeListJustAddedFragment;
import net.melvono.kamuy.fragment.AnimeListPopularFragment;
import net.melvono.kamuy.fragment.AnimeListTopFragment;
import net.melvono.kamuy.fragment.AnimeListUpcomingSeasonFragment;
import net.melvono.kamuy.fragment.AnimeSearchMyAnimeListFragment;
import net.melvono.kamuy.fragment.IChanged;
import net.melvono.kamuy.fragment.IRefreshable;
import net.melvono.kamuy.fragment.KitsuProfileFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryAnimeLiveChartFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaListJustAddedFragment;
import net.melvono.kamuy.fragment.MangaListPopularFragment;
import net.melvono.kamuy.fragment.MangaListTopFragment;
import net.melvono.kamuy.fragment.MangaSearchMyAnimeListFragment;
import net.melvono.kamuy.fragment.MyAnimeListProfileFragment;
import net.melvono.kamuy.task.LoadAvatarAsyncTask;
import net.melvono.kamuy.widget.SwipeRefreshLayout;

import unnamed.MainHideRunnable;
import unnamed.MainNavigationListener;

/**
 * Handles drawer item clicks itself. Bottom-bar clicks go to a separate listener object that is
 * constructed with this activity, and onBottomNavigationItemSelected holds the matching
 * anime/manga switch.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {

    /**
     * Its refresh listener, set in onCreate, stops the spinner at once and then asks the current
     * fragment to refresh only if that fragment implements IRefreshable.
     */
    public SwipeRefreshLayout swipeRefreshLayout = null;
    public ActionBarDrawerToggle drawerToggle;
    public DrawerLayout drawerLayout = null;
    /**
     * Set by openFragment before its transaction commits, and re-read from the container on every
     * back-stack change. For a short time it can therefore name a fragment that is not yet
     * attached.
     */
    public Fragment currentFragment = null;
    public NavigationView navigationView;
    public BottomNavigationView bottomNavigationView;
    public Toolbar toolbar;
    /**
     * Stays null until a stored default source code resolves. openDefaultLibrary, openAnimeLibrary
     * and the bottom-bar handler read `source.code` directly, so they can only run once a source
     * is set.
     */
    public Constants.Source source;
    /**
     * Starts as ANIME and is replaced by the stored default type only when that code resolves to a
     * value. updateMenuForSource reads it to choose between the anime and manga pinned groups.
     */
    public Constants.Type type = Constants.Type.ANIME;
    /**
     * Read from setting_night_mode only in onCreate, where it picks the app-wide default night
     * mode before any view is inflated.
     */
    public boolean nightMode = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // The theme and the default night mode are set before super.onCreate and setContentView,
        // so the first inflation already uses them instead of being recreated afterwards.
        Utils.applyTheme(this);
        nightMode = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_night_mode", false);

        if (nightMode) {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_YES);
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }

        super.onCreate(savedInstanceState);

        // Window features have to be requested before any content is added, which is why these
        // calls come before setContentView below.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);

        // Both lookups may yield nothing: a missing source code leaves `source` null and sends the
        // user to sign-in below, and a -1 type code that does not resolve leaves `type` at ANIME.
        String defSourceCode = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_DEFAULT_SOURCE", null);
        int defTypeCode = PreferenceManager.getDefaultSharedPreferences(this).getInt("SETTINGS_DEFAULT_TYPE", -1);

        source = Constants.Source.getSourceFromCode(defSourceCode);

        Constants.Type defType = Constants.Type.getTypeFromCode(defTypeCode);
        if (defType != null) {
            type = defType;
        }

        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        navigationView = findViewById(R.id.navigation_view);
        navigationView.setNavigationItemSelectedListener(this);

        // The header is inflated without attaching and then added to the drawer. Later code
        // fetches it back with getHeaderView(0) to set the banner, avatar and user name.
        View headerLayout = getLayoutInflater().inflate(R.layout.fragment_header_drawer, navigationView, false);
        navigationView.addHeaderView(headerLayout);

        TextView textView = headerLayout.findViewById(R.id.navigation_header_version_textview);
        // The header text is the app title from resources followed by a fixed version suffix.
        textView.setText(getString(R.string.main_app_title) + " v4.0.2");

        // Set onClickListener
        navigationView.getHeaderView(0).findViewById(R.id.profileHeaderLayout).setOnClickListener(v -> {
                    // Close navigation menu
                    drawerLayout.closeDrawer(GravityCompat.START);
                    // Declared once as final so that each anonymous map below can capture it. It
                    // is assigned in only one case per click.
                    final String userName;
                    // Each case opens a profile only when the matching preference holds a value.
                    // ANIME_PLANET, LIVECHART and MY_DRAMA_LIST have no case, so a header click
                    // with those sources only closes the drawer.
                    if (source != null) {
                        switch (source) {
                            case MY_ANIME_LIST:
                                userName = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_MAL_USER", null);
                                if (userName != null) {
                                    // Double-brace initialisation builds a one-entry map subclass.
                                    // openFragment copies the String value into the fragment's
                                    // argument Bundle under PARAM_USER.
                                    openFragment(MyAnimeListProfileFragment.class, null, new HashMap<String, Object>(1) {
                                        {
                                            put("PARAM_USER", userName);
                                        }
                                    });
                                }
                                break;
                            case KITSU:
                                userName = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_KITSU_USER", null);
                                if (userName != null) {
                                    openFragment(KitsuProfileFragment.class, null, new HashMap<String, Object>(1) {
                                        {
                                            put("PARAM_USER", userName);
                                        }
                                    });
                                }
                                break;
                            case ANILIST:
                                // The AniList profile is keyed by the stored access token rather
                                // than by a user name, so it opens only once that token has been
                                // saved.
                                final String accessToken = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                                if (accessToken != null) {
                                    openFragment(AniListProfileFragment.class, null, new HashMap<String, Object>(1) {
                                        {
                                            put("PARAM_ACCESS_TOKEN", accessToken);
                                        }
                                    });
                                }
                                break;
                        }
                    }
                }
        );

        drawerLayout = findViewById(R.id.drawer_layout);
        // The toggle ties the toolbar's drawer icon to the drawer's open and close events.
        // syncState then draws the icon for the drawer's current state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        // When showNavigationView(false) turns the drawer indicator off, taps on the toolbar's up
        // arrow land here. They go to the back dispatcher, which falls back to onBackPressed below
        // when no registered callback claims them.
        drawerToggle.setToolbarNavigationClickListener((View.OnClickListener) v -> getOnBackPressedDispatcher().onBackPressed());

        swipeRefreshLayout = findViewById(R.id.activity_main_swipe_refresh_layout);
        swipeRefreshLayout.drawerLayout = drawerLayout;
        TypedValue typedValue = new TypedValue();
        // Resolves the theme's colorPrimary, following any reference to its final value, so the
        // spinner matches the theme applied at the top of onCreate.
        getTheme().resolveAttribute(R.attr.colorPrimary, typedValue, true);
        swipeRefreshLayout.setColorSchemeColors(typedValue.data);
        swipeRefreshLayout.setOnRefreshListener(() -> {
                    // The spinner is stopped before refresh is requested, so this activity shows
                    // no ongoing progress for the gesture. refresh(false) is left to the fragment.
                    swipeRefreshLayout.setRefreshing(false);
                    if (currentFragment != null && currentFragment instanceof IRefreshable) {
                        ((IRefreshable) currentFragment).refresh(false);
                    }
                }
        );

        bottomNavigationView = findViewById(R.id.main_activity_bottom_navigation_view);
        bottomNavigationView.inflateMenu(R.menu.bottom_navigation_main);
        // The bottom bar is given a listener built with this activity rather than this activity
        // itself.
        bottomNavigationView.setOnNavigationItemSelectedListener(new MainNavigationListener(this));

        // The flag is read from the outgoing fragment before currentFragment is reassigned.
        // Reading it afterwards would query the newly shown fragment instead. Example: a fragment
        // reporting wasUpdated() true is popped, the container's library fragment becomes current
        // and gets resync().
        getSupportFragmentManager().addOnBackStackChangedListener(() -> {
            boolean wasUpdated = false;
            if (currentFragment != null && currentFragment instanceof IChanged) {
                wasUpdated = ((IChanged) currentFragment).wasUpdated();
            }
            currentFragment = getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
            // The options menu is rebuilt whenever a fragment is visible after the change. resync
            // is called only if the outgoing fragment reported an update and the new one
            // implements IChanged.
            if (currentFragment != null) {
                invalidateOptionsMenu();

                if (wasUpdated) {
                    if (currentFragment instanceof IChanged) {
                        ((IChanged) currentFragment).resync();
                    }
                }

            }
        });

        // Both tool items are hidden on every start, so their cases in onNavigationItemSelected
        // can only run if something makes them visible again.
        navigationView.getMenu().findItem(R.id.navigation_item_sqlite).setVisible(false);
        navigationView.getMenu().findItem(R.id.navigation_item_logcat).setVisible(false);
        DeviceBootReceiver.createNotificationAlarmReceiver(this);

        // Open Default or Sign in if user has not logged in
        if (source == null) {
            // Request code 100 is also used by the drawer's sign-in item and by sign-out.
            // onActivityResult finishes this activity on any result other than OK when no default
            // source is stored, whichever of these started it.
            startActivityForResult(new Intent(this, SignInActivity.class), 100);
        } else {
            // Opening the library is deferred until after onCreate returns. The isFinishing check
            // skips it if the activity began finishing in the meantime.
            new Handler().post(() -> {
                if (!isFinishing()) {
                    openDefaultLibrary();
                }
            });
        }
    }


    /**
     * Reopens the default library, which clears the whole fragment stack first.
     */
    public void refreshLibrary() {
        openDefaultLibrary();
    }

    public final void openDefaultLibrary() {
        // The stored setting defaults to "A". It is forced back to "A" when the source's
        // supportsManga is null, so a manga default never opens for a source without manga. A
        // stored value matching neither case opens nothing.
        String libraryDefault = PreferenceManager.getDefaultSharedPreferences(this).getString("setting_library_default", "A");
        if (source.supportsManga == null) {
            libraryDefault = "A";
        }
        switch (libraryDefault) {
            case "A": {
                type = Constants.Type.ANIME;
                // The checked items are set by hand because assigning `type` here does not go
                // through the bottom bar's selection listener.
                bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setChecked(false);
                bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setChecked(true);
                // Runs before the fragment opens so the drawer groups and the bottom-bar items
                // already match the new type.
                updateMenuForSource();
                openAnimeLibrary();
                break;
            }
            case "M": {
                type = Constants.Type.MANGA;
                bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setChecked(false);
                bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setChecked(true);
                updateMenuForSource();
                // The anime branch clears the stack inside openAnimeLibrary, and this branch
                // clears it here, so in both cases the library starts on an empty container.
                clearFragmentStack();
                openFragment(LibraryMangaFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", source.code);
                    }
                });
                break;
            }
        }
    }

    public final void openAnimeLibrary() {
        // Removing every fragment synchronously leaves the container empty, so openFragment adds
        // its entry with a null name. The queued pops run before the new transaction, which makes
        // the library the only back-stack entry. As a result, back from the library finishes the
        // activity.
        clearFragmentStack();
        HashMap<String, Object> map = new HashMap<String, Object>(1) {
            {
                put("PARAM_SOURCE", source.code);
            }
        };
        // LIVECHART gets its own library fragment, and every other source uses
        // LibraryAnimeFragment. Both get the same one-entry source map.
        if (source != Constants.Source.LIVECHART) {
            openFragment(LibraryAnimeFragment.class, null, map);
        } else if (source == Constants.Source.LIVECHART) {
            openFragment(LibraryAnimeLiveChartFragment.class, null, map);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 100 comes from onCreate, the drawer's sign-in item and sign-out. A result
        // other than OK, while a default source is still stored, changes nothing.
        if (requestCode == 100) {
            if (resultCode == RESULT_OK) {
                // After a successful sign-in the default source is re-read from preferences and
                // the view resets to anime with the bottom bar checked to match. The library opens
                // on a later message-loop turn.
                String defSourceCode = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_DEFAULT_SOURCE", null);
                source = Constants.Source.getSourceFromCode(defSourceCode);
                type = Type.ANIME;
                bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setChecked(false);
                bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setChecked(true);
                new Handler().post(() -> openDefaultLibrary());
            } else if (PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_DEFAULT_SOURCE", null) == null) {
                // The user left the sign-in screen without signing in and no source is signed in,
                // so finish the activity
                finish();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The source is saved as its code string and the type as its int code.
        outState.putString("mSource", (source == null ? null : source.code));
        outState.putInt("mType", (type != null ? type.code : null));
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {

        // An open drawer takes the back press first. Only when it is closed does back act on the
        // fragment stack.
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START);
        } else {

            FragmentManager.BackStackEntry backStackEntry = null;
            // The top entry is captured before popping, because popBackStackImmediate removes it.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                backStackEntry = getSupportFragmentManager().getBackStackEntryAt(getSupportFragmentManager().getBackStackEntryCount() - 1);
            }

            // Popping happens synchronously. The activity stays only if something was popped and
            // at least one entry remains. Example: entries [library, details] pop to [library] and
            // the library shows again. With [library], the pop leaves zero entries and the
            // activity finishes.
            if (getSupportFragmentManager().popBackStackImmediate() && getSupportFragmentManager().getBackStackEntryCount() != 0) {
                if (backStackEntry != null && backStackEntry.getName() != null) {
                    try {
                        Class.forName(backStackEntry.getName());
                    } catch (ClassNotFoundException ex) {
                        ex.getMessage();
                    }
                }
            } else {
                finish();
            }
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // The hardware menu key toggles the drawer only while it is unlocked. In that case the
        // event is consumed; otherwise the default handling runs.
        if (keyCode == KeyEvent.KEYCODE_MENU && drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_UNLOCKED) {
            if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
                drawerLayout.closeDrawer(GravityCompat.START);
            } else {
                drawerLayout.openDrawer(GravityCompat.START);
            }
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs on each resume, for example after returning from SettingsActivity, so the menus
        // reflect the current source and type. On a first start with no source, no source branch
        // matches.
        updateMenuForSource();

        // Bottom-bar visibility follows setting_hide_bottom_view, read again on every resume so a
        // changed setting applies without a restart.
        if (!PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_hide_bottom_view", false)) {
            bottomNavigationView.setVisibility(View.VISIBLE);
        } else {
            bottomNavigationView.setVisibility(View.GONE);
        }

        // With SCROLL and ENTER_ALWAYS the toolbar scrolls away with content and returns on any
        // upward scroll. Flags of 0 keep it fixed.
        if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("setting_scroll_toolbar", true)) {
            ((AppBarLayout.LayoutParams) findViewById(R.id.toolbar).getLayoutParams()).setScrollFlags(AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL | AppBarLayout.LayoutParams.SCROLL_FLAG_ENTER_ALWAYS);
        } else {
            ((AppBarLayout.LayoutParams) findViewById(R.id.toolbar).getLayoutParams()).setScrollFlags(0);
        }
    }

    /**
     * Returns true so the bar shows the tapped item as selected, and false for any other item id.
     * Each tap clears the fragment stack and opens the library for the chosen type.
     */
    public boolean onBottomNavigationItemSelected(@NonNull final MenuItem item) {

        switch (item.getItemId()) {
            case R.id.anime_navigation_item: {
                type = Constants.Type.ANIME;
                // The menu update comes before the library opens so the pinned drawer groups
                // switch between anime and manga for the current source.
                updateMenuForSource();
                openAnimeLibrary();
                return true;
            }
            case R.id.manga_navigation_item: {
                type = Constants.Type.MANGA;
                updateMenuForSource();
                clearFragmentStack();
                openFragment(LibraryMangaFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", source.code);
                    }
                });
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {

        // Each case either opens a listing fragment with a fixed source code or starts another
        // activity. Fragments opened here do not clear the stack, so back returns to the screen
        // underneath.
        switch (item.getItemId()) {
            case R.id.navigation_item_upcoming_season_kitsu: {
                // The item's intent and its "tag" extra are attached by updateMenuForSource for
                // the matching source. If that branch has not run, the intent is absent and
                // nothing opens.
                Intent intent = item.getIntent();
                if (intent != null) {
                    if (intent.hasExtra("tag")) {
                        // The quarter code passed on is the "tag" string built in
                        // updateMenuForSource, in the form quarter code, hyphen, year.
                        openFragment(AnimeListUpcomingSeasonFragment.class, null, new HashMap<String, Object>(2) {
                            {
                                put("PARAM_SOURCE", Constants.Source.KITSU.code);
                                put("PARAM_QUARTER_CODE", intent.getStringExtra("tag"));
                            }
                        });
                    }
                }
                break;
            }
            case R.id.navigation_item_upcoming_season_anilist: {
                Intent intent = item.getIntent();
                if (intent != null) {
                    if (intent.hasExtra("tag")) {
                        openFragment(AnimeListUpcomingSeasonFragment.class, null, new HashMap<String, Object>(2) {
                            {
                                put("PARAM_SOURCE", Constants.Source.ANILIST.code);
                                put("PARAM_QUARTER_CODE", intent.getStringExtra("tag"));
                            }
                        });
                    }
                }
                break;
            }
            case R.id.navigation_item_upcoming_season_live_chart: {
                Intent intent = item.getIntent();
                if (intent != null) {
                    if (intent.hasExtra("tag")) {
                        openFragment(AnimeListUpcomingSeasonFragment.class, null, new HashMap<String, Object>(2) {
                            {
                                put("PARAM_SOURCE", Constants.Source.LIVECHART.code);
                                put("PARAM_QUARTER_CODE", intent.getStringExtra("tag"));
                            }
                        });
                    }
                }
                break;
            }
            case R.id.navigation_item_upcoming_season_mal: {
                Intent intent = item.getIntent();
                if (intent != null) {
                    if (intent.hasExtra("tag")) {
                        openFragment(AnimeListUpcomingSeasonFragment.class, null, new HashMap<String, Object>(2) {
                            {
                                put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                                put("PARAM_QUARTER_CODE", intent.getStringExtra("tag"));
                            }
                        });
                    }
                }
                break;
            }
            case R.id.navigation_item_upcoming_season_anime_planet: {
                // Unlike the four cases above, this one passes no quarter code, only the source
                // code.
                openFragment(AnimeListUpcomingSeasonFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.ANIME_PLANET.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_anime_top_anime_planet: {
                openFragment(AnimeListTopFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.ANIME_PLANET.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_anime_airing_mal: {
                openFragment(AnimeListAiringFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_anime_just_added_mal: {
                openFragment(AnimeListJustAddedFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_anime_popular_mal: {
                openFragment(AnimeListPopularFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_anime_top_mal: {
                openFragment(AnimeListTopFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_anime_search_mal: {
                // Search screens get a null map, so openFragment attaches no arguments Bundle to
                // them.
                openFragment(AnimeSearchMyAnimeListFragment.class, null, null);
                break;
            }

            case R.id.navigation_item_manga_popular_mal: {
                openFragment(MangaListPopularFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_manga_top_anime_planet: {
                openFragment(MangaListTopFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.ANIME_PLANET.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_manga_top_mal: {
                openFragment(MangaListTopFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_manga_just_added_mal: {
                openFragment(MangaListJustAddedFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    }
                });
                break;
            }
            case R.id.navigation_item_manga_search_mal: {
                openFragment(MangaSearchMyAnimeListFragment.class, null, null);
                break;
            }
            case R.id.navigation_item_movie_just_added_my_drama_list: {
                // The second entry passes the movie or show value through as a String argument.
                // The map's initial capacity of 1 only sizes it; it grows to hold both entries.
                openFragment(AnimeListJustAddedFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_DRAMA_LIST.code);
                        put("PARAM_NEW_EXTRA_PARAM", "PARAM_VALUE_MOVIE");
                    }
                });
                break;
            }
            case R.id.navigation_item_show_just_added_my_drama_list: {
                openFragment(AnimeListJustAddedFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_DRAMA_LIST.code);
                        put("PARAM_NEW_EXTRA_PARAM", "PARAM_VALUE_SHOW");
                    }
                });
                break;
            }
            case R.id.navigation_item_movie_popular_my_drama_list: {
                openFragment(AnimeListPopularFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_DRAMA_LIST.code);
                        put("PARAM_POPULAR_EXTRA_PARAM", "PARAM_VALUE_MOVIE");
                    }
                });
                break;
            }
            case R.id.navigation_item_show_popular_my_drama_list: {
                openFragment(AnimeListPopularFragment.class, null, new HashMap<String, Object>(1) {
                    {
                        put("PARAM_SOURCE", Constants.Source.MY_DRAMA_LIST.code);
                        put("PARAM_POPULAR_EXTRA_PARAM", "PARAM_VALUE_SHOW");
                    }
                });
                break;
            }
            case R.id.navigation_item_logcat: {
                // This item and the next are hidden in onCreate, so these cases run only if the
                // items are shown.
                startActivity(new Intent(this, LogcatActivity.class));
                break;
            }
            case R.id.navigation_item_sqlite: {
                startActivity(new Intent(this, SQLiteActivity.class));
                break;
            }
            case R.id.navigation_item_settings: {
                startActivity(new Intent(this, SettingsActivity.class));
                break;
            }
            case R.id.navigation_item_sign_in: {
                // Uses the same request code as onCreate, so onActivityResult reloads the library
                // on OK. Cancelling changes nothing while a default source is stored.
                startActivityForResult(new Intent(this, SignInActivity.class), 100);
                break;
            }
            case R.id.navigation_item_sign_out: {
                // Sign-out applies only to the current default source. Every other source's stored
                // keys are left in place.
                final String defSourceCode = PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_DEFAULT_SOURCE", null);
                Constants.Source defSource = null;
                if (defSourceCode != null) {
                    defSource = Constants.Source.getSourceFromCode(defSourceCode);
                }
                // The list is built from preferences before the editor commits, so it still
                // contains the source being signed out, which is why that source is removed next.
                // Removing a null default removes nothing.
                final ArrayList<Constants.Source> sources = getLoggedInSources();
                // Keep only the sources that stay signed in
                sources.remove(defSource);
                final SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
                // The stored default is always cleared. Then only the key set of the source being
                // signed out is removed, and a null default matches no branch.
                editor.remove("SETTINGS_DEFAULT_SOURCE");
                if (Constants.Source.MY_ANIME_LIST == defSource) {
                    editor.remove("SETTINGS_SOURCE_MAL_USER").remove("SETTINGS_SOURCE_MAL_PASSWORD");
                } else if (Constants.Source.KITSU == defSource) {
                    editor.remove("SETTINGS_SOURCE_KITSU_USER")
                            .remove("SETTINGS_SOURCE_KITSU_PASSWORD")
                            .remove("SETTINGS_SOURCE_KITSU_USER_ID")
                            .remove("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN")
                            .remove("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN");
                } else if (Constants.Source.ANILIST == defSource) {
                    editor.remove("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN").remove("SETTINGS_SOURCE_ANILIST_USER_ID").remove("SETTINGS_SOURCE_ANILIST_USER");
                } else if (Constants.Source.ANIME_PLANET == defSource) {
                    editor.remove("SETTINGS_SOURCE_ANIME_PLANET_USER").remove("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD");
                } else if (Constants.Source.LIVECHART == defSource) {
                    editor.remove("SETTINGS_SOURCE_LIVECHART_USER_ID").remove("SETTINGS_SOURCE_LIVECHART_USER").remove("SETTINGS_SOURCE_LIVECHART_PASSWORD");
                } else if (Constants.Source.MY_DRAMA_LIST == defSource) {
                    editor.remove("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID").remove("SETTINGS_SOURCE_MY_DRAMA_LIST_USER").remove("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD");
                }

                // Example: signed in to MY_ANIME_LIST (the default) and KITSU gives
                // [MY_ANIME_LIST, KITSU]. After removal this is [KITSU], so KITSU becomes the new
                // default. With only MY_ANIME_LIST signed in, the list becomes empty and sign-in
                // starts.
                if (sources.size() > 0) {

                    // Set the default source to the first source available
                    source = sources.get(0);
                    // Set the type to anime and switch to that bottom navigation item
                    type = Constants.Type.ANIME;
                    bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setChecked(false);
                    bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setChecked(true);

                    // commit writes synchronously, so the new default is stored before the posted
                    // runnable runs.
                    editor.putString("SETTINGS_DEFAULT_SOURCE", source.code).commit();

                    new Handler().post(new MainHideRunnable(this));
                } else {
                    // Since no other sources are available, prompt user to sign in to a source
                    editor.commit();
                    // Cancelling this sign-in finishes the activity, because the stored default
                    // source is now null.
                    startActivityForResult(new Intent(this, SignInActivity.class), 100);
                }
                break;
            }
            case R.id.navigation_item_change_default_source: {
                final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
                final String defSourceCode = preferences.getString("SETTINGS_DEFAULT_SOURCE", null);
                // The current default is excluded from the list so the dialog only offers the
                // other signed-in sources. updateMenuForSource enables this item only when more
                // than one source is signed in.
                final Constants.Source defSource = Constants.Source.getSourceFromCode(defSourceCode);
                final ArrayList<Constants.Source> sources = getLoggedInSources();
                sources.remove(defSource);
                if (sources.size() > 0) {
                    // The labels array is filled in the same order as `sources`, so the dialog's
                    // `which` index selects the matching source in the click handler.
                    final String[] nonDefaultSourceLabels = new String[sources.size()];
                    for (int i = 0; i < sources.size(); i++) {
                        final Constants.Source nonDefaultSource = sources.get(i);
                        if (nonDefaultSource == Constants.Source.MY_ANIME_LIST) {
                            nonDefaultSourceLabels[i] = "MyAnimeList";
                        } else if (nonDefaultSource == Constants.Source.KITSU) {
                            nonDefaultSourceLabels[i] = "Kitsu";
                        } else if (nonDefaultSource == Constants.Source.ANILIST) {
                            nonDefaultSourceLabels[i] = "AniList";
                        } else if (nonDefaultSource == Constants.Source.ANIME_PLANET) {
                            nonDefaultSourceLabels[i] = "Anime-Planet";
                        } else if (nonDefaultSource == Constants.Source.LIVECHART) {
                            nonDefaultSourceLabels[i] = "LiveChart";
                        } else if (nonDefaultSource == Constants.Source.MY_DRAMA_LIST) {
                            nonDefaultSourceLabels[i] = "MyDramaList";
                        }
                    }
                    final AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setTitle(R.string.dialog_change_default_source_title);
                    // Picking a source stores it as the default, resets to anime and reopens the
                    // library on a later message-loop turn.
                    builder.setItems(nonDefaultSourceLabels, (dialog, which) -> {
                        preferences.edit().putString("SETTINGS_DEFAULT_SOURCE", sources.get(which).code).commit();
                        source = sources.get(which);
                        type = Constants.Type.ANIME;
                        bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setChecked(false);
                        bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setChecked(true);
                        new Handler().post(() -> openDefaultLibrary());
                    });
                    builder.show();
                }
                break;
            }
            case R.id.navigation_item_report: {
                // Opens a fixed web page. An exception when starting the viewer, such as no app
                // able to handle it, is caught, and the drawer still closes.
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("https://www.reddit.com/r/example_app"));
                try {
                    startActivity(intent);
                } catch (Exception ex) {
                    ex.getMessage();
                }
                break;
            }
            case R.id.navigation_item_patreon: {
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.patreon.com/join/example_creator"));
                // Here the intent is checked for a handling activity before starting, rather than
                // catching an exception.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivity(intent);
                }
                break;
            }
            case R.id.navigation_item_about: {
                startActivity(new Intent(this, AboutActivity.class));
                break;
            }
        }

        // The drawer closes after every item, including those that start another activity.
        // Returning true marks the item as handled.
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }


    /**
     * Creates the fragment reflectively, which needs a public no-argument constructor. Creation
     * failures and IllegalStateException are caught and dropped, and the options menu is still
     * rebuilt.
     */
    public void openFragment(Class<? extends Fragment> cls, View view, Map<String, ?> params) {

        try {
            Fragment fragment = cls.newInstance();
            currentFragment = fragment;
            // A Bundle is built only when there are parameters or a shared view, so a null or
            // empty map with no view leaves the fragment without arguments.
            if ((params != null && !params.isEmpty()) || view != null) {
                Bundle bundle = new Bundle();
                if (params != null) {
                    for (Map.Entry<String, ?> entry : params.entrySet()) {
                        String key = entry.getKey();
                        Object val = entry.getValue();
                        // Null values are skipped. Only String, Long, Integer, ArrayList and
                        // Parcelable are copied, and values of any other type are silently
                        // dropped. ArrayList is tested before Parcelable, so any list is stored as
                        // a parcelable array list.
                        if (val != null) {
                            if (val instanceof String) {
                                bundle.putString(key, (String) val);
                            } else if (val instanceof Long) {
                                bundle.putLong(key, (Long) val);
                            } else if (val instanceof Integer) {
                                bundle.putInt(key, (Integer) val);
                            } else if (val instanceof ArrayList<?>) {
                                bundle.putParcelableArrayList(key, (ArrayList) val);
                            } else if (val instanceof Parcelable) {
                                bundle.putParcelable(key, (Parcelable) val);
                            }
                        }
                    }
                }
                if (view != null) {
                    // The shared view's transition name is passed as PARAM_IMAGE_TRANSITION_NAME
                    // so the new fragment can receive it.
                    String transitionName = ViewCompat.getTransitionName(view);
                    if (transitionName != null) {
                        bundle.putString("PARAM_IMAGE_TRANSITION_NAME", transitionName);
                    }
                }
                fragment.setArguments(bundle);
            }

            if (!isFinishing()) {

                FragmentManager fragmentManager = getSupportFragmentManager();
                Fragment previousFragment = null;
                // Scans from the end and keeps the last non-null fragment. The check at the loop's
                // top stops it on the next turn. Example: [A, null, B] sets B at index 2, then
                // breaks at index 1.
                List<Fragment> fragmentList = fragmentManager.getFragments();
                if (fragmentList != null) {
                    for (int n = fragmentList.size() - 1; n >= 0; n--) {
                        if (previousFragment != null) {
                            break;
                        }
                        if (fragmentList.get(n) != null) {
                            previousFragment = fragmentList.get(n);
                        }
                    }
                }

                FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
                // The fragment's class name is used as its tag.
                fragmentTransaction.replace(R.id.main_activity_fragment_container, fragment, cls.getName());

                // Every call adds a back-stack entry named after the outgoing fragment's class, or
                // with a null name when the container is empty. This is why the first library
                // screen also has an entry that onBackPressed can pop.
                if (fragmentManager.findFragmentById(R.id.main_activity_fragment_container) != null) {
                    fragmentTransaction.addToBackStack(fragmentManager.findFragmentById(R.id.main_activity_fragment_container).getClass().getName());
                } else {
                    fragmentTransaction.addToBackStack(null);
                }

                // The shared-element path runs only when a view with a transition name and a
                // previous fragment both exist. The old fragment exits with no transition and the
                // new one fades in around the image transform. Otherwise a plain fade is used.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && view != null && view.getTransitionName() != null && previousFragment != null) {

                    Transition sharedReturnTransition = TransitionInflater.from(this).inflateTransition(R.transition.image_transform);
                    previousFragment.setSharedElementReturnTransition(sharedReturnTransition);

                    Transition exitTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.no_transition);
                    previousFragment.setExitTransition(exitTransition);

                    Transition sharedEnterTransition = TransitionInflater.from(this).inflateTransition(R.transition.image_transform);
                    fragment.setSharedElementEnterTransition(sharedEnterTransition);

                    Transition enterTransition = TransitionInflater.from(this).inflateTransition(android.R.transition.fade);
                    fragment.setEnterTransition(enterTransition);

                    fragmentTransaction.addSharedElement(view, view.getTransitionName());

                } else {
                    fragmentTransaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                }
                // Committing while allowing state loss avoids an exception when called after the
                // state is saved. Such a transaction may be lost if the activity is later
                // restored.
                fragmentTransaction.commitAllowingStateLoss();
            }

        } catch (InstantiationException ex) {
            ex.getMessage();
        } catch (IllegalAccessException ex) {
            ex.getMessage();
        } catch (IllegalStateException ex) {
            ex.getMessage();
        }

        // Runs even when creation failed, so the options menu is rebuilt for whatever fragment is
        // showing.
        invalidateOptionsMenu();
    }

    public final void clearFragmentStack() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        // Go through all the existing fragments so we can remove them
        if (getSupportFragmentManager().getFragments() != null) {
            // Iterates over a copy because each removal changes the manager's fragment list.
            // commitNowAllowingStateLoss empties the container synchronously, so openFragment
            // called right after sees no fragment in it.
            for (final Fragment fragment : new ArrayList<>(getSupportFragmentManager().getFragments())) {
                if (fragment != null) {
                    final FragmentManager actualFragmentManager = getSupportFragmentManager();
                    final FragmentTransaction fragmentTransaction = actualFragmentManager.beginTransaction();
                    fragmentTransaction.remove(fragment);
                    fragmentTransaction.commitNowAllowingStateLoss();
                }
            }
        }
        // Pop the fragment back stack
        try {
            // The count is read once, then one asynchronous pop is queued per entry. Example:
            // three entries queue three pops, which run before any transaction committed
            // afterwards. Exceptions are caught and dropped.
            final int backStackEntryCount = fragmentManager.getBackStackEntryCount();
            for (int x = 0; x < backStackEntryCount; x++) {
                fragmentManager.popBackStack();
            }
        } catch (Exception e) {
            e.getMessage();
        }
    }

    public void showNavigationView(boolean show) {
        // true shows the drawer icon. false replaces it with an up arrow whose taps go to the
        // listener set in onCreate. The two calls are in opposite order in each branch.
        if (show) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            drawerToggle.setDrawerIndicatorEnabled(true);
        } else {
            drawerToggle.setDrawerIndicatorEnabled(false);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    public final void updateMenuForSource() {
        // Each branch sets all eight pinned groups, so switching source hides the previous
        // source's group. For MY_ANIME_LIST and ANIME_PLANET, the anime or manga group follows
        // `type`. A null source matches no branch.
        if (source == Constants.Source.MY_ANIME_LIST) {
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_mal, type == Type.ANIME);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_mal, type == Type.MANGA);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_kitsu, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anilist, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_live_chart, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_my_drama_list, false);

            // Each bottom item is enabled only when the source's matching supports field is
            // non-null.
            bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setEnabled(Source.MY_ANIME_LIST.supportsAnime != null);
            bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setEnabled(Source.MY_ANIME_LIST.supportsManga != null);

            navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu).setVisibility(View.VISIBLE);
            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)).setImageResource(R.drawable.banner_kamuy);
            // The header's name comes from the stored user preference. showUserHeader also makes
            // the banner visible and starts the avatar load.
            showUserHeader(Source.MY_ANIME_LIST, PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_MAL_USER", null));

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from 0, so months 0–2 map to quarter 1 and 9–11 to quarter 4.
            // Example: August is month 7, giving quarter 3, so the title is quarterNames[2] plus
            // the year and the tag is quarterCodes[2], "-", year.
            int quarter = cal.get(Calendar.MONTH) >= 0 && cal.get(Calendar.MONTH) <= 2 ? 1 : cal.get(Calendar.MONTH) >= 3 && cal.get(Calendar.MONTH) <= 5 ? 2 :
                    cal.get(Calendar.MONTH) >= 6 && cal.get(Calendar.MONTH) <= 8 ? 3 : cal.get(Calendar.MONTH) >= 9 && cal.get(Calendar.MONTH) <= 11 ? 4 : 0;

            String[] quarterNames = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_names);
            String[] quarterCodes = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_codes);

            MenuItem upcomingSeasonMenuItem = navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_mal);
            // The drawer's upcoming-season item is renamed for the current quarter. It carries its
            // tag in an intent that onNavigationItemSelected reads when it is tapped.
            upcomingSeasonMenuItem.setTitle(quarterNames[quarter - 1] + " " + year);
            Intent intent = new Intent();
            intent.putExtra("tag", quarterCodes[quarter - 1] + "-" + year);
            navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_mal).setIntent(intent);

        } else if (source == Constants.Source.KITSU) {
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_mal, false);
            // KITSU has only an anime pinned group, so the drawer shows no pinned group while
            // `type` is MANGA.
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_kitsu, type == Type.ANIME);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anilist, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_live_chart, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_my_drama_list, false);

            bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setEnabled(Source.KITSU.supportsAnime != null);
            bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setEnabled(Source.KITSU.supportsManga != null);

            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)).setImageResource(R.drawable.banner_kitsu);
            showUserHeader(Source.KITSU, PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_KITSU_USER", null));

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int quarter = cal.get(Calendar.MONTH) >= 0 && cal.get(Calendar.MONTH) <= 2 ? 1 : cal.get(Calendar.MONTH) >= 3 && cal.get(Calendar.MONTH) <= 5 ? 2 :
                    cal.get(Calendar.MONTH) >= 6 && cal.get(Calendar.MONTH) <= 8 ? 3 : cal.get(Calendar.MONTH) >= 9 && cal.get(Calendar.MONTH) <= 11 ? 4 : 0;

            String[] quarterNames = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_names);
            String[] quarterCodes = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_codes);

            MenuItem upcomingSeasonMenuItem = navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_kitsu);
            upcomingSeasonMenuItem.setTitle(quarterNames[quarter - 1] + " " + year);
            Intent intent = new Intent();
            intent.putExtra("tag", quarterCodes[quarter - 1] + "-" + year);
            navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_kitsu).setIntent(intent);

        } else if (source == Constants.Source.ANILIST) {
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_kitsu, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anilist, type == Type.ANIME);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_live_chart, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_my_drama_list, false);

            bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setEnabled(Source.ANILIST.supportsAnime != null);
            bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setEnabled(Source.ANILIST.supportsManga != null);

            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)).setImageResource(R.drawable.banner_anilist);
            showUserHeader(Source.ANILIST, PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_ANILIST_USER", null));

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int quarter = cal.get(Calendar.MONTH) >= 0 && cal.get(Calendar.MONTH) <= 2 ? 1 : cal.get(Calendar.MONTH) >= 3 && cal.get(Calendar.MONTH) <= 5 ? 2 :
                    cal.get(Calendar.MONTH) >= 6 && cal.get(Calendar.MONTH) <= 8 ? 3 : cal.get(Calendar.MONTH) >= 9 && cal.get(Calendar.MONTH) <= 11 ? 4 : 0;

            String[] quarterNames = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_names);
            String[] quarterCodes = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_codes);

            MenuItem upcomingSeasonMenuItem = navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_anilist);
            upcomingSeasonMenuItem.setTitle(quarterNames[quarter - 1] + " " + year);
            Intent intent = new Intent();
            intent.putExtra("tag", quarterCodes[quarter - 1] + "-" + year);
            navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_anilist).setIntent(intent);

        } else if (source == Constants.Source.ANIME_PLANET) {
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_kitsu, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anilist, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anime_planet, type == Type.ANIME);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_anime_planet, type == Type.MANGA);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_live_chart, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_my_drama_list, false);

            bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setEnabled(Source.ANIME_PLANET.supportsAnime != null);
            bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setEnabled(Source.ANIME_PLANET.supportsManga != null);

            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)).setImageResource(R.drawable.banner_anime_planet);
            // ANIME_PLANET has no current-quarter item to update, so this branch ends with the
            // header.
            showUserHeader(Source.ANIME_PLANET, PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null));

        } else if (source == Constants.Source.LIVECHART) {
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_kitsu, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anilist, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_anime_planet, false);
            // LIVECHART's pinned group is shown whatever the current `type` is.
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_live_chart, true);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_my_drama_list, false);

            bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setEnabled(Source.LIVECHART.supportsAnime != null);
            bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setEnabled(Source.LIVECHART.supportsManga != null);

            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)).setImageResource(R.drawable.banner_livechart);

            Calendar cal = Calendar.getInstance();
            int year = cal.get(Calendar.YEAR);
            int quarter = cal.get(Calendar.MONTH) >= 0 && cal.get(Calendar.MONTH) <= 2 ? 1 : cal.get(Calendar.MONTH) >= 3 && cal.get(Calendar.MONTH) <= 5 ? 2 :
                    cal.get(Calendar.MONTH) >= 6 && cal.get(Calendar.MONTH) <= 8 ? 3 : cal.get(Calendar.MONTH) >= 9 && cal.get(Calendar.MONTH) <= 11 ? 4 : 0;

            String[] quarterNames = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_names);
            String[] quarterCodes = getResources().getStringArray(R.array.upcoming_season_arrays__quarter_codes);

            MenuItem upcomingSeasonMenuItem = navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_live_chart);
            upcomingSeasonMenuItem.setTitle(quarterNames[quarter - 1] + " " + year);
            Intent intent = new Intent();
            intent.putExtra("tag", quarterCodes[quarter - 1] + "-" + year);
            navigationView.getMenu().findItem(R.id.navigation_item_upcoming_season_live_chart).setIntent(intent);

            // For LIVECHART the header shows the stored user id rather than the user name, and the
            // same holds for MY_DRAMA_LIST below.
            showUserHeader(Source.LIVECHART, PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null));

        } else if (source == Constants.Source.MY_DRAMA_LIST) {
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_mal, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_kitsu, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anilist, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_manga_anime_planet, false);
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_live_chart, false);
            // Like LIVECHART, the MY_DRAMA_LIST group is shown regardless of `type`, and this
            // branch updates no seasonal item.
            navigationView.getMenu().setGroupVisible(R.id.group_pinned_anime_my_drama_list, true);

            bottomNavigationView.getMenu().findItem(R.id.anime_navigation_item).setEnabled(Source.MY_DRAMA_LIST.supportsAnime != null);
            bottomNavigationView.getMenu().findItem(R.id.manga_navigation_item).setEnabled(Source.MY_DRAMA_LIST.supportsManga != null);

            ((ImageView) navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)).setImageResource(R.drawable.banner_mydramalist);
            showUserHeader(Source.MY_DRAMA_LIST, PreferenceManager.getDefaultSharedPreferences(this).getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null));
        }

        // Only allow changing the default source if there is more than one source signed in
        navigationView.getMenu().findItem(R.id.navigation_item_change_default_source).setEnabled(getLoggedInSources().size() > 1);
    }

    /**
     * Hides the profile image and sets the name text, using an empty string for a null user. For
     * sources other than LIVECHART and MY_DRAMA_LIST it starts the avatar task with the profile
     * and banner views.
     */
    public final void showUserHeader(final Source source, final String user) {
        navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu).setVisibility(View.VISIBLE);
        navigationView.getHeaderView(0).findViewById(R.id.profileImageView).setVisibility(View.GONE);
        ((TextView) navigationView.getHeaderView(0).findViewById(R.id.usernameTextView)).setText(user == null ? "" : user);
        if (source != Source.LIVECHART && source != Source.MY_DRAMA_LIST) {
            // Asynchronously set the user avatar
            final ImageView[] imageViews = new ImageView[]{navigationView.getHeaderView(0).findViewById(R.id.profileImageView), navigationView.getHeaderView(0).findViewById(R.id.bannerNavMenu)};
            // The serial executor runs these tasks one at a time in call order, so repeated menu
            // updates do not load avatars concurrently.
            new LoadAvatarAsyncTask().executeOnExecutor(AsyncTask.SERIAL_EXECUTOR, this, source, user, imageViews[0], imageViews[1]);
        }
    }

    /**
     * Returns the sources where this user has signed in for.
     */
    public final ArrayList<Constants.Source> getLoggedInSources() {

        // A source counts as signed in only when every key checked for it is non-null. The list
        // order is fixed: MY_ANIME_LIST, KITSU, ANILIST, ANIME_PLANET, LIVECHART, MY_DRAMA_LIST.
        // Sign-out takes its replacement default from the front of this list.
        SharedPreferences defaultSharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The initial capacity of 5 is only a sizing hint; the list grows if all six sources are
        // signed in.
        ArrayList<Constants.Source> sources = new ArrayList<Constants.Source>(5);

        if (defaultSharedPreferences.getString("SETTINGS_SOURCE_MAL_USER", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_MAL_PASSWORD", null) != null) {
            sources.add(Constants.Source.MY_ANIME_LIST);
        }

        // Kitsu needs the user, password and both tokens. The stored user id that sign-out also
        // clears is not checked here.
        if (defaultSharedPreferences.getString("SETTINGS_SOURCE_KITSU_USER", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_KITSU_PASSWORD", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null) != null) {
            sources.add(Constants.Source.KITSU);
        }

        // AniList needs its access token, user id and user name all to be stored.
        if (defaultSharedPreferences.getString("SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_ANILIST_USER_ID", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_ANILIST_USER", null) != null) {
            sources.add(Source.ANILIST);
        }

        if (defaultSharedPreferences.getString("SETTINGS_SOURCE_ANIME_PLANET_USER", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_ANIME_PLANET_PASSWORD", null) != null) {
            sources.add(Source.ANIME_PLANET);
        }

        if (defaultSharedPreferences.getString("SETTINGS_SOURCE_LIVECHART_USER_ID", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_LIVECHART_USER", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_LIVECHART_PASSWORD", null) != null) {
            sources.add(Source.LIVECHART);
        }

        if (defaultSharedPreferences.getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER_ID", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_MY_DRAMA_LIST_USER", null) != null &&
                defaultSharedPreferences.getString("SETTINGS_SOURCE_MY_DRAMA_LIST_PASSWORD", null) != null) {
            sources.add(Source.MY_DRAMA_LIST);
        }

        return sources;
    }

    /**
     * Only defers to the superclass; this activity releases nothing of its own here.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
