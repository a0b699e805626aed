/*
 * Fetches the FAQ list each time the view is created, shows the titles, and opens
 * ActivityFAQDetail with the tapped FAQ as "model". The menu button opens MainActivity's drawer.
 */
package org.quavemex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.quavemex.android.R;
import org.quavemex.android.activity.ActivityFAQDetail;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.model.FAQ;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;

/**
 * FAQ titles from URL_FAQ; a tap opens the entry in ActivityFAQDetail.
 */
public class FragmentFAQ extends Fragment {

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_faq, container, false);

        view.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).btnMenu();
            }
        });

        final ListView listView = (ListView) view.findViewById(R.id.listview);
        // With progress true a loading dialog shows while the request runs. Both success and
        // failure are delivered on the main thread.
        new ServiceConnection(getActivity()).get(true, Constants.URL_FAQ, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                final ArrayList<FAQ> list = JsonParser.parseFAQ(result);
                // titles is built in the same order as list, so a tapped row index i is also the
                // index of its FAQ object.
                ArrayList<String> titles = new ArrayList<>();
                for (FAQ faq : list) {
                    titles.add(faq.title);
                }
                // The adapter is set only when the reply arrives, so the list is empty until then.
                listView.setAdapter(new ArrayAdapter<>(listView.getContext(), android.R.layout.simple_list_item_1, titles));
                listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                        Intent in = new Intent(listView.getContext(), ActivityFAQDetail.class);
                        in.putExtra("model", list.get(i));
                        startActivity(in);
                    }
                });
            }

            // A failed request is ignored: the list stays empty and no message is shown.
            @Override
            public void fail(String result) {

            }
        });
        return view;
    }
}
