/*
 * Tests writing and editing community posts. A new post is written on the board chosen in the
 * spinner, and too short a title or content is refused before any request. A post opened from its
 * view screen is edited in place. The tests check the server's stored post, the toast, and that
 * the screen finishes with result code 1.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class CommunityNewActivityTest extends AppTest {

    CommunityNewActivity openNew() throws Exception {
        signIn("w@x.com", "secret1", "");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        CommunityNewActivity write = Robolectric.buildActivity(CommunityNewActivity.class).setup().get();
        idle();
        return write;
    }

    /**
     * Sets both fields, then taps the complete button, which validates and sends in one step.
     */
    static void fill(CommunityNewActivity write, String title, String content) {
        ((EditText) write.findViewById(R.id.editTitle)).setText(title);
        ((EditText) write.findViewById(R.id.editContent)).setText(content);
        write.findViewById(R.id.btnWriteComplete).performClick();
    }

    @Test
    public void writeAPostOnTheChosenBoard() throws Exception {
        CommunityNewActivity write = openNew();
        ((Spinner) write.findViewById(R.id.spinType)).setSelection(2);
        idle();
        fill(write, "Speaking test", "How long is the test?");
        DateServer.Post post = server.posts.get(0);
        assertEquals("question", post.type);
        assertEquals("Speaking test", post.title);
        assertEquals("How long is the test?", post.content);
        assertEquals(Integer.parseInt(app().getUserIDX()), post.useridx);
        assertEquals(write.getString(R.string.PostUploadingIsDone), toast());
        assertEquals(1, shadowOf(write).getResultCode());
        assertTrue(write.isFinishing());
    }

    @Test
    public void tooShortTitleOrContentIsRefused() throws Exception {
        CommunityNewActivity write = openNew();
        // Both a 3-character title ("Hey") and a 5-character content ("Hello") are refused, while
        // titles of 13 and contents of 21 characters pass.
        fill(write, "Hey", "How long is the test?");
        assertEquals(write.getString(R.string.ErrorTitleAndContentIsTooShort), toast());
        fill(write, "Speaking test", "Hello");
        assertEquals(write.getString(R.string.ErrorTitleAndContentIsTooShort), toast());
        // Neither refused attempt reaches the server, and the screen stays open.
        assertTrue(server.posts.isEmpty());
        assertFalse(write.isFinishing());
    }

    @Test
    public void editOwnPostFromItsScreen() throws Exception {
        signIn("w@x.com", "secret1", "");
        call("community", "mode", "add", "type", "review", "uidx", app().getUserIDX(), "title", "My first test", "content", "It went well today");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        DateServer.Post post = server.posts.get(0);
        // The email at value[7] is the signed-in member's, which is what makes the view screen
        // show EDIT. The name slot is the literal "null".
        Intent intent = new Intent(app(), CommunityViewActivity.class).putExtra("value", new String[]{
                "1", "null", post.regidate, post.content, "0", "0", "null", "w@x.com", post.title});
        CommunityViewActivity view = Robolectric.buildActivity(CommunityViewActivity.class, intent).setup().get();
        idle();
        view.findViewById(R.id.txt_community_view_EDIT).performClick();
        CommunityNewActivity edit = next(view, CommunityNewActivity.class);
        assertEquals("My first test", ((TextView) edit.findViewById(R.id.editTitle)).getText().toString());
        assertEquals("It went well today", ((TextView) edit.findViewById(R.id.editContent)).getText().toString());
        // In edit mode the complete button reads "Edit", and the fields come from the post.
        assertEquals("Edit", ((TextView) edit.findViewById(R.id.btnWriteComplete)).getText().toString());

        fill(edit, "My first real test", "It went very well today");
        // post is the server's stored object, so these asserts see the edit applied in place. The
        // size check below shows no new post was added.
        assertEquals("My first real test", post.title);
        assertEquals("It went very well today", post.content);
        assertEquals("review", post.type);
        assertEquals(1, server.posts.size());
        assertEquals(1, shadowOf(edit).getResultCode());
        assertTrue(edit.isFinishing());
    }
}
