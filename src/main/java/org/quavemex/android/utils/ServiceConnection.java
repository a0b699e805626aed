/*
 * Wraps HttpURLConnection: get, post and postLogin all go through request. It optionally shows a
 * progress dialog, reads the saved token on the calling thread, then connects on a new background
 * thread. A non-null data map makes the request a multipart form post through writeMultipart,
 * while a null map leaves it a GET. The UTF-8 reply goes back through the main-looper handler,
 * which dismisses the dialog before calling the listener.
 */
package org.quavemex.android.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import org.quavemex.android.R;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;

/**
 * Talks to the server off the main thread and hands the reply to a CallBackListener on the main
 * thread: a 2xx reply goes to callback(), any other reply or an I/O error to fail().
 */
public class ServiceConnection {

    public interface CallBackListener {
        void callback(String result);

        void fail(String result);
    }

    private final Context context;
    /**
     * Bound to the main looper, so listener methods can touch views whichever thread finished the
     * request.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public ServiceConnection(Context context) {
        this.context = context;
    }

    public void get(boolean progress, String url, CallBackListener listener) {
        request(progress, url, null, true, listener);
    }

    public void post(boolean progress, String url, Map<String, Object> data, CallBackListener listener) {
        request(progress, url, data, true, listener);
    }

    /**
     * Like post, but without the saved token.
     */
    public void postLogin(boolean progress, String url, Map<String, Object> data, CallBackListener listener) {
        request(progress, url, data, false, listener);
    }

    private void request(boolean progress, final String url, final Map<String, Object> data, final boolean auth,
                         final CallBackListener listener) {
        // A progress dialog needs an Activity window, so with any other context the request runs
        // without one.
        final ProgressDialog dialog = progress && context instanceof Activity
                ? ProgressDialog.show(context, null, context.getString(R.string.Loading)) : null;
        // Read before the thread starts. postLogin passes auth false, so it sends no Authorization
        // header.
        final String token = auth ? UtilApps.getToken(context) : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                int code;
                String body;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    if (token != null) {
                        connection.setRequestProperty("Authorization", "Bearer " + token);
                    }
                    if (data != null) {
                        writeMultipart(connection, data);
                    }
                    code = connection.getResponseCode();
                    // Codes of 400 and above carry their body on the error stream. When that
                    // stream is null, the result is an empty string.
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    body = in == null ? "" : read(in);
                } catch (IOException e) {
                    // -1 marks a connection failure. The exception message, or "null" when it has
                    // none, becomes the text given to fail.
                    code = -1;
                    body = String.valueOf(e.getMessage());
                }
                // Only 2xx counts as success. A 401 with a JSON body goes to fail with that body.
                final boolean ok = code >= 200 && code < 300;
                final String result = body;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()) {
                            dialog.dismiss();
                        }
                        if (ok) {
                            listener.callback(result);
                        } else {
                            listener.fail(result);
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Strings, numbers and booleans go as fields, a Bitmap as a JPEG file part.
     */
    private static void writeMultipart(HttpURLConnection connection, Map<String, Object> data) throws IOException {
        String boundary = "----form" + System.nanoTime();
        // setDoOutput makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        DataOutputStream out = new DataOutputStream(connection.getOutputStream());
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            out.writeBytes("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + entry.getKey() + "\"");
            if (entry.getValue() instanceof Bitmap) {
                // Each bitmap part is named after its key, so file0 becomes file0.jpg. It is
                // compressed as JPEG at quality 90 straight into the stream.
                out.writeBytes("; filename=\"" + entry.getKey() + ".jpg\"\r\nContent-Type: image/jpeg\r\n\r\n");
                ((Bitmap) entry.getValue()).compress(Bitmap.CompressFormat.JPEG, 90, out);
            } else {
                out.writeBytes("\r\n\r\n");
                // Other values go through String.valueOf, so 12.5 is sent as "12.5". Encoding as
                // UTF-8 keeps non-ASCII text whole, which writeBytes would not, since it drops
                // each character's high byte.
                out.write(String.valueOf(entry.getValue()).getBytes("UTF-8"));
            }
            out.writeBytes("\r\n");
        }
        out.writeBytes("--" + boundary + "--\r\n");
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    /**
     * Decodes the file scaled down by a power of two until it fits an image view of 800 pixels.
     */
    public Bitmap resizeImageForImageView(String path) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int scale = 1;
        // Example: a 3000x2000 photo tries scales 1, 2 and 4 and stops at 750x500. An undecodable
        // file reports width -1, so the scale stays 1 and the final decode returns null.
        while (options.outWidth / scale > 800 || options.outHeight / scale > 800) {
            scale *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = scale;
        return BitmapFactory.decodeFile(path, options);
    }
}
