/*
 * Tests LoginActivity. A wrong password is refused; the right one fills the app's user, teacher
 * and password state and opens MainActivity on HomeFragment. A member who is already signed in
 * skips the form entirely.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import mitetix.edu.sopic.R;

public class LoginActivityTest extends AppTest {

    @Test
    public void emailAndPasswordLogInAndOpenTheMainScreen() throws Exception {
        join("t@x.com", "secret1", "T");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText email = (EditText) login.findViewById(R.id.email), password = (EditText) login.findViewById(R.id.password);
        email.setText("t@x.com");
        password.setText("wrong12");
        login.findViewById(R.id.email_sign_in_button).performClick();
        // A refused login leaves no user index set.
        assertEquals(login.getString(R.string.errorLoginInfoGone), toast());
        assertNull(app().getUserIDX());

        password.setText("secret1");
        login.findViewById(R.id.email_sign_in_button).performClick();
        String aes = AES256Cipher.AES_Encode("secret1", app().getAESkey());
        // The only member joined has uidx 1, and as the first teacher also teacher index 1.
        assertEquals("1", app().getUserIDX());
        assertEquals("T", app().getUserType());
        assertEquals("1", app().getTeacherIDX());
        assertEquals(aes, app().getUserPWD());
        // The pwd preference holds the AES form encrypted by SimpleCrypto, the same as after
        // sign-up.
        assertEquals(aes, SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER",
                app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).getString("pwd", null)));
        MainActivity main = next(login, MainActivity.class);
        assertTrue(login.isFinishing());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.container_body) instanceof HomeFragment);
    }

    @Test
    public void signedInMemberGoesStraightOn() throws Exception {
        signIn("s@x.com", "secret1", "");
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The sign-in button is absent, so the form is never laid out before moving on.
        assertNull(login.findViewById(R.id.email_sign_in_button));
        next(login, MainActivity.class);
        assertTrue(login.isFinishing());
    }
}
