/*
 * Reads an image file from disk into a bitmap on a background thread and sets it on one or more
 * image views. When asked, it scales the bitmap so its longer side is 256 pixels. The arguments
 * are the path, the resize flag and the view array. The shared runningTasks map is keyed by image
 * path, and each task removes its own entry when it finishes. The bitmap is applied only if the
 * first view's tag still equals the path, so views that were reused for another image keep their
 * new content.
 */
package net.melvono.kamuy.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * Tarea para la carga de la imagen de una lista
 */

public class LoadImageListAsyncTask extends AsyncTask {

    /**
     * Shared by all instances and guarded by synchronizing on the map itself; onPostExecute
     * removes the entry for its path.
     */
    public static HashMap<String, AsyncTask> runningTasks = new HashMap<>(20);

    public String imagePath;
    public ImageView[] targetViews;

    @Override
    public Object doInBackground(Object[] params) {
        Bitmap result = null;
        this.imagePath = (String) params[0];
        boolean resize = (boolean) params[1];
        this.targetViews = (ImageView[]) params[2];
        FileInputStream fin = null;
        File f = new File(this.imagePath);

        try {
            int size = (int) f.length();
            byte[] fileBites = new byte[size];

            fin = new FileInputStream(f);
            fin.read(fileBites);

            BitmapFactory.Options options = new BitmapFactory.Options();
            // RGB_565 uses two bytes per pixel instead of four, which halves memory use but drops
            // the alpha channel.
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            Bitmap bitmap;
            int targetWidth = 0, targetHeight = 0;

            if (resize) {
                int max = 256;
                // The first decode reads only the dimensions, without allocating pixels, so the
                // target size can be computed.
                options.inJustDecodeBounds = true;
                options.inSampleSize = 1;
                options.inScaled = false;

                BitmapFactory.decodeByteArray(fileBites, 0, fileBites.length, options);

                // Keeps the aspect ratio with the longer side at 256: 1024x512 gives 256x128, and
                // 300x600 gives 128x256.
                if (options.outWidth > options.outHeight) {
                    targetWidth = max;
                    targetHeight = (int) (max * ((double) options.outHeight / (double) options.outWidth));
                } else {
                    targetWidth = (int) (max * ((double) options.outWidth / (double) options.outHeight));
                    targetHeight = max;
                }
            }

            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(fileBites, 0, fileBites.length, options);

            if (targetWidth > 0 && targetHeight > 0) {
                Bitmap newBitmap = Bitmap.createScaledBitmap(bitmap, targetWidth, targetHeight, true);

                // createScaledBitmap may return the same instance when the size already matches,
                // and recycling it then would free the result.
                if (newBitmap != bitmap) {
                    bitmap.recycle();
                    result = newBitmap;
                } else {
                    result = bitmap;
                }
            } else {
                result = bitmap;
            }
        } catch (Exception ex) {
            ex.getMessage();
        } finally {
            if (fin != null) {
                try {
                    fin.close();
                } catch (IOException ex) {
                    // Se ignora el error al cerrar
                }
            }
        }

        return result;
    }

    @Override
    public void onPostExecute(Object result) {
        Bitmap b = (Bitmap) result;

        if (b != null && this.imagePath.equals(this.targetViews[0].getTag())) {
            try {
                for (ImageView target : targetViews) {
                    if (target != null) {
                        target.setImageBitmap(b);
                    }
                }
            } catch (Exception ex) {
                ex.getMessage();
            }
        }

        synchronized (runningTasks) {
            runningTasks.remove(this.imagePath);
        }

        super.onPostExecute(b);
    }
}
