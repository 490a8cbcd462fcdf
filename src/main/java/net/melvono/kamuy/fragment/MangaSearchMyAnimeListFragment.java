/*
 * Builds a MyAnimeList manga search form and turns the user's selections into parameters for a
 * results screen. onCreateView wires the checkbox toggle and the search button, then starts
 * LoadAsyncTask to download the available criteria. When the criteria arrive, initFilters fills
 * the select buttons and date buttons, adds one checkable item per genre, and builds the sort list
 * from string arrays. If no criteria arrive, the fragment shows a message and pops itself off the
 * back stack. On search, every control is read back through getView() and the values are passed as
 * a map to MainActivity.openFragment for MangaListSearchFragment.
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

import net.melvono.kamuy.Constants.Source;
import net.melvono.kamuy.DialogHelper;
import net.melvono.kamuy.R;
import net.melvono.kamuy.Utils;
import net.melvono.kamuy.activity.MainActivity;
import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.provider.MyAnimeListProvider;
import net.melvono.kamuy.widget.SelectDateButton;
import net.melvono.kamuy.widget.SelectListButton;

import org.apmem.tools.layouts.FlowLayout;

public class MangaSearchMyAnimeListFragment extends Fragment implements ITitle {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.search_manga_my_anime_list, container, false);

        View allCheckBox = view.findViewById(R.id.allCheckBox);
        // CheckedTextView does not toggle itself on click, so this listener flips its state.
        allCheckBox.setOnClickListener(v -> {
            CheckedTextView checkBox = (CheckedTextView) v;
            checkBox.setChecked(!checkBox.isChecked());
        });

        View searchButton = view.findViewById(R.id.searchButton);
        searchButton.setOnClickListener(v -> {
            // Controls are read at click time, so the values reflect the form's current state.
            // Each select button exposes its chosen key through selectedKey.
            String name = ((EditText) getView().findViewById(R.id.manga_name)).getText().toString();

            String typeKey = ((SelectListButton) getView().findViewById(R.id.typeSpinner)).selectedKey;
            String scoreKey = ((SelectListButton) getView().findViewById(R.id.scoreSpinner)).selectedKey;
            String statusKey = ((SelectListButton) getView().findViewById(R.id.statusSpinner)).selectedKey;
            String magazineKey = ((SelectListButton) getView().findViewById(R.id.magazineSpinner)).selectedKey;

            // A checked box maps to "0" and an unchecked one to "1".
            String includeValue = ((CheckedTextView) getView().findViewById(R.id.allCheckBox)).isChecked() ? "0" : "1";

            Calendar startDateValue = ((SelectDateButton) getView().findViewById(R.id.startDateButton)).value;
            Calendar endDateValue = ((SelectDateButton) getView().findViewById(R.id.endDateButton)).value;

            String orderKey = ((SelectListButton) getView().findViewById(R.id.orderSpinner)).selectedKey;

            ArrayList<String> genres = new ArrayList<>(10);
            ViewGroup genresList = getView().findViewById(R.id.genresContainer);

            // Only checked CompoundButton children that carry a tag contribute. The tag is the
            // genre key set in initFilters, so checking two genres yields a two-element list of
            // their keys.
            for (int i = 0; i < genresList.getChildCount(); i++) {
                View child = genresList.getChildAt(i);
                if (child instanceof CompoundButton && ((CompoundButton) child).isChecked()) {
                    if (((CompoundButton) child).getTag() != null) {
                        genres.add(((CompoundButton) child).getTag().toString());
                    }
                }
            }

            // The anonymous HashMap subclass fills itself in an instance initializer, reading the
            // effectively final locals above.
            HashMap<String, Object> params = new HashMap<String, Object>(10) {{
                // Tells the results fragment which source to query.
                put("PARAM_SOURCE", Source.MY_ANIME_LIST.code);

                put("name", name);

                put("type", typeKey);

                put("score", scoreKey);

                put("status", statusKey);

                put("magazine", magazineKey);

                put("type", typeKey);

                // An unset date becomes 0L instead of null, so these entries always hold a Long.
                put("start_date", startDateValue == null ? 0L : startDateValue.getTimeInMillis());
                put("end_date", endDateValue == null ? 0L : endDateValue.getTimeInMillis());

                put("include", includeValue);

                put("genre", genres);

                // An order key of "0" is sent as null, and any other key is passed through
                // unchanged.
                put("order", "0".equals(orderKey) ? null : orderKey);
            }};

            // Navigation happens only when the host is MainActivity; with any other host the click
            // does nothing.
            if (getActivity() != null && getActivity() instanceof MainActivity) {
                ((MainActivity) getActivity()).openFragment(MangaListSearchFragment.class, null, params);
            }
        });

        // Runs on the default serial executor with no parameters, and doInBackground does not read
        // its params.
        new LoadAsyncTask(getActivity()).execute();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null && !getActivity().isFinishing()) {
            if (getActivity() instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) getActivity();
                mainActivity.swipeRefreshLayout.setEnabled(false);
                mainActivity.showNavigationView(false);

                mainActivity.getSupportActionBar().setSubtitle(getResources().getString(R.string.manga_search_menu));
            }
        }
    }

    /**
     * Requires the fragment's view to exist, which LoadAsyncTask checks before calling this. The
     * "genre" entry is iterated directly and must be present, while the other keys are optional
     * through setupSelectButton.
     */
    public static void initFilters(MangaSearchMyAnimeListFragment f, HashMap<String, ArrayList<KeyValuePair>> criteria) {

        f.setupSelectButton(R.id.typeSpinner, R.string.type, "type", criteria);
        f.setupSelectButton(R.id.scoreSpinner, R.string.score, "score", criteria);

        f.setupSelectButton(R.id.statusSpinner, R.string.status, "status", criteria);

        f.setupSelectButton(R.id.magazineSpinner, R.string.magazine, "magazine", criteria);

        ((SelectDateButton) f.getView().findViewById(R.id.startDateButton)).init(R.string.start_date);
        ((SelectDateButton) f.getView().findViewById(R.id.endDateButton)).init(R.string.end_date);

        // Converts 2dp to pixels for the current screen density; at a density of 3.0, for example,
        // the margin is 6px.
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                2, f.getResources().getDisplayMetrics());

        final ViewGroup genresList = f.getView().findViewById(R.id.genresContainer);
        LayoutInflater inflater = LayoutInflater.from(f.getActivity());

        CompoundButton item;

        for (KeyValuePair pair : criteria.get("genre")) {
            // Inflated without a parent, so FlowLayout layout params are set explicitly below.
            item = (CompoundButton) inflater.inflate(R.layout.checkable_text_item, null, false);
            item.setText(pair.value);

            FlowLayout.LayoutParams layoutParams = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.setMargins(margin, margin, margin, margin);
            item.setLayoutParams(layoutParams);

            // The tag holds the genre key while the text shows its label, and the search handler
            // reads the tag back.
            item.setTag(pair.key);

            genresList.addView(item);
        }

        SelectListButton sortBtn = f.getView().findViewById(R.id.orderSpinner);

        ArrayList<KeyValuePair> orderList = new ArrayList<>(10);

        String[] orderValues = f.getResources().getStringArray(R.array.manga_my_anime_list_order_values);
        String[] orderLabels = f.getResources().getStringArray(R.array.manga_my_anime_list_order_labels);

        // The order values and labels are paired by index. If the two arrays differ in length, the
        // list stays empty instead of pairing the wrong entries.
        if (orderValues.length == orderLabels.length) {
            for (int i = 0; i<orderValues.length; i++) {
                orderList.add(new KeyValuePair(orderValues[i], orderLabels[i]));
            }
        }

        sortBtn.initList(orderList, true, R.string.order);
    }

    /**
     * When the key is absent from criteria the button is left uninitialised, so a missing category
     * does not throw.
     */
    public final void setupSelectButton(@IdRes int buttonId, @StringRes int labelId, String key,
                                   HashMap<String, ArrayList<KeyValuePair>> criteria) {
        if (criteria.containsKey(key)) {
            ((SelectListButton) getView().findViewById(buttonId)).initList(criteria.get(key), true, labelId);
        }
    }


    /**
     * AsyncTask - loads the search criteria
     */
    public class LoadAsyncTask extends AsyncTask<String, Void, Integer> {

        public Context context;
        public Dialog progressDialog;
        public HashMap<String, ArrayList<KeyValuePair>> criteria;

        public LoadAsyncTask(Context pContext) {
            context = pContext;
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            progressDialog = DialogHelper.createIndeterminateProgressDialog(getActivity(), getString(R.string.dialog_please_wait_processing));

            progressDialog.show();
        }

        @Override
        public Integer doInBackground(String... params) {

            // Without a network connection the provider is not called and criteria stays null,
            // which onPostExecute treats as not found.
            Integer result = -1;
            if (Utils.isOnline(context)) {
                try {
                    criteria = MyAnimeListProvider.getMangaSearchCriteria(context);

                    result = 1;
                } catch (IOException ioe) {
                    ioe.getMessage();
                }
            }

            return result;
        }

        @Override
        public void onPostExecute(Integer result) {
            // Returns early when the fragment is detached or its view is gone, since initFilters
            // needs the view.
            if (getActivity() == null || getView() == null) {
                return;
            }

            // A null map and an empty map are treated alike.
            if (criteria != null && !criteria.isEmpty()) {
                initFilters(MangaSearchMyAnimeListFragment.this, criteria);
            } else {
                Utils.showMessage(context, R.string.msg_not_found);

                // Removes this fragment at once after the message, returning the user to the
                // previous screen.
                getActivity().getSupportFragmentManager().popBackStackImmediate();
            }

            // The cast requires the task to be built with an Activity, as onCreateView does. The
            // dialog is left alone when that activity is finishing.
            if (context != null && !((Activity)context).isFinishing()) {
                // Hide progress dialog
                if (progressDialog.isShowing()) {
                    // Any exception from dismiss is caught, so the super call is still reached.
                    try {
                        progressDialog.dismiss();
                    } catch (Exception e) {
                        e.getMessage();
                    }
                }
            }

            super.onPostExecute(result);
        }

    }
}
