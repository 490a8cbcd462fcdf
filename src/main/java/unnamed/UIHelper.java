/*
 * Shows or hides two options-menu items in one call by handing its arguments to
 * HttpRequestHelper.setMenuItemsState.
 */
package unnamed;

import android.view.Menu;

/**
 * Menu state shared by the list screens.
 */
public final class UIHelper {

    private UIHelper() {
    }

    public static void onPrepareOptionsMenu(Menu menu, int firstId, boolean firstVisible, int secondId, boolean secondVisible) {
        HttpRequestHelper.setMenuItemsState(menu, firstId, firstVisible, secondId, secondVisible);
    }
}
