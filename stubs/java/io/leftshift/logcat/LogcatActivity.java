// Stand-in for io.leftshift.logcat.LogcatActivity of the logcat library (not served): lists this
// process's log lines, read once with `logcat -d --pid=<pid>`. Where no logcat command exists (a
// JVM host) the list stays empty.
package io.leftshift.logcat;

import android.os.Bundle;
import android.os.Process;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

public class LogcatActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final ListView listView = new ListView(this);
        setContentView(listView);
        new Thread(new Runnable() {
            @Override
            public void run() {
                final List<String> lines = readLog();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        listView.setAdapter(new ArrayAdapter<>(LogcatActivity.this, android.R.layout.simple_list_item_1, lines));
                    }
                });
            }
        }, "LogcatReader").start();
    }

    private static List<String> readLog() {
        List<String> lines = new ArrayList<>();
        try {
            java.lang.Process logcat = Runtime.getRuntime().exec(new String[] { "logcat", "-d", "--pid=" + Process.myPid() });
            BufferedReader reader = new BufferedReader(new InputStreamReader(logcat.getInputStream(), "UTF-8"));
            try {
                for (String line; (line = reader.readLine()) != null; ) {
                    lines.add(line);
                }
            } finally {
                reader.close();
            }
        } catch (Exception e) {
            // No logcat command here: nothing to show.
        }
        return lines;
    }
}
