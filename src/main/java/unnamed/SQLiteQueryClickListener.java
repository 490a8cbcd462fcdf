/*
 * Captures an activity and six views of a query form at construction, so that a click can hand
 * them to the activity's query handler. Every field is final and set once. The listener keeps
 * these views reachable for as long as it stays attached.
 */
package unnamed;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import net.melvono.kamuy.activity.SQLiteActivity;

public final class SQLiteQueryClickListener implements View.OnClickListener {
    public final SQLiteActivity activity;
    public final LinearLayout layout;
    public final Spinner spinner;
    public final TextView textView;
    public final EditText editText;
    public final Button confirmButton;
    public final Button cancelButton;

    public SQLiteQueryClickListener(SQLiteActivity activity, LinearLayout layout, Spinner spinner, TextView textView, EditText editText, Button confirmButton, Button cancelButton) {
        this.activity = activity;
        this.layout = layout;
        this.spinner = spinner;
        this.textView = textView;
        this.editText = editText;
        this.confirmButton = confirmButton;
        this.cancelButton = cancelButton;
    }

    @Override
    public final void onClick(View view) {
        // The clicked view is passed last, after the six captured views.
        activity.onQueryClick(layout, spinner, textView, editText, confirmButton, cancelButton, view);
    }
}
