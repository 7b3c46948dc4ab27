/*
 * Shows a paged list of correction requests. Each page is fetched from a server through the
 * application object's ConnectionSync and its delimited text reply is parsed into typeCorrection
 * records. The user type picks the path: a type containing "T" loads by teacher index and opens
 * DetailCorrectionActivity on tap, while any other type loads by user index and opens
 * DetailCorrectionResultActivity only for finished items. onCreateView loads page 0, and near the
 * end of the list the scroll listener calls addItems for the next page. Both loaders append to
 * correctionsList, the same list the adapter draws, and then call notifyDataSetChanged.
 */
package mitetix.edu.sopic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class CorrectionListFragment extends Fragment {

    /**
     * Created in onCreateView, so updateList and both loaders depend on the view having been built
     * first.
     */
    CorrectionListAdapter adapter = null;
    /**
     * The adapter holds this same list object, so rows added here appear after
     * notifyDataSetChanged. Loading page 0 clears it.
     */
    List<typeCorrection> correctionsList = new ArrayList<typeCorrection>();

    /**
     * Index of the last page requested. The loaders also check it to show the empty-reply toast
     * only on the first load.
     */
    private int currentPage = 0;

    ListView lstCorrections = null;

    /**
     * Set by addItems until its delayed load finishes, so scroll callbacks during the one-second
     * wait do not queue more page requests.
     */
    private boolean feedLockListView;
    Thread row_image = null;

    /**
     * The loading row at the bottom of the list. It is removed before each possible re-add, so at
     * most one footer is attached.
     */
    private View lvFooter;

    public CorrectionListFragment() {}

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Result code 0 equals Activity.RESULT_CANCELED, which is also what a finished activity
        // returns when it never called setResult.
        if (resultCode == 0) {
            if (data != null) {
                if (data.getStringExtra("value").contains("refresh")) {
                    // Only redraws the rows already held. Nothing is requested from the server
                    // again, so only changes made locally to the items show.
                    updateList();
                }
            } else {
                // 수강생 페이지
                updateList();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    private void addItems() {
        // Locked before posting, so the scroll listener ignores the end of the list until the
        // runnable has run.
        feedLockListView = true;

        Runnable run = new Runnable() {
            @Override
            public void run() {
                try {
                    // Runs one second later on the main thread, because Handler() binds to the
                    // calling thread's looper. ++currentPage asks for the page after the last one
                    // loaded (the first page, 0, is loaded in onCreateView).
                    if (((GlobalVariable) getActivity().getApplication()).getUserType().contains("T")) {
                        doLoadCorrectionListForTeacher(++currentPage);
                    } else {
                        doLoadCorrectionListForUser(++currentPage);
                    }
                } catch (Exception e) {
                    Log.d("fatal_ks", "" + e.getMessage());
                }

                // Reached even when the load throws, because the catch swallows the exception, so
                // paging is never left locked.
                feedLockListView = false;
            }
        };
        new Handler().postDelayed(run, 1000);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_correction_list, container, false);

        adapter = new CorrectionListAdapter(container.getContext(), correctionsList);

        lstCorrections = (ListView) rootView.findViewById(R.id.lstCorrections);
        lstCorrections.setAdapter(adapter);

        lstCorrections.setOnScrollListener(new AbsListView.OnScrollListener() {

            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Fires when the last visible row reaches the end. For example, with 11 rows in
                // total and 6 visible, it fires once the first visible row is 5, since 5 >= 11 -
                // 6. totalItemCount > 2 keeps it from firing on an empty or nearly empty list.
                if ((firstVisibleItem >= (totalItemCount - visibleItemCount)) && (totalItemCount > 2) && !feedLockListView) { // It is time to add new data.
                    addItems();
                }
            }
        });

        if( ((GlobalVariable)getActivity().getApplication()).getUserType().contains("T")) {
            doLoadCorrectionListForTeacher(0);
        } else {
            doLoadCorrectionListForUser(0);
        }

        // Runs on MainActivity's shared handler after the page 0 load above has already returned.
        // It closes the progress dialog that MainActivity may still be showing.
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (MainActivity.mProgressDialog != null) {
                        if (MainActivity.mProgressDialog.isShowing()) {
                            MainActivity.mProgressDialog.dismiss();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } ,1);

        return rootView;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public void updateList() {
        adapter.notifyDataSetChanged();
    }

    // Teacher
    public void doLoadCorrectionListForTeacher(int setPage) {
        String tmpRTN;
        // Page 0 starts from an empty list; any later page appends to what is already there.
        if (setPage == 0) {
            correctionsList.clear();
        }

        String[] paramname = {"mode", "tidx", "page", "psize"};
        // Asks for ten rows per page. setPage is sent as the page number.
        String[] paramvalue = {"list", ((GlobalVariable) getActivity().getApplication()).getTeacherIDX(), String.valueOf(setPage), "10"};

        // The reply is handled within this call. Both callers run it on the main thread:
        // onCreateView directly, and addItems through a Handler made there.
        tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname, paramvalue);

        // An empty reply on a later page ends paging without a message. Only the first load tells
        // the user there are no requests.
        if ( tmpRTN.equals("") ) {
            if (currentPage == 0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorThereIsNoResquestCorrection, Toast.LENGTH_LONG).show();
            }
        } else {
            // Drops anything after the last row marker. For "a/sPaC/b/EnoL/x", lastIndexOf gives 8
            // and 8 + 6 = 14, which keeps "a/sPaC/b/EnoL/". With no marker, -1 + 6 keeps the first
            // 5 characters, and the check below then shows the error toast.
            tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + 6);

            if (tmpRTN.indexOf("/EnoL/") != -1 ) {

                // String.split drops the trailing empty string, so the final marker adds no empty
                // row.
                String[] Rows = tmpRTN.split("/EnoL/");

                for (int i = 0 ; i < Rows.length; i++) {
                    // Rows without a column separator are skipped.
                    if (Rows[i].indexOf("/sPaC/") != -1 ) {

                        // Teacher rows hold six columns in this order: idx, useridx,
                        // realvoicefile, status, regidate, price.
                        String[] Cols = Rows[i].split("/sPaC/");

                        typeCorrection tmpList = new typeCorrection();
                        tmpList.idx = Cols[0];
                        tmpList.useridx = Cols[1];
                        tmpList.realvoicefile = Cols[2];
                        tmpList.status = Cols[3];
                        tmpList.regidate = Cols[4];
                        tmpList.price = Cols[5];

                        correctionsList.add(tmpList);
                    }
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "list loading error", Toast.LENGTH_LONG).show();
            }

            // 리스트뷰 하단 프로그레스바 추가
            lstCorrections.removeFooterView(lvFooter);
            // Ten rows come per page, so more than 10 items means a second page has arrived. Only
            // then is the loading footer shown.
            if (correctionsList.size() > 10) {
                lvFooter = getActivity().getLayoutInflater().inflate(R.layout.item_loading, null);
                lstCorrections.addFooterView(lvFooter, -1, true);
            }

            adapter.notifyDataSetChanged();

            // Push로 넘어왔다면
            if( ((GlobalVariable)getActivity().getApplication()).getPushType()!=null && ((GlobalVariable) getActivity().getApplication()).getPushType().equals("correctionRequest") ) {

                // 첨삭 요청에 대한 push라면
                for (int i = 0; i < correctionsList.size(); i++) {
                    if (((GlobalVariable) getActivity().getApplication()).getPushFromIdx().equals(correctionsList.get(i).useridx)) {

                        // 상세보기 페이지로
                        Intent intent_loading = new Intent(getActivity(), DetailCorrectionActivity.class);
                        // The same positional order the adapter's teacher tap sends: useridx,
                        // realvoicefile, idx, status, price.
                        String[] tmp = {correctionsList.get(i).useridx, correctionsList.get(i).realvoicefile, correctionsList.get(i).idx, correctionsList.get(i).status , correctionsList.get(i).price};
                        intent_loading.putExtra("value", tmp);
                        // Request code 0. When the detail screen closes, onActivityResult decides
                        // whether to redraw.
                        startActivityForResult(intent_loading, 0);

                        break;
                    }
                }
            }
        }
    }

    // 유저 리스트
    public void doLoadCorrectionListForUser(int setPage) {
        String tmpRTN;
        if (setPage == 0) {
            correctionsList.clear();
        }

        String[] paramname = {"mode", "uidx", "page", "psize"};
        // Student lists use mode "listbystudent" and the user index in place of the teacher index.
        String[] paramvalue = {"listbystudent", ((GlobalVariable) getActivity().getApplication()).getUserIDX(), String.valueOf(setPage), "10"};

        tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname, paramvalue);

        if ( tmpRTN.equals("") ) {
            if (currentPage == 0) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorDidNotRequestCorrection, Toast.LENGTH_LONG).show();
            }
        } else {
            tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + 6);

            if (tmpRTN.indexOf("/EnoL/") != -1 ) {

                String[] Rows = tmpRTN.split("/EnoL/");

                for (int i = 0 ; i < Rows.length; i++) {
                    if (Rows[i].indexOf("/sPaC/") != -1 ) {

                        String[] Cols = Rows[i].split("/sPaC/");

                        // Student rows hold five columns in this order: idx, realvoicefile,
                        // teacheridx, status, regidate. They carry no price.
                        typeCorrection tmpList = new typeCorrection();
                        tmpList.idx = Cols[0];
                        tmpList.realvoicefile = Cols[1];
                        tmpList.teacheridx = Cols[2];
                        tmpList.status = Cols[3];
                        tmpList.regidate = Cols[4];

                        correctionsList.add(tmpList);
                    }
                }
            } else {
                Toast.makeText(getActivity().getApplicationContext(), "list loading error", Toast.LENGTH_LONG).show();
            }

            // 리스트뷰 하단 프로그레스바 추가
            lstCorrections.removeFooterView(lvFooter);
            if (correctionsList.size() > 10) {
                lvFooter = getActivity().getLayoutInflater().inflate(R.layout.item_loading, null);
                lstCorrections.addFooterView(lvFooter, -1, true);
            }

            adapter.notifyDataSetChanged();
        }
    }

    class CorrectionListAdapter extends BaseAdapter {

        Context con;
        private List<typeCorrection> items;
        LayoutInflater inflacter;

        public CorrectionListAdapter(Context context, List<typeCorrection> items) {
            // Keeps the fragment's own list rather than a copy of it.
            this.items = items;
            inflacter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int i) {
            return items.get(i);
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {

            View v = view;
            // Recycled views are reused. Their click listener is replaced on every bind because
            // the view may now show a different position.
            if (v == null) {
                v = inflacter.inflate(R.layout.item_corrections, viewGroup, false);
            }

            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if( ((GlobalVariable) getActivity().getApplication()).getUserType().contains("T")) {

                        // Built before the status change below, so the detail screen receives the
                        // original status.
                        String[] tmp = {items.get(i).useridx, items.get(i).realvoicefile, items.get(i).idx, items.get(i).status , items.get(i).price};
                        // 선생님 페이지에서는 confirm 신청이 확인 신청을 함
                        if( items.get(i).status.equals("request") ) {
                            // Marks the item confirmed locally. When the result returns,
                            // updateList redraws the row with the new status without reloading.
                            items.get(i).status = "confirm";
                        }

                        // 첨삭 상세보기 페이지로
                        Intent intent_loading = new Intent(getActivity(), DetailCorrectionActivity.class);
                        intent_loading.putExtra("value", tmp);
                        startActivityForResult(intent_loading, 0);

                    } else {

                        if( items.get(i).status.equals("done") ) {

                            // 첨삭 결과론 페이지로
                            Intent intent_loading = new Intent(getActivity().getApplicationContext(), DetailCorrectionResultActivity.class);
                            // correctionsList is the same object as items, so both index the same
                            // row.
                            String[] tmp = {correctionsList.get(i).idx, correctionsList.get(i).teacheridx};
                            intent_loading.putExtra("value", tmp);
                            startActivityForResult(intent_loading, 0);

                        } else {
                            Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorCorrectionIsNotDone, Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

            TextView tvName = (TextView) v.findViewById(R.id.item_correction_name);
            TextView tvTime = (TextView) v.findViewById(R.id.item_correction_time);
            // 리얼 보이스 파일명에서 뽑아냄
            String fileDate = items.get(i).realvoicefile.substring(0, items.get(i).realvoicefile.lastIndexOf("_")).replace("_", " ");
            int term = 0;
            // 오늘 날자 구하기
            Date data = new Date();
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
            String strDate = fmt.format(data);
            // 첨삭 신청 날자와 비교
            try {
                // Today is formatted and parsed back so both dates sit at midnight, which makes
                // the difference a whole number of days. A date three days earlier gives -3 days'
                // worth of milliseconds divided by one day, which is -3, shown as 3. If parsing
                // fails, term stays 0.
                Date curDate = fmt.parse(strDate);
                Date deadDate = fmt.parse(fileDate);
                long cDate = curDate.getTime();
                term = (int)((deadDate.getTime() - cDate) / (1000 * 60 * 60 * 24));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            tvName.setText(fileDate);
            tvTime.setText(Math.abs(term) + getString(R.string.DaysAgo));

            TextView tvStatus = (TextView) v.findViewById(R.id.item_correction_status);
            // Maps the server status codes to localized labels. Any other status is shown as
            // received.
            tvStatus.setText(items.get(i)
                    .status
                    .replace("confirm", getString(R.string.StatusConfirm))
                    .replace("request", getString(R.string.StatusRequestCorrection))
                    .replace("done", getString(R.string.StatusCorrectionIsDone)));

            return v;
        }
    }

}
