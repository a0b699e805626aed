/*
 * Drives the main, profile-edit and settings screens after logging in as demo, then checks what
 * they show against the fake server's data and what they send back to it. main launches
 * MainActivity at a start page. shown returns the fragment in R.id.content, and tab returns the
 * fragment that one nests in R.id.frame. Server users, offices, uploaded files and the request log
 * are asserted after each action.
 */
package org.quavemex.android;

import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.Switch;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.MarkerOptions;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.quavemex.android.activity.ActivityAbout;
import org.quavemex.android.activity.ActivityIntroduce;
import org.quavemex.android.activity.ActivityLogin;
import org.quavemex.android.activity.ActivityProfileEdit;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.fragment.FragmentComplan;
import org.quavemex.android.fragment.FragmentFAQ;
import org.quavemex.android.fragment.FragmentHome;
import org.quavemex.android.fragment.FragmentMaps;
import org.quavemex.android.fragment.FragmentProfile;
import org.quavemex.android.fragment.FragmentQA;
import org.quavemex.android.fragment.FragmentSettings;
import org.quavemex.android.model.Complan;
import org.quavemex.android.utils.UtilApps;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class MainTest extends AppTest {

    /**
     * Logs in as demo first, then passes the page extra that picks the starting tab: in these
     * tests 3 opens on the FAQ tab and 0 on the map tab.
     */
    private MainActivity main(int page) throws Exception {
        login("demo");
        return launch(MainActivity.class, new Intent().putExtra("page", page));
    }

    private static Fragment shown(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    /**
     * Goes through the shown fragment's child manager, so it works only while that fragment nests
     * a tab in R.id.frame, as FragmentHome does; with R.id.content empty it throws a
     * NullPointerException.
     */
    private static Fragment tab(MainActivity main) {
        return shown(main).getChildFragmentManager().findFragmentById(R.id.frame);
    }

    @Test
    public void menuLeadsToHomeProfileAndSettings() throws Exception {
        // Starting on the FAQ tab rather than the map lets the last step prove that choosing Home
        // resets the tab to the map.
        MainActivity main = main(3);
        assertTrue(tab(main) instanceof FragmentFAQ);
        click(shown(main).getView(), R.id.btn_menu);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer);
        // computeScroll steps the drawer's settle animation each time the condition is polled, so
        // the drawer can finish opening while the test waits.
        await(() -> {
            drawer.computeScroll();
            return drawer.isDrawerOpen(Gravity.START);
        });
        click(root(main), R.id.menu_profile);
        await(() -> shown(main) instanceof FragmentProfile);
        click(shown(main).getView(), R.id.btn_menu);
        click(root(main), R.id.menu_settings);
        await(() -> shown(main) instanceof FragmentSettings);
        click(root(main), R.id.menu_home);
        await(() -> shown(main) instanceof FragmentHome && tab(main) instanceof FragmentMaps);
    }

    @Test
    public void homeTabsShowTheirFragmentAndOnlyOneIsSelected() throws Exception {
        MainActivity main = main(0);
        View home = shown(main).getView();
        int[] buttons = {R.id.btn_map, R.id.btn_complan, R.id.btn_qa, R.id.btn_faq};
        Class<?>[] tabs = {FragmentMaps.class, FragmentComplan.class, FragmentQA.class, FragmentFAQ.class};
        // The test starts on the map tab (page 0), so the map button comes last: clicking it first
        // would change nothing.
        for (int i : new int[]{1, 2, 3, 0}) {
            click(home, buttons[i]);
            await(() -> tabs[i].isInstance(tab(main)));
            // Exactly one button is selected each round: for i = 2 only btn_qa is true and the
            // other three are false.
            for (int b = 0; b < 4; b++) assertEquals(b == i, home.findViewById(buttons[b]).isSelected());
        }
    }

    @Test
    public void officesMapGreetsAndMarksEachOffice() throws Exception {
        MainActivity main = main(0);
        FragmentMaps maps = (FragmentMaps) tab(main);
        // The greeting is the localised Hello string, then " : ", then the username, so for demo
        // it ends in " : demo".
        assertEquals(main.getString(R.string.Hello) + " : demo", text(maps.getView(), R.id.tv_username));
        GoogleMap map = ((SupportMapFragment) maps.getChildFragmentManager().findFragmentById(R.id.map)).getMap();
        // Markers may appear only after the page first renders, so the test waits until their
        // count matches the number of offices before reading any.
        await(() -> map.getMarkers().size() == server.offices.length());
        // Marker i is matched to office i, so markers must be added in the server's order; only
        // the latitude is compared, to within 1e-9 degrees.
        for (int i = 0; i < server.offices.length(); i++) {
            JSONObject office = server.offices.getJSONObject(i);
            MarkerOptions marker = map.getMarkers().get(i);
            assertEquals(office.getString("name"), marker.getTitle());
            assertEquals(office.getDouble("lat"), marker.getPosition().latitude, 1e-9);
        }
    }

    @Test
    public void profileShowsCachedProfileCountsAndPending() throws Exception {
        // A complaint with status abbreviation P is saved locally before the activity starts, so
        // it is present when the profile's counts are read.
        Complan pending = new Complan();
        pending.statusAbbr = "P";
        pending.title = "kept";
        pending.save();
        MainActivity main = main(0);
        click(root(main), R.id.menu_profile);
        await(() -> shown(main) instanceof FragmentProfile && shown(main).isResumed());
        View view = shown(main).getView();
        JSONObject demo = find(server.users, "username", "demo");
        assertEquals(demo.getString("firstName") + " " + demo.getString("lastName"), text(view, R.id.tv_fullname));
        assertEquals(demo.getString("email"), text(view, R.id.tv_email));
        assertEquals(main.getString(R.string.Male), text(view, R.id.tv_gender));
        assertEquals("1", text(view, R.id.tv_new));
        assertEquals("1", text(view, R.id.tv_exc));
        assertEquals("1", text(view, R.id.tv_pending));
    }

    @Test
    public void editProfileWithDateGenderAndAvatar() throws Exception {
        login("demo");
        // An empty jpg under DCIM gives the image picker a file to list, so position 0 can be
        // tapped below.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/me.jpg");
        photo.getParentFile().mkdirs();
        new FileOutputStream(photo).close();
        ActivityProfileEdit edit = launch(ActivityProfileEdit.class, null);
        View view = root(edit);
        assertEquals("demo", text(view, R.id.edtUsername));
        click(view, R.id.edtBirth);
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 1 is February and 3 February 1988 reaches the
        // server as 1988-02-03.
        dialog.updateDate(1988, 1, 3);
        dialog.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        click(view, R.id.female);
        click(view, R.id.image_profile);
        Intent pick = nextStarted();
        // The picker is launched by hand from the captured intent and its first row is tapped. Its
        // result code and data are then handed back to the edit screen with receiveResult.
        ImagePickerActivity picker = launch(ImagePickerActivity.class, pick);
        findList(root(picker)).performItemClick(null, 0, 0);
        shadowOf(edit).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        awaitRequests(1);
        type(view, R.id.edtTel, "0811111111");
        click(view, R.id.btnOK);
        await(edit::isFinishing);
        JSONObject demo = find(server.users, "username", "demo");
        assertEquals("1988-02-03", demo.getString("birthDate"));
        assertEquals("f", demo.getString("gender"));
        assertTrue(server.files.containsKey(demo.getString("imageProfile").replaceAll(".*/", "")));
        assertEquals("0811111111", UtilApps.getProfile(app()).tel);
    }

    @Test
    public void editProfileKeepsTheShownBirthDate() throws Exception {
        login("demo");
        ActivityProfileEdit edit = launch(ActivityProfileEdit.class, null);
        type(root(edit), R.id.edtTel, "0822222222");
        click(root(edit), R.id.btnOK);
        await(edit::isFinishing);
        assertEquals("1990-05-01", find(server.users, "username", "demo").getString("birthDate"));
    }

    private View settings(MainActivity main) throws Exception {
        click(root(main), R.id.menu_settings);
        await(() -> shown(main) instanceof FragmentSettings);
        return shown(main).getView();
    }

    @Test
    public void settingsLogoutTermsAboutAndHelp() throws Exception {
        View view = settings(main(0));
        click(view, R.id.btn_about);
        // About and help are checked with nextStarted right after each click, then launched so
        // their screens are built.
        assertEquals(ActivityAbout.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(text(root(launch(ActivityAbout.class, null)), R.id.tv_version).endsWith("1.0"));
        click(view, R.id.btn_help);
        assertEquals(ActivityIntroduce.class.getName(), nextStarted().getComponent().getClassName());
        launch(ActivityIntroduce.class, null);
        click(view, R.id.btn_term);
        Intent term = awaitStarted();
        assertEquals(Intent.ACTION_VIEW, term.getAction());
        // The raw response of setting/term must contain the URL with each slash written as \/, so
        // a/b is compared as a\/b.
        assertTrue(http("setting/term").contains(term.getData().toString().replace("/", "\\/")));
        click(view, R.id.btn_logout);
        Intent out = nextStarted();
        assertEquals(ActivityLogin.class.getName(), out.getComponent().getClassName());
        assertEquals("", UtilApps.getToken(app()));
    }

    @Test
    public void notificationSwitchReachesServerAndIsKept() throws Exception {
        Switch swit = (Switch) settings(main(0)).findViewById(R.id.swit);
        assertTrue(swit.isChecked());
        // Turning the switch off must update both the setting kept on the device and the demo
        // user's notification flag on the server.
        swit.setChecked(false);
        await(() -> !UtilApps.getNoti(app()));
        assertFalse(find(server.users, "username", "demo").getBoolean("notification"));
        // A new MainActivity started with no page extra must read the kept setting and show the
        // switch off.
        assertFalse(((Switch) settings(launch(MainActivity.class, null)).findViewById(R.id.swit)).isChecked());
    }

    @Test
    public void languageToggleRestartsInThaiAndBack() throws Exception {
        MainActivity main = main(0);
        String english = main.getString(R.string.Home);
        click(settings(main), R.id.btn_lang);
        // The restart asks for page 3, the server records th as demo's language, and the current
        // activity is finishing.
        Intent restart = awaitStarted();
        assertEquals(3, restart.getIntExtra("page", 0));
        assertEquals("th", find(server.users, "username", "demo").getString("language"));
        assertTrue(main.isFinishing());
        // The app starts again in English resources; the saved language shows from the first screen.
        Configuration config = app().getResources().getConfiguration();
        config.setLocale(Locale.ENGLISH);
        app().getResources().updateConfiguration(config, null);
        app().onCreate();
        // The login screen built after the reset must already show the Thai label, so the saved
        // choice takes effect at start-up, before MainActivity.
        assertEquals("เข้าสู่ระบบ", text(root(launch(ActivityLogin.class, null)), R.id.btnLogin));
        // Launching with the captured restart intent gives the Thai screen, so its Home label must
        // differ from the English one read at the start.
        MainActivity thai = launch(MainActivity.class, restart);
        String home = text(root(thai), R.id.menu_home);
        assertFalse(english.equals(home));
        click(settings(thai), R.id.btn_lang);
        MainActivity back = launch(MainActivity.class, awaitStarted());
        assertEquals(english, text(root(back), R.id.menu_home));
        assertEquals("en", find(server.users, "username", "demo").getString("language"));
    }
}
