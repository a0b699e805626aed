/*
 * Lists questions and answers from the server in pages, appending each page to AdapterQA as the
 * user scrolls to the end. page holds the next page number; onResume and pull-to-refresh both
 * reset it to 1, clear the adapter and call getData. getData removes the scroll listener, fetches
 * one page, and reattaches the listener only when that page had items. Scrolling therefore cannot
 * start a second request while one is pending, and paging stops at the first empty page. Tapping
 * an item opens its detail screen, and the add button opens a form for a new question.
 */
package org.quavemex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.ArrayList;

import org.quavemex.android.R;
import org.quavemex.android.activity.ActivityQaAdd;
import org.quavemex.android.activity.ActivityQaDetail;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.adapter.AdapterQA;
import org.quavemex.android.model.QA;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class FragmentQA extends Fragment {

    private ListView listView;
    private AdapterQA adapterQA;
    private ServiceConnection serviceConnection;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Number of the page getData requests next. It starts at 1 and is increased only by the scroll
     * listener.
     */
    int page = 1;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_qa, container, false);

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).btnMenu();
            }
        });

        ImageView btn_add = (ImageView) view.findViewById(R.id.btn_add);
        listView = (ListView) view.findViewById(R.id.listview);
        adapterQA = new AdapterQA(getActivity());

        listView.setAdapter(adapterQA);
        serviceConnection = new ServiceConnection(getActivity());

        btn_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getActivity(), ActivityQaAdd.class);
                startActivity(in);
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Intent in = new Intent(getActivity(), ActivityQaDetail.class);
                // The adapter item itself is sent as the "model" extra, so the detail screen gets
                // the row's data without another request.
                in.putExtra("model", adapterQA.getItem(i));
                startActivity(in);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        // Clearing before the reset drops the shown rows, so the first page is not appended after
        // stale ones.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                adapterQA.clear();
                page = 1;
                getData();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on first display and again after returning from the add or detail screens, so a
        // newly added question shows up. The list restarts at page 1 each time.
        page = 1;
        adapterQA.clear();
        getData();
    }

    void getData() {
        // Detached until this page arrives, so neither more scrolling nor a cleared list asks for
        // another page meanwhile.
        listView.setOnScrollListener(null);
        // For example, with page 3 the request goes to URL_QA followed by ?page=3.
        serviceConnection.get(true, Constants.URL_QA+"?page="+page, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Response response = JsonParser.parseResponse(result);
                // The spinner stops on any server reply, before the status is checked.
                swipeRefreshLayout.setRefreshing(false);
                // Only status 1000 counts as success. Any other status shows response.error in a
                // dialog and leaves the scroll listener off.
                if (response.status == 1000) {

                    ArrayList<QA> list = JsonParser.parseQA(result);
                    if(!list.isEmpty()){
                        adapterQA.addAll(list);
                        // load the next page once the end of the list is reached
                        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                            @Override
                            public void onScrollStateChanged(AbsListView absListView, int i) {

                            }

                            @Override
                            public void onScroll(AbsListView absListView, int first, int count, int total) {
                                // Example: first 12, count 8 and total 20 give lastItem 20, the
                                // end of the list, so the next page is requested. The check is an
                                // equality, so it fires once the last row is on screen.
                                int lastItem = first + count;
                                if (lastItem == total) {
                                    page++;
                                    getData();
                                }
                            }
                        });
                    }
                    // An empty page means there is no more data: the listener that getData removed
                    // stays off, so no further page is requested.
                } else {
                    UtilApps.alerDialog(getActivity(), response.error);
                }
            }

            @Override
            public void fail(String result) {
                // Stopped here too, or a failed refresh would keep its spinner showing.
                swipeRefreshLayout.setRefreshing(false);
                // A token failure clears the token and restarts at login with a fresh task. Any
                // other failure is shown.
                if(result.contains("token")) {
                    UtilApps.logout(getActivity());
                } else {
                    UtilApps.alerDialog(getActivity(), result);
                }
            }
        });
    }


}
