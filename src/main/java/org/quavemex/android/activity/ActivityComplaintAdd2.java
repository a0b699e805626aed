/*
 * Collects a location from MapsActivity, photos from the image picker and a network snapshot. It
 * then sends them with the "name" and "detail" extras as one multipart request through
 * ServiceConnection. The "model" extra picks the mode: none means a new complaint, a non-pending
 * one is an edit sent as PUT to its own URL, and a pending one is re-sent as new. photos and
 * photoPaths grow together in addPhoto, so the bitmaps sent and the paths saved for a retry stay
 * in step. Every exit to the list goes through backToList.
 */
package org.quavemex.android.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nguyenhoanglam.imagepicker.model.Image;
import com.squareup.picasso.Picasso;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.quavemex.android.MapsActivity;
import org.quavemex.android.R;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

/**
 * Second step of creating or editing a complaint: location, signal data and photos, then sending.
 * A new complaint that can't be sent is kept on the device as pending (statusAbbr "P"), with the
 * paths of its photos in DATA; a failed edit shows the failure and keeps the screen.
 */
public class ActivityComplaintAdd2 extends AppCompatActivity {

    Context context;
    Complan complan;
    ServiceConnection serviceConnection;
    /**
     * These stay 0.0 until a location comes from the model or the map picker, so a complaint with
     * no picked location is sent as 0.0, 0.0.
     */
    double lat, lng;
    /**
     * Sent as file0, file1, ... in list order. It holds only photos picked or restored on this
     * screen, never the media an edited complaint already has on the server.
     */
    ArrayList<Bitmap> photos = new ArrayList<>();
    ArrayList<String> photoPaths = new ArrayList<>();
    /**
     * Request codes that onActivityResult uses to tell the map result from the picker result.
     */
    int PICK_LOCATION = 1, PICK_IMAGE = 2;
    private TextView tvLocation;
    private LinearLayout layoutImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_add2);
        context = this;
        serviceConnection = new ServiceConnection(this);
        // null for a new complaint
        complan = (Complan) getIntent().getSerializableExtra("model");

        tvLocation = (TextView) findViewById(R.id.tv_location);
        layoutImage = (LinearLayout) findViewById(R.id.layout_image);
        // A longitude of exactly 0.0 is taken to mean no stored location, so the label is left
        // untouched.
        if (complan != null && complan.lng != 0.0) {
            showLocation(complan.lat, complan.lng);
        }
        // An edit shows the server's media for viewing only. A pending complaint instead rebuilds
        // its photo list from the newline-joined paths in DATA, so those files are decoded and
        // sent again.
        if (complan != null && !"P".equals(complan.statusAbbr)) {
            ((TextView) findViewById(R.id.tv_title)).setText(R.string.EditComplaint);
            showMedia(complan.file);
        } else if (complan != null && !TextUtils.isEmpty(complan.DATA)) {
            for (String path : complan.DATA.split("\n")) {
                addPhoto(path);
            }
        }
        // Read once here. The same map is shown and copied into every send, so a network change
        // after this point is not picked up.
        final Map<String, Object> signal = signal();
        ((TextView) findViewById(R.id.tv_signal)).setText("Operator : " + signal.get("operator") + "\nMNC : "
                + signal.get("mnc") + "\nMCC : " + signal.get("mcc") + "\nStrength : " + signal.get("strength"));

        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvLocation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(context, MapsActivity.class), PICK_LOCATION);
            }
        });
        findViewById(R.id.btn_photo).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UtilApps.pickImage(ActivityComplaintAdd2.this, PICK_IMAGE);
            }
        });
        findViewById(R.id.btnSend).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                send(signal);
            }
        });
    }

    void showLocation(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
        tvLocation.setText(lat + ", " + lng);
    }

    /**
     * Operator, MCC, MNC and signal level of the phone's network.
     */
    Map<String, Object> signal() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        String operator = manager.getNetworkOperator() == null ? "" : manager.getNetworkOperator();
        SignalStrength strength = manager.getSignalStrength();
        Map<String, Object> maps = new HashMap<>();
        maps.put("operator", manager.getNetworkOperatorName());
        // getNetworkOperator is the MCC followed by the MNC: "310260" gives mcc "310" and mnc
        // "260". A shorter string leaves the fields empty.
        maps.put("mcc", operator.length() >= 3 ? operator.substring(0, 3) : "");
        maps.put("mnc", operator.length() > 3 ? operator.substring(3) : "");
        // getLevel gives a coarse bar level rather than dBm. A null strength is sent as an empty
        // string.
        maps.put("strength", strength == null ? "" : String.valueOf(strength.getLevel()));
        return maps;
    }

    void send(Map<String, Object> signal) {
        final String name = getIntent().getStringExtra("name");
        final String detail = getIntent().getStringExtra("detail");
        final boolean pending = complan != null && "P".equals(complan.statusAbbr);
        // Copying keeps the shared signal map free of the fields added below, so a second press
        // starts from the same signal data.
        Map<String, Object> maps = new HashMap<>(signal);
        String url = Constants.URL_POST_COMPLAINT;
        // The request itself is always a post, so an edit asks for PUT through the _method field
        // on its own resource URL. New and pending complaints go to the create URL.
        if (complan != null && !pending) {
            url = Constants.URL_GET_COMPLAINT + "/" + complan.idComplan;
            maps.put("_method", "PUT");
        }
        maps.put("title", name);
        maps.put("detail", detail);
        maps.put("lat", lat);
        maps.put("lng", lng);
        // Keys follow photo order: three photos give file0, file1 and file2.
        for (int i = 0; i < photos.size(); i++) {
            maps.put("file" + i, photos.get(i));
        }
        serviceConnection.post(true, url, maps, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                Response response = JsonParser.parseResponse(result);
                // Only status 1000 in the reply body counts as success. Any other status shows its
                // error and keeps the screen, without saving a pending copy.
                if (response.status == 1000) {
                    Toast.makeText(context, response.message, Toast.LENGTH_LONG).show();
                    if (pending) {
                        // The sent complaint is no longer pending, so its local row, matched by
                        // createdAt, is removed and is not listed twice.
                        Complan.deleteAll(Complan.class, "created_at = ?", complan.createdAt);
                    }
                    backToList();
                } else {
                    UtilApps.alerDialog(context, response.error);
                }
            }

            @Override
            public void fail(String result) {
                // A failed edit is not stored locally. The message is shown and the user can retry
                // from this screen.
                if (complan != null && !pending) {
                    UtilApps.alerDialog(context, result);
                    return;
                }
                // A failed retry replaces the old pending row with a fresh one instead of adding a
                // second copy.
                if (pending) {
                    Complan.deleteAll(Complan.class, "created_at = ?", complan.createdAt);
                }
                Complan c = new Complan();
                c.title = name;
                c.detail = detail;
                c.lat = lat;
                c.lng = lng;
                c.statusAbbr = "P";
                // Only paths are stored, not bitmaps. onCreate decodes them again when the pending
                // complaint is reopened.
                c.DATA = TextUtils.join("\n", photoPaths);
                c.statusTitle = getString(R.string.Pending);
                // createdAt is the key that a later successful send or a failed retry uses to
                // delete this row.
                c.createdAt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                c.save();
                Toast.makeText(context, R.string.Pending, Toast.LENGTH_LONG).show();
                backToList();
            }
        });
    }

    void backToList() {
        Intent in = new Intent(context, MainActivity.class);
        // CLEAR_TOP drops the screens stacked above MainActivity in the task, and page 1 is handed
        // on to FragmentHome.
        in.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        in.putExtra("page", 1);
        startActivity(in);
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or a result without data, changes nothing.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == PICK_LOCATION) {
            // The map screen returns the longitude under "lon", not "lng".
            showLocation(data.getDoubleExtra("lat", 0), data.getDoubleExtra("lon", 0));
        } else if (requestCode == PICK_IMAGE) {
            ArrayList<Image> images = data.getParcelableArrayListExtra("selectedImages");
            for (Image image : images) {
                addPhoto(image.getPath());
            }
        }
    }

    /**
     * Adds a picked photo to the strip and to what is sent.
     */
    void addPhoto(String path) {
        // This downsampled bitmap is both the thumbnail and the JPEG that send uploads.
        Bitmap bitmap = serviceConnection.resizeImageForImageView(path);
        photos.add(bitmap);
        photoPaths.add(path);
        thumbnail().setImageBitmap(bitmap);
    }

    /**
     * Shows the media that an edited complaint already has, as the detail screen loads them.
     */
    void showMedia(ArrayList<org.quavemex.android.model.Image> media) {
        for (org.quavemex.android.model.Image image : media) {
            ImageView imageView = thumbnail();
            // Any type other than "video" is loaded as an image URL.
            if (image.type.equals("video")) {
                UtilApps.showVideoFrame(imageView, image.url);
            } else {
                Picasso.with(context).load(image.url).into(imageView);
            }
        }
    }

    ImageView thumbnail() {
        ImageView imageView = new ImageView(context);
        // Layout params are in pixels, so each thumbnail is 200 by 200 pixels whatever the screen
        // density.
        imageView.setLayoutParams(new LinearLayout.LayoutParams(200, 200));
        layoutImage.addView(imageView);
        return imageView;
    }
}
