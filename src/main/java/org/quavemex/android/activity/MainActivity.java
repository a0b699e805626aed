/*
 * Hosts the app's fragments in R.id.content and the side drawer that switches between them. On
 * creation it applies the saved language and records the last known position as the app-wide
 * default map position. It then opens FragmentHome on the tab from the "page" extra, 0 when
 * absent. Each menu entry builds a new fragment and swaps it in through show, which also closes
 * the drawer. Hosted fragments cast their activity to MainActivity to call btnMenu, so they only
 * work inside this activity.
 */
package org.quavemex.android.activity;

import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;

import org.quavemex.android.R;
import org.quavemex.android.fragment.FragmentHome;
import org.quavemex.android.fragment.FragmentProfile;
import org.quavemex.android.fragment.FragmentSettings;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.UtilApps;

/**
 * Main screen: FragmentHome on the tab given by the "page" extra, and a side menu that leads to
 * home, profile and settings.
 */
public class MainActivity extends AppCompatActivity {

    private DrawerLayout drawer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Called before super.onCreate, so the chosen language is applied ahead of any layout
        // inflation.
        UtilApps.language(this, UtilApps.getLang(this));
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        drawer = (DrawerLayout) findViewById(R.id.drawer);
        lastLocation();
        home(getIntent().getIntExtra("page", 0));

        findViewById(R.id.menu_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                home(0);
            }
        });
        findViewById(R.id.menu_profile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new FragmentProfile());
            }
        });
        findViewById(R.id.menu_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(new FragmentSettings());
            }
        });
    }

    public void btnMenu() {
        drawer.openDrawer(GravityCompat.START);
    }

    void home(int page) {
        Fragment fragment = new FragmentHome();
        Bundle args = new Bundle();
        args.putInt("page", page);
        fragment.setArguments(args);
        show(fragment);
    }

    void show(Fragment fragment) {
        // replace drops whichever fragment was shown, so each menu tap starts that screen with new
        // state.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commit();
        drawer.closeDrawers();
    }

    /**
     * The device's last known position becomes the default map position, when there is one.
     */
    void lastLocation() {
        try {
            LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
            // GPS is tried first, then the network provider. If neither has a fix, LatLonDef keeps
            // its current value.
            Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location != null) {
                Constants.LatLonDef = new LatLng(location.getLatitude(), location.getLongitude());
            }
        } catch (SecurityException e) {
            // Without location permission the lookup throws, and the default position is simply
            // not updated.
            e.printStackTrace();
        }
    }
}
