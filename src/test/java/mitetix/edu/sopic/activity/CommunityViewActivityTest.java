/*
 * Tests the screen for one community post, opened with the 9-value string array the board list
 * sends. A reader likes and unlikes the post, and replies to it, which notifies the author with a
 * push. Replies page 10 at a time on scrolling, and a short reply is refused. The author sees
 * delete and edit, and deleting asks for confirmation. Loading failures are reported with a toast.
 */
package mitetix.edu.sopic.activity;

import static mitetix.edu.sopic.activity.CorrectionListFragmentTest.answering;
import static mitetix.edu.sopic.activity.CorrectionListFragmentTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import dateserver.DateServer;
import mitetix.edu.sopic.R;

public class CommunityViewActivityTest extends AppTest {

    /** MainActivity up, a post by w@x.com at the server, and the intent the list opens it with (the 9 values). */
    Intent seedPost() {
        String author = String.valueOf(author());
        call("member", "mode", "updateName", "uidx", author, "name", "Writer");
        call("community", "mode", "add", "type", "etc", "uidx", author, "title", "My first test", "content", "It went well today");
        Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        DateServer.Post p = server.posts.get(0);
        // The post index is "1" because it is the first post after the server reset. Likes and
        // replies start at "0".
        return new Intent(app(), CommunityViewActivity.class).putExtra("value", new String[]{
                "1", "Writer", p.regidate, p.content, "0", "0", "null", "w@x.com", p.title});
    }

    CommunityViewActivity open(Intent intent) {
        CommunityViewActivity view = Robolectric.buildActivity(CommunityViewActivity.class, intent).setup().get();
        idle();
        return view;
    }

    int author() {
        for (DateServer.Member m : server.members) if (m.email.equals("w@x.com")) return m.uidx;
        throw new AssertionError("no author");
    }

    static String text(CommunityViewActivity view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void likeUnlikeAndReplyPushingTheAuthor() throws Exception {
        signIn("r@x.com", "secret1", "");
        join("w@x.com", "secret1", "");
        CommunityViewActivity view = open(seedPost());
        // The signed-in reader is not the author, so delete and edit are hidden.
        assertEquals(View.GONE, view.findViewById(R.id.txt_community_view_DEL).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.txt_community_view_EDIT).getVisibility());
        // The like label shows the count followed by this suffix.
        String likes = " 좋아요";
        assertEquals("0" + likes, text(view, R.id.txtDoLike));

        // A first tap likes the post and a second tap unlikes it. Both the post's count and the
        // server's like records follow each tap.
        view.findViewById(R.id.txtDoLike).performClick();
        assertEquals("1" + likes, text(view, R.id.txtDoLike));
        assertEquals(1, server.posts.get(0).cntLike);
        assertEquals(1, server.likes.size());
        view.findViewById(R.id.txtDoLike).performClick();
        assertEquals("0" + likes, text(view, R.id.txtDoLike));
        assertEquals(0, server.posts.get(0).cntLike);
        assertTrue(server.likes.isEmpty());

        ((EditText) view.findViewById(R.id.edit_community_view_reply)).setText("Congratulations!");
        view.findViewById(R.id.btn_community_view_write_reply).performClick();
        idle();
        assertEquals("Congratulations!", server.replies.get(0).content);
        // After a successful reply the input field is cleared and the reply appears in the list.
        assertEquals("", text(view, R.id.edit_community_view_reply));
        ListView replies = (ListView) view.findViewById(R.id.lstReply);
        assertEquals("Congratulations!", ((TextView) replies.getChildAt(0).findViewById(R.id.item_reply_content)).getText().toString());
        // The push goes to the author's email and token; "t" is the token join() logged in with.
        // Its type is "addreply" and its idx is the post index.
        DateServer.Push push = server.pushes.get(0);
        assertEquals("w@x.com", push.email);
        assertEquals("t", push.token);
        assertEquals("addreply", push.type);
        assertEquals("1", push.idx);
    }

    @Test
    public void repliesPastTheFirstTenShowAfterAScrollToTheEnd() throws Exception {
        signIn("r@x.com", "secret1", "");
        join("w@x.com", "secret1", "");
        Intent intent = seedPost();
        // Twelve replies are added before the screen opens, so the first load shows only 10 of
        // them.
        for (int i = 1; i <= 12; i++) call("community", "mode", "addReply", "uidx", app().getUserIDX(), "targetidx", "1", "content", "Reply " + i);
        ListView replies = (ListView) open(intent).findViewById(R.id.lstReply);
        assertEquals(10, rows(replies));
        replies.setSelection(replies.getCount() - 1);
        idle();
        idleFor(2000);
        assertEquals(12, rows(replies));
        // Replies run oldest first, so "Reply 12" is last at position 11 after the second page
        // loads.
        assertEquals("Reply 12", ((typeReply) replies.getItemAtPosition(11)).content);
    }

    @Test
    public void tooShortReplyIsRefused() throws Exception {
        signIn("r@x.com", "secret1", "");
        join("w@x.com", "secret1", "");
        CommunityViewActivity view = open(seedPost());
        ((EditText) view.findViewById(R.id.edit_community_view_reply)).setText("ok");
        view.findViewById(R.id.btn_community_view_write_reply).performClick();
        assertEquals(view.getString(R.string.ErrorReplyWordsIsTooLittle), toast());
        assertTrue(server.replies.isEmpty());
        assertTrue(server.pushes.isEmpty());
    }

    @Test
    public void authorDeletesOwnPost() throws Exception {
        signIn("w@x.com", "secret1", "");
        CommunityViewActivity view = open(seedPost());
        // The author signed in, so edit is visible. Delete asks for confirmation, which the
        // positive button gives.
        assertEquals(View.VISIBLE, view.findViewById(R.id.txt_community_view_EDIT).getVisibility());
        view.findViewById(R.id.txt_community_view_DEL).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(server.posts.isEmpty());
        assertEquals(1, shadowOf(view).getResultCode());
        assertTrue(view.isFinishing());
    }

    @Test
    public void brokenReplyListIsReported() throws Exception {
        signIn("r@x.com", "secret1", "");
        join("w@x.com", "secret1", "");
        Intent intent = seedPost();
        // Both a "fail!" reply and a plain "ok" reply are reported as a loading error.
        answering("fail!", () -> {
            open(intent);
            assertEquals("loading error", toast());
        });
        answering("ok", () -> {
            open(intent);
            assertEquals("loading error", toast());
        });
    }
}
