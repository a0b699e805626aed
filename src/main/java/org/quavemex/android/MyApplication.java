/*
 * Sets up process-wide services when the app starts: Sugar ORM through SugarApp, the language from
 * UtilApps.getLang, MultiDex and OneSignal push handling. When the user opens a push notification,
 * the handler reads a target page and a content id from its additional data. It fetches that
 * question or complaint over the shared ServiceConnection, parses it and opens the matching detail
 * screen with the model as an extra.
 */
package org.quavemex.android;

import android.content.Context;
import android.content.Intent;
import android.support.multidex.MultiDex;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;
import com.orm.SugarApp;

import org.json.JSONException;
import org.json.JSONObject;
import org.quavemex.android.activity.ActivityComplaintDetail;
import org.quavemex.android.activity.ActivityQaDetail;
import org.quavemex.android.model.Complan;
import org.quavemex.android.model.QA;
import org.quavemex.android.utils.Constants;
import org.quavemex.android.utils.JsonParser;
import org.quavemex.android.utils.ServiceConnection;
import org.quavemex.android.utils.UtilApps;

public class MyApplication extends SugarApp {

    ServiceConnection serviceConnection;
    /**
     * Set to the running application in onCreate.
     */
    private static MyApplication mInstance;

    @Override
    public void onCreate() {
        super.onCreate();
        mInstance = this;
        // Applies the language returned by UtilApps.getLang at start-up, before any activity of
        // the process runs.
        UtilApps.language(this, UtilApps.getLang(this));
        MultiDex.install(this);
        OneSignal.enableSound(true);
        OneSignal.enableVibrate(true);
        // Notifications that arrive while the app is in front are still shown as system
        // notifications; the missing-Play-services prompt and the automatic location prompt are
        // both turned off.
        OneSignal.startInit(this)
                .setNotificationOpenedHandler(new ExampleNotificationOpenedHandler())
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .disableGmsMissingPrompt(true)
                .autoPromptLocation(false)
                .init();

        // The notification handler sends its requests over this connection, so it is built once
        // here and shared.
        serviceConnection = new ServiceConnection(this);
    }

    @Override
    protected void attachBaseContext(Context base) {
        // attachBaseContext runs before onCreate, so MultiDex is installed here before onCreate
        // runs.
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    private class ExampleNotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
        @Override
        public void notificationOpened(OSNotificationOpenResult result) {
            OSNotificationAction.ActionType actionType = result.action.type;
            JSONObject data = result.notification.payload.additionalData;

            // A notification sent without additional data opens nothing.
            if (data == null) {
                return;
            }

            try {
                // Both keys are required; if either is absent getString throws and the catch below
                // ends the handling.
                String page = data.getString("toActivity");
                String id = data.getString("contentID");

                // Only the exact value question loads a QA; any other page value is treated as a
                // complaint id.
                if (page.equals("question")) {
                    serviceConnection.get(false, Constants.URL_QA + "/" + id, new ServiceConnection.CallBackListener() {
                        @Override
                        public void callback(String result) {

                            QA qa = JsonParser.parseQA2(result);

                            if (qa != null) {
                                Intent in = new Intent(getBaseContext(), ActivityQaDetail.class);

                                // The application context is not an activity, so starting an
                                // activity from it needs FLAG_ACTIVITY_NEW_TASK.
                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.putExtra("model", qa);
                                startActivity(in);
                            }
                        }

                        @Override
                        public void fail(String result) {

                        }
                    });
                } else {
                    serviceConnection.get(false, Constants.URL_GET_COMPLAINT + "/"+id, new ServiceConnection.CallBackListener() {
                        @Override
                        public void callback(String result) {

                            Complan c = JsonParser.parseComplanit2(result);

                            if (c != null) {
                                Intent in = new Intent(getBaseContext(), ActivityComplaintDetail.class);

                                in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                in.putExtra("model", c);
                                startActivity(in);
                            }

                        }

                        @Override
                        public void fail(String result) {

                        }
                    });

                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }
}
