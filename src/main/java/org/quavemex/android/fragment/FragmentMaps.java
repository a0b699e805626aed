/*
 * Shows a map with one pin per location fetched from the server, plus a greeting with the stored
 * username. onCreateView inflates the layout, asks the embedded SupportMapFragment for its map and
 * creates the ServiceConnection. Once the map is ready, onMapReady turns on the my-location layer,
 * requests the locations, places markers and moves the camera to fit them all. A failure whose
 * message mentions a token logs the user out.
 */
package org.quavemex.android.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;

import org.quavemex.android.R;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.model.Map;
import org.quavemex.android.model.Profile;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class FragmentMaps extends Fragment implements OnMapReadyCallback {

    private ServiceConnection serviceConnection;
    /**
     * Set only in onMapReady; the network callback reads it, so the markers go on that same map
     * object.
     */
    private GoogleMap mMap;

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_maps, container, false);

        ImageView btnMenu = (ImageView) view.findViewById(R.id.btn_menu);
        btnMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).btnMenu();
            }
        });

        // The map lives in a child fragment declared in this layout, so it is found through the
        // child manager. getMapAsync delivers the map to onMapReady later rather than returning
        // it.
        SupportMapFragment mapFragment = (SupportMapFragment) getChildFragmentManager()
                .findFragmentById(R.id.map);
        mapFragment.getMapAsync(this);

        serviceConnection = new ServiceConnection(getActivity());

        Profile profile = UtilApps.getProfile(getActivity());
        TextView tvUsername = (TextView) view.findViewById(R.id.tv_username);
        // Shows the Hello string, then " : ", then the stored username.
        tvUsername.setText(getString(R.string.Hello) + " : " + profile.username);
        return view;
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mMap = googleMap;
        mMap.setMyLocationEnabled(true);
        serviceConnection.get(true, Constants.URL_MAPS, new ServiceConnection.CallBackListener() {
            @Override
            public void callback(String result) {
                ArrayList<Map> list = JsonParser.parseMap(result);
                LatLngBounds.Builder builder = new LatLngBounds.Builder();

                // One descriptor is built before the loop and shared by every marker.
                BitmapDescriptor bn = BitmapDescriptorFactory.fromResource(R.drawable.pin_map_nbtc);
                for (Map map : list) {
                    LatLng latLng = new LatLng(map.lat, map.lng);

                    MarkerOptions markerOptions = new MarkerOptions();
                    markerOptions.icon(bn);
                    markerOptions.position(latLng);
                    markerOptions.title(map.name);
                    markerOptions.snippet(map.address);
                    mMap.addMarker(markerOptions);
                    // Each position is also added to the bounds so the camera can frame every pin.
                    builder.include(latLng);
                }

                // With an empty list no point was included, so build() throws
                // IllegalStateException and the camera stays put. The 20 is padding in pixels
                // around the bounds.
                try {
                    LatLngBounds bounds = builder.build();
                    mMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, 20));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


            @Override
            public void fail(String result) {
                // Other failures are ignored and leave the map without pins.
                if (result.contains("token")) {
                    UtilApps.logout(getActivity());
                }
            }
        });
    }

}
