/*
 * Downloads a cover image for one bean passed in an intent, stores it in that bean's cache file
 * and then broadcasts a refresh action. onHandleIntent reads the bean from one of two extras,
 * picks the cache path and URL field by the bean's type, and hands the URL to downloadBytes. Work
 * stops early when offline, when no path or URL is found, or when the cache file already exists,
 * so a path is fetched at most once while its file remains.
 */
package net.melvono.kamuy.service;

import android.content.Intent;
import android.os.Parcelable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.melvono.kamuy.bean.AnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.MangaBean;

import unnamed.AppUtils;
import unnamed.BaseIntentService;
import unnamed.CachingByteArrayOutputStream;

public class DownloadLibraryCoverService extends BaseIntentService {

    public DownloadLibraryCoverService() {
        super(DownloadLibraryCoverService.class.getSimpleName());
    }

    @SuppressWarnings("resource") // The warnings for cis and bos is unnecessary
    private static byte[] downloadBytes(String url) {
        // Returns the whole body of a 200 response, or null for any other status or an
        // IOException; finally disconnects and closes the input stream on every path.
        HttpURLConnection conn = null;
        InputStream cis = null;
        ByteArrayOutputStream bos;

        try {
            conn = (HttpURLConnection) AppUtils.getURLConnection(new URL(url));
            int responseCode = conn.getResponseCode();
            int length = conn.getContentLength();

            byte[] data = null;

            if (responseCode == HttpURLConnection.HTTP_OK) {
                cis = new BufferedInputStream(conn.getInputStream());

                // getContentLength gives -1 when the length is unknown, and then the buffer starts
                // at 100 * 1024 = 102400 bytes; otherwise it starts at the exact length.
                bos = new CachingByteArrayOutputStream(length < 0 ? (100 * 1024) : length);

                byte[] buffer = new byte[4000];
                int len;

                // The loop stops at end of stream (-1) or at a zero-length read; a 10000-byte body
                // takes reads of 4000, 4000 and 2000.
                while ((len = cis.read(buffer)) > 0) {
                    bos.write(buffer, 0, len);
                }

                data = bos.toByteArray();
            }

            return data;
        } catch (IOException ex) {
            String message = ex.getMessage();
        } finally {
            if (conn != null) {
                try {
                    conn.disconnect();
                } catch (Exception e) {
                    // Asymptomatic
                }
            }

            if (cis != null) {
                try {
                    cis.close();
                } catch (Exception e) {
                    // Asymptomatic
                }
            }
        }

        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (!AppUtils.isOnline(this)) {
            return;
        }

        try {
            Parcelable bean;
            // The anime extra wins when present; otherwise a missing manga extra gives null, which
            // matches no type below and ends the work at the early return.
            if (intent.hasExtra("DOWNLOAD_COVER_ANIME")) {
                bean = intent.getParcelableExtra("DOWNLOAD_COVER_ANIME");
            } else {
                bean = intent.getParcelableExtra("DOWNLOAD_COVER_MANGA");
            }

            File coverCache;
            if (bean instanceof LibraryAnimeDetailBean) {
                coverCache = AppUtils.getLibraryCoverCachePath(this, (LibraryAnimeDetailBean) bean);
            } else if (bean instanceof LibraryMangaDetailBean) {
                coverCache = AppUtils.getLibraryCoverCachePath(this, (LibraryMangaDetailBean) bean);
            } else if (bean instanceof AnimeBean) {
                coverCache = AppUtils.getLibraryCoverCachePath(this, (AnimeBean) bean);
            } else if (bean instanceof MangaBean) {
                coverCache = AppUtils.getLibraryCoverCachePath(this, (MangaBean) bean);
            } else {
                coverCache = null;
            }

            String coverUrl;
            // Each type reads its URL from a different field: japaneseTitle for both library
            // detail beans, imageUrl for AnimeBean and url for MangaBean.
            if (bean instanceof LibraryAnimeDetailBean) {
                coverUrl = ((LibraryAnimeDetailBean) bean).japaneseTitle;
            } else if (bean instanceof LibraryMangaDetailBean) {
                coverUrl = ((LibraryMangaDetailBean) bean).japaneseTitle;
            } else if (bean instanceof AnimeBean) {
                coverUrl = ((AnimeBean) bean).imageUrl;
            } else if (bean instanceof MangaBean) {
                coverUrl = ((MangaBean) bean).url;
            } else {
                coverUrl = null;
            }

            if (coverCache == null || coverUrl == null || coverCache.exists()) {
                return;
            }

            byte[] imgData = downloadBytes(coverUrl);

            // null means a non-200 status or a read failure, so nothing is written and no
            // broadcast is sent.
            if (imgData != null) {
                OutputStream os = null;
                boolean written = false;

                try {
                    os = new BufferedOutputStream(new FileOutputStream(coverCache));
                    os.write(imgData);
                    // Closing inside the try and then clearing os keeps finally from closing
                    // twice, and written becomes true only after close succeeds, so a failed flush
                    // on close also counts as a failed write.
                    os.close();
                    os = null;
                    written = true;
                } catch (Exception e) {
                    String message = e.getMessage();
                } finally {
                    try {
                        if (os != null) {
                            os.close();
                        }
                    } catch (Exception e) {
                        // Asymptomatic
                    }
                }

                // A failed write removes the partial file and sends no broadcast.
                if (!written) {
                    coverCache.delete();
                    return;
                }

                // The broadcast carries only the action; no bean or path is attached.
                Intent refreshIntent = new Intent();
                refreshIntent.setAction("BROADCAST_ACTION_REFRESH_COVER_LIBRARY");
                getBaseContext().sendBroadcast(refreshIntent);
            }
        } catch (Exception e) {
            String message = e.getMessage();
        }
    }

}
