/*
 * Checks what SplashActivity does once its delay, waited out with idleFor(700), has passed. With
 * no stored login it shows the walkthrough and the three entry buttons. With a stored login it
 * signs in and moves on, or clears a login the server refuses.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.view.View;

import org.junit.Test;
import org.robolectric.Robolectric;

import mitetix.edu.sopic.R;

public class SplashActivityTest extends AppTest {

    @Test
    public void walkthroughAndButtonsWhenNoLoginIsStored() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(700);
        String screen = shown(splash.getWindow().getDecorView());
        assertTrue(screen, screen.contains(splash.getString(R.string.walkthrough_1)));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnSplashJoin).getVisibility());
        // Each of the three buttons starts its own activity, read back in turn from the shadow.
        splash.findViewById(R.id.btnSplashJoin).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.findViewById(R.id.btnSplashLogin).performClick();
        assertEquals(JoinActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        splash.findViewById(R.id.btnSplashJoinTeacher).performClick();
        assertEquals(JoinTeacherActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void storedLoginSignsInAndRefusedOneIsCleared() throws Exception {
        join("t@x.com", "secret1", "T");
        String aes = AES256Cipher.AES_Encode("secret1", app().getAESkey());
        // Puts the AES form of the password, wrapped by SimpleCrypto, under pwd next to the email,
        // as SplashActivity reads them at start.
        app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).edit()
                .putString("email", "t@x.com").putString("pwd", SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", aes)).commit();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(700);
        // Only one member and one teacher exist, and the server gave both ids as 1; signing in as
        // a teacher fills both.
        assertEquals("1", app().getUserIDX());
        assertEquals("1", app().getTeacherIDX());
        next(splash, LoginActivity.class);
        assertTrue(splash.isFinishing());

        // a refused stored login is cleared and the buttons shown
        app().setUserIDX(null);
        // With the user id cleared above, only the stored password is changed, so the email stays
        // but the server refuses the pair.
        app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).edit()
                .putString("pwd", SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", "wrong")).commit();
        splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        idleFor(700);
        assertNull(app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).getString("email", null));
        assertEquals(View.VISIBLE, splash.findViewById(R.id.btnSplashJoin).getVisibility());
        assertEquals(splash.getString(R.string.errorLoginInfoGone), toast());
    }
}
