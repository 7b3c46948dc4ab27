/*
 * Checks each row of the options list: notice, bug-report mail, coin recharge, the sound and
 * vibration switches, password change and log out. row() reaches rows by position 0 to 6. push()
 * fires a reply push through MyGcmListenerService so the effect of the switches on the built
 * notification can be seen. prefs() reads the mitetix_sopic preferences that hold the switches,
 * the password and the login, and some tests sign in first because those rows act for the current
 * member.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.gcm.MyGcmListenerService;

public class OptionsActivityTest extends AppTest {

    /**
     * Builds and resumes the options screen; idle runs anything posted while its list is set up.
     */
    OptionsActivity open() {
        OptionsActivity options = Robolectric.buildActivity(OptionsActivity.class).setup().get();
        idle();
        return options;
    }

    static View row(OptionsActivity options, int i) {
        ListView list = (ListView) options.findViewById(R.id.lstOptions);
        View row = list.getChildAt(i);
        // A row that has not been laid out has no child view, so the adapter builds one for that
        // position instead.
        return row != null ? row : list.getAdapter().getView(i, null, list);
    }

    SharedPreferences prefs() {
        return app().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
    }

    Notification push() {
        Bundle data = new Bundle();
        data.putString("title", "t");
        data.putString("msg", "m");
        data.putString("type", "addreply");
        // Each call builds a fresh service and delivers one addreply message, then reads back the
        // notification under id 0, so the newest push always reflects the current switches.
        Robolectric.buildService(MyGcmListenerService.class).create().get().onMessageReceived("sender", data);
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
    }

    @Test
    public void noticeBugReportAndRecharge() {
        OptionsActivity options = open();
        row(options, 0).performClick();
        assertEquals(options.getString(R.string.InformIsUnderConstruction), toast());
        row(options, 1).performClick();
        Intent chooser = shadowOf(options).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // Row 1 wraps an ACTION_SEND mail in a chooser, and the mail carries the single support
        // recipient checked here.
        assertArrayEquals(new String[]{"support@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        row(options, 2).performClick();
        assertEquals(CoinManagementActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void soundAndVibrationSwitchesChooseTheNotification() {
        OptionsActivity options = open();
        // Rows 3 and 4 hold the sound and vibration toggles; both start on, so the first push
        // carries both sound and vibration.
        View sound = row(options, 3).findViewById(R.id.toggleButton), vibration = row(options, 4).findViewById(R.id.toggleButton);
        Notification n = push();
        assertNotNull(n.sound);
        assertNotNull(n.vibrate);

        vibration.performClick();
        // The switches are stored as the strings "true" and "false", not as booleans.
        assertEquals("false", prefs().getString("vibrationAlarm", null));
        n = push();
        assertNotNull(n.sound);
        assertNull(n.vibrate);

        sound.performClick();
        assertEquals("false", prefs().getString("soundAlarm", null));
        n = push();
        assertNull(n.sound);
        assertNull(n.vibrate);

        // Turning vibration back on while sound stays off gives the three 1000 ms pattern and no
        // sound, so the two switches act independently.
        vibration.performClick();
        assertEquals("true", prefs().getString("vibrationAlarm", null));
        n = push();
        assertNull(n.sound);
        assertArrayEquals(new long[]{1000, 1000, 1000}, n.vibrate);

        // A newly opened screen reads the stored strings back: sound off, vibration on.
        options = open();
        assertFalse(((ToggleButton) row(options, 3).findViewById(R.id.toggleButton)).isChecked());
        assertTrue(((ToggleButton) row(options, 4).findViewById(R.id.toggleButton)).isChecked());
    }

    @Test
    public void onASmallScreenEachRowActsForItsOwnOption() {
        OptionsActivity options = open();
        ListView list = (ListView) options.findViewById(R.id.lstOptions);
        // A 480 by 200 list shows only a few rows, so 20 scrolls of 50 px reach the end and force
        // row views to be reused for other positions.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 200);
        for (int i = 0; i < 20; i++) list.scrollListBy(50);
        View last = list.getChildAt(list.getChildCount() - 1);
        assertEquals(options.getString(R.string.SettingLogOut), ((TextView) last.findViewById(R.id.item_option_name)).getText().toString());
        // The last row, a reused view after scrolling, must open the log-out dialog rather than
        // act for the option its view first showed.
        last.performClick();
        assertEquals(options.getString(R.string.SettingLogOut), MemberScreenBase.title());
    }

    @Test
    public void passwordChangeIsCheckedThenStored() throws Exception {
        signIn("s@x.com", "secret1", "");
        OptionsActivity options = open();
        row(options, 5).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText current = (EditText) dialog.findViewById(R.id.dialogPasswordOriginal);
        EditText fresh = (EditText) dialog.findViewById(R.id.dialogPassword);
        EditText repeat = (EditText) dialog.findViewById(R.id.dialogPasswordRepeat);
        // Each try breaks one rule: a wrong current password, a new one that is too short, then
        // two new entries that differ; each must give its own toast.
        String[][] tries = {
                {"wrong12", "newpass1", "newpass1", options.getString(R.string.ErrorCurrentPWDIsDifferent)},
                {"secret1", "short", "short", options.getString(R.string.ErrorPWDIsTooShort)},
                {"secret1", "newpass1", "newpass2", options.getString(R.string.ErrorBothPWDAreDifferent)},
        };
        // The server keeps the AES form of the password under the app's key, so the unchanged
        // value to expect is the AES of secret1.
        String old = AES256Cipher.AES_Encode("secret1", app().getAESkey());
        for (String[] t : tries) {
            current.setText(t[0]);
            fresh.setText(t[1]);
            repeat.setText(t[2]);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            assertEquals(t[3], toast());
            assertTrue(dialog.isShowing());
            assertEquals(old, server.members.get(0).pwd);
        }
        // Only the repeat field changes, leaving current secret1 and new newpass1 from the last
        // try, so this attempt passes every check.
        repeat.setText("newpass1");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        String aes = AES256Cipher.AES_Encode("newpass1", app().getAESkey());
        assertEquals(options.getString(R.string.ChangingIsDone), toast());
        assertFalse(dialog.isShowing());
        assertEquals(aes, server.members.get(0).pwd);
        assertEquals(aes, app().getUserPWD());
        // The preferences keep the AES form wrapped again by SimpleCrypto, so it is decrypted
        // before comparing.
        assertEquals(aes, SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER", prefs().getString("pwd", null)));
    }

    @Test
    public void logOutClearsTheLoginAndOpensSplash() throws Exception {
        signIn("t@x.com", "secret1", "T");
        // Puts a stored email and password in the preferences so their removal on log out can be
        // checked.
        prefs().edit().putString("email", "t@x.com").putString("pwd", "x").commit();
        OptionsActivity options = open();
        row(options, 6).performClick();
        // Confirming the log-out dialog clears the stored login and the app's user and teacher
        // ids, then finishes the screen and opens SplashActivity.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertNull(prefs().getString("email", null));
        assertNull(prefs().getString("pwd", null));
        assertNull(app().getUserIDX());
        assertNull(app().getUserEmail());
        assertNull(app().getUserPWD());
        assertNull(app().getTeacherIDX());
        assertEquals(options.getString(R.string.LoginInfoIsDeleted), toast());
        assertTrue(options.isFinishing());
        assertEquals(SplashActivity.class.getName(), shadowOf(options).getNextStartedActivity().getComponent().getClassName());
    }
}
