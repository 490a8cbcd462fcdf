/*
 * When run, calls refreshLibrary on the main activity it was built with.
 */
package unnamed;

import net.melvono.kamuy.activity.MainActivity;

public final class MainHideRunnable implements Runnable {
    public final MainActivity activity;

    public MainHideRunnable(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        activity.refreshLibrary();
    }
}
