/*
 * Lists complaints in one adapter: reload puts every locally stored Complan first, then getData
 * appends server pages. Paging is driven by a scroll listener. getData removes it before each
 * request and re-attaches it only after a non-empty page arrives, so one page is requested at a
 * time and an empty page ends paging. page is shared state: reload resets it to 1 and the listener
 * advances it. The list reloads on every resume and on pull to refresh.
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
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;

import org.quavemex.android.R;
import org.quavemex.android.activity.ActivityComplaintAdd;
import org.quavemex.android.activity.ActivityComplaintDetail;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.adapter.AdapterQA;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

/**
 * Complaints kept on the device (pending) first, then the paged list from URL_GET_COMPLAINT.
 * A pending one opens in ActivityComplaintAdd so that it can be sent; the others open their detail.
 */
public class FragmentComplan extends Fragment {

    private ListView listView;
    private ArrayAdapter<Complan> adapter;
    private ServiceConnection serviceConnection;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * The next server page to fetch. It only moves forward until the next reload.
     */
    int page = 1;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_complan, container, false);

        view.findViewById(R.id.btn_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).btnMenu();
            }
        });
        view.findViewById(R.id.btn_add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(), ActivityComplaintAdd.class));
            }
        });

        listView = (ListView) view.findViewById(R.id.listview);
        // Rows go through AdapterQA.row, so complaints and questions share one row layout.
        adapter = new ArrayAdapter<Complan>(getActivity(), R.layout.row_item) {
            @Override
            public View getView(int position, View row, ViewGroup parent) {
                Complan c = getItem(position);
                return AdapterQA.row(row, parent, c.title, c.requestNo, c.statusTitle, c.createdAt);
            }
        };
        listView.setAdapter(adapter);
        serviceConnection = new ServiceConnection(getActivity());

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Complan complan = adapter.getItem(i);
                // Only statusAbbr "P" chooses the add screen. Any other status opens the detail
                // screen with the same "model" extra.
                Intent in = new Intent(getActivity(), "P".equals(complan.statusAbbr)
                        ? ActivityComplaintAdd.class : ActivityComplaintDetail.class);
                in.putExtra("model", complan);
                startActivity(in);
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.refresh);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                reload();
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume shows changes made on the add or detail screens, and page 1 is
        // fetched again every time.
        reload();
    }

    void reload() {
        page = 1;
        // Clearing first keeps server pages from piling up across reloads. Local rows are added
        // before the server pages, so they sit at the top.
        adapter.clear();
        adapter.addAll(Complan.listAll(Complan.class));
        getData();
    }

    void getData() {
        // no other page is asked for until this one arrives
        listView.setOnScrollListener(null);
        serviceConnection.get(true, Constants.URL_GET_COMPLAINT + "?page=" + page, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Response response = JsonParser.parseResponse(result);
                swipeRefreshLayout.setRefreshing(false);
                // After an error status the scroll listener stays detached, so no further page is
                // requested until the next reload.
                if (response.status != 1000) {
                    UtilApps.alerDialog(getActivity(), response.error);
                    return;
                }
                ArrayList<Complan> list = JsonParser.parseComplanit(result);
                if (list.isEmpty()) {
                    // an empty page ends the list: the scroll listener stays detached
                    return;
                }
                adapter.addAll(list);
                listView.setOnScrollListener(new AbsListView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(AbsListView absListView, int i) {
                    }

                    @Override
                    public void onScroll(AbsListView absListView, int first, int count, int total) {
                        // This holds when the last adapter row is on screen. For example, first 15
                        // plus 5 visible rows with 20 in total advances page. getData then
                        // detaches the listener, so repeated scroll events do not request the same
                        // page twice.
                        if (first + count == total) {
                            page++;
                            getData();
                        }
                    }
                });
            }

            @Override
            public void fail(String result) {
                swipeRefreshLayout.setRefreshing(false);
                // A failure whose text contains "token" is treated as an ended session and logs
                // the user out. Any other failure is shown, and paging stays stopped.
                if (result.contains("token")) {
                    UtilApps.logout(getActivity());
                } else {
                    UtilApps.alerDialog(getActivity(), result);
                }
            }
        });
    }
}
