/*
 * Runs an advanced manga search on top of AbstractMangaListFragment, with criteria taken from the
 * fragment arguments. onCreateView copies each recognised argument into searchParams, putting null
 * for absent keys, before the inherited view setup runs. For MY_ANIME_LIST, the load task turns
 * the date criteria into Calendars and passes all criteria to the provider's search, filling
 * loadedMangas. It returns 1 on success. Any other source, or an IOException, yields -1.
 */
package net.melvono.kamuy.fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.R;
import net.melvono.kamuy.provider.MyAnimeListProvider;

public class MangaListSearchFragment extends AbstractMangaListFragment {

    //Params
    public HashMap<String, Object> searchParams = new HashMap<>(10);

    @Override
    public CharSequence getTitle() {
        if (getActivity() == null) {
            return null;
        }
        return getActivity().getString(R.string.fragment_sub_title_search_manga);
    }

    @Override
    public AbstractLoadAsyncTask getLoadAsyncTask() {
        return new LoadAsyncTask(getActivity());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        // Every key gets an entry, null when the argument is absent, so later get calls return
        // null whether the criterion was missing or explicitly empty.
        searchParams.put("name", args.containsKey("name") ? args.getString("name") : null);
        searchParams.put("type", args.containsKey("type") ? args.getString("type") : null);
        searchParams.put("score", args.containsKey("score") ? args.getString("score") : null);
        searchParams.put("status", args.containsKey("status") ? args.getString("status") : null);
        searchParams.put("magazine", args.containsKey("magazine") ? args.getString("magazine") : null);
        searchParams.put("type", args.containsKey("type") ? args.getString("type") : null);
        // The conditional boxes getLong into a Long, so an absent date is stored as null rather
        // than 0.
        searchParams.put("start_date", args.containsKey("start_date") ? args.getLong("start_date") : null);
        searchParams.put("end_date", args.containsKey("end_date") ? args.getLong("end_date") : null);
        searchParams.put("include", args.containsKey("include") ? args.getString("include") : null);
        searchParams.put("genre", args.containsKey("genre") ? args.getStringArrayList("genre") : null);
        searchParams.put("order", args.containsKey("order") ? args.getString("order") : null);

        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public class LoadAsyncTask extends AbstractLoadAsyncTask {

        public LoadAsyncTask(Context context) {
            super(context);
        }

        @Override
        public Integer doInBackground(Constants.Source... params) {

            if (params[0] == Constants.Source.MY_ANIME_LIST) {
                try {
                    Calendar startCalendar = null;
                    Calendar endCalendar = null;
                    // A date of 0 counts as unset, the same as null. For example, start_date 0
                    // leaves startCalendar null, so no start bound is sent.
                    if (searchParams.get("start_date") != null && !Long.valueOf(0L).equals(searchParams.get("start_date"))) {
                        startCalendar = Calendar.getInstance();
                        // The epoch milliseconds are placed in a Calendar in the default time
                        // zone.
                        startCalendar.setTimeInMillis(((Long) searchParams.get("start_date")));
                    }
                    if (searchParams.get("end_date") != null && !Long.valueOf(0L).equals(searchParams.get("end_date"))) {
                        endCalendar = Calendar.getInstance();
                        endCalendar.setTimeInMillis(((Long) searchParams.get("end_date")));
                    }
                    // The casts are unchecked and depend on the value types stored in
                    // onCreateView. A value of another type would throw ClassCastException here.
                    loadedMangas = MyAnimeListProvider.searchManga(context, (String) searchParams.get("name"), (String) searchParams.get("type"),
                            (String) searchParams.get("score"), (String) searchParams.get("status"), (String) searchParams.get("magazine"), startCalendar, endCalendar,
                            (String) searchParams.get("include"), (ArrayList<String>) searchParams.get("genre"), (String) searchParams.get("order"));
                    return 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            } else if (params[0] == Constants.Source.ANIME_PLANET) {
                //No advanced search for Anime-Planet
            }

            return -1;
        }

    }

}
