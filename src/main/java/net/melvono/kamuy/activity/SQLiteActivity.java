package net.melvono.kamuy.activity;

import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;

import net.melvono.kamuy.DbManager;
import net.melvono.kamuy.Utils;
import unnamed.SQLiteDialogConfirmListener;
import unnamed.SQLiteQueryClickListener;
import unnamed.SpinnerResetListener;
import unnamed.SpinnerResetListener2;
import unnamed.SpinnerResetListener3;

/**
 * Debug screen over the app's database. Picking a table in the spinner shows its rows in a dialog;
 * the query form runs any SQL and lists the rows under it.
 */
public class SQLiteActivity extends AppCompatActivity {

    public DbManager dbManager;

    /**
     * Closes the dialog; nothing else is left to do after a failed query.
     */
    public static void onDialogConfirm(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * One row as "value | value | ...", NULL for a null column.
     */
    private static String rowText(Cursor cursor) {
        StringBuilder row = new StringBuilder();
        for (int i = 0; i < cursor.getColumnCount(); i++) {
            if (i > 0) {
                row.append(" | ");
            }
            row.append(cursor.isNull(i) ? "NULL" : cursor.getString(i));
        }
        return row.toString();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        Utils.applyTheme(this);
        super.onCreate(savedInstanceState);
        dbManager = new DbManager(this).open();

        // Entry 0 is a prompt, so every table can be picked (and picked again after a reset)
        ArrayList<String> tables = new ArrayList<>();
        tables.add("Tables");
        ArrayList<Cursor> tableResult = dbManager.dbHelper.getData("SELECT name FROM sqlite_master WHERE type = 'table' ORDER BY name");
        tableResult.get(1).close();
        Cursor tableCursor = tableResult.get(0);
        if (tableCursor != null) {
            do {
                tables.add(tableCursor.getString(0));
            } while (tableCursor.moveToNext());
            tableCursor.close();
        }
        final Spinner spinner = new Spinner(this);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, tables);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                if (position > 0) {
                    showTable(spinner, (String) parent.getItemAtPosition(position));
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        EditText editText = new EditText(this);
        editText.setHint("SQL query");
        Button confirmButton = new Button(this);
        confirmButton.setText("Run");
        Button cancelButton = new Button(this);
        cancelButton.setText("Clear");
        LinearLayout buttons = new LinearLayout(this);
        buttons.addView(confirmButton);
        buttons.addView(cancelButton);
        TextView textView = new TextView(this);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);

        SQLiteQueryClickListener listener = new SQLiteQueryClickListener(this, layout, spinner, textView, editText, confirmButton, cancelButton);
        confirmButton.setOnClickListener(listener);
        cancelButton.setOnClickListener(listener);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.addView(spinner);
        root.addView(editText);
        root.addView(buttons);
        root.addView(textView);
        ScrollView scrollView = new ScrollView(this);
        scrollView.addView(layout);
        root.addView(scrollView);
        setContentView(root);
    }

    @Override
    protected void onDestroy() {
        dbManager.close();
        super.onDestroy();
    }

    /**
     * Shows every row of the table in a dialog. Each dialog's button sets the spinner back to its
     * prompt, so the same table can be picked again.
     */
    private void showTable(Spinner spinner, String table) {
        // The name comes from sqlite_master; a table name can't be a query parameter
        ArrayList<Cursor> result = dbManager.dbHelper.getData("SELECT * FROM \"" + table + "\"");
        Cursor rows = result.get(0);
        Cursor status = result.get(1);
        status.moveToFirst();
        String message = status.getString(0);
        status.close();
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(table);
        if (rows != null) {
            StringBuilder text = new StringBuilder(TextUtils.join(" | ", rows.getColumnNames()));
            do {
                text.append('\n').append(rowText(rows));
            } while (rows.moveToNext());
            rows.close();
            builder.setMessage(text).setPositiveButton(android.R.string.ok, new SpinnerResetListener(spinner));
        } else if ("Success".equals(message)) {
            builder.setMessage("No rows").setPositiveButton(android.R.string.ok, new SpinnerResetListener2(spinner));
        } else {
            builder.setMessage(message).setPositiveButton(android.R.string.ok, new SpinnerResetListener3(spinner));
        }
        builder.show();
    }

    /**
     * The run button runs the query and lists its rows under the form, the first line holding the
     * column names; the clear button empties the form. A failed query shows its error in a dialog.
     */
    public void onQueryClick(LinearLayout layout, Spinner spinner, TextView textView, EditText editText, Button confirmButton, Button cancelButton, View view) {
        layout.removeAllViews();
        textView.setText("");
        if (view == cancelButton) {
            editText.setText("");
            spinner.setSelection(0);
            return;
        }
        ArrayList<Cursor> result = dbManager.dbHelper.getData(editText.getText().toString());
        Cursor rows = result.get(0);
        Cursor status = result.get(1);
        status.moveToFirst();
        String message = status.getString(0);
        status.close();
        if (!"Success".equals(message)) {
            new AlertDialog.Builder(this).setTitle("Query failed").setMessage(message).setPositiveButton(android.R.string.ok, SQLiteDialogConfirmListener.INSTANCE).show();
            return;
        }
        if (rows == null) {
            textView.setText("Rows: 0");
            return;
        }
        textView.setText("Rows: " + rows.getCount());
        TextView header = new TextView(this);
        header.setText(TextUtils.join(" | ", rows.getColumnNames()));
        layout.addView(header);
        do {
            TextView row = new TextView(this);
            row.setText(rowText(rows));
            layout.addView(row);
        } while (rows.moveToNext());
        rows.close();
    }

}
