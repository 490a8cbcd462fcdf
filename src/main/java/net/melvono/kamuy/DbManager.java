/*
 * Keeps a local SQLite cache of per-source anime and manga libraries, saved search options and
 * cross-service id links, with read, bulk-load, per-entry edit and clear operations.
 * DatabaseHelper creates and upgrades the schema and turns on foreign keys for each writable
 * connection it hands out. DbManager holds one open connection: open() must run first, because
 * every query method goes through the database field. Each library has a parent row keyed by
 * source, with one detail row per series that references it. The detail-level methods first check
 * that the parent row exists, and clearing deletes the detail rows before the parent.
 */
package net.melvono.kamuy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import net.melvono.kamuy.bean.KeyValuePair;
import net.melvono.kamuy.bean.LibraryAnimeBean;
import net.melvono.kamuy.bean.LibraryAnimeDetailBean;
import net.melvono.kamuy.bean.LibraryMangaBean;
import net.melvono.kamuy.bean.LibraryMangaDetailBean;
import net.melvono.kamuy.bean.SyncBean;

public class DbManager {

    /**
     * Statements run in array order on a fresh database. The unique index on each parent table's
     * source column makes that column a valid target for the detail tables' foreign keys. The
     * unique (source, series_id) indexes allow one entry per series per source, so a second insert
     * of the same pair fails and insert() returns -1. Dates and timestamps are stored as epoch
     * milliseconds in integer columns, and private is stored as 0 or 1. kamuy_sync has a composite
     * primary key, so it holds at most one row per (source, series_id, type).
     */
    public static final String[] createStatements = new String[] {
            "CREATE TABLE kamuy_library_anime (id integer primary key autoincrement, source text not null, last_update integer not null)",
            "CREATE UNIQUE INDEX kamuy_library_anime_idx on kamuy_library_anime (source);",
            "CREATE TABLE kamuy_library_anime_detail (id integer primary key autoincrement, source text not null, series_id text not null, series_name text not null, episodes_watched integer null, episodes_count integer null, status text not null, series_url text null, cover_url text null, rating integer null, anime_status text null, anime_type text null," +
                    "updated_at integer null," +
                    "source_library_id text null," +
                    " start_date integer null," +
                    "finish_date integer null," +
                    "tags text null," +
                    "note text null," +
                    "private integer null," +
                    "rewatched integer null," +
                    "foreign key(source) references kamuy_library_anime(source))",

            "CREATE TABLE kamuy_library_manga (id integer primary key autoincrement, source text not null, last_update integer not null)",
            "CREATE UNIQUE INDEX kamuy_library_manga_idx on kamuy_library_manga (source);",
            "CREATE TABLE kamuy_library_manga_detail (id integer primary key autoincrement, source text not null, series_id text not null, series_name text not null, chapters_read integer null, chapters_count integer null, volumes_read integer null, volumes_count integer null, status text not null, series_url text null, cover_url text null, rating integer null, manga_status text null, manga_type text null," +
                    "updated_at integer null," +
                    "source_library_id text null," +
                    " start_date integer null," +
                    "finish_date integer null," +
                    "tags text null," +
                    "note text null," +
                    "private integer null," +
                    "reread integer null," +
                    "foreign key(source) references kamuy_library_manga(source))",

            "CREATE TABLE kamuy_search_values (id integer primary key autoincrement, source text not null, type int not null, search_criteria text not null, search_value text not null, search_label text not null) ",
            "CREATE UNIQUE INDEX kamuy_search_idx on kamuy_search_values (source, type, search_criteria, search_value)",
            "CREATE UNIQUE INDEX kamuy_library_anime_detail_idx on kamuy_library_anime_detail (source, series_id)",
            "CREATE UNIQUE INDEX kamuy_library_manga_detail_idx on kamuy_library_manga_detail (source, series_id)",

            "CREATE TABLE kamuy_sync (source text not null, series_id text not null, type int not null, mal_series_id text null, kitsu_series_id text null, anilist_series_id text null, primary key (source, series_id, type) )"
    };

    /**
     * These tables are dropped on upgrade, in this order: each detail table comes before the
     * parent table that its foreign key references. kamuy_sync is not listed, so its rows survive
     * an upgrade.
     */
    public static final String[] tableNames = new String[] {
            "kamuy_library_manga_detail",
            "kamuy_library_manga",
            "kamuy_library_anime_detail",
            "kamuy_library_anime",
            "kamuy_search_values"
    };

