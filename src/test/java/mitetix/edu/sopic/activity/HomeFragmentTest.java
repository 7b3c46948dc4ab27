/*
 * Tests the home screen's banner and counters for a student and for a teacher. Coins, requests,
 * finished corrections, local recordings and a profile picture are seeded through base-class
 * helpers before MainActivity opens. The picture loads asynchronously, so the tests wait before
 * comparing bitmap sizes, and a missing picture must leave the ic_profile drawable in place.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.ProgressBar;

import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import mitetix.edu.sopic.R;

public class HomeFragmentTest extends MemberScreenBase {

    @Test
    public void studentSeesLevelCoinsCountsRecordingsAndPicture() throws Exception {
        String tidx = teacher("t@x.com", "Kim", 10);
        signIn("s@x.com", "secret1", "");
        String uidx = app().getUserIDX();
        // Level IM2 is drawn as progress 4 on the level bar.
        app().setUserLevel("IM2");
        // 25 coins minus two 5-coin requests leaves the 15 on the banner; finishing one of the two
        // leaves one open and one done.
        coins(uidx, 25);
        ask(uidx, tidx, "a.3gp", 5);
        ask(uidx, tidx, "b.3gp", 5);
        finish(2);
        // Three local recordings, whether the suffix is _1 or _u1, give an exercise count of 3.
        recording("2024-01-02_오전_10:11:12_1.3gp");
        recording("2024-01-02_오후_01:11:12_u1.3gp");
        recording("2024-01-03_오후_01:11:12_u1.3gp");
        // The 7 by 5 size is what identifies this picture once it is shown.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        server.profilePictures.put("Profile_s_x_com.png", png.toByteArray());

        main();
        assertEquals(4, ((ProgressBar) find(main, R.id.progressMainLevel)).getProgress());
        assertEquals(main.getString(R.string.CurrentCoin) + ": 15", text(main, R.id.txtMainBannerCurrentCoin));
        assertEquals("1", text(main, R.id.txtMainCorrectionRequest));
        assertEquals("1", text(main, R.id.txtMainCorrectionDone));
        assertEquals("3", text(main, R.id.txtMainExerciseNum));
        ImageView pic = find(main, R.id.frameUserPic);
        // Polls up to 50 times at 50 ms for the download to replace the placeholder.
        for (int i = 0; i < 50 && picture(pic).getWidth() != 7; i++) { Thread.sleep(50); idle(); }
        assertEquals(7, picture(pic).getWidth());
        assertEquals(5, picture(pic).getHeight());

        main.findViewById(R.id.layerMainBannerCurrentCoin).performClick();
        assertNotNull(next(main, CoinManagementActivity.class));
    }

    @Test
    public void teacherSeesTheTeachersCountsAndMissingPictureLeavesFallback() throws Exception {
        signIn("t@x.com", "secret1", "T");
        String tidx = app().getTeacherIDX();
        String s1 = join("s1@x.com", "secret1", ""), s2 = join("s2@x.com", "secret1", "");
        coins(s1, 30);
        // Three requests at 10 coins each; finishing one pays the teacher the 10 coins on the
        // banner and leaves 2 open.
        for (String s : new String[] {s1, s1, s2}) ask(s, tidx, "a.3gp", 10);
        finish(1);
        recording("2024-01-02_오전_10:11:12_1.3gp");

        main();
        assertEquals(main.getString(R.string.CurrentCoin) + ": 10", text(main, R.id.txtMainBannerCurrentCoin));
        // A teacher sees X in place of an exercise count, even with a local recording present.
        assertEquals("X", text(main, R.id.txtMainExerciseNum));
        assertEquals("2", text(main, R.id.txtMainCorrectionRequest));
        assertEquals("1", text(main, R.id.txtMainCorrectionDone));
        ImageView pic = find(main, R.id.frameUserPic);
        Bitmap fallback = ((BitmapDrawable) main.getResources().getDrawable(R.drawable.ic_profile)).getBitmap();
        // There is no picture to wait for, so a fixed 500 ms pause stands in for polling before
        // checking the fallback's size is still shown.
        Thread.sleep(500);
        idle();
        assertEquals(fallback.getWidth(), picture(pic).getWidth());
        assertEquals(fallback.getHeight(), picture(pic).getHeight());
    }

    static Bitmap picture(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }
}
