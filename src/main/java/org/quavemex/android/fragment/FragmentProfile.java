/*
 * Displays the stored user profile with per-status counts, and links to editing the profile and
 * changing the password. onCreateView only inflates the layout and wires the menu button. bind
 * fills every field from UtilApps.getProfile and is called from onResume. The screen is therefore
 * filled after the view exists and refilled each time the fragment comes back, such as after the
 * edit or password screens close.
 */
package org.quavemex.android.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.List;

import org.quavemex.android.R;
import org.quavemex.android.activity.ActivityChangePassword;
import org.quavemex.android.activity.ActivityProfileEdit;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.Profile;
import org.quavemex.android.utils.UtilApps;

public class FragmentProfile extends Fragment
{

    /**
     * Kept from onCreateView so onResume can pass it to bind; onResume runs after onCreateView, so
     * the view is set by then.
     */
    private View view;
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_profile,container,false);

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity)getActivity()).btnMenu();
            }
        });

        return view;
    }

    /**
     * Reads the profile anew on every call and overwrites each text, so no value from a previous
     * bind lingers.
     */
    void bind(View view)
    {

        TextView tv_new = (TextView) view.findViewById(R.id.tv_new);
        TextView tv_open = (TextView) view.findViewById(R.id.tv_open);
        TextView tv_close = (TextView) view.findViewById(R.id.tv_close);
        TextView tv_revoke = (TextView) view.findViewById(R.id.tv_revoke);
        TextView tv_pending = (TextView) view.findViewById(R.id.tv_pending);
        TextView tv_exc = (TextView) view.findViewById(R.id.tv_exc);
        TextView tv_fullname = (TextView) view.findViewById(R.id.tv_fullname);
        TextView tv_idcard = (TextView) view.findViewById(R.id.tv_idcard);
        TextView tv_birth = (TextView) view.findViewById(R.id.tv_birth);
        TextView tv_address = (TextView) view.findViewById(R.id.tv_address);
        TextView tv_gender = (TextView) view.findViewById(R.id.tv_gender);
        TextView tv_email = (TextView) view.findViewById(R.id.tv_email);
        TextView tv_tel = (TextView) view.findViewById(R.id.tv_tel);
        TextView tv_username = (TextView) view.findViewById(R.id.tv_username);
        ImageView btn_edit = (ImageView) view.findViewById(R.id.btn_edit);
        ImageView image_profile = (ImageView) view.findViewById(R.id.profile_image);
        TextView btn_change_password = (TextView) view.findViewById(R.id.btn_change_password);

        Profile profile = UtilApps.getProfile(getActivity());

        // Concatenating with "" turns each count into text. A plain int passed straight to setText
        // would be read as a string resource id instead.
        tv_new.setText("" + profile.status_new);
        tv_open.setText("" + profile.status_open);
        tv_close.setText("" + profile.status_close);
        tv_revoke.setText("" + profile.status_revoke);
        tv_exc.setText("" + profile.status_exclamation);

        tv_fullname.setText(profile.firstName + " " + profile.lastName);
        tv_idcard.setText(profile.idc);
        tv_birth.setText(profile.birthDate);
        tv_address.setText(profile.address);
        // Only "m" gives Male; any other value, including an empty one, shows Female, and a null
        // gender throws here.
        if (profile.gender.equals("m"))
            tv_gender.setText(getString(R.string.Male));
        else
            tv_gender.setText(getString(R.string.Female));
        tv_email.setText(profile.email);
        tv_tel.setText(profile.tel);
        tv_username.setText(profile.username);
        Picasso.with(getActivity()).load(profile.imageProfile).into(image_profile);
        // The pending count does not come from the profile; it is the number of Complan records
        // returned by Complan.listAll.
        List<Complan> list = Complan.listAll(Complan.class);
        tv_pending.setText("" + list.size());


        // Listeners are set again on every bind. Each call replaces the previous listener, so a
        // click still fires only once.
        btn_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getActivity(), ActivityProfileEdit.class);
                startActivity(in);
            }
        });

        btn_change_password.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getActivity(), ActivityChangePassword.class);
                startActivity(in);
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        bind(view);
    }
}
