/*
 * Shows one FAQ entry passed as the model extra, with its title as plain text and its detail
 * rendered from HTML; the back button finishes the screen.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.quavemex.android.R;
import org.quavemex.android.model.FAQ;

public class ActivityFAQDetail extends AppCompatActivity  {

    FAQ faq;
    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_faq_detail);

        // The FAQ extra is required, because its title and detail are read straight away.
        faq = (FAQ) getIntent().getSerializableExtra("model");
        context = this;

        TextView tv_name = (TextView) findViewById(R.id.tv_name);

        TextView tv_detail = (TextView) findViewById(R.id.tv_detail);

        tv_name.setText(faq.title);

        // Html.fromHtml turns the detail's markup into styled text, so tags show as formatting
        // rather than as raw text.
        tv_detail.setText(Html.fromHtml(faq.detail));

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }
}