    /**
     * Each call to getWritableDatabase on this helper also enables foreign-key enforcement on the
     * connection it returns.
     */
    public static class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context) {
            // The fixed version 7 is compared with the version stored in the file, and onUpgrade
            // runs when the stored version is lower.
            super(context, "kamuy.db", null, 7);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The try wraps the whole loop, so an SQLException ends it at the failing statement
            // and skips the remaining statements, without reporting an error.
            try {
                for (String statement : createStatements) {
                    db.execSQL(statement);
                }
            } catch (SQLException e) {
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // SQLiteOpenHelper calls onUpgrade only when the stored version is lower, so this
            // branch normally runs and clears all cached library and search data.
            if (oldVersion < newVersion) {
                // Each drop is wrapped on its own, so a table that is already missing does not
                // stop the others from being dropped. SQLite removes a table's indexes along with
                // it, which lets the index statements below be created again.
                for (String tableName : tableNames) {
                    try {
                        db.execSQL("drop table " + tableName);
                    }
                    catch (SQLException e) {
                        e.getMessage();
                    }
                }
            }

            // Recreate everything; statements for objects that still exist fail and are ignored
            for (String statement : createStatements) {
                try {
                    db.execSQL(statement);
                } catch (SQLException e) {
                    e.getMessage();
                }
            }

        }

        // Runs an arbitrary query; index 0 holds the result cursor, index 1 a status message cursor
        public ArrayList<Cursor> getData(String sql) {
            // Goes through the overriding getWritableDatabase below, so foreign keys are on for
            // this query as well.
            SQLiteDatabase db = getWritableDatabase();

            // The status cursor has a single column, and callers read the message from it under
            // this exact name.
            String[] columns = new String[] { "mesage" };
            ArrayList<Cursor> cursors = new ArrayList<>(2);
            MatrixCursor statusCursor = new MatrixCursor(columns);
            // Both slots are filled first so that the set(0, ...) and set(1, ...) calls below
            // always have an index to replace. Slot 0 stays null when the query fails or returns
            // no rows.
            cursors.add(null);
            cursors.add(null);
            try {
                String preparedStatement = sql;
                Cursor c = db.rawQuery( preparedStatement, null);
                statusCursor.addRow(new Object[] { "Success" });
                cursors.set(1,statusCursor);
                // Only a cursor with rows is returned, already moved to its first row, and the
                // caller then owns it and must close it. An empty cursor is closed here, so slot 0
                // stays null and slot 1 still reads "Success".
                if (c != null && c.getCount()> 0) {
                    cursors.set(0,c);
                    c.moveToFirst();
                } else if (c != null) {
                    c.close();
                }
                return cursors;
            }
            catch (SQLException sqlEx) {
                sqlEx.getMessage();
                // The "" + prefix turns a null message into the text "null", so the status row
                // always holds a string. Slot 1 carries the error text and slot 0 stays null.
                statusCursor.addRow(new Object[] { "" + sqlEx.getMessage() });
                cursors.set(1,statusCursor);
                return cursors;
            } catch (Exception ex) {
                ex.getMessage();
                statusCursor.addRow(new Object[] {"" + ex.getMessage() });
                cursors.set(1,statusCursor);
                return cursors;
            }
        }

        @Override
        public SQLiteDatabase getWritableDatabase() {
            SQLiteDatabase database = super.getWritableDatabase();
            // Foreign keys are off by default in SQLite
            if (database != null && !database.isReadOnly()) {
                database.execSQL("PRAGMA foreign_keys = ON;");
            }

            return database;
        }

    }

    /**
     * Null until open() is called. Every query method reads it directly and does not check it for
     * null.
     */
    public SQLiteDatabase database;
    public final Context context;

    /**
     * Created in the constructor. The helper does not open the file until open() calls
     * getWritableDatabase.
     */
    public DatabaseHelper dbHelper;

    /**
     * Only creates the helper. No database file is opened or created until open().
     */
    public DbManager(Context ctx) {
        this.context = ctx;
        this.dbHelper = new DatabaseHelper(this.context);
    }

    /**
     * Opens or creates the database, running onCreate or onUpgrade when needed. Returns this so
     * that construction and opening can be chained.
     */
    public DbManager open() throws SQLException {
        this.database = this.dbHelper.getWritableDatabase();
        return this;
    }

    /**
     * Closes the connection when one was opened. Any exception from close is caught and dropped,
     * and the field keeps its reference after closing.
     */
    public void close() {
        if (this.database != null) {
            try {
                this.database.close();
            } catch (Exception ex) {
                ex.getMessage();
            }
        }
    }

    /**
     * Returns false both before open() and after close(), since a closed database reports that it
     * is not open.
     */
    public boolean isOpen() {
        return this.database != null && this.database.isOpen();
    }

    public SQLiteDatabase getDB() {
        return this.database;
    }

    /**
     * Used with setTransactionSuccessful and endTransaction in that order. Work done between begin
     * and end is committed only if it was marked successful before endTransaction; otherwise it is
     * rolled back.
     */
    public void beginTransaction() {
        this.database.beginTransaction();
    }

    /**
     * Commits when setTransactionSuccessful was called after beginTransaction, and rolls back
     * otherwise.
     */
    public void endTransaction() {
        this.database.endTransaction();
    }

    /**
     * Must come after the transaction's work and before endTransaction for the changes to be kept.
     */
    public void setTransactionSuccessful() {
        this.database.setTransactionSuccessful();
    }

    /**
     * Looks up the editable user fields of one manga entry, selected by source and series id.
     * Returns null when no row matches.
     */
    public LibraryMangaDetailBean getLibraryMangaDetail(Constants.Source source, String seriesId) {
        Cursor c = this.database.query("kamuy_library_manga_detail", new String[] {
                        "chapters_read", "volumes_read", "status", "rating", "source_library_id", "start_date", "finish_date",
                        "tags", "note", "private", "reread" }, "source = ? and series_id = ?", new String[]{ source.code, seriesId }, null, null, null);
        LibraryMangaDetailBean lmd = null;
        // The break after the first row makes this loop act as an if. The unique (source,
        // series_id) index already allows at most one row.
        while (c.moveToNext()) {
            lmd = new LibraryMangaDetailBean();
            // chapters_read, volumes_read and rating are read without a null check. Dates, private
            // and reread are checked for null and keep the bean's defaults when the column holds
            // null.
            lmd.chaptersRead = c.getInt(0);
            lmd.volumesRead = c.getInt(1);
            lmd.status = Constants.MangaStatus.getStatusFromCode(source, c.getString(2));
            lmd.rating = c.getInt(3);
            lmd.sourceLibraryId = c.getString(4);
            // Dates come back from the stored epoch milliseconds. For example, a start_date of
            // 86400000 becomes one day after the epoch.
            if (!c.isNull(5)) {
                lmd.startDate = new Date(c.getLong(5));
            }
            if (!c.isNull(6)) {
                lmd.finishDate = new Date(c.getLong(6));
            }
            lmd.tags =  c.getString(7);
            lmd.note = c.getString(8);
            if (!c.isNull(9)) {
                lmd.privateEntry = c.getInt(9) > 0;
            }
            if (!c.isNull(10)) {
                lmd.reread = c.getInt(10);
            }
            // Stops after the first row, so nothing else is read from the cursor before it is
            // closed.
            break;
        }
        c.close();

        return lmd;
    }

    /**
     * Returns null when no parent row exists for the source, which tells a library that was never
     * stored apart from one that is stored but empty. Otherwise it returns the library together
     * with all of its entries.
     */
    public LibraryMangaBean getLibraryManga(Constants.Source source) {
        Cursor c = this.database.query("kamuy_library_manga", new String[] {
                        "last_update" }, "source = ?", new String[]{ source.code }, null, null, null);

        LibraryMangaBean lm = null;
        // The loop condition always moves back to the first row, and the break means the body runs
        // at most once.
        while (c.moveToFirst()) {
            long lastUpdate = c.getLong(0);
            lm = new LibraryMangaBean(source, lastUpdate == 0 ? null : new Date(lastUpdate), new ArrayList<LibraryMangaDetailBean>());

            break;
        }
        c.close();

        // Entries are loaded only when the parent row exists.
        if (lm != null) {

            // Rows are sorted by series_name, so the entries list comes out in title order. The
            // column positions read below follow this array, and any change to it must update both
            // the first-row block and the loop.
            c = this.database.query("kamuy_library_manga_detail", new String[] {
                            "series_id", "series_name", "chapters_read", "chapters_count", "volumes_read", "volumes_count", "status", "series_url", "cover_url", "rating", "manga_status", "manga_type",
                            "updated_at", "source_library_id", "private" }, "source = ?", new String[]{ source.code }, null, null, "series_name");

            ArrayList<LibraryMangaDetailBean> details = new ArrayList<>(100);
            // The first row is mapped before the loop, and the moveToNext loop maps every later
            // row with the same field mapping.
            if (c.moveToFirst()) {
                String firstId = c.getString(0);
                String firstTitle = c.getString(1);
                Integer firstChaptersRead = c.isNull(2) ? null : c.getInt(2);
                Integer firstChapters = c.isNull(3) ? null : c.getInt(3);
                Integer firstVolumesRead = c.isNull(4) ? null : c.getInt(4);
                Integer firstVolumes = c.isNull(5) ? null : c.getInt(5);
                String firstStatus = c.getString(6);
                String firstUrl = c.getString(7);
                String firstImageUrl = c.getString(8);
                Integer firstRating = c.isNull(9) ? null : c.getInt(9);
                String firstType = c.getString(10);
                String firstMangaType = c.getString(11);
                // An updated_at that is null or stored as 0 reads back as 0 here, and both become
                // a null Date below. private reads as false when it is null.
                long lastUpdated = c.isNull(12) ? 0 : c.getLong(12);
                String firstSourceLibraryId = c.getString(13);
                int privateValue = c.isNull(14) ? 0 : c.getInt(14);

                // The status code is turned back into a MangaStatus by using the source, since
                // status codes are stored in each source's own form.
                LibraryMangaDetailBean detail = new LibraryMangaDetailBean(source, firstId, firstTitle, firstChaptersRead, firstChapters, firstVolumesRead, firstVolumes, Constants.MangaStatus.getStatusFromCode(source, firstStatus), firstUrl, firstImageUrl, firstRating, firstType, firstMangaType, lastUpdated == 0 ? null : new Date(lastUpdated));
                detail.sourceLibraryId = firstSourceLibraryId;
                detail.privateEntry = privateValue > 0;
                details.add(detail);

                // moveToNext starts from the first row, which was already read, so each later row
                // is visited exactly once.
                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String title = c.getString(1);
                    Integer chaptersRead = c.isNull(2) ? null : c.getInt(2);
                    Integer chapters = c.isNull(3) ? null : c.getInt(3);
                    Integer volumesRead = c.isNull(4) ? null : c.getInt(4);
                    Integer volumes = c.isNull(5) ? null : c.getInt(5);
                    String status = c.getString(6);
                    String url = c.getString(7);
                    String imageUrl = c.getString(8);
                    Integer rating = c.isNull(9) ? null : c.getInt(9);
                    String type = c.getString(10);
                    String mangaType = c.getString(11);
                    long lastUpdatedx = c.isNull(12) ? 0 : c.getLong(12);
                    String sourceLibraryId = c.getString(13);
                    int privateValuex = c.isNull(14) ? 0 : c.getInt(14);

                    detail = new LibraryMangaDetailBean(source, id, title, chaptersRead, chapters, volumesRead, volumes, Constants.MangaStatus.getStatusFromCode(source, status), url, imageUrl, rating, type, mangaType, lastUpdatedx == 0 ? null : new Date(lastUpdatedx));
                    detail.sourceLibraryId = sourceLibraryId;
                    detail.privateEntry = privateValuex > 0;
                    details.add(detail);
                }
            }
            c.close();

            // Entries are added to the list that the bean was built with above.
            lm.entries.addAll(details);
        }

        return lm;
    }

    /**
     * The anime counterpart of getLibraryMangaDetail: it reads the editable fields of a single
     * entry, at most one row, and returns null when there is no match.
     */
    public LibraryAnimeDetailBean getLibraryAnimeDetail(Constants.Source source, String seriesId) {
        Cursor c = this.database.query("kamuy_library_anime_detail", new String[] {
            "episodes_watched", "status", "rating", "source_library_id", "start_date", "finish_date",
            "tags", "note", "private", "rewatched"}, "source = ? and series_id = ?", new String[]{source.code, seriesId}, null, null, null);
        LibraryAnimeDetailBean lad = null;
        // The break at the end means that at most the first row is used.
        while (c.moveToNext()) {
            lad = new LibraryAnimeDetailBean();
            lad.episodesWatched = c.getInt(0);
            lad.status = Constants.AnimeStatus.getStatusFromCode(source, c.getString(1));
            // episodes_watched and rating are read without a null check. The date, private and
            // rewatched columns are checked for null first.
            lad.rating = c.getInt(2);
            lad.sourceLibraryId = c.getString(3);
            if (!c.isNull(4)) {
                lad.startDate = new Date(c.getLong(4));
            }
            if (!c.isNull(5)) {
                lad.finishDate = new Date(c.getLong(5));
            }
            lad.tags =  c.getString(6);
            lad.note = c.getString(7);

            if (!c.isNull(8)) {
                lad.privateEntry = c.getInt(8) > 0;
            }
            if (!c.isNull(9)) {
                lad.rewatched = c.getInt(9);
            }

            break;
        }
        c.close();

        return lad;
    }

    /**
     * Same shape as getLibraryManga: null when the source has no parent row, otherwise the library
     * with its entries sorted by series_name.
     */
    public LibraryAnimeBean getLibraryAnime(Constants.Source source) {
        Cursor c = this.database.query("kamuy_library_anime", new String[] {
                "last_update"
        }, "source = ?", new String[]{source.code}, null, null, null);

        // The moveToFirst loop below runs its body at most once because of the break.
        LibraryAnimeBean la = null;
        while (c.moveToFirst()) {
            long lastUpdate = c.getLong(0);
            la = new LibraryAnimeBean(source, lastUpdate == 0 ? null : new Date(lastUpdate), new ArrayList<LibraryAnimeDetailBean>());

            break;
        }
        c.close();

        if (la != null) {

            // The column order here fixes the indices 0 to 12 that the first-row block and the
            // loop below both use.
            c = this.database.query("kamuy_library_anime_detail", new String[]{
                            "series_id",
                            "series_name",
                            "episodes_watched",
                            "episodes_count",
                            "status",
                            "series_url",
                            "cover_url",
                            "rating",
                            "anime_status",
                            "anime_type",
                            "updated_at",
                            "source_library_id",
                            "private"},
                    "source = ?", new String[]{source.code}, null, null, "series_name");

            ArrayList<LibraryAnimeDetailBean> details = new ArrayList<>(100);
            // The first row is handled here, and the moveToNext loop handles the remaining rows
            // with the same column mapping.
            if (c.moveToFirst()) {
                String firstId = c.getString(0);
                String firstTitle = c.getString(1);
                Integer firstEpisodesWatched = c.isNull(2) ? null : c.getInt(2);
                Integer firstEpisodes = c.isNull(3) ? null : c.getInt(3);
                String firstStatus = c.getString(4);
                String firstUrl = c.getString(5);
                String firstImageUrl = c.getString(6);
                Integer firstRating = c.isNull(7) ? null : c.getInt(7);
                String firstType = c.getString(8);
                String firstAnimeType = c.getString(9);
                long lastUpdated = c.isNull(10) ? 0 : c.getLong(10);
                String firstSourceLibraryId = c.getString(11);
                int privateValue = c.isNull(12) ? 0 : c.getInt(12);

                // A stored updated_at of 0 becomes a null Date, mirroring how the populate methods
                // write a null updatedAt as 0.
                LibraryAnimeDetailBean detail = new LibraryAnimeDetailBean(source, firstId, firstTitle, firstEpisodesWatched, firstEpisodes, Constants.AnimeStatus.getStatusFromCode(source, firstStatus), firstUrl, firstImageUrl, firstRating, firstType, firstAnimeType, lastUpdated == 0 ? null : new Date(lastUpdated));
                detail.sourceLibraryId = firstSourceLibraryId;
                detail.privateEntry = privateValue > 0;
                details.add(detail);

                while (c.moveToNext()) {
                    String id = c.getString(0);
                    String title = c.getString(1);
                    Integer episodesWatched = c.isNull(2) ? null : c.getInt(2);
                    Integer episodes = c.isNull(3) ? null : c.getInt(3);
                    String status = c.getString(4);
                    String url = c.getString(5);
                    String imageUrl = c.getString(6);
                    Integer rating = c.isNull(7) ? null : c.getInt(7);
                    String type = c.getString(8);
                    String animeType = c.getString(9);
                    long lastUpdatedx = c.isNull(10) ? 0 : c.getLong(10);
                    String sourceLibraryId = c.getString(11);
                    int privateValuex = c.isNull(12) ? 0 : c.getInt(12);

                    detail = new LibraryAnimeDetailBean(source, id, title, episodesWatched, episodes, Constants.AnimeStatus.getStatusFromCode(source, status), url, imageUrl, rating, type, animeType, lastUpdatedx == 0 ? null : new Date(lastUpdatedx));
                    detail.sourceLibraryId = sourceLibraryId;
                    detail.privateEntry = privateValuex > 0;
                    details.add(detail);
                }
            }
            c.close();

            // Detail beans are added to the animes list of the bean created above.
            la.animes.addAll(details);
        }

        return la;
    }

    /**
     * Groups the saved search options by criterion name. An empty result gives an empty map, never
     * null.
     */
    public HashMap<String, ArrayList<KeyValuePair>> getSearchCriteria(Constants.Source source, Constants.Type type) {
        HashMap<String, ArrayList<KeyValuePair>> result = new HashMap<>(5);

        Cursor c = this.database.query("kamuy_search_values",
                new String[]{ "search_criteria", "search_value", "search_label" },
                "source = ? and type = ?", new String[]{ source.code, String.valueOf(type.code) }, null, null, "id");

        // Runs at most once because of the break. A query with no rows leaves the map empty.
        while (c.moveToFirst()) {
            String key = c.getString(0);
            String value = c.getString(1);
            String label = c.getString(2);
            // A list is created the first time a criterion name appears. Since rows are ordered by
            // id, each list keeps the order in which populateSearchCriteria inserted its pairs.
            if (!result.containsKey(key)) {
                result.put(key, new ArrayList<KeyValuePair>(10));
            }
           result.get(key).add(new KeyValuePair(value, label));

            // moveToNext continues after the first row, which was already added above.
            while (c.moveToNext()) {
                key = c.getString(0);
                value = c.getString(1);
                label = c.getString(2);
                if (!result.containsKey(key)) {
                    result.put(key, new ArrayList<KeyValuePair>(10));
                }
                result.get(key).add(new KeyValuePair(value, label));
            }

            break;
        }

        c.close();

        return result;
    }

    /**
     * Returns the external ids linked to one series, or null when it has no kamuy_sync row.
     */
    public SyncBean findSync(Constants.Source source, Constants.Type type, String seriesId) {
        Cursor c = this.database.rawQuery("select mal_series_id, kitsu_series_id, anilist_series_id from kamuy_sync where source = ? and series_id = ? and type = ?",
                new String[]{ source.code, seriesId, String.valueOf(type.code) });

        SyncBean sync = null;

        // At most one row can match, because the three WHERE columns form the table's primary key.
        if (c.moveToFirst()) {
            sync = new SyncBean(source.code, seriesId, type, c.getString(0), c.getString(1), c.getString(2));
        }
        c.close();

        return sync;
    }

    /**
     * Links one series to an id on MyAnimeList, Kitsu or AniList. Only the column for
     * externalSource is written, so ids stored for the other services are kept. Returns the row as
     * read back after the write.
     */
    public SyncBean updateSync(Constants.Source source, Constants.Type type, String seriesId, Constants.Source externalSource, String externalSeriesId) {
        // The existing row decides between update and insert. The primary key on (source,
        // series_id, type) would reject a second insert for the same series.
        if (findSync(source, type, seriesId) != null) {
            ContentValues values = new ContentValues();

            if (externalSource == Constants.Source.MY_ANIME_LIST) {
                values.put("mal_series_id", externalSeriesId);
            }
            else if (externalSource == Constants.Source.KITSU) {
                values.put("kitsu_series_id", externalSeriesId);
            }
            else if (externalSource == Constants.Source.ANILIST) {
                values.put("anilist_series_id", externalSeriesId);
            }

            // Only the single column put above changes, and the other two id columns keep their
            // values.
            this.database.update("kamuy_sync", values, "source = ? and series_id = ? and type = ?", new String[]{ source.code, seriesId, String.valueOf(type.code)});
        }
        else {
            // A new row holds the key columns and one external id, and the other two id columns
            // stay null.
            ContentValues values = new ContentValues();

            values.put("source", source.code);
            values.put("series_id", seriesId);
            values.put("type", type.code);

            if (externalSource == Constants.Source.MY_ANIME_LIST) {
                values.put("mal_series_id", externalSeriesId);
            }
            else if (externalSource == Constants.Source.KITSU) {
                values.put("kitsu_series_id", externalSeriesId);
            }
            else if (externalSource == Constants.Source.ANILIST) {
                values.put("anilist_series_id", externalSeriesId);
            }

            this.database.insert("kamuy_sync", null, values);
        }

        // Reads the row back, so the caller sees every stored external id and not only the one
        // just written.
        return findSync(source, type, seriesId);
    }

    /**
     * Unlinks one external service. Returns null when there was no row, or when the row was
     * removed because no external id was left. For example, a row holding MAL and Kitsu ids keeps
     * only the MAL id after a KITSU delete and is returned; a later MY_ANIME_LIST delete removes
     * it and returns null.
     */
    public SyncBean deleteSync(Constants.Source source, Constants.Type type, String seriesId, Constants.Source externalSource) {
        SyncBean sync = findSync(source, type, seriesId);

        if (sync != null) {
            // Only the column for externalSource is set to null.
            ContentValues values = new ContentValues();
            if (externalSource == Constants.Source.MY_ANIME_LIST) {
                values.putNull("mal_series_id");
            }
            else if (externalSource == Constants.Source.KITSU) {
                values.putNull("kitsu_series_id");
            }
            else if (externalSource == Constants.Source.ANILIST) {
                values.putNull("anilist_series_id");
            }

            // This update has to run before the conditional delete below, so that the delete sees
            // the column already set to null.
            this.database.update("kamuy_sync", values, "source = ? and series_id = ? and type = ?", new String[]{ source.code, seriesId, String.valueOf(type.code)});

            // Drop the row once no external id is left
            this.database.delete("kamuy_sync", "source = ? and series_id = ? and type = ? and mal_series_id is null and kitsu_series_id is null and anilist_series_id is null", new String[]{ source.code, seriesId, String.valueOf(type.code)});

            // The row is read again so that the return value shows its state after the update and
            // the possible delete.
            sync = findSync(source, type, seriesId);
        }


        return sync;
    }

    /**
     * Replaces every saved search option for one source and type. The old rows are deleted first,
     * and each pair becomes one row whose search_value is the pair's key and whose search_label is
     * its value.
     */
    public void populateSearchCriteria(Constants.Source source, Constants.Type type, HashMap<String, ArrayList<KeyValuePair>> map) {
        // The delete runs first, because the unique index on (source, type, search_criteria,
        // search_value) would otherwise reject pairs that were already stored.
        this.database.delete("kamuy_search_values", "source = ? and type = ?", new String[]{ source.code, String.valueOf(type.code) });

        // One ContentValues is reused for every row. source and type stay the same throughout, and
        // the other three keys are overwritten before each insert, so no clear is needed.
        ContentValues values = new ContentValues();

        values.put("source", source.code);
        values.put("type", type.code);

        // HashMap iteration order sets the order of the inserted ids, while the pairs of each
        // criterion are inserted in their list order.
        for (Map.Entry<String, ArrayList<KeyValuePair>> entry : map.entrySet()) {
            values.put("search_criteria", entry.getKey());

            for (KeyValuePair pair : entry.getValue()) {
                values.put("search_value", pair.key);
                values.put("search_label", pair.value);

                // A duplicate value within the same criterion breaks the unique index; insert
                // returns -1 and that pair is skipped.
                this.database.insert("kamuy_search_values", null, values);
            }
        }
    }

    /**
     * Writes the parent row and then one detail row per entry. Returns the number of detail rows
     * inserted; entries rejected by the unique (source, series_id) index are not counted. For
     * example, three entries with one already stored give 2.
     */
    public int populateLibraryManga(LibraryMangaBean library) {
        int result = 0;

        ContentValues values = new ContentValues();

        // A null date is stored as 0, which getLibraryManga reads back as null.
        values.put("source", library.source.code);
        values.put("last_update", library.date == null ? 0 : library.date.getTime());

        // The parent row goes in first so that the detail rows' foreign key on source has a row to
        // reference. If the source already has a parent row, this insert fails with -1 and the
        // existing row is kept.
        this.database.insert("kamuy_library_manga", null, values);

        for (LibraryMangaDetailBean detail : library.entries) {

            // Without the clear, last_update, which is not a detail column, would make every
            // detail insert fail. Optional columns such as start_date would also carry over from
            // one entry to the next.
            values.clear();

            values.put("source", detail.source.code);
            values.put("series_id", detail.mangaId);
            values.put("series_name", detail.title);
            values.put("chapters_read", detail.chaptersRead);
            values.put("chapters_count", detail.chapters);
            values.put("volumes_read", detail.volumesRead);
            values.put("volumes_count", detail.volumes);

            // Status is stored as the code for the entry's own source.
            values.put("status", detail.status.getCode(detail.source));
            values.put("series_url", detail.englishTitle);
            values.put("cover_url", detail.japaneseTitle);
            values.put("rating", detail.rating);
            values.put("manga_status", detail.type);
            values.put("manga_type", detail.url);
            // A null updatedAt is written as 0, which the readers treat as unset.
            values.put("updated_at", detail.updatedAt == null ? 0 : detail.updatedAt.getTime());
            values.put("source_library_id", detail.sourceLibraryId);

            // Optional columns are put only when they are non-null, so the row gets SQL NULL from
            // the cleared values.
            if (detail.startDate != null) {
                values.put("start_date", detail.startDate.getTime());
            }
            if (detail.finishDate != null) {
                values.put("finish_date", detail.finishDate.getTime());
            }
            if (detail.tags != null) {
                values.put("tags", detail.tags);
            }
            // private is always written as 0 or 1, never as null.
            values.put("private", detail.privateEntry ? 1 : 0);
            if (detail.note != null) {
                values.put("note", detail.note);
            }
            if (detail.reread != null) {
                values.put("reread", detail.reread);
            }

            // insert returns -1 on failure, so only rows actually written are counted.
            long insert = this.database.insert("kamuy_library_manga_detail", null, values);
            if (insert != -1) {
                result++;
            }
        }

        return result;
    }

    /**
     * The anime counterpart of populateLibraryManga: it writes the parent row, then one detail row
     * per entry, and returns how many detail rows were inserted.
     */
    public int populateLibraryAnime(LibraryAnimeBean library) {
        int result = 0;

        ContentValues values = new ContentValues();

        values.put("source", library.source.code);
        values.put("last_update", library.date == null ? 0 : library.date.getTime());

        // A duplicate parent row fails with -1, which is ignored here. The detail rows still
        // reference the existing parent.
        this.database.insert("kamuy_library_anime", null, values);

        for (LibraryAnimeDetailBean detail : library.animes) {
            // Clears the keys left from the previous row, including last_update, which the detail
            // table does not have.
            values.clear();

            values.put("source", detail.source.code);
            values.put("series_id", detail.animeId);
            values.put("series_name", detail.title);
            values.put("episodes_watched", detail.episodesWatched);
            values.put("episodes_count", detail.episodes);
            values.put("status", detail.status.getCode(detail.source));
            values.put("series_url", detail.englishTitle);
            values.put("cover_url", detail.japaneseTitle);
            values.put("rating", detail.rating);
            values.put("anime_status", detail.type);
            values.put("anime_type", detail.url);
            values.put("updated_at", detail.updatedAt == null ? 0 : detail.updatedAt.getTime());
            values.put("source_library_id", detail.sourceLibraryId);
            if (detail.startDate != null) {
                values.put("start_date", detail.startDate.getTime());
            }
            if (detail.finishDate != null) {
                values.put("finish_date", detail.finishDate.getTime());
            }
            if (detail.tags != null) {
                values.put("tags", detail.tags);
            }
            values.put("private", detail.privateEntry ? 1 : 0);
            if (detail.note != null) {
                values.put("note", detail.note);
            }
            // rewatched is left null in the row when the entry has none.
            if (detail.rewatched != null) {
                values.put("rewatched", detail.rewatched);
            }

            long insert = this.database.insert("kamuy_library_anime_detail", null, values);
            if (insert != -1) {
                result++;
            }
        }

        return result;
    }

    /**
     * Adds one entry with progress, rating and rewatched starting at 0 and updated_at null.
     * Returns the new row id, or -1 when the source has no stored library or the series is already
     * stored.
     */
    public long addAnime(Constants.Source source, String animeId, String title, Integer episodes, Constants.AnimeStatus status, String url, String imageUrl, String type, String animeType, String sourceLibraryId, boolean privateEntry) {
        // A count of parent rows for this source. With the unique index on source it is 0 or 1.
        Cursor c = this.database.rawQuery("select count(*) from kamuy_library_anime where source = ?", new String[]{ source.code });

        int count = 0;
        while (c.moveToFirst()) {
            count = c.getInt(0);
            break;
        }
        c.close();

        // Entries are only added once the library of this source has been stored
        long insert = -1;
        if (count > 0) {

            ContentValues values = new ContentValues();

            values.put("source", source.code);
            values.put("series_id", animeId);
            values.put("series_name", title);
            // A new entry always starts with nothing watched, whatever progress the caller may
            // have.
            values.put("episodes_watched", 0);
            values.put("episodes_count", episodes);
            values.put("status", status.getCode(source));
            values.put("series_url", url);
            values.put("cover_url", imageUrl);
            values.put("rating", 0);
            values.put("anime_status", type);
            values.put("anime_type", animeType);
            // The putNull calls write explicit NULLs. The insert would give the same result
            // without them, since these columns default to null.
            values.putNull("updated_at");
            values.put("source_library_id", sourceLibraryId);
            values.putNull("start_date");
            values.putNull("finish_date");
            values.putNull("tags");
            values.putNull("note");
            values.put("private", privateEntry ? 1 : 0);
            values.put("rewatched", 0);

            // A second add of the same series breaks the unique (source, series_id) index and
            // returns -1.
            insert = this.database.insert("kamuy_library_anime_detail", null, values);
        }

        return insert;
    }

    /**
     * The manga counterpart of addAnime: chapters_read, volumes_read, rating and reread start at
     * 0, and -1 is returned when the library is missing or the series already exists.
     */
    public long addManga(Constants.Source source, String mangaId, String title, Integer chapters, Integer volumes, Constants.MangaStatus status, String url, String imageUrl, String type, String mangaType, String sourceLibraryId, boolean privateEntry) {
        // Checks that the parent row exists, the same check addAnime makes for anime.
        Cursor c = this.database.rawQuery("select count(*) from kamuy_library_manga where source = ?", new String[]{ source.code });

        int count = 0;
        while (c.moveToFirst()) {
            count = c.getInt(0);
            break;
        }
        c.close();

        long insert = -1;
        // A count of 0 skips the insert and leaves insert at -1.
        if (count > 0) {

            ContentValues values = new ContentValues();

            values.put("source", source.code);
            values.put("series_id", mangaId);
            values.put("series_name", title);
            values.put("chapters_read", 0);
            values.put("chapters_count", chapters);
            values.put("volumes_read", 0);
            values.put("volumes_count", volumes);
            values.put("status", status.getCode(source));
            values.put("series_url", url);
            values.put("cover_url", imageUrl);
            values.put("rating", 0);
            values.put("manga_status", type);
            values.put("manga_type", mangaType);
            values.putNull("updated_at");
            values.put("source_library_id", sourceLibraryId);
            values.putNull("start_date");
            values.putNull("finish_date");
            values.putNull("tags");
            values.putNull("note");
            values.put("private", privateEntry ? 1 : 0);
            values.put("reread", 0);

            insert = this.database.insert("kamuy_library_manga_detail", null, values);
        }

        return insert;
    }

    /**
     * Applies a partial update keyed by column name. Only keys present in the map are written, and
     * a null value writes SQL NULL. For example, {"rating": 8, "note": null} sets rating to 8,
     * clears note and leaves the other columns alone.
     */
    public int updateAnime(Constants.Source source, String seriesId, HashMap<String, Object> values) {
        // The -1 result means the source has no stored library. Otherwise the row count from
        // update is returned, 0 or 1 because of the unique (source, series_id) index.
        int rowsAffected = -1;

        Cursor c = this.database.rawQuery("select count(*) from kamuy_library_anime where source = ?", new String[]{ source.code });

        int count = 0;
        while (c.moveToFirst()) {
            count = c.getInt(0);
            break;
        }
        c.close();

        // Fields are updated only when the source's parent row exists.
        if (count > 0) {
            ContentValues innerValues = new ContentValues();

            // Each value is cast to the type its column expects: Integer for counts and rating,
            // Boolean for private, Date for dates. A value of any other type throws
            // ClassCastException.
            if (values.containsKey("episodes_watched")) {
                if (values.get("episodes_watched") == null) {
                    innerValues.putNull("episodes_watched");
                } else {
                    innerValues.put("episodes_watched", (Integer) values.get("episodes_watched"));
                }
            }
            // A null status is ignored rather than stored, since the status column is declared not
            // null.
            if (values.containsKey("status") && values.get("status") != null) {
                innerValues.put("status", ((Constants.AnimeStatus) values.get("status")).getCode(source));
            }
            if (values.containsKey("private")) {
                if (values.get("private") == null) {
                    innerValues.putNull("private");
                } else {
                    // true is stored as 1 and false as 0.
                    innerValues.put("private", ((boolean) values.get("private")) ? 1 : 0);
                }
            }
            if (values.containsKey("rating")) {
                if (values.get("rating") == null) {
                    innerValues.putNull("rating");
                } else {
                    innerValues.put("rating", (Integer) values.get("rating"));
                }
            }
            if (values.containsKey("start_date")) {
                if (values.get("start_date") == null) {
                    innerValues.putNull("start_date");
                } else {
                    innerValues.put("start_date", ((Date) values.get("start_date")).getTime());
                }
            }
            if (values.containsKey("finish_date")) {
                if (values.get("finish_date") == null) {
                    innerValues.putNull("finish_date");
                } else {
                    innerValues.put("finish_date", ((Date) values.get("finish_date")).getTime());
                }
            }
            if (values.containsKey("tags")) {
                if (values.get("tags") == null) {
                    innerValues.putNull("tags");
                } else {
                    innerValues.put("tags", values.get("tags").toString());
                }
            }
            if (values.containsKey("note")) {
                if (values.get("note") == null) {
                    innerValues.putNull("note");
                } else {
                    innerValues.put("note", values.get("note").toString());
                }
            }
            if (values.containsKey("rewatched")) {
                if (values.get("rewatched") == null) {
                    innerValues.putNull("rewatched");
                } else {
                    innerValues.put("rewatched", (Integer) values.get("rewatched"));
                }
            }

            // Matches on source and series id only, so all the changes given in the map are
            // applied to that one row.
            rowsAffected = database.update("kamuy_library_anime_detail", innerValues, "source = ? and series_id = ?", new String[]{source.code, seriesId});
        }

        return rowsAffected;
    }

    /**
     * Same rules as updateAnime, for the manga columns chapters_read, volumes_read and reread: -1
     * when the library is missing, otherwise the number of rows updated.
     */
    public int updateManga(Constants.Source source, String seriesId, HashMap<String, Object> values) {
        int rowsAffected = -1;

        Cursor c = this.database.rawQuery("select count(*) from kamuy_library_manga where source = ?", new String[]{ source.code });

        int count = 0;
        while (c.moveToFirst()) {
            count = c.getInt(0);
            break;
        }
        c.close();

        if (count > 0) {
            ContentValues innerValues = new ContentValues();

            if (values.containsKey("chapters_read")) {
                if (values.get("chapters_read") == null) {
                    innerValues.putNull("chapters_read");
                } else {
                    innerValues.put("chapters_read", (Integer) values.get("chapters_read"));
                }
            }
            if (values.containsKey("volumes_read")) {
                if (values.get("volumes_read") == null) {
                    innerValues.putNull("volumes_read");
                } else {
                    innerValues.put("volumes_read", (Integer) values.get("volumes_read"));
                }
            }
            // Status is written only when it is non-null, converted to the code for this source.
            if (values.containsKey("status") && values.get("status") != null) {
                innerValues.put("status", ((Constants.MangaStatus) values.get("status")).getCode(source));
            }
            if (values.containsKey("private")) {
                if (values.get("private") == null) {
                    innerValues.putNull("private");
                } else {
                    innerValues.put("private", ((boolean) values.get("private")) ? 1 : 0);
                }
            }
            if (values.containsKey("rating")) {
                if (values.get("rating") == null) {
                    innerValues.putNull("rating");
                } else {
                    innerValues.put("rating", (Integer) values.get("rating"));
                }
            }
            if (values.containsKey("start_date")) {
                if (values.get("start_date") == null) {
                    innerValues.putNull("start_date");
                } else {
                    innerValues.put("start_date", ((Date) values.get("start_date")).getTime());
                }
            }
            if (values.containsKey("finish_date")) {
                if (values.get("finish_date") == null) {
                    innerValues.putNull("finish_date");
                } else {
                    innerValues.put("finish_date", ((Date) values.get("finish_date")).getTime());
                }
            }
            if (values.containsKey("tags")) {
                if (values.get("tags") == null) {
                    innerValues.putNull("tags");
                } else {
                    innerValues.put("tags", values.get("tags").toString());
                }
            }
            if (values.containsKey("note")) {
                if (values.get("note") == null) {
                    innerValues.putNull("note");
                } else {
                    innerValues.put("note", values.get("note").toString());
                }
            }
            if (values.containsKey("reread")) {
                if (values.get("reread") == null) {
                    innerValues.putNull("reread");
                } else {
                    innerValues.put("reread", (Integer) values.get("reread"));
                }
            }

            // Updates the single row that matches source and series id.
            rowsAffected = database.update("kamuy_library_manga_detail", innerValues, "source = ? and series_id = ?", new String[]{source.code, seriesId});
        }

        return rowsAffected;
    }

    /**
     * Removes one anime entry. Returns -1 when the source has no stored library, otherwise the
     * number of rows deleted, which is 0 or 1.
     */
    public int deleteAnime(Constants.Source source, String seriesId) {
        int rowsAffected = -1;

        Cursor c = this.database.rawQuery("select count(*) from kamuy_library_anime where source = ?", new String[]{ source.code });

        int count = 0;
        while (c.moveToFirst()) {
            count = c.getInt(0);
            break;
        }
        c.close();

        // The delete runs only after the parent row has been found.
        if (count > 0) {
            rowsAffected = database.delete("kamuy_library_anime_detail", "source = ? and series_id = ?", new String[]{source.code, seriesId});
        }

        return rowsAffected;
    }

    /**
     * Same as deleteAnime for manga entries: -1 without a stored library, otherwise the number of
     * rows deleted.
     */
    public int deleteManga(Constants.Source source, String seriesId) {
        int rowsAffected = -1;

        Cursor c = this.database.rawQuery("select count(*) from kamuy_library_manga where source = ?", new String[]{ source.code });

        int count = 0;
        while (c.moveToFirst()) {
            count = c.getInt(0);
            break;
        }
        c.close();

        if (count > 0) {
            rowsAffected = database.delete("kamuy_library_manga_detail", "source = ? and series_id = ?", new String[]{source.code, seriesId});
        }

        return rowsAffected;
    }

    /**
     * Removes a source's anime library completely, and getLibraryAnime then returns null for it.
     * Returns the number of entries deleted; the parent row deletion is not counted.
     */
    public int clearLibraryAnime(Constants.Source source) {
        // The detail rows go first: with foreign keys on, the parent row cannot be deleted while
        // detail rows still reference its source.
        int count = database.delete("kamuy_library_anime_detail", "source = ?", new String[]{source.code});

        // The result of this delete is not used in the count that is returned.
        database.delete("kamuy_library_anime", "source = ?", new String[]{source.code});

        return count;
    }

    /**
     * The manga counterpart of clearLibraryAnime: detail rows are deleted before the parent row,
     * and the number of detail rows removed is returned.
     */
    public int clearLibraryManga(Constants.Source source) {
        int count = database.delete("kamuy_library_manga_detail", "source = ?", new String[]{source.code});

        database.delete("kamuy_library_manga", "source = ?", new String[]{source.code});

        return count;
    }

}
