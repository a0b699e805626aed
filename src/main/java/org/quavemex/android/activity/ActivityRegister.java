package org.quavemex.android.activity;

import android.os.Bundle;
import android.widget.TextView;

import org.quavemex.android.R;
import org.quavemex.android.utils.Constants;

/**
 * Sign-up: the older-account form posted to URL_REGISTER with the key "password".
 */
public class ActivityRegister extends ActivityRegisterOlder {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        url = Constants.URL_REGISTER;
        passwordKey = "password";
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_title)).setText(R.string.Signup);
    }
}
