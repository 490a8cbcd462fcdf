/*
 * Click action for a material-about item that calls openTwitter on the about activity captured
 * when the action was constructed.
 */
package unnamed;

import com.danielstone.materialaboutlibrary.items.MaterialAboutItemOnClickAction;

import net.melvono.kamuy.activity.AboutActivity;

public final class AboutFourthClickAction implements MaterialAboutItemOnClickAction {
    public final AboutActivity activity;

    public AboutFourthClickAction(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick() {
        activity.openTwitter();
    }
}
