/*
 * First step of creating or editing a complaint: collects a title and a detail, prefilled from a
 * Complan passed as model when editing, and forwards them together with that model to
 * ActivityComplaintAdd2.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.quavemex.android.R;
import org.quavemex.android.model.Complan;

public class ActivityComplaintAdd extends AppCompatActivity {

    Context context;

    Complan complan;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_add);

        context = this;

        final EditText edt_name = (EditText) findViewById(R.id.edt_name);

        final EditText edt_detail = (EditText) findViewById(R.id.edt_detail);

        final TextView tvTitle = (TextView) findViewById(R.id.tv_title);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a model extra, complan is null and the first field access throws. The catch then
        // leaves both fields empty and the default title in place, and complan stays null for the
        // next step.
        try {
            complan = (Complan) getIntent().getSerializableExtra("model");

            edt_name.setText(complan.title);
            edt_detail.setText(complan.detail);

            // The edit title is used for every status other than P.
            if(!complan.statusAbbr.equals("P")) {
                tvTitle.setText(R.string.EditComplaint);
            }


        } catch (Exception ex) {

        }

        TextView btnNext = (TextView) findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields must be non-empty before the next screen opens; otherwise the click
                // does nothing.
                if (edt_name.getText().toString().isEmpty() || edt_detail.getText().toString().isEmpty()) {

                } else {
                    Intent in = new Intent(context, ActivityComplaintAdd2.class);
                    in.putExtra("name", edt_name.getText().toString());
                    in.putExtra("detail", edt_detail.getText().toString());
                    // complan is null when creating, so the next step gets a null model extra.
                    in.putExtra("model", complan);
                    startActivity(in);
                }

            }
        });
    }
}
