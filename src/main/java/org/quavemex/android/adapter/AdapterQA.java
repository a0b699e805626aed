/*
 * Fills the row_item layout with four text fields. AdapterQA uses it for QA items, and
 * FragmentComplan's complaint adapter calls the static row helper with its own values.
 */
package org.quavemex.android.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import org.quavemex.android.R;
import org.quavemex.android.model.QA;

/**
 * Question rows: title, request number, status and date.
 */
public class AdapterQA extends ArrayAdapter<QA> {

    public AdapterQA(Context context) {
        super(context, R.layout.row_item);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        QA qa = getItem(position);
        return row(view, parent, qa.title, qa.requestNo, qa.statusTitle, qa.createdAt);
    }

    /**
     * Fills a row_item view, inflating one when there is none to reuse; complaints use it too.
     */
    public static View row(View view, ViewGroup parent, String title, String no, String status, String date) {
        // A recycled view is reused as it is. All four text views are set on every call, so no
        // text from an earlier item remains.
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_item, parent, false);
        }
        ((TextView) view.findViewById(R.id.tv_title)).setText(title);
        ((TextView) view.findViewById(R.id.tv_no)).setText(no);
        ((TextView) view.findViewById(R.id.tv_status)).setText(status);
        ((TextView) view.findViewById(R.id.tv_date)).setText(date);
        return view;
    }
}
