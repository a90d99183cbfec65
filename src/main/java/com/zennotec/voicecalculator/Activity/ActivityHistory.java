/*
 * Shows the history rows that DBHelper returns for the calculator name carried by the starting
 * intent, one line per row. The list is read once, when the screen is created.
 */
package com.zennotec.voicecalculator.Activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.zennotec.voicecalculator.R;

/**
 * Lists the history entries of the calculator named by the "calcName" extra.
 */
public class ActivityHistory extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);
        ListView historyList = (ListView) findViewById(R.id.history_list);
        // An unknown name yields an empty list, so the screen then shows no rows.
        historyList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1,
                new DBHelper(this).getEntries(getIntent().getStringExtra("calcName"))));
    }
}
