/*
 * Lets the user change their password by posting the old, new and confirmation values to the
 * change-password endpoint. A status of 1000 shows the server message and closes the screen. Any
 * other status shows the server error in a dialog.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

import org.quavemex.android.R;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class ActivityChangePassword extends AppCompatActivity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_change_password);

        context = this;
        final ServiceConnection serviceConnection = new ServiceConnection(this);

        final EditText edt_pass_old = (EditText) findViewById(R.id.edt_pass_old);

        final EditText edt_pass_new = (EditText) findViewById(R.id.edt_pass_new);

        final EditText edt_pass_con = (EditText) findViewById(R.id.edt_pass_con);


        TextView btnLogin = (TextView) findViewById(R.id.btnLogin);
        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The request body is built fresh on each click, so any edits made between clicks
                // are picked up.
                Map<String, Object> maps = new HashMap<>();
                maps.put("old_password", edt_pass_old.getText().toString());

                // The new password and its confirmation must match exactly, including case;
                // otherwise the click returns before any request is made.
                if (edt_pass_new.getText().toString().equals(edt_pass_con.getText().toString())) {
                    maps.put("new_password", edt_pass_new.getText().toString());
                    maps.put("confirm_password", edt_pass_con.getText().toString());
                } else {
                    return;
                }

                serviceConnection.post(true, Constants.URL_CHANGE_PASSWORD, maps, new ServiceConnection.CallBackListener() {
                    @Override
                    public void callback(String result) {
                        Response r = JsonParser.parseResponse(result);

                        // A status of exactly 1000 shows r.message and finishes; every other
                        // status leaves the screen open and shows r.error in a dialog.
                        if (r.status == 1000) {
                            Toast.makeText(context, r.message, Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            UtilApps.alerDialog(context, r.error);
                        }
                    }

                    @Override
                    public void fail(String result) {

                    }
                });

            }
        });
    }
}
