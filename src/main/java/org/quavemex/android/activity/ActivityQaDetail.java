/*
 * Shows one question passed in the "model" extra, then loads its answer from the server. The
 * question's statusID decides which of the edit and cancel buttons are made visible. Edit opens
 * ActivityQaAdd with the same QA, and cancel posts _method delete to the question's URL and closes
 * the screen on status 1000. The answer request runs once in onCreate; when the reply holds an
 * answer, it is stored on qa, so an edit started after the reply arrives passes the answer along.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavemex.android.R;
import org.quavemex.android.model.Answer;
import org.quavemex.android.model.QA;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;

public class ActivityQaDetail extends AppCompatActivity {

    QA qa;
    Context context;
    private ServiceConnection serviceConnection;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qa_detail);
        // This screen needs the extra; the title, detail, statusID and qID are all read from it.
        qa=(QA) getIntent().getSerializableExtra("model");
        context=this;
        serviceConnection=new ServiceConnection(this);

        ImageView btnBack=(ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView tv_name=(TextView)findViewById(R.id.tv_name);
        TextView tv_detail=(TextView)findViewById(R.id.tv_detail);
        final TextView tv_answer=(TextView)findViewById(R.id.tv_answer);

        tv_name.setText(" : "+qa.title);
        tv_detail.setText(qa.detail);

        TextView btnEdit=(TextView)findViewById(R.id.btnEdit);
        TextView btnCancel=(TextView)findViewById(R.id.btnCancel);

        // These branches only make buttons visible. Status 1 shows both, 3 shows only cancel, 5
        // shows only edit, and any other value leaves them as the layout sets them.
        if(qa.statusID==1){
            btnEdit.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);

        }else if(qa.statusID==3){
            btnCancel.setVisibility(View.VISIBLE);


        }else if(qa.statusID==5){
            btnEdit.setVisibility(View.VISIBLE);


        }

        // The reply must contain a result object for anything to happen; a reply without it is
        // only logged.
        serviceConnection.get(true, Constants.URL_QA + "/" + qa.qID, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                try {
                    JSONObject jsonObject=new JSONObject(result).getJSONObject("result");


                    try {
                        // A missing answer, or any of its three missing fields, throws into the
                        // empty catch. So a question without an answer keeps tv_answer and
                        // qa.answer unchanged.
                        JSONObject jsonAns=jsonObject.getJSONObject("answer");
                        Answer answer=new Answer();
                        answer.ansID=jsonAns.getString("ansID");
                        answer.answer=jsonAns.getString("answer");
                        answer.qID=jsonAns.getString("qID");

                        // Stored on qa so that the edit screen receives the answer together
                        // with the question.
                        qa.answer=answer;
                        tv_answer.setText(answer.answer);


                    } catch (Exception e) {

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String result) {

            }
        });

        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in=new Intent(context,ActivityQaAdd.class);
                // qa carries the loaded answer only if the request above has already returned when
                // this is clicked.
                in.putExtra("model",qa);
                startActivity(in);
            }
        });

        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Map<String,Object> maps=new HashMap<>();
                // Sent through post with _method set to delete to mark a removal. Only status 1000
                // closes the screen, and other replies show nothing.
                maps.put("_method","delete");
                serviceConnection.post(true, Constants.URL_QA+"/"+qa.qID, maps, new ServiceConnection.CallBackListener() {
                    @Override
                    public void callback(String result) {
                        Response response= JsonParser.parseResponse(result);
                        if(response.status==1000){
                            ActivityQaDetail.this.finish();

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
