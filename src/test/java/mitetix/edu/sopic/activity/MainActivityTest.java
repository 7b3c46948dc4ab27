/*
 * Drives MainActivity as a signed-in student through its drawer, left-menu buttons, back key and
 * the name and level dialogs. Each test checks which fragment fills container_body and what
 * reaches the test server and the app's stored user. Every test starts with open(), which signs in
 * and builds the activity. The helpers click or press and then idle, so posted work settles before
 * the next assertion.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import mitetix.edu.sopic.R;

public class MainActivityTest extends AppTest {

    MainActivity open() throws Exception {
        signIn("s@x.com", "secret1", "");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        return main;
    }

    /**
     * Answers the fragment now in container_body, the area that every drawer and left-menu choice
     * replaces.
     */
    static Fragment screen(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.container_body);
    }

    void tapDrawer(MainActivity main, int position) {
        ListView list = (ListView) main.findViewById(R.id.drawerList);
        // Builds the row from the adapter instead of reading a laid-out child, so any position
        // works even when the list was never measured; the position doubles as the id.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
        idle();
    }

    void back(MainActivity main) {
        // Sends the key straight to onKeyDown, so the activity's own back handling decides between
        // going home, warning and finishing.
        main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void drawerAndLeftMenuOpenTheirScreens() throws Exception {
        MainActivity main = open();
        assertTrue(screen(main) instanceof HomeFragment);
        String[] labels = main.getResources().getStringArray(R.array.nav_drawer_labels);
        ListView list = (ListView) main.findViewById(R.id.drawerList);
        // The drawer shows the nav_drawer_labels array exactly and in order, so the positions
        // tapped below index into it.
        assertEquals(labels.length, list.getAdapter().getCount());
        for (int i = 0; i < labels.length; i++) assertEquals(labels[i], list.getAdapter().getItem(i).toString());

        tapDrawer(main, 3);
        assertTrue(screen(main) instanceof TeacherFragment);
        // For this item the action bar title is the drawer label itself; for the community item at
        // position 9 it is title_community instead.
        assertEquals(labels[3], main.getSupportActionBar().getTitle());
        tapDrawer(main, 7);
        assertTrue(screen(main) instanceof AccountsFragment);
        tapDrawer(main, 9);
        assertTrue(screen(main) instanceof CommunityFragment);
        assertEquals(main.getString(R.string.title_community), main.getSupportActionBar().getTitle());
        tapDrawer(main, 0);
        assertTrue(screen(main) instanceof HomeFragment);

        main.findViewById(R.id.btnMainLeftMyRecords).performClick();
        idle();
        assertTrue(screen(main) instanceof VoiceListFragment);
        main.findViewById(R.id.btnMainLeftMyRequestedCorrections).performClick();
        idle();
        assertTrue(screen(main) instanceof CorrectionListFragment);
    }

    @Test
    public void backGoesHomeThenTwiceLeaves() throws Exception {
        MainActivity main = open();
        // Position 8 opens the example screen, away from home, so the first back has a non-home
        // screen to leave.
        tapDrawer(main, 8);
        assertTrue(screen(main) instanceof ExampleFragment);
        back(main);
        assertTrue(screen(main) instanceof HomeFragment);
        assertFalse(main.isFinishing());

        // On home, the first back only warns with infoBackKeyToExit and the activity keeps
        // running.
        back(main);
        assertEquals(main.getString(R.string.infoBackKeyToExit), toast());
        assertFalse(main.isFinishing());
        // Waiting 2.1 s lets that warning lapse, so the next back counts as a first press again,
        // and only the one after it, within the window, finishes.
        idleFor(2100);
        back(main);
        assertFalse(main.isFinishing());
        back(main);
        assertTrue(main.isFinishing());
    }

    @Test
    public void takenNameIsRefusedAndFreeNameStored() throws Exception {
        String other = join("o@x.com", "secret1", "");
        call("member", "mode", "updateName", "uidx", other, "name", "Taken");
        MainActivity main = open();
        TextView name = (TextView) main.findViewById(R.id.txtLeftMenuName);
        // With no name stored yet, the left menu falls back to the email.
        assertEquals("s@x.com", name.getText().toString());
        name.performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText input = (EditText) shadowOf(dialog).getView();
        input.setText("Taken");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A taken name keeps the dialog open, shows the taken-name toast and leaves the server's
        // name for this member null.
        assertTrue(dialog.isShowing());
        assertTrue(toast(), toast().startsWith("이미 존재하는 이름"));
        assertEquals("null", String.valueOf(server.members.get(1).name));

        input.setText("Neo");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // A free name closes the dialog and reaches the server, the left menu and the app's user
        // in the same step.
        assertFalse(dialog.isShowing());
        assertEquals("Neo", server.members.get(1).name);
        assertEquals("Neo", name.getText().toString());
        assertEquals("Neo", app().getUserName());
    }

    @Test
    public void levelChosenInTheSpinnerIsStored() throws Exception {
        MainActivity main = open();
        TextView level = (TextView) main.findViewById(R.id.txtLeftMenuLevel);
        level.performClick();
        // Spinner position 3 is the entry stored as IM2; only one member exists here, so it is
        // members[0].
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((Spinner) shadowOf(dialog).getView()).setSelection(3);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("IM2", server.members.get(0).level);
        assertEquals("IM2", level.getText().toString());
        assertEquals("IM2", app().getUserLevel());
    }
}
