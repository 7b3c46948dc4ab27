/*
 * Tests the list of correction requests opened from the main screen's button. A teacher sees
 * incoming requests 10 at a time and can open any of them. A student sees each request's status
 * and days since recording, but can only open finished ones. Empty lists and failing servers give
 * their own toasts. The static helpers here are also used by the community tests.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.TimeZone;

import mitetix.edu.sopic.R;

public class CorrectionListFragmentTest extends AppTest {

    MainActivity openList() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        idle();
        main.findViewById(R.id.btnMainLeftMyRequestedCorrections).performClick();
        idle();
        return main;
    }

    /**
     * Reads from the child view at that index, so it only works for rows that are laid out and
     * visible.
     */
    static String row(ListView list, int child, int id) {
        return ((TextView) list.getChildAt(child).findViewById(id)).getText().toString();
    }

    /**
     * Counts data rows by leaving out the footer, whether or not a footer is present.
     */
    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getFooterViewsCount();
    }

    /** Runs body with every call to the server answered by reply, then points the app at the stand-in again. */
    static void answering(String reply, Runnable body) throws Exception {
        HttpServer fake = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        fake.createContext("/", ex -> {
            byte[] b = reply.getBytes(StandardCharsets.UTF_8);
            // The length is in UTF-8 bytes. For an empty reply, 0 makes HttpServer send a chunked
            // body with no data.
            ex.sendResponseHeaders(200, b.length);
            ex.getResponseBody().write(b);
            ex.close();
        });
        fake.start();
        System.setProperty("http.proxyPort", String.valueOf(fake.getAddress().getPort()));
        try {
            body.run();
        } finally {
            System.setProperty("http.proxyPort", String.valueOf(server.port()));
            fake.stop(0);
        }
    }

    @Test
    public void teacherSeesRequestsPageByPageAndOpensOne() throws Exception {
        signIn("t@x.com", "secret1", "T");
        String student = join("s@x.com", "secret1", "");
        // Eleven requests from one student to the signed-in teacher. Each file name ends in
        // _<n>.3gp, so the rows can be told apart.
        for (int i = 1; i <= 11; i++) {
            call("correction", "mode", "add", "uidx", student, "voicefile", "v", "realvoicefile", "2026-12-01_am_03:04:05_" + i + ".3gp",
                    "tidx", app().getTeacherIDX(), "price", "10", "type", "consume");
        }
        MainActivity main = openList();
        ListView list = (ListView) main.findViewById(R.id.lstCorrections);
        assertEquals(10, rows(list));
        assertEquals(0, list.getFooterViewsCount());
        // The shown name is the file name with underscores turned into spaces and the trailing
        // "_<n>.3gp" removed. For example, "…_am_03:04:05_1.3gp" shows as "… am 03:04:05".
        assertEquals("2026-12-01 am 03:04:05", row(list, 0, R.id.item_correction_name));
        assertEquals(main.getString(R.string.StatusRequestCorrection), row(list, 0, R.id.item_correction_status));
        idleFor(1500);
        assertEquals(10, rows(list));

        list.getChildAt(1).performClick();
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(DetailCorrectionActivity.class.getName(), intent.getComponent().getClassName());
        // Row 1 is the second request: value[0] is the student uidx, value[1] the file, value[2]
        // its index "2" and value[4] the price "10". value[3] is not checked.
        String[] value = intent.getStringArrayExtra("value");
        assertArrayEquals(new String[]{student, "2026-12-01_am_03:04:05_2.3gp", "2", "10"},
                new String[]{value[0], value[1], value[2], value[4]});

        // Selecting row 9 loads the second page, adding the 11th request, and the expected footer
        // count becomes 1.
        list.setSelection(9);
        idle();
        idleFor(1000);
        assertEquals(11, rows(list));
        assertEquals(1, list.getFooterViewsCount());

        // Another scroll adds nothing, and the expected toast is not the teacher's empty-list
        // message.
        list.setSelection(list.getCount() - 1);
        idle();
        idleFor(1000);
        assertEquals(11, rows(list));
        assertNotEquals(main.getString(R.string.ErrorThereIsNoResquestCorrection), toast());
    }

    @Test
    public void studentSeesStatusAndDaysAndOpensOnlyDoneOnes() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // UTC makes the days-ago count match the date built below. The caller's time zone is
        // restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            signIn("s@x.com", "secret1", "");
            join("t@x.com", "secret1", "T");
            // A recording date three days back should show as "3" followed by the DaysAgo string.
            String day = LocalDate.now().minusDays(3).toString();
            for (int i = 1; i <= 3; i++) {
                call("correction", "mode", "add", "uidx", app().getUserIDX(), "voicefile", "v", "realvoicefile", day + "_pm_01:02:03_" + i + ".3gp",
                        "tidx", "1", "price", "10", "type", "consume");
            }
            // Request 2 becomes confirmed and request 3 done, so the three rows show three
            // different statuses.
            call("correction", "mode", "update", "idx", "2", "status", "confirm");
            call("correction", "mode", "update", "idx", "3", "status", "done", "result", "Fine", "estigrade", "IL");
            MainActivity main = openList();
            ListView list = (ListView) main.findViewById(R.id.lstCorrections);
            assertEquals(3, rows(list));
            assertEquals(day + " pm 01:02:03", row(list, 0, R.id.item_correction_name));
            assertEquals("3" + main.getString(R.string.DaysAgo), row(list, 0, R.id.item_correction_time));
            assertEquals(main.getString(R.string.StatusRequestCorrection), row(list, 0, R.id.item_correction_status));
            assertEquals(main.getString(R.string.StatusConfirm), row(list, 1, R.id.item_correction_status));
            assertEquals(main.getString(R.string.StatusCorrectionIsDone), row(list, 2, R.id.item_correction_status));

            // Opening a request that is not done only shows an error toast and starts nothing. The
            // done one opens its result with its index and "1".
            list.getChildAt(1).performClick();
            assertEquals(main.getString(R.string.ErrorCorrectionIsNotDone), toast());
            assertNull(shadowOf(main).getNextStartedActivity());
            list.getChildAt(2).performClick();
            Intent intent = shadowOf(main).getNextStartedActivity();
            assertEquals(DetailCorrectionResultActivity.class.getName(), intent.getComponent().getClassName());
            assertArrayEquals(new String[]{"3", "1"}, intent.getStringArrayExtra("value"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void emptyAndBrokenRepliesAreReported() throws Exception {
        signIn("s@x.com", "secret1", "");
        MainActivity main = openList();
        // A student with no requests gets ErrorDidNotRequestCorrection. A teacher with none gets a
        // different message, and a "fail!" reply gives the same loading toast to both.
        assertEquals(main.getString(R.string.ErrorDidNotRequestCorrection), toast());
        answering("fail!", () -> {
            main.findViewById(R.id.btnMainLeftMyRequestedCorrections).performClick();
            idle();
            assertEquals("list loading error", toast());
        });

        // Signing in again replaces the GlobalVariable user, so the second list is loaded as a
        // teacher.
        signIn("t@x.com", "secret1", "T");
        MainActivity teacher = openList();
        assertEquals(teacher.getString(R.string.ErrorThereIsNoResquestCorrection), toast());
        answering("fail!", () -> {
            teacher.findViewById(R.id.btnMainLeftMyRequestedCorrections).performClick();
            idle();
            assertEquals("list loading error", toast());
        });
    }
}
