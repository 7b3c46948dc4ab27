/*
 * Covers push messages from token registration to the screen a tapped notification opens. push()
 * hands a message to MyGcmListenerService and answers the notification it posted. tap() replays
 * that notification's intent through SplashActivity, which signs in with the login storeLogin()
 * left in preferences and leads through LoginActivity to MainActivity. The tests then check which
 * fragment MainActivity shows and which detail activity it starts for the item the push named.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotification;

import java.util.concurrent.atomic.AtomicBoolean;

import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.gcm.MyGcmListenerService;
import mitetix.edu.sopic.activity.gcm.QuickstartPreferences;
import mitetix.edu.sopic.activity.gcm.RegistrationIntentService;

public class PushTest extends AppTest {

    SharedPreferences prefs() {
        return app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
    }

    /** Stores the member's login as sign-up does. */
    void storeLogin(String email, String password) throws Exception {
        // The password is AES-encoded with the app key and then wrapped by SimpleCrypto, the form
        // SplashActivity reads back to sign in.
        prefs().edit().putString("email", email).putString("pwd",
                SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", AES256Cipher.AES_Encode(password, app().getAESkey()))).commit();
    }

    Notification push(String type, String fromidx, String updateidx) {
        Bundle data = new Bundle();
        data.putString("title", "New reply");
        data.putString("msg", "news for you");
        data.putString("type", type);
        data.putString("fromidx", fromidx);
        // fromidx and updateidx name the item the push is about: for a reply they pick the post,
        // and for a correction request they pick the student and the request.
        data.putString("updateidx", updateidx);
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    /** Taps the notification: SplashActivity signs in with the stored login, then LoginActivity opens MainActivity. */
    MainActivity tap(Notification n) {
        // The content intent is a pending intent, and its saved intent is what a tap would start.
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), intent.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        // The 700 ms covers the splash delay and the sign-in, after which a user id must be set.
        idleFor(700);
        assertNotNull(app().getUserIDX());
        return next(next(splash, LoginActivity.class), MainActivity.class);
    }

    @Test
    public void registrationSendsTheTokenToTheServer() throws Exception {
        join("s@x.com", "secret1", "");
        storeLogin("s@x.com", "secret1");
        AtomicBoolean complete = new AtomicBoolean();
        LocalBroadcastManager.getInstance(app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                complete.set(true);
            }
        }, new IntentFilter(QuickstartPreferences.REGISTRATION_COMPLETE));
        // startCommand runs the registration work, and the loop below waits for its completion
        // broadcast.
        Robolectric.buildIntentService(RegistrationIntentService.class, new Intent(app(), RegistrationIntentService.class)).create().startCommand(0, 1);
        // Polls up to 100 times, 50 ms apart (about 5 s), idling each time so that a broadcast
        // queued on the main looper gets delivered.
        for (int i = 0; i < 100 && !complete.get(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(complete.get());
        String token = app().getUserToken();
        assertNotNull(token);
        assertEquals(token, server.members.get(0).token);
        // Registration keeps the token in the app, writes it to the member's server record and
        // marks it as sent in preferences.
        assertTrue(prefs().getBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, false));
    }

    @Test
    public void replyPushOpensThePost() throws Exception {
        String uidx = join("a@x.com", "secret1", "");
        call("community", "mode", "add", "type", "etc", "uidx", uidx, "title", "Other", "content", "x");
        call("community", "mode", "add", "type", "etc", "uidx", uidx, "title", "Hello", "content", "Body");
        // Two posts exist so that fromidx 2 names the second one, titled Hello, and not merely the
        // first.
        Notification n = push("addreply", "2", "0");
        ShadowNotification shown = shadowOf(n);
        assertEquals("New reply", shown.getContentTitle());
        assertEquals("news for you", shown.getContentText());
        assertNotNull(n.sound);
        assertNotNull(n.vibrate);
        Intent intent = shadowOf(n.contentIntent).getSavedIntent();
        // The saved intent carries title, message, type, fromidx and updateidx, in that order.
        assertArrayEquals(new String[]{"New reply", "news for you", "addreply", "2", "0"}, intent.getStringArrayExtra("value"));

        storeLogin("a@x.com", "secret1");
        MainActivity main = tap(n);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof CommunityFragment);
        // After showing the community list, MainActivity opens the post itself; index 0 of its
        // array is the post idx and index 8 its title.
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(CommunityViewActivity.class.getName(), view.getComponent().getClassName());
        String[] post = view.getStringArrayExtra("value");
        assertEquals("2", post[0]);
        assertEquals("Hello", post[8]);
    }

    @Test
    public void aSecondPushOpensItsOwnItem() {
        // Both notifications use id 0, so the second must carry its own fromidx at index 3 rather
        // than the first one's extras.
        push("addreply", "1", "0");
        Notification n = push("addreply", "2", "0");
        assertEquals("2", shadowOf(n.contentIntent).getSavedIntent().getStringArrayExtra("value")[3]);
    }

    @Test
    public void correctionRequestPushOpensThatStudentsRequest() throws Exception {
        String other = join("o@x.com", "secret1", "");
        String student = join("s@x.com", "secret1", "");
        join("t@x.com", "secret1", "T");
        for (String day : new String[]{"01", "02"})
            call("correction", "mode", "add", "uidx", other, "voicefile", "a.3gp", "realvoicefile", "2024-01-" + day + "_a.3gp", "tidx", "1", "price", "10", "type", "consume");
        // The two earlier requests belong to another student, so this one, the student's own, is
        // request 3, matching updateidx 3.
        call("correction", "mode", "add", "uidx", student, "voicefile", "b.3gp", "realvoicefile", "2024-01-03_b.3gp", "tidx", "1", "price", "10", "type", "consume");
        storeLogin("t@x.com", "secret1");
        MainActivity main = tap(push("correctionRequest", student, "3"));
        // The teacher's stored login also sets the teacher id, which the correction list works
        // from.
        assertEquals("1", app().getTeacherIDX());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof CorrectionListFragment);
        Intent detail = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailCorrectionActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen receives the student's uidx, the request's stored file name and the
        // request idx.
        String[] request = detail.getStringArrayExtra("value");
        assertEquals(student, request[0]);
        assertEquals("2024-01-03_b.3gp", request[1]);
        assertEquals("3", request[2]);
    }
}
