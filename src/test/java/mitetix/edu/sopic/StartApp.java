/*
 * Boots the app the way a launcher would, but under Robolectric. It starts DateServer on a free
 * port and points the JVM's HTTP proxy at it, so the app's fixed server URL reaches that local
 * server. It then resolves and sets up the launcher activity from the manifest and drains the main
 * looper. Finally it prints the visible texts and renders the decor view to a PNG. The picture
 * step is best effort, and the server is stopped at the end.
 */
package mitetix.edu.sopic;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import dateserver.DateServer;

/**
 * Starts the app as its host does: the server stand-in, then the manifest's launcher screen under
 * Robolectric; prints what the screen shows and saves it as target/start-screen.png.
 * Not a test: run it with the README's start command.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        // Port 0 lets the system pick a free port; server.port() reports the one actually bound.
        DateServer server = DateServer.start(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        // Creates the app's storage folder first, so code that writes there finds it in place.
        new File("/sdcard/sopic").mkdirs();

        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class name comes from the manifest's launcher intent, so the screen is whichever
        // activity the manifest declares as launcher.
        @SuppressWarnings("unchecked")
        Class<? extends Activity> screen = (Class<? extends Activity>) Class.forName(launcher.getComponent().getClassName());
        // setup() drives create, start, post-create, resume and visible, so the layout exists
        // before it is read.
        Activity activity = Robolectric.buildActivity(screen, launcher).setup().get();
        // Advancing the clock by one second lets delayed posts run. The idle() after it then runs
        // anything those posts queued.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        System.out.println("== " + screen.getSimpleName() + " shows:\n" + texts(root));
        // Any Throwable while drawing, such as a graphics mode the environment cannot provide, is
        // printed instead of failing the run.
        try {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("== saved target/start-screen.png");
        } catch (Throwable e) {
            System.out.println("== no picture of the screen here: " + e);
        }
        server.stop();
    }

    /**
     * Walks the view tree depth first and collects each shown TextView with non-empty text,
     * indented, one per line. isShown() also requires every ancestor to be visible.
     */
    private static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.append("  ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
