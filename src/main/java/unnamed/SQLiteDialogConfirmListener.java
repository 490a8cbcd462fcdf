/*
 * Shared, stateless dialog click listener that passes the dialog and the clicked button index to a
 * static handler on the SQLite activity.
 */
package unnamed;

import android.content.DialogInterface;

import net.melvono.kamuy.activity.SQLiteActivity;

public final class SQLiteDialogConfirmListener implements DialogInterface.OnClickListener {
    public static final SQLiteDialogConfirmListener INSTANCE = new SQLiteDialogConfirmListener();

    private SQLiteDialogConfirmListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        SQLiteActivity.onDialogConfirm(dialog, which);
    }
}
