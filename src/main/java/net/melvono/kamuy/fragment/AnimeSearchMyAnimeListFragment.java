/*
 * Shows a MyAnimeList search form whose choices come from the network. onCreateView wires the
 * adult toggle and the search button, then starts LoadAsyncTask. The task shows a wait dialog and
 * fetches the criteria off the main thread. Back on the main thread it either fills the lists,
 * date pickers, genre chips and order list through populateFilters, or shows an error and pops the
 * back stack. Pressing search reads every control into a parameter map and asks MainActivity to
 * open AnimeListSearchFragment with it. The task's dialog is shared with onDestroyView, which
 * dismisses it if the view goes away first.
 */
package net.melvono.kamuy.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;

import androidx.annotation.IdRes;
import androidx.annotation.Nullable;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import net.melvono.kamuy.Constants;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SelectDateButton;
import net.melvono.kamuy.widget.SelectListButton;

import org.apmem.tools.layouts.FlowLayout;

public class AnimeSearchMyAnimeListFragment extends Fragment implements ITitle {

    /**
     * Kept so onDestroyView can reach the running task's progress dialog.
     */
    private LoadAsyncTask loadTask;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_anime_search_myanimelist, container, false);

        // The adult row is a CheckedTextView, which does not toggle on its own, so each click
        // flips its checked state by hand.
        rootView.findViewById(R.id.query_includeAdult).setOnClickListener(v -> {
            CheckedTextView c = (CheckedTextView) v;
            c.setChecked(!c.isChecked());
        });
        // Reads every control at click time rather than caching them, so the map reflects what is
        // on screen when the button is pressed.
        rootView.findViewById(R.id.query_search).setOnClickListener(v -> {
            String name = ((EditText) rootView.findViewById(R.id.query_name)).getText().toString();
            String type = ((SelectListButton) rootView.findViewById(R.id.query_type)).selectedKey;
            String score = ((SelectListButton) rootView.findViewById(R.id.query_score)).selectedKey;
            String status = ((SelectListButton) rootView.findViewById(R.id.query_status)).selectedKey;
            String producer = ((SelectListButton) rootView.findViewById(R.id.query_producer)).selectedKey;
            String rated = ((SelectListButton) rootView.findViewById(R.id.query_rated)).selectedKey;
            // A checked adult box is sent as "0" and an unchecked one as "1".
            String include = ((CheckedTextView) rootView.findViewById(R.id.query_includeAdult)).isChecked() ? "0" : "1";
            // Each date button exposes a Calendar that may be null when no date is set; a null
            // becomes 0 in the map below.
            Calendar start = ((SelectDateButton) rootView.findViewById(R.id.query_startDate)).value;
            Calendar end = ((SelectDateButton) rootView.findViewById(R.id.query_endDate)).value;
            String order = ((SelectListButton) rootView.findViewById(R.id.query_order)).selectedKey;

            ArrayList<String> genreTagsSelected = new ArrayList<>(10);
            ViewGroup genreTagsContainer = rootView.findViewById(R.id.query_genre_container);
            // Collects the keys of the checked genre chips. The tag on each chip is the genre key
            // set in populateFilters, so children that are not CompoundButtons, are unchecked or
            // carry no tag are skipped.
            for (int i = 0; i < genreTagsContainer.getChildCount(); ++i) {
                final View v2 = genreTagsContainer.getChildAt(i);
                if (v2 instanceof CompoundButton && ((CompoundButton) v2).isChecked()) {
                    if (v2.getTag() != null) genreTagsSelected.add(v2.getTag().toString());
                }
            }

            // Built with an instance initialiser on an anonymous HashMap subclass; the lambda's
            // locals are effectively final, which lets the block read them.
            HashMap<String, Object> params = new HashMap<String, Object>(10) {
                {
                    // Tells the result screen which source the search targets.
                    put("PARAM_SOURCE", Constants.Source.MY_ANIME_LIST.code);
                    put("name", name);
                    put("type", type);
                    put("score", score);
                    put("status", status);
                    put("producer", producer);
                    put("rated", rated);
                    put("type", type);
                    // Dates travel as epoch milliseconds, with 0 meaning no bound.
                    put("start_date", start == null ? 0 : start.getTimeInMillis());
                    put("end_date", end == null ? 0 : end.getTimeInMillis());
                    put("include", include);
                    put("genre", genreTagsSelected);
                    // An order key of "0" is stored as null; any other key, such as "2", is passed
                    // as is.
                    put("order", "0".equals(order) ? null : order);
                }
            };

            // Navigation goes through MainActivity.openFragment; under any other host the click
            // has no effect.
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openFragment(AnimeListSearchFragment.class, null, params);
            }
        });

        // Show filters
        loadTask = new LoadAsyncTask(getActivity());
        // execute() runs the load on AsyncTask's default executor; the form stays unfilled until
        // onPostExecute calls populateFilters.
        loadTask.execute();

        return rootView;
    }

    @Override
    public void onDestroyView() {
        // onPostExecute returns early once the view is gone without touching the dialog, so this
        // is where a dialog still showing at teardown gets dismissed.
        if (loadTask != null && loadTask.progressDialog != null && loadTask.progressDialog.isShowing()) {
            loadTask.progressDialog.dismiss();
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getActivity() != null && !getActivity().isFinishing() && getActivity() instanceof MainActivity) {
            MainActivity a = (MainActivity) getActivity();
            // Pull-to-refresh is turned off because this fragment has no refresh method.
            a.swipeRefreshLayout.setEnabled(false);
            a.showNavigationView(false);
            a.getSupportActionBar().setSubtitle(getResources().getString(R.string.activity_profile_anime_myanimelist));
        }
    }

    /**
     * Fills the form from the fetched criteria and must run on the main thread after the view
     * exists, as it reads f.getView() throughout. Each list button is set only if its key is
     * present in criteria, but the "genre" entry is read directly and must be present. Date
     * buttons get their titles, one toggle chip is inflated per genre with its key as tag, and the
     * order list comes from two resource arrays.
     */
    public static void populateFilters(AnimeSearchMyAnimeListFragment f, HashMap<String, ArrayList<KeyValuePair>> criteria) {
        // BINDINGS
        f.applyFilter(R.id.query_type, R.string.query_type, "type", criteria);
        f.applyFilter(R.id.query_score, R.string.query_score, "score", criteria);
        f.applyFilter(R.id.query_status, R.string.query_status, "status", criteria);
        f.applyFilter(R.id.query_producer, R.string.query_producer, "producer", criteria);
        f.applyFilter(R.id.query_rated, R.string.query_rated, "rated", criteria);

        ((SelectDateButton) f.getView().findViewById(R.id.query_startDate)).init(R.string.query_start);
        ((SelectDateButton) f.getView().findViewById(R.id.query_endDate)).init(R.string.query_end);

        // Converts 2dp to pixels for the chip margins, truncating; at density 3.0 this gives 6px
        // on each side.
        int paddingPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2, f.getResources().getDisplayMetrics());
        ViewGroup genreTagsContainer = f.getView().findViewById(R.id.query_genre_container);
        LayoutInflater inflater = LayoutInflater.from(f.getActivity());
        for (KeyValuePair keyValuePair : criteria.get("genre")) {
            // Inflated without a parent, so the FlowLayout params set next decide its size and
            // margins.
            CompoundButton btnTag = (CompoundButton) inflater.inflate(R.layout.list_item_genre, null, false);
            btnTag.setText(keyValuePair.value);
            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(paddingPx, paddingPx, paddingPx, paddingPx);
            btnTag.setLayoutParams(layoutParams);
            // The genre key stored here is what the search click reads back from each checked
            // chip.
            btnTag.setTag(keyValuePair.key);
            genreTagsContainer.addView(btnTag);
        }

        // ORDER BY
        SelectListButton orderBtn = f.getView().findViewById(R.id.query_order);
        ArrayList<KeyValuePair> orderBy = new ArrayList<>(10);
        String[] op = f.getResources().getStringArray(R.array.array_order_panel);
        String[] ov = f.getResources().getStringArray(R.array.array_order_values);
        // Entries pair by index across the two arrays; if their lengths differ, no pair is added
        // and the order button gets an empty list.
        if (op.length == ov.length) {
            for (int i = 0, size = op.length; i < size; ++i) {
                orderBy.add(new KeyValuePair(op[i], ov[i]));
            }
        }
        orderBtn.initList(orderBy, true, R.string.query_order);
    }

    /**
     * Initialises one list button from the criteria stored under param; when that key is absent
     * the button is left as inflated.
     */
    public final void applyFilter(@IdRes int btnId, @StringRes int titleId, String param, HashMap<String, ArrayList<KeyValuePair>> criteria) {
        if (criteria.containsKey(param)) {
            ((SelectListButton) getView().findViewById(btnId)).initList(criteria.get(param), true, titleId);
        }
    }

    /**
     * Inner rather than static, so it can read the fragment's activity and view when it finishes.
     */
    public class LoadAsyncTask extends AsyncTask<String, Void, Integer> {
        public Dialog progressDialog;
        public Context context;
        public HashMap<String, ArrayList<KeyValuePair>> criteria;

        public LoadAsyncTask(Context context) {
            this.context = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog is kept in a field so both onPostExecute and the fragment's onDestroyView
            // can dismiss it.
            progressDialog = DialogHelper.createIndeterminateProgressDialog(AnimeSearchMyAnimeListFragment.this.getActivity(),
                    AnimeSearchMyAnimeListFragment.this.getString(R.string.message_wait));
            progressDialog.show();
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Ends as 1 on success and stays -1 when offline or when the fetch throws IOException;
            // onPostExecute decides on criteria instead of this value.
            int ret = -1;

            if (Utils.isOnline(context)) {
                try {
                    criteria = MyAnimeListProvider.getAnimeSearchCriteria(context);
                    ret = 1;
                } catch (IOException e) {
                    e.getMessage();
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(final Integer success) {
            // If the fragment has lost its activity or view, nothing is bound and the dialog is
            // left to onDestroyView.
            if (AnimeSearchMyAnimeListFragment.this.getActivity() == null || AnimeSearchMyAnimeListFragment.this.getView() == null) {
                return;
            }
            // Populate interface
            if (criteria == null || criteria.isEmpty()) {
                // A null or empty criteria map, from a failed or empty fetch, shows an error and
                // pops this fragment off the back stack at once.
                Utils.showMessage(context, R.string.message_error_criteria);
                AnimeSearchMyAnimeListFragment.this.getActivity().getSupportFragmentManager().popBackStackImmediate();
            } else {
                AnimeSearchMyAnimeListFragment.populateFilters(AnimeSearchMyAnimeListFragment.this, criteria);
            }

            // context is the activity passed in at creation, so the cast holds; the dialog is
            // dismissed only while that activity is not finishing.
            if (context != null && !((Activity) context).isFinishing()) {
                if (progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (final Exception e) {
                        e.getMessage();
                    }
                }
            }
            super.onPostExecute(success);
        }
    }
}
