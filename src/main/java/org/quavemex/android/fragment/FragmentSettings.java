/*
 * Settings screen with logout, a notification switch, a language toggle, a terms link, and about
 * and help screens. The notification switch and the language toggle each send a put request
 * through ServiceConnection and keep the local value in step with the result. noti saves the flag
 * only after success, while the language toggle changes the local value first and lang reverts it
 * on failure. The terms button fetches a URL from the server and opens it in whatever app handles
 * a view intent.
 */
package org.quavemex.android.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavemex.android.R;
import org.quavemex.android.activity.ActivityAbout;
import org.quavemex.android.activity.ActivityIntroduce;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class FragmentSettings extends Fragment {

    /**
     * Created in onCreateView and shared by the terms request, noti and lang, so none of them may
     * run before the view is created.
     */
    ServiceConnection serviceConnection;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_settings, container, false);
        serviceConnection = new ServiceConnection(getActivity());
        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).btnMenu();
            }
        });
        final TextView btn_about = (TextView) view.findViewById(R.id.btn_about);
        TextView btn_term = (TextView) view.findViewById(R.id.btn_term);
        LinearLayout btnHelp = (LinearLayout) view.findViewById(R.id.btn_help);
        Switch swit = (Switch) view.findViewById(R.id.swit);

        TextView btn_logout = (TextView) view.findViewById(R.id.btn_logout);
        btn_logout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                UtilApps.logout(getActivity());
            }
        });

        // Set before the listener is attached, so showing the stored value does not send a
        // request.
        swit.setChecked(UtilApps.getNoti(getActivity()));

        swit.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
               noti(b);
            }
        });

        btn_term.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                serviceConnection.get(true, Constants.URL_TERM, new ServiceConnection.CallBackListener() {
                    @Override
                    public void callback(String result) {
                        try {
                            // Expects a body shaped like {"result":{"term":url}}. A missing key or
                            // bad JSON is only printed, and nothing opens.
                            String url = new JSONObject(result).getJSONObject("result").getString("term");
                            Intent i = new Intent(Intent.ACTION_VIEW);
                            i.setData(Uri.parse(url));
                            startActivity(i);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }

                    // A failed terms request does nothing visible.
                    @Override
                    public void fail(String result) {

                    }
                });
            }
        });

        btn_about.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getActivity(), ActivityAbout.class);
                startActivity(in);
            }
        });

        btnHelp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent in = new Intent(getActivity(), ActivityIntroduce.class);
                startActivity(in);
            }
        });

        LinearLayout btnLang = (LinearLayout) view.findViewById(R.id.btn_lang);

        btnLang.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // An empty stored language switches to Thai and sends "th"; any other stored value
                // is cleared to empty and "en" is sent. The local change comes first, so lang can
                // undo it on failure.
                if (UtilApps.getLang(getActivity()).isEmpty()) {
                    UtilApps.language(getActivity(), "th");
                    lang("th");
                } else {
                    UtilApps.language(getActivity(), "");
                    lang("en");
                }
            }
        });

        return view;
    }

    /**
     * The local flag is saved only after the server accepts. On failure the switch goes back to
     * the stored setting, which sends that setting once more.
     */
    void noti(final boolean enabled)
    {
        Map<String,Object> maps = new HashMap<>();
        // The request is a post whose _method field asks the server to handle it as a put, a
        // common method-override convention.
        maps.put("_method","put");
        maps.put("notification",enabled);
        serviceConnection.post(true, Constants.URL_NOTIFICATION_SETTING, maps, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                // The flag is stored only here, after the server has accepted the change.
                UtilApps.setNoti(getActivity(),enabled);
            }

            @Override
            public void fail(String result) {
                ((Switch) getView().findViewById(R.id.swit)).setChecked(UtilApps.getNoti(getActivity()));
            }
        });
    }
    /**
     * On success, MainActivity is restarted with "page" 3 so the new language takes effect. On
     * failure the local language goes back and the failure is shown.
     */
    void lang(String language)
    {
        // The body carries "th" or "en", while the stored local value is "th" or empty.
        Map<String,Object> maps = new HashMap<>();
        maps.put("_method","put");
        maps.put("language",language);
        serviceConnection.post(true, Constants.URL_LANG_SETTING, maps, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Intent in = new Intent(getActivity(), MainActivity.class);
                // NEW_TASK with CLEAR_TASK replaces the whole back stack with this one
                // MainActivity, so no screen built with the old language remains. NO_ANIMATION
                // hides the switch.
                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                in.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                in.putExtra("page", 3);
                startActivity(in);
                // The host is finished after the new instance starts. getActivity() must still be
                // attached when the reply arrives.
                getActivity().finish();
            }

            @Override
            public void fail(String result) {
                // Undoes the toggle: after a failed "th" the stored value goes back to empty, and
                // after a failed "en" it goes back to "th".
                UtilApps.language(getActivity(), language.equals("th") ? "" : "th");
                UtilApps.alerDialog(getActivity(), result);
            }
        });
    }


}
