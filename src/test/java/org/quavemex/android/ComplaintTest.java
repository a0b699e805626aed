/*
 * Exercises the complaint flows against the ApiServer: paging and refreshing the complaint list,
 * the two-step add and edit forms with map location, phone signal and photo, and the detail
 * screen's media, revoke, close and exclamation views. It also covers a complaint kept locally
 * when sending fails and sent later. Expected values are read from server.complaints, the server's
 * JSON list, which the counts here show starts with three complaints. Some tests stop the server
 * to cut the network and start a new one on the same port, so the app's URLs still reach it. They
 * then log in again, so the new server maps a token to demo. Pending complaints are counted with
 * Complan.count on the local store.
 */
package org.quavemex.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.VideoView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.nguyenhoanglam.imagepicker.activity.ImagePickerActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.quavemex.android.activity.ActivityComplaintAdd;
import org.quavemex.android.activity.ActivityComplaintAdd2;
import org.quavemex.android.activity.ActivityComplaintDetail;
import org.quavemex.android.activity.ActivityComplaintDetailExc;
import org.quavemex.android.activity.ActivityPhotoView;
import org.quavemex.android.activity.ActivityVideo;
import org.quavemex.android.activity.MainActivity;
import org.quavemex.android.model.Complan;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ComplaintTest extends AppTest {

    /**
     * Fetches a complaint's detail reply by id and parses it into the Complan that the detail
     * screen takes as its "model" extra.
     */
    private Complan complaint(String id) throws Exception {
        return JsonParser.parseComplanit2(http("complaint/" + id));
    }

    @Test
    public void listPagesRefreshesAndOpens() throws Exception {
        login("demo");
        // Appends ten copies of the second seeded complaint with ids 100 to 109, giving 13
        // complaints.
        for (int i = 0; i < 10; i++)
            server.complaints.put(new JSONObject(server.complaints.getJSONObject(1).toString()).put("id", "" + (100 + i)));
        ListView list = listIn(launch(MainActivity.class, new Intent().putExtra("page", 1)));
        // The first page shows at least ten rows; scrolling to the end must load page 2 for the
        // other three, reaching 13.
        await(() -> list.getCount() >= 10);
        scrollUntil(list, () -> list.getCount() == 13);
        assertTrue(server.requests.contains("GET /api/v1/complaint?page=2"));
        // One more complaint, id 200, makes 14; it shows only after the refresh reloads page 1.
        server.complaints.put(new JSONObject(server.complaints.getJSONObject(0).toString()).put("id", "200"));
        // The request count is taken before the refresh, so only requests made after it are
        // searched for page 1.
        int before = server.requests.size();
        refresh(list);
        scrollUntil(list, () -> list.getCount() == 14);
        assertTrue(server.requests.subList(before, server.requests.size()).contains("GET /api/v1/complaint?page=1"));
        // Row 13 is the last of the 14 rows; the started intent's model must match, by title, the
        // server's complaint with the same id.
        list.performItemClick(null, 13, 0);
        Intent open = nextStarted();
        assertEquals(ActivityComplaintDetail.class.getName(), open.getComponent().getClassName());
        assertEquals(((Complan) open.getSerializableExtra("model")).title, find(server.complaints, "id",
                ((Complan) open.getSerializableExtra("model")).idComplan).getString("title"));
    }

    /**
     * Opens step one with an optional model (null for a new complaint), enters title and detail,
     * and launches step two from the intent that Next started.
     */
    private ActivityComplaintAdd2 secondStep(Complan model, String title, String detail) {
        ActivityComplaintAdd add = launch(ActivityComplaintAdd.class, new Intent().putExtra("model", model));
        type(root(add), R.id.edt_name, title);
        type(root(add), R.id.edt_detail, detail);
        click(root(add), R.id.btnNext);
        return launch(ActivityComplaintAdd2.class, nextStarted());
    }

    private void pickLocation(ActivityComplaintAdd2 add2, double lat, double lon) {
        // Tapping the location starts MapsActivity; its result is fed back as if the user had
        // saved a point, with lat and lon extras.
        click(root(add2), R.id.tv_location);
        Intent pick = nextStarted();
        assertEquals(MapsActivity.class.getName(), pick.getComponent().getClassName());
        shadowOf(add2).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra("lat", lat).putExtra("lon", lon));
    }

    private void pickPhoto(ActivityComplaintAdd2 add2) throws Exception {
        // An empty file in DCIM/Camera gives the image picker something to list.
        File photo = new File(Environment.getExternalStorageDirectory(), "DCIM/Camera/cell.jpg");
        photo.getParentFile().mkdirs();
        new FileOutputStream(photo).close();
        click(root(add2), R.id.btn_photo);
        Intent pick = nextStarted();
        // The picker is launched from the app's own intent, its first list entry is tapped, and
        // whatever result it set is delivered to step two.
        ImagePickerActivity picker = launch(ImagePickerActivity.class, pick);
        findList(root(picker)).performItemClick(null, 0, 0);
        shadowOf(add2).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    /** Stops the stand-in, as a lost network would, and returns its port for the restart. */
    private int stopServer() {
        // The regex keeps the digits between a colon and the following slash, which is the port in
        // the base URL, so a new server can listen where the app already points.
        int port = Integer.parseInt(server.base().replaceAll(".*:(\\d+)/.*", "$1"));
        server.stop();
        return port;
    }

    @Test
    public void newComplaintSendsLocationSignalAndPhoto() throws Exception {
        login("demo");
        // The test operator code 52099 is what the detail later shows as MCC 520 and MNC 99.
        TelephonyManager phone = (TelephonyManager) app().getSystemService(TelephonyManager.class);
        shadowOf(phone).setNetworkOperatorName("TestNet");
        shadowOf(phone).setNetworkOperator("52099");

        ActivityComplaintAdd2 add2 = secondStep(null, "Dead zone", "No bars on the hill");
        assertTrue(text(root(add2), R.id.tv_signal).contains("TestNet"));
        pickLocation(add2, 13.5, 100.25);
        pickPhoto(add2);
        click(root(add2), R.id.btnSend);
        Intent back = awaitStarted();
        // After sending, the app goes back to MainActivity on page 1.
        assertEquals(1, back.getIntExtra("page", 0));

        // The server's stored copy must carry the picked latitude and the MCC taken from the
        // operator code.
        JSONObject sent = find(server.complaints, "title", "Dead zone");
        assertEquals(13.5, sent.getDouble("lat"), 1e-9);
        assertEquals("520", sent.getJSONArray("signal").getJSONObject(0).getString("mcc"));
        ActivityComplaintDetail detail = launch(ActivityComplaintDetail.class, new Intent().putExtra("model", complaint(sent.getString("id"))));
        LinearLayout media = (LinearLayout) detail.findViewById(R.id.layout_image);
        // The detail shows one media entry for the one picked photo, once its views are filled in.
        await(() -> media.getChildCount() == 1);
        assertTrue(text(root(detail), R.id.tv_operater).contains("TestNet\nMNC : 99\nMCC : 520"));
        GoogleMap map = ((SupportMapFragment) detail.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
        // The map gets its marker later, so it is awaited before the longitude is compared.
        await(() -> map.getMarkers().size() == 1);
        assertEquals(100.25, map.getMarkers().get(0).getPosition().longitude, 1e-9);
    }

    @Test
    public void editComplaintFromDetail() throws Exception {
        login("demo");
        ActivityComplaintDetail detail = launch(ActivityComplaintDetail.class, new Intent().putExtra("model", complaint("1")));
        awaitRequests(2);
        click(root(detail), R.id.btnEdit);
        Intent edit = nextStarted();
        ActivityComplaintAdd2 add2 = secondStep((Complan) edit.getSerializableExtra("model"), "No signal at all", "Worse now");
        // Step two is prefilled from the existing complaint, with its location as "lat, lon" and
        // the edit title.
        assertEquals("13.7563, 100.5018", text(root(add2), R.id.tv_location));
        assertEquals(add2.getString(R.string.EditComplaint), text(root(add2), R.id.tv_title));
        // Both of the complaint's existing media items are shown.
        assertEquals(2, ((LinearLayout) add2.findViewById(R.id.layout_image)).getChildCount());
        // With the server stopped, sending the edit fails: a dialog appears, the form stays open,
        // and nothing is kept in the local store.
        int port = stopServer();
        click(root(add2), R.id.btnSend);
        awaitDialog();
        assertFalse(add2.isFinishing());
        assertEquals(0, Complan.count(Complan.class));
        // The new server is started on the old port, and the login gives it a token for demo.
        server = apistub.ApiServer.start(port);
        login("demo");
        // The same open form is sent again.
        click(root(add2), R.id.btnSend);
        awaitStarted();
        JSONObject edited = find(server.complaints, "id", "1");
        assertEquals("No signal at all", edited.getString("title"));
        // The edit changed complaint 1 in place, so the count stays at three.
        assertEquals(3, server.complaints.length());
    }

    @Test
    public void detailRevokesClosesAndShowsExclamationsPhotoAndVideo() throws Exception {
        login("demo");
        ActivityComplaintDetail revoke = launch(ActivityComplaintDetail.class, new Intent().putExtra("model", complaint("1")));
        LinearLayout media = (LinearLayout) revoke.findViewById(R.id.layout_image);
        // Complaint 1 has two media items, a photo and then a video.
        await(() -> media.getChildCount() == 2);
        media.getChildAt(0).performClick();
        Intent photo = nextStarted();
        ViewPager pager = (ViewPager) launch(ActivityPhotoView.class, photo).findViewById(R.id.pager);
        // The photo viewer opens with one page.
        assertEquals(1, pager.getAdapter().getCount());
        media.getChildAt(1).performClick();
        VideoView video = (VideoView) launch(ActivityVideo.class, nextStarted()).findViewById(R.id.video);
        assertTrue(shadowOf(video).getVideoURIString().endsWith("clip.mp4"));
        // Cancel on this complaint closes the screen without a confirm dialog, and the server
        // records status "R".
        click(root(revoke), R.id.btnCancel);
        await(revoke::isFinishing);
        assertEquals("R", find(server.complaints, "id", "1").getString("statusAbbr"));

        ActivityComplaintDetail close = launch(ActivityComplaintDetail.class, new Intent().putExtra("model", complaint("2")));
        // Complaint 2 has no edit button, and its cancel asks first; the positive button closes it
        // with status "C".
        assertEquals(View.GONE, close.findViewById(R.id.btnEdit).getVisibility());
        click(root(close), R.id.btnCancel);
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        await(close::isFinishing);
        assertEquals("C", find(server.complaints, "id", "2").getString("statusAbbr"));

        int before = server.requests.size();
        ActivityComplaintDetail exc = launch(ActivityComplaintDetail.class, new Intent().putExtra("model", complaint("3")));
        // Waits until the server has handled one request beyond the count taken before the launch,
        // then opens the exclamation list, which must show two rows.
        awaitRequests(before + 1);
        click(root(exc), R.id.btn_ex);
        ActivityComplaintDetailExc list = launch(ActivityComplaintDetailExc.class, nextStarted());
        assertEquals(2, ((ListView) list.findViewById(R.id.listview)).getCount());
    }

    @Test
    public void mapsActivityReturnsTappedPoint() throws Exception {
        // With no default location, saving shows "GPS Fail" and the screen stays open.
        Constants.LatLonDef = null;
        MapsActivity none = launch(MapsActivity.class, null);
        click(root(none), R.id.btnSave);
        assertEquals("GPS Fail", toast());
        assertTrue(!none.isFinishing());

        // With a default location set, a touch release at mid-width on the map's top edge places
        // one marker.
        Constants.LatLonDef = new LatLng(13.7, 100.5);
        MapsActivity maps = launch(MapsActivity.class, null);
        SupportMapFragment fragment = (SupportMapFragment) maps.getSupportFragmentManager().findFragmentById(R.id.map);
        View view = fragment.getView();
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, view.getWidth() / 2f, 0, 0));
        assertEquals(1, fragment.getMap().getMarkers().size());
        click(root(maps), R.id.btnSave);
        // The saved result carries the marker's exact coordinates as lat and lon.
        Intent result = shadowOf(maps).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(maps).getResultCode());
        LatLng placed = fragment.getMap().getMarkers().get(0).getPosition();
        assertEquals(placed.latitude, result.getDoubleExtra("lat", 0), 1e-9);
        assertEquals(placed.longitude, result.getDoubleExtra("lon", 0), 1e-9);
    }

    @Test
    public void unsentComplaintIsKeptPendingListedAndSentLater() throws Exception {
        login("demo");
        // The server is stopped before the form is opened, so the send fails.
        int port = stopServer();
        ActivityComplaintAdd2 add2 = secondStep(null, "Offline", "Sent without network");
        pickLocation(add2, 14.0, 101.0);
        pickPhoto(add2);
        click(root(add2), R.id.btnSend);
        // The failed new complaint is kept locally, and the app still returns to page 1.
        await(() -> Complan.count(Complan.class) == 1);
        assertEquals(1, awaitStarted().getIntExtra("page", 0));
        server = apistub.ApiServer.start(port);
        login("demo");

        ListView list = listIn(launch(MainActivity.class, new Intent().putExtra("page", 1)));
        // Four rows are the three server complaints plus the pending one, which is listed first.
        await(() -> list.getCount() == 4);
        list.performItemClick(null, 0, 0);
        Intent open = nextStarted();
        // A pending row opens the add form instead of the detail screen.
        assertEquals(ActivityComplaintAdd.class.getName(), open.getComponent().getClassName());
        ActivityComplaintAdd2 resend = secondStep((Complan) open.getSerializableExtra("model"), "Offline", "Sent later");
        // The resend form restores the kept location as "14.0, 101.0" and the one photo.
        assertEquals("14.0, 101.0", text(root(resend), R.id.tv_location));
        assertEquals(1, ((LinearLayout) resend.findViewById(R.id.layout_image)).getChildCount());
        click(root(resend), R.id.btnSend);
        awaitStarted();
        JSONObject sent = find(server.complaints, "title", "Offline");
        assertEquals(14.0, sent.getDouble("lat"), 1e-9);
        assertEquals(1, sent.getJSONArray("mediaFile").length());
        // Once sent, the server holds the complaint with its one media file, and the local copy is
        // gone.
        assertEquals(0, Complan.count(Complan.class));
    }
}
