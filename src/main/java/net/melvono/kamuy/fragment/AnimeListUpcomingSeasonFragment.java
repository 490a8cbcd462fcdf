/*
 * Shows the anime of one season quarter, written as a quarter code, a hyphen and a year, and lets
 * the user step to the previous or next quarter, jump to any quarter through a dialog, or filter
 * the list by watch status. The quarter code comes from the fragment arguments. shiftQuarter and
 * the go-to dialog change it, write it back to the arguments, and use it for the subtitle from
 * getTitle and for a reload through refresh. The load task fetches the season from the chosen
 * source off the main thread. onLoadFinished keeps the full result in animes and shows a filtered
 * copy, so changing the filter only re-runs onLoadFinished and does not fetch again. The filter is
 * a string set under SEASONAL_FILTER in the default shared preferences, read by onLoadFinished and
 * written by the filter dialog.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.Constants.AnimeStatus;
import net.melvono.kamuy.R;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.adapter.RecyclerViewAnimeAdapter;
import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.provider.AniListProvider;
import net.melvono.kamuy.provider.AnimePlanetProvider;
import net.melvono.kamuy.provider.KitsuProvider;
import net.melvono.kamuy.provider.LiveChartProvider;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.KamuyToggleButton;
import net.melvono.kamuy.widget.SelectNumberButton;

import unnamed.UIHelper;

public class AnimeListUpcomingSeasonFragment extends AbstractAnimeListFragment
{
    /**
     * Quarter code in the form quarter, hyphen, year; null means the current season. Set from the
     * PARAM_QUARTER_CODE argument in onCreateView and changed by shiftQuarter and the go-to
     * dialog.
     */
    public String quarterCode;

    @Override
    public AbstractLoadAsyncTask getLoadAsyncTask()
    {
        // The task keeps its own copy of the code, so a later change to this field does not reach
        // a task that already exists.
        return new LoadAsyncTask(getActivity(), this.quarterCode);
    }

    @Override
    public void onLoadFinished(ArrayList<AnimeBean> result)
    {
        // The unfiltered list is kept so the filter dialog can run this method again on it; a null
        // result stays null here and is shown as an empty list.
        this.animes = result;

        if (result == null)
        {
            result = new ArrayList<>(0);
        }
        else
        {
            // Filtering works on a copy, so the removals below leave animes untouched.
            result = new ArrayList<>(result);
        }

        // Check settings to see if we need to filter results
        Set<String> sharedPreferencesSet = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet(
                "SEASONAL_FILTER", null);
        // With no saved filter nothing is removed.
        if (sharedPreferencesSet != null)
        {
            boolean sharedPreferencesNotOnMyList = sharedPreferencesSet.contains("NOT");
            boolean sharedPreferencesWatchingAiring = sharedPreferencesSet.contains("W");
            boolean sharedPreferencesCompletedFinished = sharedPreferencesSet.contains("C");
            boolean sharedPreferencesOnHoldUnknown = sharedPreferencesSet.contains("OH");
            boolean sharedPreferencesPlanToWatchUpcoming = sharedPreferencesSet.contains("P");
            boolean sharedPreferencesDropped = sharedPreferencesSet.contains("D");

            // Filtering only happens when at least one of the six codes is missing; with all six
            // saved, every entry stays.
            if (!sharedPreferencesNotOnMyList
                    || !sharedPreferencesWatchingAiring
                    || !sharedPreferencesCompletedFinished
                    || !sharedPreferencesOnHoldUnknown
                    || !sharedPreferencesPlanToWatchUpcoming
                    || !sharedPreferencesDropped)
            {
                // Remove item in item list that do not match the filters
                for (int i = result.size() - 1; i >= 0; i--)
                {
                    // The loop walks backwards so remove(i) never shifts an entry that is still to
                    // be visited. An entry stays if any checked status matches it: a null status
                    // matches only NOT, and a status other than the five tested here matches
                    // nothing. Example: with only W and P saved, a WATCHING entry stays, while a
                    // COMPLETED entry or one with a null status is removed.
                    AnimeBean anime = result.get(i);
                    boolean statusValid = false;

                    if (sharedPreferencesNotOnMyList)
                    {
                        if (anime.status == null)
                        {
                            statusValid = true;
                        }
                    }
                    if (anime.status != null)
                    {
                        if (sharedPreferencesWatchingAiring)
                        {
                            if (anime.status == AnimeStatus.WATCHING)
                            {
                                statusValid = true;
                            }
                        }
                        if (sharedPreferencesCompletedFinished)
                        {
                            if (anime.status == AnimeStatus.COMPLETED)
                            {
                                statusValid = true;
                            }
                        }
                        if (sharedPreferencesOnHoldUnknown)
                        {
                            if (anime.status == AnimeStatus.ONHOLD)
                            {
                                statusValid = true;
                            }
                        }
                        if (sharedPreferencesPlanToWatchUpcoming)
                        {
                            if (anime.status == AnimeStatus.PLANTOWATCH)
                            {
                                statusValid = true;
                            }
                        }
                        if (sharedPreferencesDropped)
                        {
                            if (anime.status == AnimeStatus.DROPPED)
                            {
                                statusValid = true;
                            }
                        }
                    }

                    if (!statusValid)
                    {
                        result.remove(i);
                    }
                }
            }
        }

        // Set adapter
        if (this.recyclerView != null
                && this.recyclerView.getAdapter() != null
                && this.recyclerView.getAdapter() instanceof RecyclerViewAnimeAdapter)
        {
            ((RecyclerViewAnimeAdapter) this.recyclerView.getAdapter()).animes.clear();
            ((RecyclerViewAnimeAdapter) this.recyclerView.getAdapter()).animes.addAll(result);
            // The adapter's own list is replaced in place. If the list view or its adapter is
            // absent, nothing is shown, though animes is still stored.
            this.recyclerView.getAdapter().notifyDataSetChanged();
            // The empty view follows the filtered size, so a result that the filter removes
            // entirely shows the empty view.
            this.emptyView.setVisibility(result.size() == 0 ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public CharSequence getTitle()
    {
        // Every text here needs an attached activity; when detached the method returns null.
        CharSequence retValue = null;
        // quarters_values holds display names at the same indexes as the codes in quarters_codes,
        // so a code's index picks its name.
        String[] quarters = getResources().getStringArray(R.array.quarters_values);
        List<String> quartersCodes = Arrays.asList(getResources().getStringArray(R.array.quarters_codes));

        if (this.quarterCode == null)
        {
            if (getActivity() != null)
            {
                retValue = getActivity().getString(R.string.animeQuarter_CurrentSeason);
            }
        }
        else
        {
            // The code is split at its first hyphen. A code with no hyphen, or one that starts
            // with it, gives a null quarter, which the contains check rejects, so the
            // current-season text is used.
            int index = this.quarterCode.indexOf("-");
            String quarter = index > 0 ? this.quarterCode.substring(0, index) : null;
            String year = index > 0 ? this.quarterCode.substring(index + 1) : null;

            if (quartersCodes.contains(quarter))
            {
                if (getActivity() != null)
                {
                    // Example: for the second code of quarters_codes with year 2024, the title is
                    // the second name of quarters_values, a space, and 2024.
                    retValue = quarters[quartersCodes.indexOf(quarter)] + " " + year;
                }
            }
            else
            {
                if (getActivity() != null)
                {
                    retValue = getActivity().getString(R.string.animeQuarter_CurrentSeason);
                }
            }
        }

        return retValue;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
    {
        inflater.inflate(R.menu.menu_anime_list_upcoming_season, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The code is read from the arguments before the base class builds the view, and
        // setHasOptionsMenu makes this fragment's menu items appear.
        this.quarterCode = getArguments().getString("PARAM_QUARTER_CODE");
        this.setHasOptionsMenu(true);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = false;

        // Each item handled here returns true to consume the event; any other item returns false.
        if (item.getItemId() == R.id.menu_item_previous)
        {
            this.shiftQuarter(-1);
            retValue = true;
        }
        else if (item.getItemId() == R.id.menu_item_next)
        {
            this.shiftQuarter(1);
            retValue = true;
        }
        else if (item.getItemId() == R.id.menu_item_goto)
        {
            // The dialog needs a concrete code to preselect, so while the code is null the item
            // does nothing but is still consumed.
            if (this.quarterCode != null)
            {
                int index = this.quarterCode.indexOf("-");
                String quarter = index > 0 ? this.quarterCode.substring(0, index) : null;
                Integer year = index > 0 ? Integer.parseInt(this.quarterCode.substring(index + 1)) : null;

                if (quarter != null && year != null)
                {
                    // The view is inflated without a parent because the dialog hosts it.
                    View view = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_quarter_selector, null);
                    final CompoundButton quarter1 = view.findViewById(R.id.fragmentQuarterSelector_quarter1);
                    final CompoundButton quarter2 = view.findViewById(R.id.fragmentQuarterSelector_quarter2);
                    final CompoundButton quarter3 = view.findViewById(R.id.fragmentQuarterSelector_quarter3);
                    final CompoundButton quarter4 = view.findViewById(R.id.fragmentQuarterSelector_quarter4);
                    final CompoundButton[] quarters = { quarter1, quarter2, quarter3, quarter4 };
                    final SelectNumberButton year2 = view.findViewById(R.id.fragmentQuarterSelector_yearSelector);

                    // Setup the year button
                    final int FROM_YEAR = 1961;
                    final int TO_YEAR = 2060;
                    // The year picker spans 1961 to 2060 and opens on the year of the current
                    // code, as both its saved and its current value.
                    year2.init(R.string.year, FROM_YEAR, TO_YEAR);
                    year2.savedValue = year;
                    year2.currentValue = year;
                    year2.updateText();

                    // Setup the quarter buttons
                    String[] quarters2 = getResources().getStringArray(R.array.quarters_values);
                    List<String> quartersCodes2 = Arrays.asList(getResources().getStringArray(R.array.quarters_codes));
                    // Checks the toggle whose code matches the current quarter. Each toggle shows
                    // a name and carries its code as a tag, which the OK handler reads back.
                    if (quarter.equals(quartersCodes2.get(0)))
                    {
                        quarter1.setChecked(true);
                    }
                    else if (quarter.equals(quartersCodes2.get(1)))
                    {
                        quarter2.setChecked(true);
                    }
                    else if (quarter.equals(quartersCodes2.get(2)))
                    {
                        quarter3.setChecked(true);
                    }
                    else if (quarter.equals(quartersCodes2.get(3)))
                    {
                        quarter4.setChecked(true);
                    }
                    quarter1.setText(quarters2[0]);
                    quarter2.setText(quarters2[1]);
                    quarter3.setText(quarters2[2]);
                    quarter4.setText(quarters2[3]);
                    quarter1.setTag(quartersCodes2.get(0));
                    quarter2.setTag(quartersCodes2.get(1));
                    quarter3.setTag(quartersCodes2.get(2));
                    quarter4.setTag(quartersCodes2.get(3));
                    // The four toggles share one group. The OK handler takes the tag of a checked
                    // toggle, and if several were checked, the last in order would win.
                    KamuyToggleButton.Group quarterGroup = new KamuyToggleButton.Group();
                    quarterGroup.add(quarter1);
                    quarterGroup.add(quarter2);
                    quarterGroup.add(quarter3);
                    quarterGroup.add(quarter4);

                    // Show the dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.animeQuarter);
                    builder.setView(view);
                    builder.setNegativeButton(android.R.string.cancel, null);
                    builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                    {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            String quarter = null;

                            // Builds the new code from the picker's current year and the checked
                            // tag. The code is stored in the arguments so a recreated fragment
                            // opens on it, and the subtitle is updated and the list reloaded only
                            // while a live MainActivity is attached.
                            Integer year = year2.currentValue;

                            for (CompoundButton quarterButton : quarters)
                            {
                                if (quarterButton.isChecked())
                                {
                                    quarter = quarterButton.getTag().toString();
                                }
                            }

                            quarterCode = quarter + "-" + year;
                            getArguments().putString("PARAM_QUARTER_CODE", quarterCode);

                            if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity)
                            {
                                ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(getTitle());
                                refresh(true);
                            }
                        }
                    });
                    builder.show();
                }
            }

            retValue = true;
        }
        else if (item.getItemId() == R.id.menu_item_filter)
        {
            // Rows and checkedItems share one order: NOT, W, C, OH, P, D.
            final String[] items =
                    { getString(R.string.animeStatus_NotOnMyList), getString(R.string.animeStatus_Watching),
                            getString(R.string.animeStatus_Completed), getString(R.string.animeStatus_OnHold),
                            getString(R.string.animeStatus_PlanToWatch), getString(R.string.animeStatus_Dropped) };

            // With no saved filter every row starts checked, which matches onLoadFinished
            // filtering nothing in that case.
            final boolean[] checkedItems = { true, true, true, true, true, true };

            // Get all settings for filtering data
            Set<String> sharedPreferencesSet = PreferenceManager.getDefaultSharedPreferences(getActivity()).getStringSet(
                    "SEASONAL_FILTER", null);
            if (sharedPreferencesSet != null)
            {
                checkedItems[0] = sharedPreferencesSet.contains("NOT");
                checkedItems[1] = sharedPreferencesSet.contains("W");
                checkedItems[2] = sharedPreferencesSet.contains("C");
                checkedItems[3] = sharedPreferencesSet.contains("OH");
                checkedItems[4] = sharedPreferencesSet.contains("P");
                checkedItems[5] = sharedPreferencesSet.contains("D");
            }

            // Set up the dialog and show it
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle("FILTER");
            // The dialog writes each toggle into checkedItems itself, so this listener does
            // nothing and the OK handler reads the array.
            builder.setMultiChoiceItems(items, checkedItems, new DialogInterface.OnMultiChoiceClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which, boolean isChecked)
                {
                    // Do nothing
                }
            });
            builder.setNegativeButton(android.R.string.cancel, null);
            builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    // Turns the checked rows back into their codes.
                    Set<String> set = new HashSet<>(6);

                    if (checkedItems[0])
                    {
                        set.add("NOT");
                    }
                    if (checkedItems[1])
                    {
                        set.add("W");
                    }
                    if (checkedItems[2])
                    {
                        set.add("C");
                    }
                    if (checkedItems[3])
                    {
                        set.add("OH");
                    }
                    if (checkedItems[4])
                    {
                        set.add("P");
                    }
                    if (checkedItems[5])
                    {
                        set.add("D");
                    }
                    // Unchecking every row is saved as all six codes, which means no filter.
                    if (set.isEmpty())
                    {
                        set.add("NOT");
                        set.add("W");
                        set.add("C");
                        set.add("OH");
                        set.add("P");
                        set.add("D");
                    }
                    // commit writes synchronously. onLoadFinished then filters the kept animes
                    // again without a new fetch.
                    PreferenceManager.getDefaultSharedPreferences(getActivity()).edit()
                            .putStringSet("SEASONAL_FILTER", set).commit();

                    // Filter the anime in the current view
                    onLoadFinished(animes);
                }
            });
            builder.show();

            retValue = true;
        }

        return retValue;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu)
    {
        UIHelper.onPrepareOptionsMenu(menu, R.id.menu_item_previous, true, R.id.menu_item_next, true);
        UIHelper.onPrepareOptionsMenu(menu, R.id.menu_item_goto, true, R.id.menu_item_filter, true);
    }

    /**
     * Moves quarterCode by shift quarters, wrapping across years. For example, the first code with
     * 2024 and shift -1 becomes the last code with 2023. The wrap covers one step, matching the -1
     * and 1 passed by the menu. A null quarterCode shifts from the current season.
     */
    public final void shiftQuarter(int shift)
    {
        List<String> quartersCodes = Arrays.asList(getResources().getStringArray(R.array.quarters_codes));
        if (this.quarterCode == null)
        {
            Calendar calendar = Calendar.getInstance();
            // A null code becomes the current season: the zero-based month divided by 3 picks the
            // code index, so August (month 7) gives index 2, the third code.
            this.quarterCode = quartersCodes.get(calendar.get(Calendar.MONTH) / 3) + "-" + calendar.get(Calendar.YEAR);
        }
        // A code that does not split into exactly two parts, or whose first part is not a known
        // code, leaves everything unchanged and nothing is reloaded.
        String[] tokens = this.quarterCode.split("-");

        if (tokens.length == 2)
        {
            if (quartersCodes.contains(tokens[0]))
            {
                String quarter = tokens[0];
                int year = Integer.parseInt(tokens[1]);
                int quarter2 = quartersCodes.indexOf(quarter) + shift;
                int year2 = year;

                // Example with four codes: index 0 and shift -1 gives -1, so the index becomes 3
                // and the year drops by one. Index 3 and shift 1 gives 4, so the index becomes 0
                // and the year rises by one.
                if (quarter2 < 0)
                {
                    quarter2 = quartersCodes.size() - 1;
                    year2 = year - 1;
                }
                else if (quarter2 >= quartersCodes.size())
                {
                    quarter2 = 0;
                    year2 = year + 1;
                }

                quarter = quartersCodes.get(quarter2);
                this.quarterCode = quarter + "-" + year2;
                // Writing the code back to the arguments lets onCreateView restore this quarter
                // when the view is created again.
                getArguments().putString("PARAM_QUARTER_CODE", this.quarterCode);

                if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity)
                {
                    ((MainActivity) getActivity()).getSupportActionBar().setSubtitle(getTitle());
                    refresh(true);
                }
            }
        }
    }

    /**
     * Loads one season's anime into loadedAnimes. Because its quarterCode is a copy, the ANILIST
     * branch can fill in the current season without changing the fragment's field.
     */
    public class LoadAsyncTask extends AbstractAnimeListFragment.AbstractLoadAsyncTask
    {
        public String quarterCode;

        public LoadAsyncTask(Context context, String quarterCode)
        {
            super(context);

            this.quarterCode = quarterCode;
        }

        @Override
        public Integer doInBackground(Constants.Source... params)
        {
            // Only params[0] is read. The result is 1 when the chosen source loaded, and -1 for an
            // unknown source, missing login tokens, a code without a season part, or an
            // IOException.
            Integer retValue = -1;

            if (params[0] == Constants.Source.MY_ANIME_LIST)
            {
                try
                {
                    this.loadedAnimes = MyAnimeListProvider.getAnimeUpcoming(this.context, this.quarterCode);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Constants.Source.KITSU)
            {
                try
                {
                    // Make sure we are logged in
                    String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                            "SETTINGS_SOURCE_KITSU_ACCESS_TOKEN", null);
                    String refreshToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                            "SETTINGS_SOURCE_KITSU_REFRESH_TOKEN", null);
                    // KITSU needs both stored tokens; if either is missing, the task ends with -1
                    // before any request.
                    if (accessToken == null || refreshToken == null)
                    {
                        return retValue;
                    }

                    this.loadedAnimes = KitsuProvider.getAnimeUpcoming(this.context, this.quarterCode, accessToken,
                            refreshToken);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Constants.Source.ANILIST)
            {
                // Make sure we are logged in
                String accessToken = PreferenceManager.getDefaultSharedPreferences(this.context).getString(
                        "SETTINGS_SOURCE_ANILIST_ACCESS_TOKEN", null);
                // ANILIST needs a stored access token; without one, the task ends with -1 before
                // any request.
                if (accessToken == null)
                {
                    return retValue;
                }

                try
                {
                    // This source takes the season, upper-cased, and the year as separate values.
                    // A null code becomes the current season in the same way as in shiftQuarter.
                    if (this.quarterCode == null)
                    {
                        Calendar calendar = Calendar.getInstance();
                        this.quarterCode = this.context.getResources().getStringArray(R.array.quarters_codes)[calendar.get(Calendar.MONTH) / 3]
                                + "-" + calendar.get(Calendar.YEAR);
                    }
                    int index = this.quarterCode.indexOf("-");
                    String season = index > 0 ? this.quarterCode.substring(0, index).toUpperCase() : null;
                    String year = index > 0 ? this.quarterCode.substring(index + 1) : null;
                    // A code with no hyphen after its first character gives no season and ends
                    // with -1.
                    if (season == null)
                    {
                        return retValue;
                    }

                    this.loadedAnimes = AniListProvider.getAnimeUpcoming(this.context, season, year, accessToken);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Constants.Source.ANIME_PLANET)
            {
                try
                {
                    // This source is called without the quarter code.
                    this.loadedAnimes = AnimePlanetProvider.getAnimeUpcoming(this.context);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }
            else if (params[0] == Constants.Source.LIVECHART)
            {
                try
                {
                    this.loadedAnimes = LiveChartProvider.getAnimeUpcoming(this.context, this.quarterCode);
                    retValue = 1;
                }
                catch (IOException e)
                {
                    e.getMessage();
                }
            }

            return retValue;
        }
    }
}
