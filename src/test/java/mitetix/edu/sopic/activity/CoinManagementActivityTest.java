/*
 * Tests the coin shop screen against the server. Each test signs in a student holding 40 coins and
 * opens the screen. It taps a pack in the list and checks the toast, the member's coins and
 * movements at the server, and the coin text on screen. PaidBilling decides whether the billing
 * answer is paid and is reset after each test.
 */
package mitetix.edu.sopic.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;

import billing.PaidBilling;
import mitetix.edu.sopic.R;

public class CoinManagementActivityTest extends AppTest {

    /**
     * Leaves the student with exactly 40 coins and one movement, the seeded purchase. The tests
     * below count from that state.
     */
    CoinManagementActivity open() throws Exception {
        signIn("s@x.com", "secret1", "");
        call("purchase", "mode", "add", "uidx", app().getUserIDX(), "coin", "40");
        Robolectric.buildActivity(MainActivity.class).setup();
        CoinManagementActivity coins = Robolectric.buildActivity(CoinManagementActivity.class).setup().get();
        idle();
        // The coin line reads the CurrentCoin string, then ": ", then the count.
        assertEquals(coins.getString(R.string.CurrentCoin) + ": 40", coinText(coins));
        return coins;
    }

    static String coinText(CoinManagementActivity coins) {
        return ((TextView) coins.findViewById(R.id.txtCoinCurrent)).getText().toString();
    }

    void tap(CoinManagementActivity coins, int position) {
        ListView packs = (ListView) coins.findViewById(R.id.lstCoinPacks);
        // Inflates a fresh row for the position and passes the position as the id too. idle() then
        // lets the resulting work finish before the asserts.
        packs.performItemClick(packs.getAdapter().getView(position, null, packs), position, position);
        idle();
    }

    /**
     * PaidBilling sets a static flag, so without this reset a paid test would make the tests after
     * it paid as well.
     */
    @After
    public void unpaid() {
        PaidBilling.set(false);
    }

    @Test
    public void unpaidPurchaseLeavesTheCoins() throws Exception {
        CoinManagementActivity coins = open();
        assertEquals(4, ((ListView) coins.findViewById(R.id.lstCoinPacks)).getAdapter().getCount());
        tap(coins, 0);
        assertEquals(coins.getString(R.string.PurchaseNotMade), toast());
        // Still 40 coins and still only the movement from open(), so an unpaid tap changes nothing
        // at the server.
        assertEquals(40, server.members.get(0).coins);
        assertEquals(1, server.movements.size());
        assertTrue(coinText(coins).endsWith(": 40"));
    }

    @Test
    public void paidPurchaseAddsThePack() throws Exception {
        CoinManagementActivity coins = open();
        PaidBilling.set(true);
        // The pack at position 1 adds 30 coins, taking 40 to 70, and records a second movement of
        // type "purchase".
        tap(coins, 1);
        assertEquals(coins.getString(R.string.PurchaseIsDone), toast());
        assertEquals(70, server.members.get(0).coins);
        assertEquals("purchase", server.movements.get(1).ttype);
        assertTrue(coinText(coins).endsWith(": 70"));
    }
}
