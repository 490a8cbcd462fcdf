/*
 * Writes one row into kamuy_search_values through DbManager, then types a SELECT into
 * SQLiteActivity's field and runs it. The screen must show a row count, a header of the column
 * names and the row's values, each as its own text with columns joined by " | ".
 */
package net.melvono.kamuy.activity;

import static net.melvono.kamuy.AppDriver.find;
import static org.junit.Assert.assertNotNull;

import android.content.ContentValues;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import net.melvono.kamuy.DbManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SQLiteActivityTest {

    @Test
    public void runsAQueryOnTheAppDatabaseAndShowsTheRows() {
        DbManager dbManager = new DbManager(RuntimeEnvironment.getApplication()).open();
        ContentValues values = new ContentValues();
        values.put("source", "MAL");
        values.put("type", 1);
        values.put("search_criteria", "genre");
        values.put("search_value", "1");
        values.put("search_label", "Action");
        // The table name and column names match the database the activity opens, since the query
        // below reads the same table.
        dbManager.database.insert("kamuy_search_values", null, values);
        // The row is written and the helper closed before the activity starts and opens its own
        // connection.
        dbManager.close();
        SQLiteActivity activity = Robolectric.setupActivity(SQLiteActivity.class);
        View root = activity.getWindow().getDecorView();

        // The two columns are named in the query so the header and row text have a known order.
        find(root, EditText.class, null).setText("SELECT search_criteria, search_label FROM kamuy_search_values");
        find(root, Button.class, "Run").performClick();

        // "Rows: 1" holds only if the table starts empty, which each Robolectric test's fresh
        // database gives.
        assertNotNull(find(root, TextView.class, "Rows: 1"));
        assertNotNull(find(root, TextView.class, "search_criteria | search_label"));
        assertNotNull(find(root, TextView.class, "genre | Action"));
    }
}
