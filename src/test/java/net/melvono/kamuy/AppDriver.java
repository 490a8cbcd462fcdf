package net.melvono.kamuy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import java.util.ArrayList;
import java.util.List;

import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.activity.SignInActivity;
import net.melvono.kamuy.adapter.RecyclerViewLibraryAnimeAdapter;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.BottomSheetMenuItem;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.fragment.AnimeDetailFragment;
import net.melvono.kamuy.fragment.LibraryAnimeFragment;
import net.melvono.kamuy.fragment.LibraryMangaFragment;
import net.melvono.kamuy.fragment.MangaDetailFragment;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import sites.Catalogue;

/** Runs the app as a user does: starts it from the launcher, signs in, taps, and lets its work finish. */
public final class AppDriver {

    private AppDriver() {
    }

    public static Intent launcherIntent() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** Runs what the main thread has been handed, including posted and delayed messages. */
    public static void idle() {
        for (int i = 0; i < 20; i++) {
            ShadowLooper looper = shadowOf(Looper.getMainLooper());
            looper.idle();
            looper.runToEndOfTasks();
            if (looper.isIdle()) {
                return;
            }
        }
    }

    /** Opens a screen with OPEN and leaves it with Back before its load task has run; the task then finishes. */
    public static void leaveBeforeItLoads(MainActivity main, Runnable open) {
        List<Runnable> loads = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        open.run();
        idle();
        main.onBackPressed();
        idle();
        loads.forEach(Runnable::run);
        idle();
    }

    /**
     * Starts the app as the launcher does. AsyncTasks then run their background part at once, so a test goes on
     * when their work is done.
     */
    public static MainActivity launch() {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        return Robolectric.buildActivity(MainActivity.class, launcherIntent()).setup().get();
    }

    /** Starts the app from the launcher and signs in on its sign-in screen, as a user types and taps. */
    public static MainActivity signIn(int sourceItemId, String user, String password) {
        MainActivity main = launch();
        signIn(main, sourceItemId, user, password);
        return main;
    }

    /** Starts the app from the launcher and signs in to the source SOURCE_ITEM_ID as the catalogue's user. */
    public static MainActivity signIn(int sourceItemId) {
        return signIn(sourceItemId, Catalogue.USER, Catalogue.PASSWORD);
    }

    /** Signs in on the sign-in screen that MAIN has just started, and hands its result back to MAIN. */
    public static SignInActivity signIn(MainActivity main, int sourceItemId, String user, String password) {
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(100, started.requestCode);
        SignInActivity signIn = Robolectric.buildActivity(SignInActivity.class, started.intent).setup().get();
        ((BottomNavigationView) signIn.findViewById(R.id.bottom_nav_bar)).setSelectedItemId(sourceItemId);
        ((TextView) signIn.findViewById(R.id.username)).setText(user);
        ((TextView) signIn.findViewById(R.id.password)).setText(password);
        signIn.findViewById(R.id.sign_in_button).performClick();
        idle();
        if (signIn.isFinishing()) {
            shadowOf(main).receiveResult(started.intent, shadowOf(signIn).getResultCode(), shadowOf(signIn).getResultIntent());
            idle();
        }
        return signIn;
    }

    /** The result an activity finished with. */
    public static int resultCode(Activity activity) {
        return shadowOf(activity).getResultCode();
    }

    /** The user name that the drawer's header shows. */
    public static String headerUser(MainActivity main) {
        return text(main.navigationView.getHeaderView(0), R.id.usernameTextView);
    }

    /** The text of the text view ID under ROOT. */
    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The text of the text view ID on SCREEN. */
    public static String text(Fragment screen, int id) {
        return text(screen.getView(), id);
    }

