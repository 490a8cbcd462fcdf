/*
 * Forwards bottom navigation selections to the main activity and returns its answer, which tells
 * the navigation view whether to show the item as selected.
 */
package unnamed;

import android.view.MenuItem;

import com.google.android.material.bottomnavigation.BottomNavigationView;

import net.melvono.kamuy.activity.MainActivity;

public final class MainNavigationListener implements BottomNavigationView.OnNavigationItemSelectedListener {
    public final MainActivity activity;

    public MainNavigationListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final boolean onNavigationItemSelected(MenuItem item) {
        return activity.onBottomNavigationItemSelected(item);
    }
}
