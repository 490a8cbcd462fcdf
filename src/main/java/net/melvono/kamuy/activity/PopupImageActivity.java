/*
 * Shows one image in a dimmed popup, taking its address from a Parcelable "params" extra that is
 * either an anime or a manga detail bean. The anime bean supplies its type field and the manga
 * bean its url field. With no extra, an unknown bean or a null field, nothing is loaded into the
 * image view.
 */
package net.melvono.kamuy.activity;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

import net.melvono.kamuy.R;
import net.melvono.kamuy.bean.AnimeDetailBean;
import net.melvono.kamuy.bean.MangaDetailBean;

public class PopupImageActivity extends Activity {

    public void closeActivity(View view) {
        // From Lollipop on, finishing after the transition lets the reverse activity transition
        // play; older releases just finish.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            finishAfterTransition();
        } else {
            finish();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, or the framework throws.
        getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);
        getWindow().requestFeature(Window.FEATURE_ACTIVITY_TRANSITIONS);
        setContentView(R.layout.fragment_popupimage);
        ImageView imageView = findViewById(R.id.image);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setDimAmount(0.5f);
        if (getIntent().hasExtra("params")) {
            Parcelable parcelable = getIntent().getParcelableExtra("params");
            if (parcelable instanceof AnimeDetailBean) {
                AnimeDetailBean anime = (AnimeDetailBean) parcelable;
                if (anime.type != null) {
                    // RGB_565 uses two bytes per pixel instead of four, and fit() waits until the
                    // view is measured before resizing.
                    Picasso.get().load(anime.type).config(Bitmap.Config.RGB_565).placeholder(R.drawable.placeholder_image).noFade().fit().centerInside().into(imageView);
                }
            } else if (parcelable instanceof MangaDetailBean) {
                MangaDetailBean manga = (MangaDetailBean) parcelable;
                if (manga.url != null) {
                    Picasso.get().load(manga.url).config(Bitmap.Config.RGB_565).placeholder(R.drawable.placeholder_image).noFade().fit().centerInside().into(imageView);
                }
            }
        }
    }

}
