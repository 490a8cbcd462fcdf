package net.melvono.kamuy.fragment;

import java.util.HashMap;

public class MangaDetailFragment$ReadLibraryAsyncTask$1 extends HashMap<String, Object> {
    public final MangaDetailFragment.ReadLibraryAsyncTask readTask;

    public MangaDetailFragment$ReadLibraryAsyncTask$1(MangaDetailFragment.ReadLibraryAsyncTask readTask) {
        this.readTask = readTask;
        // Without a result bean the task's own counts are used. With one, its boxed counts are
        // unboxed, so a null count there throws.
        put("chapters_read", this.readTask.resultBean == null ? this.readTask.chaptersRead : this.readTask.resultBean.chaptersRead.intValue());
        put("volumes_read", this.readTask.resultBean == null ? this.readTask.volumesRead : this.readTask.resultBean.volumesRead.intValue());
        if (this.readTask.resultBean != null) {
            // Status is only sent when a result bean exists.
            put("status", this.readTask.resultBean.status);
        }
    }
}
