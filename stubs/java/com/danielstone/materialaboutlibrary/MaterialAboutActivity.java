// Stand-in for com.danielstone.materialaboutlibrary.MaterialAboutActivity of the
// material-about-library (not served): an activity that lists About entries, one text row each,
// and runs an entry's action when its row is tapped. The action bar (given an up button) comes from
// the activity's theme.
package com.danielstone.materialaboutlibrary;

import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction;

public class MaterialAboutActivity extends AppCompatActivity {

    private LinearLayout list;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(list);
        setContentView(scrollView);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Adds an entry at the end of the list; call after onCreate.
     */
    public void addItem(CharSequence text, final MaterialAboutItemOnClickAction action) {
        TextView item = new TextView(this);
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        item.setPadding(padding, padding, padding, padding);
        item.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        item.setText(text);
        item.setOnClickListener(v -> action.onClick());
        list.addView(item);
    }
}
