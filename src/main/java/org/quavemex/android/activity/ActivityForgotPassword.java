/*
 * Lets a user request a password reset by email. onCreate wires two buttons: the back image closes
 * the screen, and the submit button posts the entered email to the forgot-password URL through a
 * ServiceConnection built once per screen. The reply is parsed into a Response; status 1000 shows
 * its message and closes the screen, and any other status shows its error in a dialog.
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

public class ActivityForgotPassword extends AppCompatActivity {

    Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_forgot_password);
        context = this;
        // Created once and captured by the click listener, so every submit reuses the same
        // connection.
        final ServiceConnection serviceConnection =new ServiceConnection(this);

        final EditText edtEmail=(EditText)findViewById(R.id.edt_email);
        TextView btnLogin=(TextView)findViewById(R.id.btnLogin);

        ImageView btnBack=(ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty field sends nothing and gives no feedback; any non-empty text, even
                // only spaces, is sent as typed.
                if(!edtEmail.getText().toString().isEmpty()){
                    Map<String,Object> maps=new HashMap<>();
                    maps.put("email",edtEmail.getText().toString());

                    serviceConnection.post(true, Constants.URL_FORGOT_PASSWORD, maps, new ServiceConnection.CallBackListener() {
                        @Override
                        public void callback(String result) {
                            Response response= JsonParser.parseResponse(result);
                            // Only status 1000 leaves the screen; on any other status the user
                            // stays here to correct the email.
                            if(response.status==1000){

                                Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                                finish();

                            }else {
                                UtilApps.alerDialog(context,response.error);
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
