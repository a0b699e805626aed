/*
 * Shows the string list passed as "model", one per row, with the platform's simple_list_item_1
 * layout, and finishes on the back button.
 */
package org.quavemex.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.quavemex.android.R;

/**
 * Lists the exclamation titles of a complaint, passed as the "model" ArrayList of String.
 */
public class ActivityComplaintDetailExc extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_detail_exc);

        ArrayList<String> list = getIntent().getStringArrayListExtra("model");
        ListView listView = (ListView) findViewById(R.id.listview);
        // ArrayAdapter puts each string into the row's single text view, in list order.
        listView.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, list));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
