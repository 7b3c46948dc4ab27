/*
 * Base class for the Robolectric app tests. Before each test it routes the app's HTTP calls to one
 * shared DateServer through the proxy properties, resets that server's data and empties the app's
 * storage folder. The helpers build the same requests the app sends, through
 * GlobalVariable.ConnectionSync. They sign a member up and put GlobalVariable into the signed-in
 * state, drain the main looper, and open the next started activity.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.concurrent.TimeUnit;

import dateserver.DateServer;
import mitetix.edu.sopic.GlobalVariable;

/** Runs the app under Robolectric against the server stand-in, reached through the proxy setting. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * The member endpoint as the app addresses it. Requests reach the test server only because of
     * the proxy properties set in startServer.
     */
    static final String MEMBER = "http://203.0.113.18:8111/dateserver/member";
    static final File SOPIC = new File("/sdcard/sopic");
    /**
     * Static, so one server serves every test in the JVM. It is started once and reset before each
     * test.
     */
    static DateServer server;

    @Before
    public void startServer() throws Exception {
        if (server == null) server = DateServer.start(0);
        server.reset();
        // Set again each time, because answering() in CorrectionListFragmentTest repoints the
        // proxy port while it runs.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.port()));
        SOPIC.mkdirs();
        // Removes the files left by an earlier test. A subdirectory that is not empty would fail
        // to delete and stay.
        for (File f : SOPIC.listFiles()) f.delete();
    }

    GlobalVariable app() {
        return (GlobalVariable) RuntimeEnvironment.getApplication();
    }

    /** A call to the server as the app makes it; pairs are name, value, name, value... */
    String call(String path, String... pairs) {
        // Integer division pairs up the arguments. With an odd count the last name has no value
        // and is dropped; for example, 5 arguments give 2 pairs.
        String[] names = new String[pairs.length / 2];
        String[] values = new String[pairs.length / 2];
        for (int i = 0; i < names.length; i++) {
            names[i] = pairs[2 * i];
            values[i] = pairs[2 * i + 1];
        }
        return app().ConnectionSync("http://203.0.113.18:8111/dateserver/" + path, names, values);
    }

    /** Signs a member up at the server and answers its uidx. */
    String join(String email, String password, String type) throws Exception {
        call("member", "mode", "add", "email", email, "pwd", AES256Cipher.AES_Encode(password, app().getAESkey()), "type", type);
        // The password is sent AES-encoded with the app's key, as the app does. The login reply is
        // split on "/sPaC/", and its first field is the uidx. Token "t" is what later push checks
        // expect.
        return call("member", "mode", "login", "email", email, "pwd", AES256Cipher.AES_Encode(password, app().getAESkey()), "token", "t").split("/sPaC/")[0];
    }

    /** Holds the member as signed in, the way LoginActivity leaves GlobalVariable. */
    void signIn(String email, String password, String type) throws Exception {
        String uidx = join(email, password, type);
        app().setUserIDX(uidx);
        app().setUserType(type);
        app().setUserEmail(email);
        // Stored in encoded form, matching what was sent to the server.
        app().setUserPWD(AES256Cipher.AES_Encode(password, app().getAESkey()));
        // Only types containing "T" get a teacher index, taken from the first field of the teacher
        // status reply.
        if (type.contains("T")) {
            app().setTeacherIDX(call("teacher", "mode", "status", "email", email, "uidx", uidx).split("/sPaC/")[0]);
        }
    }

    /**
     * Runs the tasks already due on the main looper without moving the clock. idleFor advances the
     * clock so that delayed posts run too.
     */
    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void idleFor(long ms) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS);
    }

    String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Opens the screen that the activity started last, as the system would. */
    @SuppressWarnings("unchecked")
    <T extends Activity> T next(Activity from, Class<T> cls) {
        // The activity under test only records the intent. Building it here is what actually opens
        // the screen, and the assertions first check that the intended class was started.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("no screen started", intent);
        assertEquals(cls.getName(), intent.getComponent().getClassName());
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        idle();
        return activity;
    }

    /** The texts of the visible views under a view. */
    static String shown(View view) {
        // Unlike StartApp.texts, this also appends empty texts, giving a blank line for each.
        StringBuilder texts = new StringBuilder();
        if (view.isShown() && view instanceof TextView) texts.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.append(shown(((ViewGroup) view).getChildAt(i)));
        }
        return texts.toString();
    }
}
