/*
 * Registers an account through URL_REGISTER_OLDER. It checks that the two password entries match,
 * then posts the username, email and password through postLogin to the URL held in url. Status
 * 1000 shows the message and closes the screen; any other status shows the error in a dialog. url
 * and passwordKey are fields, so the endpoint and the password's form key are read from one place
 * when the request is built.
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

public class ActivityRegisterOlder extends AppCompatActivity {

    Context context;
    private ServiceConnection serviceConnection;
    String url = Constants.URL_REGISTER_OLDER;
    /**
     * Form key under which the typed password is sent; the confirmation goes under
     * confirm_password.
     */
    String passwordKey = "new_password";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_older);

        context = this;
        serviceConnection = new ServiceConnection(this);


        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        final EditText edtEmail = (EditText) findViewById(R.id.edtEmail);
        final EditText edtUsername = (EditText) findViewById(R.id.edtUsername);

        final EditText edtPass = (EditText) findViewById(R.id.edtPass);
        final EditText edtPassConfirm = (EditText) findViewById(R.id.edtPassConfirm);

        final TextView btnOK = (TextView) findViewById(R.id.btnOK);


        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Compared as plain strings, so two empty entries count as matching and go on to
                // the request.
                if (!edtPass.getText().toString().equals(edtPassConfirm.getText().toString())) {
                    Toast.makeText(context, "Password invalid", Toast.LENGTH_SHORT).show();

                } else {
                    Map<String, Object> maps = new HashMap<>();
                    maps.put("username", edtUsername.getText().toString());
                    maps.put("email", edtEmail.getText().toString());
                    maps.put(passwordKey, edtPass.getText().toString());
                    // Filled from edtPass, which in this branch equals edtPassConfirm, so both
                    // keys carry the same text.
                    maps.put("confirm_password", edtPass.getText().toString());


                    // All fields are sent as typed, empty ones included, through postLogin as on
                    // the login screen.
                    serviceConnection.postLogin(true, url, maps, new ServiceConnection.CallBackListener() {
                        @Override
                        public void callback(String result) {
                            Response response = JsonParser.parseResponse(result);
                            // Only status 1000 leaves the screen; on any other status the form
                            // keeps its text for another try.
                            if (response.status == 1000) {

                                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                                finish();

                            } else {
                                UtilApps.alerDialog(context, response.error);
                            }

                        }

                        @Override
                        public void fail(String result) {

                        }
                    });
                }
            }
        });
    }
}
