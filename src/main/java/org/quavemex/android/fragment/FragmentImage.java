/*
 * Shows one image, given as a string under the "model" argument, in a zoomable PhotoView loaded by
 * Picasso.
 */
package org.quavemex.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.squareup.picasso.Picasso;

import org.quavemex.android.R;

import uk.co.senab.photoview.PhotoView;

public class FragmentImage extends Fragment {

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_photo, container, false);
        String pic = getArguments().getString("model");

        PhotoView photoView = (PhotoView) view.findViewById(R.id.image);
        ProgressBar bar = (ProgressBar) view.findViewById(R.id.progressBar4);

        // An empty string skips loading and leaves the PhotoView blank. The argument must be
        // present, since pic is dereferenced here.
        if (!pic.isEmpty()) {

            Picasso.with(getActivity()).load(pic).into(photoView);
        }
        return view;
    }

}
