/*
 * Shows one complaint received as a Complan model extra. Title, detail and status appear at once;
 * signal data, map position, media tiles and exclamation titles appear once the full record is
 * fetched. The status abbreviation decides which actions appear, and the revoke and close actions
 * post a delete request and finish on status 1000. The fetch callback fills complan.lat,
 * complan.lng and complan.file before the map is requested, because onMapReady reads those
 * coordinates. Edit passes the same complan, with whatever the fetch has added, to
 * ActivityComplaintAdd.
 */
package org.quavemex.android.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.quavemex.android.R;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.Gallery;
import org.quavemex.android.model.Image;
import org.quavemex.android.model.Response;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class ActivityComplaintDetail extends AppCompatActivity implements OnMapReadyCallback {

    /**
     * Shared by the click handlers, the fetch callback and onMapReady; the fetch writes its
     * coordinates and appends to its file list.
     */
    Complan complan;
    Context context;
    private LinearLayout layoutImage;
    private GoogleMap mMap;
    private TextView tvOperater;
    private ServiceConnection serviceConnection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_complaint_detail);

        // The screen needs this extra, because every later access to complan assumes it is
        // present.
        complan = (Complan) getIntent().getSerializableExtra("model");
        context = this;

        serviceConnection = new ServiceConnection(this);

        final SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);

        layoutImage = (LinearLayout) findViewById(R.id.layout_image);

        final ImageView btn_ex = (ImageView) findViewById(R.id.btn_ex);

        TextView tv_name = (TextView) findViewById(R.id.tv_name);

        TextView tv_detail = (TextView) findViewById(R.id.tv_detail);

        TextView tv_status = (TextView) findViewById(R.id.tv_status);

        tvOperater = (TextView) findViewById(R.id.tv_operater);

        tv_name.setText(" : " + complan.title);

        tv_detail.setText(complan.detail);

        TextView btnEdit = (TextView) findViewById(R.id.btnEdit);

        TextView btnCancel = (TextView) findViewById(R.id.btnCancel);

        ImageView btnBack = (ImageView) findViewById(R.id.btn_back);

        btnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        tv_status.setText(" : " + complan.statusDetail);

        // Only N, O and E change the buttons; any other abbreviation leaves edit, cancel and the
        // exclamation button as the layout sets them.
        if (complan.statusAbbr.equals("N")) {
            btnEdit.setVisibility(View.VISIBLE);
            btnCancel.setVisibility(View.VISIBLE);
            // For N, cancel is labelled Revoke and deletes without a confirmation dialog, and
            // editing is also offered.
            btnCancel.setText(getString(R.string.Revoke));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Map<String, Object> maps = new HashMap<>();
                    // Deletion is a POST to the complaint's URL whose only field is _method set to
                    // delete.
                    maps.put("_method", "delete");
                    serviceConnection.post(true, Constants.URL_GET_COMPLAINT + "/" + complan.idComplan, maps, new ServiceConnection.CallBackListener() {
                        @Override
                        public void callback(String result) {
                            Response r = JsonParser.parseResponse(result);

                            // Only status 1000 closes the screen; other responses leave it open
                            // with no message.
                            if (r.status == 1000) {
                                finish();
                            }

                        }

                        @Override
                        public void fail(String result) {

                        }
                    });
                }
            });
        } else if (complan.statusAbbr.equals("O")) {
            btnCancel.setVisibility(View.VISIBLE);
            // For O, cancel is labelled Close and sends the same delete request, but only after
            // the user confirms in a dialog; No just dismisses the dialog.
            btnCancel.setText(getString(R.string.Close));
            btnCancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    new AlertDialog.Builder(context)
                            .setMessage(getString(R.string.alert_close))
                            .setPositiveButton(getString(R.string.Yes), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    Map<String, Object> maps = new HashMap<>();
                                    maps.put("_method", "delete");
                                    serviceConnection.post(true, Constants.URL_GET_COMPLAINT + "/" + complan.idComplan, maps, new ServiceConnection.CallBackListener() {
                                        @Override
                                        public void callback(String result) {
                                            Response r = JsonParser.parseResponse(result);

                                            if (r.status == 1000) {
                                                finish();
                                            }

                                        }

                                        @Override
                                        public void fail(String result) {

                                        }
                                    });
                                }
                            })
                            .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {

                                }
                            }).show();
                }
            });

        } else if (complan.statusAbbr.equals("E")) {
            // For E, editing is offered together with the button that lists exclamation titles.
            btnEdit.setVisibility(View.VISIBLE);
            btn_ex.setVisibility(View.VISIBLE);
        }

        // The labels shown so far come from the model extra; this request loads the full record,
        // with signal, coordinates, media and exclamations under result.
        serviceConnection.get(true, Constants.URL_GET_COMPLAINT + "/" + complan.idComplan, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                try {

                    final JSONObject json = new JSONObject(result).getJSONObject("result");

                    try {
                        // Only the first signal entry is shown; a missing array, an empty array or
                        // a missing key skips the operator text without affecting the rest.
                        JSONObject jsonObject = json.getJSONArray("signal").getJSONObject(0);

                        // The id value is not kept, but reading it makes an entry without id skip
                        // the operator text too.
                        jsonObject.getString("id");

                        String operator = jsonObject.getString("operator");

                        String mnc = jsonObject.getString("mnc");

                        String mcc = jsonObject.getString("mcc");

                        String strength = jsonObject.getString("strength");

                        tvOperater.setText("Operator : " + operator + "\nMNC : " + mnc + "\nMCC : " + mcc + "\nStrength : " + strength);

                    } catch (Exception ex) {

                    }

                    // If the complaint object or a coordinate is missing, complan keeps its
                    // earlier values; if only lng fails, lat has already been updated.
                    try {

                        complan.lat = json.getJSONObject("complaint").getDouble("lat");

                        complan.lng = json.getJSONObject("complaint").getDouble("lng");

                    } catch (Exception ex) {

                    }

                    // Requested only now because onMapReady reads complan.lat and complan.lng,
                    // which the lines above have just set.
                    mapFragment.getMapAsync(ActivityComplaintDetail.this);

                    // Converts dp to pixels with rounding: at density 2.0 a tile is 160 × 2 + 0.5
                    // = 320.5, truncated to 320 px, and the margin is 5 × 2 + 0.5 = 10.5,
                    // truncated to 10 px.
                    float scale = getResources().getDisplayMetrics().density;

                    int imageWidthInPixels = (int) (160 * scale + 0.5f);
                    int imageHeightInPixels = imageWidthInPixels;
                    int pixels = (int) (5 * scale + 0.5f);

                    // One LayoutParams object with 5 dp margins on every side is shared by all
                    // tiles, so each tile is a 160 dp square.
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(imageWidthInPixels,
                            imageHeightInPixels);
                    layoutParams.setMargins(pixels, pixels, pixels, pixels);


                    // A missing mediaFile array throws out of the whole outer try, so the
                    // exclamation titles and the exclamation button handler are skipped as well.
                    JSONArray jsonArray = json.getJSONArray("mediaFile");

                    // Each media entry becomes one tile, appended to layoutImage in array order.
                    for (int i = 0; i < jsonArray.length(); i++) {

                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        final Image image = new Image();
                        image.url = jsonObject.getString("media_path");
                        image.id = jsonObject.getString("id");
                        image.type = jsonObject.getString("media_type");


                        ImageView imageView = new ImageView(context);

                        imageView.setLayoutParams(layoutParams);

                        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

                        // The video tile shows a frame taken from the remote video off the UI thread.
                        // Any failure is logged and leaves the tile without an image.
                        if (image.type.equals("video")) {
                            UtilApps.showVideoFrame(imageView, image.url);
                        } else {
                            // Picasso loads the image into the tile asynchronously.
                            Picasso.with(context).load(image.url).into(imageView);
                        }

                        layoutImage.addView(imageView);

                        // Appended here so that the edit screen receives the media through
                        // complan.
                        complan.file.add(image);

                        imageView.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Videos open ActivityVideo with the URL under path; images open
                                // ActivityPhotoView with a one-item gallery list and the complaint
                                // title.
                                if (image.type.equals("video")) {
                                    Intent in = new Intent(context, ActivityVideo.class);
                                    in.putExtra("path", image.url);
                                    startActivity(in);
                                } else {

                                    ArrayList<Gallery> list = new ArrayList<>();

                                    Gallery gallery = new Gallery();
                                    gallery.gallery_photo_big = image.url;
                                    list.add(gallery);
                                    Intent in = new Intent(context, ActivityPhotoView.class);
                                    in.putExtra("model", list);
                                    in.putExtra("name", complan.title);
                                    startActivity(in);
                                }
                            }
                        });

                    }

                    // Final so the click handler below can capture it; holds the title of each
                    // exclamation entry, in order.
                    final ArrayList<String> data = new ArrayList<>();

                    JSONArray jsonArray2 = json.getJSONArray("exclamation");

                    for (int i = 0; i < jsonArray2.length(); i++) {
                        JSONObject jsonObject = jsonArray2.getJSONObject(i);

                        data.add(jsonObject.getString("title"));
                    }

                    // Set only after the media and exclamations have parsed, so the list passed on
                    // is complete.
                    btn_ex.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            Intent in = new Intent(context, ActivityComplaintDetailExc.class);
                            in.putExtra("model", data);
                            startActivity(in);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void fail(String result) {
                // Without the record the map still shows the default position.
                mapFragment.getMapAsync(ActivityComplaintDetail.this);
            }
        });

        // Edit reopens ActivityComplaintAdd with complan; if the fetch has already returned, the
        // model carries its coordinates and media list.
        btnEdit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent in = new Intent(context, ActivityComplaintAdd.class);
                in.putExtra("model", complan);
                startActivity(in);
            }
        });
    }

    /**
     * Runs only after the fetch succeeds or fails, since getMapAsync is requested only in those
     * callbacks.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_map_nbtc);

        // A longitude of exactly 0.0 is read as no position: the camera then moves to LatLonDef at
        // zoom 14 if it is set, with no marker. Otherwise a pin marks the complaint and the camera
        // centres on it at zoom 14.
        if (complan.lng != 0.0) {

            LatLng latLng = new LatLng(complan.lat, complan.lng);

            MarkerOptions markerOptions = new MarkerOptions();
            markerOptions.position(latLng);
            markerOptions.icon(icon);

            mMap.addMarker(markerOptions);

            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14);
            mMap.animateCamera(cameraUpdate);
        } else {
            if (Constants.LatLonDef != null) {
                CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(Constants.LatLonDef, 14);
                mMap.animateCamera(cameraUpdate);
            }
        }
    }
}