    /** The first view under ROOT, ROOT included, of TYPE that shows TEXT (any text when null), or null. */
    public static <T extends View> T find(View root, Class<T> type, String text) {
        if (type.isInstance(root) && (text == null || text.equals(((TextView) root).getText().toString()))) {
            return type.cast(root);
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                T found = find(((ViewGroup) root).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The first view under ROOT, ROOT included, of TYPE, or null. */
    public static <T extends View> T find(View root, Class<T> type) {
        return find(root, type, null);
    }

    /** Lays VIEW out on a phone-sized screen, as showing it does, so that a list binds its rows. */
    public static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 4000);
    }

    /** The screen in the main container once the app's work is done. */
    public static Fragment current(MainActivity main) {
        idle();
        return main.getSupportFragmentManager().findFragmentById(R.id.main_activity_fragment_container);
    }

    /** The screen in the main container once the app's work is done, which must be a TYPE. */
    public static <T extends Fragment> T current(MainActivity main, Class<T> type) {
        Fragment f = current(main);
        assertTrue(String.valueOf(f), type.isInstance(f));
        return type.cast(f);
    }

    /** Taps the drawer item ITEM_ID as a user does and returns the screen it opened. */
    public static Fragment drawer(MainActivity main, int itemId) {
        main.onNavigationItemSelected(main.navigationView.getMenu().findItem(itemId));
        return current(main);
    }

    /** The anime library, which must be on the screen. */
    public static LibraryAnimeFragment animeLibrary(MainActivity main) {
        return current(main, LibraryAnimeFragment.class);
    }

    /** The manga library, reached with the bottom bar when it is not on the screen yet. */
    public static LibraryMangaFragment mangaLibrary(MainActivity main) {
        if (!(current(main) instanceof LibraryMangaFragment)) {
            main.bottomNavigationView.setSelectedItemId(R.id.manga_navigation_item);
        }
        return current(main, LibraryMangaFragment.class);
    }

    /** The row showing TITLE on anime library page PAGE (0 all, 1 watching ... 5 plan to watch), or null. */
    public static View row(LibraryAnimeFragment library, int page, String title) {
        return row(animeList(library, page), R.id.title, title);
    }

    /** The row showing TITLE on manga library page PAGE (0 all, 1 reading ... 5 plan to read), or null. */
    public static View row(LibraryMangaFragment library, int page, String title) {
        return row(mangaList(library, page), R.id.card_title, title);
    }

    /** The child of LIST, when shown, whose text view TITLE_ID shows TITLE, or null. */
    public static View row(RecyclerView list, int titleId, String title) {
        if (list.getVisibility() != View.VISIBLE) {
            return null;
        }
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View child = list.getChildAt(i);
            if (title.equals(text(child, titleId))) {
                return child;
            }
        }
        return null;
    }

    /** The row of the library list LIST that holds TITLE, scrolled into view. */
    public static View libraryRow(RecyclerView list, String title) {
        RecyclerViewLibraryAnimeAdapter adapter = (RecyclerViewLibraryAnimeAdapter) list.getAdapter();
        for (int i = 0; i < adapter.animes.size(); i++) {
            if (adapter.animes.get(i).title.equals(title)) {
                list.scrollToPosition(i);
                idle();
                return list.findViewHolderForAdapterPosition(i).itemView;
            }
        }
        throw new AssertionError(title + " is not in the library");
    }

    /** The titles on anime library page PAGE, in the order shown. */
    public static List<String> titles(LibraryAnimeFragment library, int page) {
        RecyclerView list = animeList(library, page);
        row(list, R.id.title, "");
        return titles(list, R.id.title);
    }

    /** The titles on manga library page PAGE, in the order shown. */
    public static List<String> titles(LibraryMangaFragment library, int page) {
        RecyclerView list = mangaList(library, page);
        row(list, R.id.card_title, "");
        return titles(list, R.id.card_title);
    }

