/*
 * Hosts a four-tab screen whose tab buttons swap child fragments into the frame container.
 * onCreateView reads the starting tab from the "page" argument, marks its button selected and
 * commits the first child fragment. It then wires each button to the same two steps: deselectTabs
 * clears every button in the button row, and replaceFragment swaps the matching child into the
 * frame. The four child fragment instances are created once per view and reused on every click, so
 * returning to a tab re-adds the same object rather than a new one.
 */
package org.quavemex.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.quavemex.android.R;

public class FragmentHome extends Fragment {

    /**
     * Parent of the tab buttons. deselectTabs walks all of its children, so any view placed in
     * this row loses its selected state on every tab click.
     */
    private LinearLayout layoutButton;

    /**
     * Tab index taken from the arguments: 0 maps, 1 Complan, 2 QA, 3 FAQ. Any other value falls
     * back to the map tab.
     */
    int page = 0;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);

        final TextView btnMap = (TextView) view.findViewById(R.id.btn_map);
        final TextView btnComplan = (TextView) view.findViewById(R.id.btn_complan);
        final TextView btnQA = (TextView) view.findViewById(R.id.btn_qa);
        final TextView btnFAQ = (TextView) view.findViewById(R.id.btn_faq);

        layoutButton = (LinearLayout) view.findViewById(R.id.layout_button);

        // Without arguments getArguments() returns null and the call throws, which lands on tab 0.
        // A bundle lacking the "page" key also yields 0, the default of getInt.
        try {
            page = getArguments().getInt("page");
        }catch (Exception e){
            page = 0;
        }

        final Fragment fragmentComplan = new FragmentComplan();
        final Fragment fragmentQA = new FragmentQA();
        final Fragment fragmentFAQ = new FragmentFAQ();
        final Fragment fragmentMaps = new FragmentMaps();
        // The child fragment manager keeps the tabs inside this fragment's own frame, managed
        // along with it. For example, page 2 selects the QA button and puts FragmentQA in the
        // frame.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (page == 0) {
            btnMap.setSelected(true);
            transaction.replace(R.id.frame, fragmentMaps);
        } else if (page == 1) {
            btnComplan.setSelected(true);
            transaction.replace(R.id.frame, fragmentComplan);
        } else if (page == 2) {
            btnQA.setSelected(true);
            transaction.replace(R.id.frame, fragmentQA);
        } else if (page == 3) {
            btnFAQ.setSelected(true);
            transaction.replace(R.id.frame, fragmentFAQ);
        } else {
            btnMap.setSelected(true);
            transaction.replace(R.id.frame, fragmentMaps);
        }
        transaction.commit();

        btnComplan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clear first, then select the clicked view, so exactly one button in the row
                // stays highlighted.
                deselectTabs();
                view.setSelected(true);
                replaceFragment(fragmentComplan);
            }
        });

        btnQA.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deselectTabs();
                view.setSelected(true);
                replaceFragment(fragmentQA);
            }
        });

        btnFAQ.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deselectTabs();
                view.setSelected(true);
                replaceFragment(fragmentFAQ);
            }
        });

        btnMap.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                deselectTabs();
                view.setSelected(true);
                replaceFragment(fragmentMaps);
            }
        });

        return view;
    }

    /**
     * Each call starts and commits its own transaction, replacing whatever is in the frame.
     * Nothing is added to the back stack, so Back does not step through earlier tabs.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.frame, fragment);
        transaction.commit();
    }

    /**
     * Relies on layoutButton, which is set in onCreateView; calling this before the view exists
     * fails on null.
     */
    void deselectTabs() {
        for (int i = 0; i < layoutButton.getChildCount(); i++) {
            layoutButton.getChildAt(i).setSelected(false);
        }
    }
}
