/*
 * Blocks the pull-to-refresh gesture while the start drawer of the linked DrawerLayout is open.
 */
package net.melvono.kamuy.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;

import androidx.drawerlayout.widget.DrawerLayout;

public class SwipeRefreshLayout extends androidx.swiperefreshlayout.widget.SwipeRefreshLayout {

    public DrawerLayout drawerLayout;

    public SwipeRefreshLayout(Context context) {
        super(context);
    }

    public SwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean canChildScrollUp() {
        // Reporting that the child can scroll up makes the parent ignore the pull; drawerLayout
        // must be set before touches arrive.
        if (drawerLayout.isDrawerOpen(Gravity.START)) {
            return true;
        }

        return super.canChildScrollUp();
    }
}