    /** The texts of the text views TITLE_ID of LIST's rows, in the order shown; none when LIST is not shown. */
    public static List<String> titles(RecyclerView list, int titleId) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; list.getVisibility() == View.VISIBLE && i < list.getChildCount(); i++) {
            titles.add(text(list.getChildAt(i), titleId));
        }
        return titles;
    }

    /** The titles of ANIMES, sorted. */
    public static List<String> titles(List<? extends AnimeBean> animes) {
        List<String> titles = new ArrayList<>();
        for (AnimeBean anime : animes) {
            titles.add(anime.title);
        }
        titles.sort(null);
        return titles;
    }

    /** Shows anime library page PAGE and returns its list. */
    private static RecyclerView animeList(LibraryAnimeFragment library, int page) {
        library.viewPager.setCurrentItem(page);
        idle();
        return ((LibraryAnimeFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(page)
                .findViewById(R.id.fragment_library_array_adapter_recycler);
    }

    /** Shows manga library page PAGE and returns its list. */
    private static RecyclerView mangaList(LibraryMangaFragment library, int page) {
        library.viewPager.setCurrentItem(page);
        idle();
        return ((LibraryMangaFragment.LibraryPagerAdapter) library.viewPager.getAdapter()).pageViews.get(page)
                .findViewById(R.id.list_manga);
    }

    /** Taps TITLE's row in the anime library and returns its detail screen, once loaded. */
    public static AnimeDetailFragment animeDetail(MainActivity main, String title) {
        row(animeLibrary(main), 0, title).performClick();
        AnimeDetailFragment detail = current(main, AnimeDetailFragment.class);
        assertNotNull(detail.detail);
        return detail;
    }

    /** Taps TITLE's row in the manga library and returns its detail screen, once loaded. */
    public static MangaDetailFragment mangaDetail(MainActivity main, String title) {
        row(mangaLibrary(main), 0, title).performClick();
        MangaDetailFragment detail = current(main, MangaDetailFragment.class);
        assertNotNull(detail.mangaDetail);
        return detail;
    }

    /** Long-presses ROW and taps the bottom-sheet item with action id ACTION. */
    public static void bottomSheet(View row, int action) {
        assertTrue(row.performLongClick());
        Dialog sheet = ShadowDialog.getLatestDialog();
        GridView grid = sheet.findViewById(R.id.bottom_sheet_grid);
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            if (((BottomSheetMenuItem) grid.getAdapter().getItem(i)).iconResId == action) {
                grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, grid.getAdapter().getItemId(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no bottom-sheet item " + action);
    }

    /** Long-presses TITLE's row in the anime library and taps the bottom-sheet item with action id ACTION. */
    public static void bottomSheet(LibraryAnimeFragment library, String title, int action) {
        bottomSheet(row(library, 0, title), action);
    }

    /** The dialog on the screen, which must be an AlertDialog. */
    public static AlertDialog alertDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(String.valueOf(d), d instanceof AlertDialog);
        return (AlertDialog) d;
    }

    /** Taps the dialog's positive button. */
    public static void clickPositive() {
        alertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** The number picker of the dialog on the screen. */
    public static NumberPicker picker() {
        return find(alertDialog().getWindow().getDecorView(), NumberPicker.class);
    }

    /** Picks VALUE in the number dialog on the screen and confirms it. */
    public static void pick(int value) {
        picker().setValue(value);
        clickPositive();
    }

    /** Taps the row WHICH of the choice dialog on the screen and confirms it. */
    public static void choose(int which) {
        ListView list = alertDialog().getListView();
        list.performItemClick(list.getAdapter().getView(which, null, list), which, which);
        clickPositive();
    }

    /** In the multi-choice dialog on the screen (all rows checked), unchecks every row but KEEP, and confirms it. */
    public static void keepOnlyChoice(int keep) {
        ListView list = alertDialog().getListView();
        // Binding the rows gives the list the dialog's initial checks, as showing it does
        for (int i = 0; i < list.getCount(); i++) {
            list.getAdapter().getView(i, null, list);
        }
        for (int i = 0; i < list.getCount(); i++) {
            if (i != keep) {
                list.performItemClick(null, i, i);
            }
        }
        clickPositive();
    }

    /** Taps the suggestion at POSITION in the drop-down under SEARCH. */
    public static void tapSuggestion(SearchView search, int position) {
        AutoCompleteTextView field = search.findViewById(androidx.appcompat.R.id.search_src_text);
        field.getOnItemClickListener().onItemClick(null, null, position, position);
        idle();
    }

    /** The entry ID of LIBRARY, or null. */
    public static LibraryAnimeDetailBean anime(LibraryAnimeBean library, String id) {
        for (LibraryAnimeDetailBean anime : library.animes) {
            if (anime.animeId.equals(id)) {
                return anime;
            }
        }
        return null;
    }

    /** The anime ID of SOURCE's library as the database keeps it, or null. */
    public static LibraryAnimeDetailBean dbAnime(Context context, Constants.Source source, String id) {
        DbManager db = new DbManager(context).open();
        try {
            return anime(db.getLibraryAnime(source), id);
        } finally {
            db.close();
        }
    }

    /** The manga ID of SOURCE's library as the database keeps it, or null. */
    public static LibraryMangaDetailBean dbManga(Context context, Constants.Source source, String id) {
        DbManager db = new DbManager(context).open();
        try {
            for (LibraryMangaDetailBean manga : db.getLibraryManga(source).entries) {
                if (manga.mangaId.equals(id)) {
                    return manga;
                }
            }
            return null;
        } finally {
            db.close();
        }
    }

    /** The anime ID of SOURCE's library as the database's detail query reads it, or null. */
    public static LibraryAnimeDetailBean dbAnimeDetail(Context context, Constants.Source source, String id) {
        DbManager db = new DbManager(context).open();
        try {
            return db.getLibraryAnimeDetail(source, id);
        } finally {
            db.close();
        }
    }
}
