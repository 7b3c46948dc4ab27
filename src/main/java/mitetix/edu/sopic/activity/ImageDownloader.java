package mitetix.edu.sopic.activity;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Shows the fallback picture, fetches the picture on its own thread and puts it on the view on the
 * main thread, scaled to width x height where those are above 0. A missing picture leaves the fallback.
 */
public class ImageDownloader {

    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static void download(final String url, final ImageView view, final BitmapDrawable fallback, final int width, final int height) {
        show(view, fallback.getBitmap());
        new Thread() {
            public void run() {
                try {
                    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return;
                    InputStream in = conn.getInputStream();
                    Bitmap bitmap = BitmapFactory.decodeStream(in);
                    in.close();
                    if (bitmap == null) return;
                    if (width > 0 && height > 0) bitmap = Bitmap.createScaledBitmap(bitmap, width, height, true);
                    show(view, bitmap);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static void show(final ImageView view, final Bitmap bitmap) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            view.setImageBitmap(bitmap);
        } else {
            mainHandler.post(new Runnable() {
                public void run() {
                    view.setImageBitmap(bitmap);
                }
            });
        }
    }
}
