/*
 * Signs a user in and opens the sign-up, forgot-password and older-account screens. A login click
 * posts the username and password through postLogin. On status 1000 the token is read from
 * result.token in the raw JSON and saved, then getProfile fetches the profile, stores that JSON
 * and opens MainActivity, closing this screen. These steps run in a fixed order: save the token,
 * fetch the profile, store it, open the main screen.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavemex.android.R;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class ActivityLogin extends AppCompatActivity {

    Context context;
    /**
     * Shared by the login click and getProfile, so the profile request goes through the same
     * connection that made the login request.
     */
    private ServiceConnection serviceConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        context=this;
        serviceConnection=new ServiceConnection(this);

        final EditText edtLogin=(EditText)findViewById(R.id.edt_login);
        final EditText edtPass=(EditText)findViewById(R.id.edt_pass);

        TextView btnLogin=(TextView)findViewById(R.id.btnLogin);
        TextView btnSignup=(TextView)findViewById(R.id.btnSignup);
        TextView btnForgot=(TextView)findViewById(R.id.btn_forgot);
        TextView btnOlder=(TextView)findViewById(R.id.btn_older);

        btnSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(context,ActivityRegister.class);
                startActivity(in);

            }
        });
        btnForgot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(context,ActivityForgotPassword.class);
                startActivity(in);
            }
        });

        btnOlder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(context,ActivityRegisterOlder.class);
                startActivity(in);
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both fields are sent even when empty; the server's reply decides whether the
                // attempt fails.
                Map<String,Object> maps=new HashMap<>();
                maps.put("username",edtLogin.getText().toString());
                maps.put("password",edtPass.getText().toString());

                serviceConnection.postLogin(true, Constants.URL_LOGIN, maps, new ServiceConnection.CallBackListener() {
                    @Override
                    public void callback(String result) {
                        Response response= JsonParser.parseResponse(result);
                        if(response.status==1000){
                            try {
                                JSONObject jsonObject=new JSONObject(result);
                                // The token is taken from the raw text rather than from the parsed
                                // Response. A status 1000 reply without result.token throws
                                // JSONException, which is only logged, so no profile fetch follows
                                // and the user stays here.
                                String token=jsonObject.getJSONObject("result").getString("token");
                                UtilApps.saveToken(context,token);
                                getProfile();
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }else {
                            UtilApps.alerDialog(context,response.error);
                        }

                    }

                    @Override
                    public void fail(String result) {

                    }
                });
            }
        });


    }
    /**
     * Fetches the profile after sign-in and saves the whole reply text where UtilApps.getProfile
     * reads it back, as the edit screen does. Only status 1000 moves on to MainActivity; any other
     * status ends with no message and leaves the login screen open.
     */
    void getProfile(){
        serviceConnection.get(true, Constants.URL_GET_PROFILE, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Response response= JsonParser.parseResponse(result);
                if(response.status==1000){
                    UtilApps.saveJsonProfile(context,result);
                    Intent in=new Intent(context,MainActivity.class);
                    startActivity(in);
                    // Removes the login screen from the back stack, so pressing back from
                    // MainActivity does not return here.
                    ActivityLogin.this.finish();
                }
            }

            @Override
            public void fail(String result) {

            }
        });
    }
}
