/*
 * Shows the member's coins and sells coin packs. onCreate makes a blocking "get" request for the
 * current count, then lists one row per entry of PACKS. Tapping a row asks BillingService for that
 * pack. Only a RESULT_OK answer sends an "add" request to the server, and that reply becomes the
 * shown count.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

import billing.BillingService;
import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

/** The coins the member holds, and coin packs bought in the app through the store's billing. */
public class CoinManagementActivity extends ActionBarActivity {

    /**
     * Row position indexes this array, so the list order is the array order. The store product id
     * is "coin_" plus the size, for example "coin_30".
     */
    private static final int[] PACKS = {10, 30, 50, 100};

    TextView txtCoinCurrent = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_coin_management);

        txtCoinCurrent = (TextView) findViewById(R.id.txtCoinCurrent);

        // The "get" reply text is shown as the count exactly as it comes back.
        String[] paramname = {"mode", "uidx"};
        String[] paramvalue = {"get", ((GlobalVariable) getApplication()).getUserIDX()};
        showCoins(((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/purchase", paramname, paramvalue));

        List<String> packs = new ArrayList<String>();
        for (int coin : PACKS) {
            packs.add(getString(R.string.CoinPack, coin));
        }
        ListView lstCoinPacks = (ListView) findViewById(R.id.lstCoinPacks);
        lstCoinPacks.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, packs));
        lstCoinPacks.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                buy(PACKS[position]);
            }
        });

        // 로딩 다이얼로그 끝
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) {
                        MainActivity.mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);
    }

    /**
     * An empty reply, or one containing "fail!", leaves the text as it was.
     */
    private void showCoins(String tmpRTN) {
        if (!tmpRTN.equals("") && !tmpRTN.contains("fail!")) {
            txtCoinCurrent.setText(getString(R.string.CurrentCoin) + ": " + tmpRTN);
        }
    }

    // Only a paid answer from the store adds the pack to the member's coins at the server.
    private void buy(int coin) {
        // Any result other than RESULT_OK shows PurchaseNotMade, and the server is not told about
        // the purchase.
        if (BillingService.purchase(this, "coin_" + coin) != BillingService.RESULT_OK) {
            Toast.makeText(getApplicationContext(), R.string.PurchaseNotMade, Toast.LENGTH_LONG).show();
            return;
        }
        // The pack size is sent as decimal text, for example "50"; a reply that is neither "" nor
        // a "fail!" answer is shown as the current coins.
        String[] paramname = {"mode", "uidx", "coin"};
        String[] paramvalue = {"add", ((GlobalVariable) getApplication()).getUserIDX(), String.valueOf(coin)};
        String tmpRTN = ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/purchase", paramname, paramvalue);
        if (tmpRTN.equals("") || tmpRTN.contains("fail!")) {
            Toast.makeText(getApplicationContext(), R.string.ErrorNetworkIsCrazy, Toast.LENGTH_LONG).show();
        } else {
            showCoins(tmpRTN);
            Toast.makeText(getApplicationContext(), R.string.PurchaseIsDone, Toast.LENGTH_LONG).show();
        }
    }
}
