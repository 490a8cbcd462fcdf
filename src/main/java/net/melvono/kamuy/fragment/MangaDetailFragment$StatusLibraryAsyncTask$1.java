package net.melvono.kamuy.fragment;

import java.util.HashMap;

public class MangaDetailFragment$StatusLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final MangaDetailFragment.StatusLibraryAsyncTask statusTask;

    public MangaDetailFragment$StatusLibraryAsyncTask$1(MangaDetailFragment.StatusLibraryAsyncTask statusTask) {
        this.statusTask = statusTask;
        // Status is always sent. Counts and dates are added only with a result bean, as boxed
        // values that may be null.
        put("status", this.statusTask.status);
        if (this.statusTask.resultBean != null) {
            put("chapters_read", this.statusTask.resultBean.chaptersRead);
            put("volumes_read", this.statusTask.resultBean.volumesRead);
            put("start_date", this.statusTask.resultBean.startDate);
            put("finish_date", this.statusTask.resultBean.finishDate);
        }
    }
}
