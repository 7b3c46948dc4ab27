/*
 * Opens two drawer screens as a signed-in student and checks their rows against what the server
 * holds. They are the coin account history at drawer position 7 and the pretest question list at
 * position 8.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ListView;

import org.junit.Test;

import java.text.SimpleDateFormat;
import java.util.Date;

import mitetix.edu.sopic.R;

public class AccountsAndExampleTest extends MemberScreenBase {

    @Test
    public void accountsShowPurchaseAndPaidCorrection() throws Exception {
        String tidx = teacher("kim@x.com", "Kim", 10);
        signIn("s@x.com", "secret1", "");
        String uidx = app().getUserIDX();
        // The purchase adds 30 coins and ask() spends 10. The expected rows are therefore +30 with
        // 30 remaining, then -10 with 20 remaining, in that order.
        call("purchase", "mode", "add", "uidx", uidx, "coin", "30");
        ask(uidx, tidx, "a.3gp", 10);
        main();
        ListView list = drawer(7, AccountsFragment.class).getView().findViewById(R.id.lstAccounts);
        assertEquals(2, list.getAdapter().getCount());
        // Only the first 10 characters of the shown date are compared, which is the yyyy-MM-dd
        // prefix of today.
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String[][] rows = {{main.getString(R.string.AccountPurchase), "+30", "30"}, {main.getString(R.string.AccountConsume), "-10", "20"}};
        for (int i = 0; i < 2; i++) {
            View row = row(list, i);
            assertEquals(today, text(row, R.id.item_account_date).substring(0, 10));
            assertEquals(rows[i][0], text(row, R.id.item_account_kind));
            assertEquals(rows[i][1], text(row, R.id.item_account_coin));
            assertEquals(rows[i][2], text(row, R.id.item_account_remain));
        }
    }

    @Test
    public void pretestListsTheServersQuestions() throws Exception {
        signIn("s@x.com", "secret1", "");
        main();
        ListView list = drawer(8, ExampleFragment.class).getView().findViewById(R.id.lstExample);
        // Expects one row per server question, in order. Row i reads "Q" + (i+1) + ". " +
        // question, so the first row starts with "Q1. ".
        assertEquals(server.questions.size(), list.getAdapter().getCount());
        for (int i = 0; i < server.questions.size(); i++)
            assertEquals("Q" + (i + 1) + ". " + server.questions.get(i), text(row(list, i), android.R.id.text1));
    }
}
