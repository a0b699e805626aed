/*
 * Edits the signed-in user's profile. onCreate fills the form from the profile cached by UtilApps,
 * then wires a date picker, an image picker and the OK button. OK sends every field with _method
 * PUT to the profile URL; on status 1000, getProfile refetches the profile, saves it over the
 * cache and closes the screen. Picking an image uploads it at once through postImage and also
 * keeps it in bitmap, so the next OK sends it again with the other fields.
 */
package org.quavemex.android.activity;

import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.squareup.picasso.Picasso;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

import org.quavemex.android.R;
import org.quavemex.android.model.Profile;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class ActivityProfileEdit extends AppCompatActivity {

    Context context;
    private DatePickerDialog fromDatePickerDialog;
    /**
     * dateFormatter builds the text shown on screen and sendFormatter builds the value sent; each
     * picked date goes through both.
     */
    private SimpleDateFormat dateFormatter,sendFormatter;
    private ServiceConnection serviceConnection;
    /**
     * Set only after a picked image is resized; it stays null otherwise, and then OK sends no
     * imageProfile entry.
     */
    Bitmap bitmap=null;
    private CircleImageView imageProfile;
    /**
     * Request code that onActivityResult matches to tell the image picker's result from others.
     */
    int PICK_IMAGE=1234;
    /**
     * Birth date in the yyyy-MM-dd form sent to the server. It starts as the cached date and is
     * replaced when a date is picked in the dialog.
     */
    String date="";
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile_edit);
        context=this;
        dateFormatter = new SimpleDateFormat("dd/MMMM/yyyy");
        sendFormatter=new SimpleDateFormat("yyyy-MM-dd");
        serviceConnection=new ServiceConnection(this);
        Profile profile=UtilApps.getProfile(this);


        final EditText edtFirst=(EditText)findViewById(R.id.edtFirst);
        final EditText edtLastname=(EditText)findViewById(R.id.edtLastname);
        final EditText edtEmail=(EditText)findViewById(R.id.edtEmail);
        final EditText edtUsername=(EditText)findViewById(R.id.edtUsername);
        final EditText edtIDCard=(EditText)findViewById(R.id.edtIDCard);
        final TextView edtBirth=(TextView)findViewById(R.id.edtBirth);
        final EditText edtAddress=(EditText)findViewById(R.id.edtAddress);
        final RadioButton male=(RadioButton)findViewById(R.id.male);
        final RadioButton female=(RadioButton)findViewById(R.id.female);
        final EditText edtTel=(EditText)findViewById(R.id.edtTel);
        imageProfile=(CircleImageView)findViewById(R.id.image_profile);

        final TextView btnOK=(TextView)findViewById(R.id.btnOK);

        ImageView btnBack=(ImageView)findViewById(R.id.btn_back);
        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });


        edtFirst.setText(profile.firstName);
        edtLastname.setText(profile.lastName);
        edtIDCard.setText(profile.idc);
        edtBirth.setText(profile.birthDate);
        // Seeded from the cache, so pressing OK without opening the picker resends the stored
        // birth date unchanged.
        date=profile.birthDate;
        edtAddress.setText(profile.address);
        // Any gender value other than m checks the female button.
        if(profile.gender.equals("m")){
            male.setChecked(true);
        }else {
            female.setChecked(true);
        }

        // Picasso loads the picture in the background and sets it when it arrives, so onCreate
        // does not wait for it.
        Picasso.with(context).load(profile.imageProfile).into(imageProfile);
        edtEmail.setText(profile.email);
        edtUsername.setText(profile.username);
        edtTel.setText(profile.tel);

        imageProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilApps.pickImage(ActivityProfileEdit.this, PICK_IMAGE);
            }
        });

        edtBirth.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog opens on today's date, not on the stored birth date.
                Calendar newCalendar = Calendar.getInstance();
                fromDatePickerDialog = new DatePickerDialog(context, new DatePickerDialog.OnDateSetListener() {

                    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        Calendar newDate = Calendar.getInstance();
                        // monthOfYear is zero-based like Calendar's month. So day 5 of the third
                        // month gives a shown text with the month's full name and a sent value
                        // ending in -03-05.
                        newDate.set(year, monthOfYear, dayOfMonth);
                        edtBirth.setText(dateFormatter.format(newDate.getTime()));
                        date=sendFormatter.format(newDate.getTime());
                    }

                },newCalendar.get(Calendar.YEAR), newCalendar.get(Calendar.MONTH), newCalendar.get(Calendar.DAY_OF_MONTH));
                fromDatePickerDialog.show();
            }
        });

        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Map<String,Object> maps=new HashMap<>();
                // The request goes out through post; the _method field set to PUT marks it as an
                // update.
                maps.put("_method","PUT");
                maps.put("username",edtUsername.getText().toString());
                maps.put("firstName",edtFirst.getText().toString());
                maps.put("lastName",edtLastname.getText().toString());
                maps.put("email",edtEmail.getText().toString());
                maps.put("birthDate",date);
                maps.put("address",edtAddress.getText().toString());

                maps.put("idc",edtIDCard.getText().toString());
                if(male.isChecked()){
                    maps.put("gender", "m");
                }else {
                    maps.put("gender", "f");
                }

                maps.put("tel",edtTel.getText().toString());

                // The image goes into the same map as the text fields only when one was picked
                // during this visit.
                if(bitmap!=null){
                    maps.put("imageProfile", bitmap);
                }

                serviceConnection.post(true, Constants.URL_GET_PROFILE, maps, new ServiceConnection.CallBackListener() {
                    @Override
                    public void callback(String result) {
                        Response response= JsonParser.parseResponse(result);
                        if(response.status==1000){
                            Toast.makeText(context, response.message, Toast.LENGTH_SHORT).show();
                            // The cache is refreshed before the screen closes, so the next reader
                            // of UtilApps.getProfile sees the saved values.
                            getProfile();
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

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled results and results for other requests are ignored; only this request code
        // with RESULT_OK and non-null data goes on.
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null) {

            ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
            if(!images.isEmpty()){
                // Only the first selected image is used. It is resized first, and that same bitmap
                // is shown, stored for OK and uploaded.
                Bitmap bitmap = serviceConnection.resizeImageForImageView(images.get(0).getPath());
                imageProfile.setImageBitmap(bitmap);
                ActivityProfileEdit.this.bitmap=bitmap;

                postImage(bitmap);
            }
        }


    }


    /**
     * Only status 1000 closes the screen. Any other status shows the reply's message, not its
     * error, and leaves the form open for another try.
     */
    void getProfile(){
        serviceConnection.get(true, Constants.URL_GET_PROFILE, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Response response= JsonParser.parseResponse(result);
                if(response.status==1000){
                    UtilApps.saveJsonProfile(context,result);
                    finish();
                }else {
                    UtilApps.alerDialog(context,response.message);

                }
            }

            @Override
            public void fail(String result) {

            }
        });
    }

    /**
     * Uploads only the picture, apart from the form, to its own URL. A status 1000 reply is
     * silent, and any other status shows the message in a dialog.
     */
    void postImage(Bitmap b){
        Map<String,Object> maps=new HashMap<>();

        maps.put("imageProfile", b);
        serviceConnection.post(true, Constants.URL_POST_IMAGE_PROFILE, maps, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Response response= JsonParser.parseResponse(result);
                if(response.status!=1000){
                    UtilApps.alerDialog(context,response.message);
                }
            }

            @Override
            public void fail(String result) {

            }
        });
    }

}
