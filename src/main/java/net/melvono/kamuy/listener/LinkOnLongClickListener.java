/*
 * Opens a URL with a view intent when the attached view is long-pressed, and tells the framework
 * whether the press was consumed.
 */
package net.melvono.kamuy.listener;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import androidx.annotation.NonNull;

public class LinkOnLongClickListener implements View.OnLongClickListener {

    public String url;

    public LinkOnLongClickListener(@NonNull String url) {
        this.url = url;
    }

    @Override
    public boolean onLongClick(View v) {
        Context context = v.getContext();

        // With no context or no URL it returns false, so the long press is not consumed and the
        // intent is never built.
        if (context != null && url != null) {
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            i.putExtra("force_fullscreen", true);

            try {
                context.startActivity(i);
                return true;
            } catch (Exception ex) {
                ex.getMessage();
                return false;
            }
        }

        return false;
    }
}
