/*
 * Tests sign-up through JoinActivity against the test server. A student join stores the
 * AES-encoded password on the server and the login in shared preferences. A join reached from the
 * teacher terms screen also creates a teacher row. Bad input or a taken email is refused and
 * stores nothing. fill types the same password into both password fields and presses join.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class JoinActivityTest extends AppTest {

    /** JoinActivity as SplashActivity's button opens it. */
    JoinActivity open() {
        // The value array carries the app's current email and an empty second entry.
        Intent intent = new Intent(app(), JoinActivity.class).putExtra("value", new String[]{app().getUserEmail(), ""});
        return Robolectric.buildActivity(JoinActivity.class, intent).setup().get();
    }

    void fill(JoinActivity join, String email, String password) {
        ((EditText) join.findViewById(R.id.email)).setText(email);
        ((EditText) join.findViewById(R.id.password)).setText(password);
        ((EditText) join.findViewById(R.id.passwordRepeat)).setText(password);
        join.findViewById(R.id.email_join_in_button).performClick();
        idle();
    }

    @Test
    public void studentSignsUpAndTheLoginIsStored() throws Exception {
        JoinActivity join = open();
        fill(join, "s@x.com", "secret1");
        // The server keeps AES_Encode of the password under the app key, not the plain text.
        String aes = AES256Cipher.AES_Encode("secret1", app().getAESkey());
        assertEquals(1, server.members.size());
        DateServer.Member m = server.members.get(0);
        assertEquals("s@x.com", m.email);
        assertEquals(aes, m.pwd);
        assertEquals("", m.type);
        assertTrue(server.teachers.isEmpty());
        SharedPreferences prefs = app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
        assertEquals("s@x.com", prefs.getString("email", null));
        // The preference holds that AES form encrypted again by SimpleCrypto, so one decrypt gives
        // back the server value.
        assertEquals(aes, SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER", prefs.getString("pwd", null)));
        assertEquals(join.getString(R.string.JoinIsDone), toast());
        assertTrue(join.isFinishing());
    }

    @Test
    public void teacherAgreesToTheTermsAndJoinsAsTeacher() throws Exception {
        JoinTeacherActivity terms = Robolectric.buildActivity(JoinTeacherActivity.class).setup().get();
        terms.findViewById(R.id.btnTermsNext).performClick();
        JoinActivity join = next(terms, JoinActivity.class);
        fill(join, "t@x.com", "secret1");
        DateServer.Member m = server.members.get(0);
        assertEquals("t@x.com", m.email);
        assertEquals("T", m.type);
        assertEquals(1, server.teachers.size());
        assertEquals(m.uidx, server.teachers.get(0).uidx);
        // Joining as a teacher does not set the app's user type; only the server row is T.
        assertEquals("", app().getUserType());
        assertTrue(join.isFinishing());
    }

    @Test
    public void badEmailOrShortPasswordIsRefusedAndTakenEmailTold() throws Exception {
        JoinActivity join = open();
        EditText email = (EditText) join.findViewById(R.id.email), password = (EditText) join.findViewById(R.id.password);
        fill(join, "", "secret1");
        // An empty email gives the required-field error.
        assertEquals(join.getString(R.string.error_field_required), String.valueOf(email.getError()));
        fill(join, "s.x.com", "secret1");
        // An email without @ fails the format check.
        assertEquals(join.getString(R.string.error_invalid_email), String.valueOf(email.getError()));
        fill(join, "s@x.com", "1234");
        // A four-character password fails the password check, and the earlier email error is
        // cleared.
        assertNull(email.getError());
        assertEquals(join.getString(R.string.error_invalid_password), String.valueOf(password.getError()));
        ((EditText) join.findViewById(R.id.email)).setText("s@x.com");
        password.setText("secret1");
        ((EditText) join.findViewById(R.id.passwordRepeat)).setText("secret2");
        // Differing passwords put the error on the repeat field, and nothing is sent.
        join.findViewById(R.id.email_join_in_button).performClick();
        assertEquals(join.getString(R.string.ErrorBothPWDAreDifferent), String.valueOf(((EditText) join.findViewById(R.id.passwordRepeat)).getError()));
        assertTrue(server.members.isEmpty());
        assertFalse(join.isFinishing());

        join("s@x.com", "other12", "");
        fill(join, "s@x.com", "secret1");
        assertEquals(join.getString(R.string.AlreadyExistEmail), toast());
        assertEquals(1, server.members.size());
        // The existing member keeps its own password, and no login is saved to preferences.
        assertEquals(AES256Cipher.AES_Encode("other12", app().getAESkey()), server.members.get(0).pwd);
        assertNull(app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE).getString("email", null));
        assertFalse(join.isFinishing());
    }
}
