/*
 * Builds a swipeable pager over the Gallery list from the intent, one FragmentImage per entry,
 * each given that entry's big-photo URL under "model". The "name" extra becomes the title, and the
 * back button finishes the screen.
 */
package org.quavemex.android.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;

import org.quavemex.android.R;
import org.quavemex.android.fragment.FragmentImage;
import org.quavemex.android.model.Gallery;

/**
 * Pages through the "model" ArrayList of Gallery, one FragmentImage each, under the "name" title.
 */
public class ActivityPhotoView extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_view);

        final ArrayList<Gallery> list = (ArrayList<Gallery>) getIntent().getSerializableExtra("model");
        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("name"));
        ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // The state pager adapter creates page fragments on demand and may destroy those away from
        // the current page. getItem must therefore build a new fragment on every call.
        pager.setAdapter(new FragmentStatePagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int i) {
                Fragment fragment = new FragmentImage();
                Bundle args = new Bundle();
                args.putString("model", list.get(i).gallery_photo_big);
                fragment.setArguments(args);
                return fragment;
            }

            @Override
            public int getCount() {
                // An empty list gives a pager with no pages.
                return list.size();
            }
        });

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}
