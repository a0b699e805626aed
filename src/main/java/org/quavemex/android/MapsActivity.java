/*
 * Lets the user pick a point on a map and hands its coordinates back to the caller as an activity
 * result. The picked position starts as Constants.LatLonDef, and the map opens on it when that is
 * set. Each map tap replaces the single marker and the stored position. The save button returns
 * lat and lon extras with RESULT_OK, or shows a toast when no position is known.
 */
package org.quavemex.android;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import org.quavemex.android.utils.Constants;

public class MapsActivity extends FragmentActivity implements OnMapReadyCallback {

    private GoogleMap mMap;
    /**
     * Position that the save button returns; written by onCreate and by each map tap, and null
     * until one of them supplies a value.
     */
    LatLng latLng;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_maps);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        latLng = Constants.LatLonDef;

        TextView btnOK = (TextView) findViewById(R.id.btnSave);
        btnOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // LatLonDef may be null and no tap may have happened yet, so there is nothing to
                // return.
                if (latLng == null) {
                    Toast.makeText(MapsActivity.this, "GPS Fail", Toast.LENGTH_SHORT).show();
                } else {
                    // Reuses the launching intent as the result, so the caller reads doubles under
                    // lat and lon.
                    Intent i = getIntent();
                    i.putExtra("lat", latLng.latitude);
                    i.putExtra("lon", latLng.longitude);
                    setResult(RESULT_OK, i);
                    finish();
                }

            }
        });


    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;

        mMap.setMyLocationEnabled(true);

        // The first camera move uses zoom level 14; without a default position the map keeps its
        // own starting view.
        if (Constants.LatLonDef != null) {
            CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(Constants.LatLonDef, 14);
            mMap.animateCamera(cameraUpdate);
        }


        final BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.pin_map_nbtc);
        // A tap on the map replaces the marker and remembers the chosen position.
        mMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng point) {


                // clear removes every marker, so at most one pin is shown.
                mMap.clear();
                MarkerOptions markerOptions = new MarkerOptions();
                markerOptions.position(point);
                markerOptions.icon(icon);
                mMap.addMarker(markerOptions);

                MapsActivity.this.latLng = point;

            }
        });

    }
}
