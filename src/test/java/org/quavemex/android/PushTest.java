/*
 * Checks that opening a push notification after login starts the question or complaint detail
 * screen for the content ID it carries. Data without a content ID, or no data at all, must start
 * nothing and send no request.
 */
package org.quavemex.android;

import android.content.Intent;

import com.onesignal.OneSignal;

import org.json.JSONObject;
import org.junit.Test;
import org.quavemex.android.activity.ActivityComplaintDetail;
import org.quavemex.android.activity.ActivityQaDetail;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.QA;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class PushTest extends AppTest {

    @Test
    public void openedNotificationOpensQuestionOrComplaint() throws Exception {
        login("demo");
        OneSignal.openNotification(new JSONObject().put("toActivity", "question").put("contentID", "3"));
        Intent question = awaitStarted();
        assertEquals(ActivityQaDetail.class.getName(), question.getComponent().getClassName());
        assertEquals("Who handles billing disputes?", ((QA) question.getSerializableExtra("model")).title);
        // Android requires FLAG_ACTIVITY_NEW_TASK when an activity is started from a context that
        // is not an activity.
        assertTrue((question.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        launch(ActivityQaDetail.class, question);

        OneSignal.openNotification(new JSONObject().put("toActivity", "complaint").put("contentID", "2"));
        Intent complaint = awaitStarted();
        assertEquals(ActivityComplaintDetail.class.getName(), complaint.getComponent().getClassName());
        assertEquals("C-0002", ((Complan) complaint.getSerializableExtra("model")).requestNo);

        int sent = server.requests.size();
        OneSignal.openNotification(new JSONObject().put("toActivity", "question"));
        OneSignal.openNotification(null);
        // A fixed pause is used because nothing can be awaited for a request that must not happen.
        Thread.sleep(200);
        assertEquals(sent, server.requests.size());
        assertNull(nextStarted());
    }
}
