/*
 * On any dialog button click, moves the captured spinner back to its first item at position 0,
 * whichever button was pressed.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.Spinner;

public final class SpinnerResetListener3 implements DialogInterface.OnClickListener {
    public final Spinner spinner;

    public SpinnerResetListener3(Spinner spinner) {
        this.spinner = spinner;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.spinner.setSelection(0);
    }
}
