/*
 * Creates a new question or edits an existing one, depending on whether a QA arrived in the
 * "model" extra. Create posts the title and detail to the QA URL; edit posts to that URL plus /qID
 * with _method PUT. On status 1000 it shows the message, brings MainActivity forward with a page
 * extra of 2 and closes. On any other status the error appears in a dialog.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.content.Intent;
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
import org.quavemex.android.model.QA;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class ActivityQaAdd extends AppCompatActivity {
    Context context;
    ServiceConnection serviceConnection;
    /**
     * Null in create mode and the question being edited otherwise; the submit listener reads it to
     * pick the URL and the method.
     */
    QA qa;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa_add);
        context=this;
        serviceConnection=new ServiceConnection(this);

        EditText edt_name=(EditText)findViewById(R.id.edt_name);
        EditText edt_detail=(EditText)findViewById(R.id.edt_detail);

        ImageView btnBack=(ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Without a "model" extra, qa is null and reading its title throws. The catch leaves
        // the fields empty and qa null, which selects create mode below.
        try {
            qa=(QA) getIntent().getSerializableExtra("model");

            edt_name.setText(qa.title);
            edt_detail.setText(qa.detail);
        } catch (Exception e) {

        }

        TextView btnNext=(TextView)findViewById(R.id.btnNext);
        btnNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both title and detail must be non-empty; otherwise the click does nothing and
                // shows no message.
                if(!edt_name.getText().toString().isEmpty()&&!edt_detail.getText().toString().isEmpty()){

                    Map<String,Object> maps=new HashMap<>();
                    String url;
                    // For example, a question with qID 7 goes to URL_QA/7 with _method PUT, while
                    // a null qa goes to URL_QA itself.
                    if(qa!=null){
                        url=Constants.URL_QA+"/"+qa.qID;
                        maps.put("_method", "PUT");
                    }else {
                        url=Constants.URL_QA;
                    }

                    maps.put("title", edt_name.getText().toString());
                    maps.put("detail", edt_detail.getText().toString());

                    serviceConnection.post(true, url, maps, new ServiceConnection.CallBackListener() {
                        @Override
                        public void callback(String result) {
                            Response response= JsonParser.parseResponse(result);
                            if(response.status==1000){

                                Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
                                Intent in=new Intent(context, MainActivity.class);
                                // If MainActivity is already in the task, CLEAR_TOP closes the
                                // screens above it, including a detail screen that opened this one
                                // for editing.
                                in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                in.putExtra("page",2);
                                startActivity(in);
                                // Finishing here as well closes this screen even when no
                                // MainActivity sits below it.
                                ActivityQaAdd.this.finish();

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
