package org.quavemex.android.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.widget.ImageView;

import com.nguyenhoanglam.imagepicker.activity.ImagePicker;

import java.util.HashMap;
import java.util.Locale;

import org.quavemex.android.activity.ActivityLogin;
import org.quavemex.android.model.Profile;

/**
 * Small app-wide helpers: the saved token, profile reply, notification and language settings, and
 * a few dialogs and media calls.
 */
public class UtilApps {

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("app", Context.MODE_PRIVATE);
    }

    public static void saveToken(Context context, String token) {
        prefs(context).edit().putString("token", token).apply();
    }

    public static String getToken(Context context) {
        return prefs(context).getString("token", "");
    }

    /**
     * Forgets the token and starts login in a new task, so Back can't return to signed-in screens.
     */
    public static void logout(Context context) {
        saveToken(context, "");
        Intent in = new Intent(context, ActivityLogin.class);
        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(in);
    }

    /**
     * Keeps the whole profile reply; getProfile parses it again on each call.
     */
    public static void saveJsonProfile(Context context, String json) {
        prefs(context).edit().putString("profile", json).apply();
    }

    public static Profile getProfile(Context context) {
        return JsonParser.parseProfile(prefs(context).getString("profile", ""));
    }

    public static void alerDialog(Context context, String message) {
        new AlertDialog.Builder(context).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
    }

    /**
     * Starts the image picker for one photo; the activity gets it back in onActivityResult.
     */
    public static void pickImage(Activity activity, int requestCode) {
        ImagePicker.create(activity).folderMode(true)
                .folderTitle("Folder")
                .imageTitle("Tap to select")
                .single()
                .showCamera(false)
                .imageDirectory("Camera")
                .start(requestCode);
    }

    public static Bitmap retriveVideoFrameFromVideo(String url) throws Throwable {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(url, new HashMap<String, String>());
            return retriever.getFrameAtTime();
        } finally {
            retriever.release();
        }
    }

    /**
     * Takes the video's frame on a background thread and shows it in the view when it is ready. A
     * failure is logged and leaves the view without an image.
     */
    public static void showVideoFrame(final ImageView imageView, final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = retriveVideoFrameFromVideo(url);
                    imageView.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            }
        }).start();
    }

    public static boolean getNoti(Context context) {
        return prefs(context).getBoolean("noti", true);
    }

    public static void setNoti(Context context, boolean enabled) {
        prefs(context).edit().putBoolean("noti", enabled).apply();
    }

    /**
     * "" is English, "th" Thai.
     */
    public static String getLang(Context context) {
        return prefs(context).getString("lang", "");
    }

    /**
     * Stores the language and applies it to this context's and the app's resources.
     */
    public static void language(Context context, String lang) {
        prefs(context).edit().putString("lang", lang).apply();
        Locale locale = lang.isEmpty() ? Locale.ENGLISH : new Locale(lang);
        Locale.setDefault(locale);
        for (Resources res : new Resources[]{context.getResources(), context.getApplicationContext().getResources()}) {
            Configuration config = new Configuration(res.getConfiguration());
            config.setLocale(locale);
            res.updateConfiguration(config, res.getDisplayMetrics());
        }
    }
}
