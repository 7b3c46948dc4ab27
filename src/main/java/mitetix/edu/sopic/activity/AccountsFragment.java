/*
 * Builds the member's coin record while the view is created. It makes a blocking "list" request to
 * the purchase endpoint for the signed-in member, splits the reply into rows on "/EnoL/" and
 * columns on "/sPaC/", and keeps one typePurchase per row in reply order. An adapter shows each
 * row, then MainActivity's shared progress dialog is closed.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

/** The member's coin record: one row per movement of coins, with its date, kind, amount and the coins left. */
public class AccountsFragment extends Fragment {

    /**
     * Gets one entry per parsed row, in the order the server sent them.
     */
    List<typePurchase> purchaseList = new ArrayList<typePurchase>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_accounts, container, false);

        String[] paramname = {"mode", "uidx"};
        String[] paramvalue = {"list", ((GlobalVariable) getActivity().getApplication()).getUserIDX()};
        String tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/purchase", paramname, paramvalue);
        // Rows with no "/sPaC/" are skipped, such as the empty piece after the last "/EnoL/" or an
        // empty reply. Each kept row needs at least 8 columns, or Cols[7] throws. split also drops
        // trailing empty columns, which makes a row shorter. Example:
        // "5/sPaC/purchase/sPaC/30/sPaC/130/sPaC/..." gives idx 5, ttype purchase, coin 30, remain
        // 130.
        for (String row : tmpRTN.split("/EnoL/")) {
            if (row.indexOf("/sPaC/") == -1) continue;
            String[] Cols = row.split("/sPaC/");
            typePurchase tmpList = new typePurchase();
            tmpList.idx = Cols[0];
            tmpList.ttype = Cols[1];
            tmpList.coin = Cols[2];
            tmpList.remain = Cols[3];
            tmpList.teacheridx = Cols[4];
            tmpList.useridx = Cols[5];
            tmpList.filename = Cols[6];
            tmpList.regidate = Cols[7];
            purchaseList.add(tmpList);
        }

        ListView lstAccounts = (ListView) rootView.findViewById(R.id.lstAccounts);
        lstAccounts.setAdapter(new ArrayAdapter<typePurchase>(getActivity(), R.layout.item_accounts, purchaseList) {
            @Override
            public View getView(int i, View vi, ViewGroup parent) {
                // A recycled row view is reused and only its texts are reset.
                if (vi == null) {
                    vi = getActivity().getLayoutInflater().inflate(R.layout.item_accounts, parent, false);
                }
                // "purchase" maps to AccountPurchase, "consume" to AccountConsume and any other
                // type to AccountPay. Only "consume" gets a minus sign: consume with coin 10 shows
                // "-10", and purchase with coin 30 shows "+30".
                typePurchase item = getItem(i);
                ((TextView) vi.findViewById(R.id.item_account_date)).setText(item.regidate);
                ((TextView) vi.findViewById(R.id.item_account_kind)).setText(
                        item.ttype.equals("purchase") ? R.string.AccountPurchase
                                : item.ttype.equals("consume") ? R.string.AccountConsume : R.string.AccountPay);
                ((TextView) vi.findViewById(R.id.item_account_coin)).setText((item.ttype.equals("consume") ? "-" : "+") + item.coin);
                ((TextView) vi.findViewById(R.id.item_account_remain)).setText(item.remain);
                return vi;
            }
        });

        //로딩다이얼로그 끝
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Runs on MainActivity's handler 1 ms later. The null and isShowing checks skip a
                // dialog that does not exist or is already closed, and any exception is only
                // printed.
                try {
                    if (MainActivity.mProgressDialog != null && MainActivity.mProgressDialog.isShowing()) {
                        MainActivity.mProgressDialog.dismiss();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);
        return rootView;
    }
}
