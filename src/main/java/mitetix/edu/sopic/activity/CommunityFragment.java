/*
 * Shows a paged, type-filtered list of community posts from the server and opens the screens for
 * viewing a post or writing one. doLoadCommunityList requests one page of ten rows through
 * GlobalVariable.ConnectionSync. It parses the delimited reply into typeCommunity objects, appends
 * them to communityList, and refreshes CommunityListAdapter, which reads that same list. Scrolling
 * to the last row calls addItems, which waits one second and then loads the next page;
 * feedLockListView blocks further triggers in the meantime. noMoreList stops paging once a page
 * comes back short or empty, and changing the type spinner or returning from a successful post
 * reloads from page 0.
 */
package mitetix.edu.sopic.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

import org.json.JSONObject;

public class CommunityFragment extends Fragment {
    CommunityListAdapter adapter;
    /**
     * Shared with the adapter by reference; each load clears or appends to this list and then
     * calls notifyDataSetChanged so the view catches up.
     */
    List<typeCommunity> communityList = new ArrayList<typeCommunity>();
    ListView lstCommunity = null;
    ImageView imageWriteNew = null;
    /**
     * Index of the last page requested; addItems pre-increments it before loading, and a page-0
     * load resets it.
     */
    private int currentPage = 0;
    /**
     * True from the moment addItems schedules a load until that load finishes, so repeated
     * onScroll calls during the one-second delay do not queue extra pages.
     */
    private boolean feedLockListView;

    Spinner spinType = null;
    ArrayList<String> typelist;
    /**
     * Holds the spinner's displayed label, not the server code; geStringFromTypeString converts it
     * whenever a request is built, and a label matching none of the types is sent as "all".
     */
    String strType = "all";

    String thread_return = "";
    /**
     * Set when the server returns nothing or the list is short of a full set of pages; onScroll
     * checks it so no further pages are requested.
     */
    boolean noMoreList = false;
    Thread row_image = null;

    public CommunityFragment() {
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Maps a localized type label to the code the server expects by comparing it with each string
     * resource in turn; any unrecognized text becomes "all".
     */
    private String geStringFromTypeString(String str)
    {
        return
                str.equals(getString(R.string.CommunityTypeAll)) ? "all" :
                        str.equals(getString(R.string.CommunityTypeInform)) ? "inform" :
                                str.equals(getString(R.string.CommunityTypeTestReview)) ? "review" :
                                        str.equals(getString(R.string.CommunityTypeStory)) ? "etc" :
                                                str.equals(getString(R.string.CommunityTypeQuestions)) ? "question" : "all";
    }

    private void addItems() {
        // The lock is set before the delayed load is posted, so scroll events arriving during the
        // delay are ignored.
        feedLockListView = true;
        try {
            Runnable run = new Runnable() {
                @Override
                public void run() {
                    doLoadCommunityList(++currentPage);
                    feedLockListView = false;
                }
            };
            // A Handler created with no arguments binds to the calling thread's looper; onScroll
            // runs on the UI thread, so the load runs there one second later.
            new Handler().postDelayed(run, 1000);
        } catch (Exception e) {
            Log.d("fatal_ks", e.getMessage());
        }
    }

    /**
     * Loads page setPage (ten rows) for the current type and appends the parsed rows. Page 0 first
     * clears the list and paging state so that a filter change or refresh starts over. The reply
     * string is used directly, so the list is updated before this method returns.
     */
    public void doLoadCommunityList(int setPage) {

        try {
            if (setPage == 0) {
                communityList.clear();
                noMoreList = false;
                currentPage = 0;
            }

            String[] paramname = {"mode", "type", "page", "psize"};
            String[] paramvalue = {"list", geStringFromTypeString(strType), String.valueOf(setPage), "10"};

            String tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/community", paramname, paramvalue);

            // An empty reply means there are no rows: paging stops, the loading footer is removed
            // and the adapter is refreshed.
            if (tmpRTN.equals("")) {
                noMoreList = true;
                lstCommunity.removeFooterView(lvFooter);
                adapter.notifyDataSetChanged();
                return;
            }
            String[] Rows, Cols;


            // Drops anything after the final row terminator, e.g. "r1/EnoL/r2/EnoL/x" becomes
            // "r1/EnoL/r2/EnoL/", so the split yields only complete rows.
            if (tmpRTN.indexOf("/EnoL/") != -1) tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + 6);
            if (tmpRTN.indexOf("/EnoL/") != -1) {
                Rows = tmpRTN.split("/EnoL/");

                for (int i = 0; i < Rows.length; i++) {
                    // Rows with no column separator, or with fewer than 11 columns, are skipped;
                    // columns past index 10 are ignored.
                    if (Rows[i].indexOf("/sPaC/") == -1) continue;
                    Cols = Rows[i].split("/sPaC/");
                    if (Cols.length < 11) continue;
                    typeCommunity tmpList = new typeCommunity();
                    tmpList.idx = Cols[0];
                    tmpList.type = Cols[1];
                    tmpList.useridx = Cols[2];
                    tmpList.title = Cols[3];
                    tmpList.content = Cols[4];
                    tmpList.regidate = Cols[5];
                    tmpList.userPic = Cols[6];
                    tmpList.name = Cols[7];
                    tmpList.cntReply = Cols[8];
                    tmpList.cntLike = Cols[9];
                    tmpList.useremail = Cols[10];
                    communityList.add(tmpList);
                }
            } else {
                // A non-empty reply with no row terminator adds nothing and only shows a toast;
                // the footer logic below still runs.
                Toast.makeText(getActivity().getApplicationContext(), "loading error", Toast.LENGTH_LONG).show();
            }

            // The footer is always removed before deciding whether to add a new one, so at most
            // one loading footer is attached.
            lstCommunity.removeFooterView(lvFooter);
            // The list holds every page loaded so far, so full pages mean (setPage+1)*10 rows.
            // Example: after page 1 with 17 rows, 17 < 20 and paging stops; with 20 rows a fresh
            // footer is inflated and added back.
            if (communityList.size() < (setPage + 1) * 10) {
                noMoreList = true;
            } else {
                lvFooter = getActivity().getLayoutInflater().inflate(R.layout.item_loading, null);
                lstCommunity.addFooterView(lvFooter, -1, true);
            }

            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            // Any exception is only logged, leaving whatever rows were parsed before it.
            Log.d("fatal_ks", "" + e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_community, container, false);


        imageWriteNew = (ImageView) rootView.findViewById(R.id.imgWriteNew);

        // The adapter and list view must exist before the first doLoadCommunityList call below,
        // which uses both.
        adapter = new CommunityListAdapter(container.getContext(), communityList);
        lstCommunity = (ListView) rootView.findViewById(R.id.lstCommunity);
        lstCommunity.setAdapter(adapter);
        lstCommunity.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView absListView, int i) {
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Rows that are not visible; reaching this index means the last row is on screen.
                int count = totalItemCount - visibleItemCount;

                // Example: 12 rows with 5 visible gives count 7, so scrolling to firstVisibleItem
                // 7 starts a load. totalItemCount > 2 keeps a nearly empty list from paging.
                if (firstVisibleItem >= count && totalItemCount > 2 && !feedLockListView && !noMoreList) {
                    addItems();
                }
            }
        });

        //===============셀렉트 ===============
        spinType = (Spinner) rootView.findViewById(R.id.spinType);
        // This order only sets how the labels are displayed; the server code comes from the label
        // text, not from the position.
        typelist = new ArrayList<String>();
        typelist.add(getString(R.string.CommunityTypeAll));
        typelist.add(getString(R.string.CommunityTypeStory));
        typelist.add(getString(R.string.CommunityTypeQuestions));
        typelist.add(getString(R.string.CommunityTypeTestReview));
        typelist.add(getString(R.string.CommunityTypeInform));

        ArrayAdapter<String> spinAdapter =
                new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, typelist);
        spinType.setAdapter(spinAdapter);
        spinType.setPrompt(getString(R.string.TypeBoards));
        spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                // Changing the filter restarts paging from page 0.
                strType = typelist.get(position).trim();
                doLoadCommunityList(0);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });


        imageWriteNew.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent_loading = new Intent(getActivity().getApplicationContext(), CommunityNewActivity.class);
                // Request code 0; onActivityResult reloads the list when the writer returns result
                // 1.
                startActivityForResult(intent_loading, 0);

            }
        });

        // The first page is loaded as soon as the view is built.
        doLoadCommunityList(0);

        // A pending "addreply" push opens the post it refers to, fetched with the "listat" mode.
        if (((GlobalVariable) getActivity().getApplication()).getPushType() != null &&
                ((GlobalVariable) getActivity().getApplication()).getPushType().equals("addreply")) {

            String pushFromIdx = ((GlobalVariable) getActivity().getApplication()).getPushFromIdx();

            typeCommunity tmpList = null;
            String[] paramname = {"mode", "idx"};
            String[] paramvalue = {"listat", pushFromIdx};
            String tmpRTN = ((GlobalVariable) getActivity().getApplication())
                    .ConnectionSync("http://203.0.113.10:8111/dateserver/community", paramname, paramvalue);
            String[] Rows, Cols;

            if (tmpRTN.indexOf("/EnoL/") != -1) tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + 6);
            if (tmpRTN.indexOf("/EnoL/") != -1) {
                Rows = tmpRTN.split("/EnoL/");
                // Only the first row is used, and it needs at least 11 columns or no post is
                // opened.
                if (Rows[0].split("/sPaC/").length > 10) {
                    Cols = Rows[0].split("/sPaC/");
                    tmpList = new typeCommunity();
                    tmpList.idx = Cols[0];
                    tmpList.type = Cols[1];
                    tmpList.useridx = Cols[2];
                    tmpList.title = Cols[3];
                    tmpList.content = Cols[4];
                    tmpList.regidate = Cols[5];
                    tmpList.userPic = Cols[6];
                    tmpList.name = Cols[7];
                    tmpList.cntReply = Cols[8];
                    tmpList.cntLike = Cols[9];
                    tmpList.useremail = Cols[10];
                }

                ((GlobalVariable) getActivity().getApplication()).setPushType(null);
                if (tmpList != null) {
                    Intent intent_loading = new Intent(getActivity(), CommunityViewActivity.class);
                    // The field order matches the adapter's click handler and differs from the
                    // server's column order.
                    String[] tmp = {
                            tmpList.idx,
                            tmpList.name,
                            tmpList.regidate,
                            tmpList.content,
                            tmpList.cntLike,
                            tmpList.cntReply,
                            tmpList.userPic,
                            tmpList.useremail,
                            tmpList.title,};
                    intent_loading.putExtra("value", tmp);
                    startActivityForResult(intent_loading, 0);
                }
            }
        }


        //로딩다이얼로그 끝
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Dismisses MainActivity's shared progress dialog shortly after the view is built;
                // any exception is printed and ignored.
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
        }, 1);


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

    /**
     * Sends a POST on a new thread and blocks the caller with join until that thread ends. It
     * returns the reply text, or "" on any exception. Parameters go out as one JSON object built
     * by pairing paramName and paramVal by index, so paramVal needs at least paramName.length
     * entries. The reply is handed back through the thread_return field.
     */
    String ConnectionAsync_Join(final String addr, final String[] paramName, final String[] paramVal) {

        Thread t = new Thread() {
            public void run() {
                try {
                    URL url = new URL(addr);
                    HttpURLConnection httpURLCon = (HttpURLConnection) url.openConnection();
                    httpURLCon.setDefaultUseCaches(false);
                    httpURLCon.setDoInput(true);                                                // 서버로부터 응답 수신
                    httpURLCon.setDoOutput(true);                                                // Request Body 전송
                    httpURLCon.setRequestMethod("POST");                                        //Header Content-Type 정보 문서타입
                    httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");
                    JSONObject jsonObject = new JSONObject();
                    for (int i = 0; i < paramName.length; i++) {
                        jsonObject.put(paramName[i], paramVal[i]);  //json으로 변환
                    }
                    //outputStreamWriter를 사용하여 json 전송
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(), "UTF-8"));
                    pw.write(jsonObject.toString());
                    pw.flush();

                    //inputStreamReader를 사용하여 결과를 받음
                    BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
                    StringBuilder buff = new StringBuilder();
                    String line;
                    // readLine strips line breaks, so a reply spanning several lines is joined
                    // without them.
                    while ((line = bf.readLine()) != null) {
                        buff.append(line);
                    }
                    thread_return = buff.toString();

                } catch (Exception e) {
                    thread_return = "";
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            // On interruption a toast is shown and whatever thread_return currently holds is
            // returned.
            Toast.makeText(getActivity().getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return thread_return;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // CommunityNewActivity sets result 1 after a successful upload or edit, which triggers a
        // full reload from page 0.
        if (resultCode == 1) {  // 커뮤니티에서 업로드 리턴값 체크
            doLoadCommunityList(0);
        }
    }

    //목록 어댑터 생성
    private View lvFooter;

    /**
     * Renders rows from items, which is the fragment's own communityList, so it sees every change
     * the loader makes.
     */
    class CommunityListAdapter extends BaseAdapter {
        private List<typeCommunity> items;
        LayoutInflater inflacter;
        Context con;

        public CommunityListAdapter(Context context, List<typeCommunity> items) {
            this.items = items;
            inflacter = (LayoutInflater) context.
                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return this.items.size();
        }

        @Override
        public Object getItem(int i) {
            return this.items.get(i);
        }

        @Override
        public long getItemId(int i) {
            // Every row reports id 0; clicks are handled instead by per-view listeners that use
            // the position.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View vi = view;

            // A recycled view is reused, and only a null convertView inflates a new row layout.
            if (vi == null) {
                vi = inflacter.inflate(R.layout.item_community,
                        viewGroup, false);
            }

            if (items.size() != 0) {

                // The listener is replaced on each bind, so a recycled view opens the post at its
                // current position i.
                vi.setOnClickListener(new View.OnClickListener()

                {
                    @Override
                    public void onClick(View v) {
                        Intent intent_loading = new
                                Intent(getActivity(), CommunityViewActivity.class);
                        String[] tmp = {
                                items.get(i).idx,
                                items.get(i).name,
                                items.get(i).regidate,
                                items.get(i).content,
                                items.get(i).cntLike,
                                items.get(i).cntReply,
                                items.get(i).userPic,
                                items.get(i).useremail,
                                items.get(i).title
                        };
                        intent_loading.putExtra("value", tmp);
                        startActivityForResult(intent_loading, 0);

                    }
                });

                TextView tvName = (TextView) vi.findViewById(R.id.item_community_name);
                tvName.setText(items.get(i).name);

                TextView tvTime = (TextView) vi.findViewById(R.id.item_community_regidate);
                tvTime.setText(items.get(i).regidate);

                TextView tvCntLike = (TextView) vi.findViewById(R.id.item_community_cnt_like);
                tvCntLike.setText(items.get(i).cntLike);

                TextView tvCntReply = (TextView) vi.findViewById(R.id.item_community_cnt_reply);
                tvCntReply.setText(items.get(i).cntReply);

                TextView tvTitle = (TextView) vi.findViewById(R.id.item_community_title);
                tvTitle.setText(items.get(i).title);

                TextView tvContent = (TextView) vi.findViewById(R.id.item_community_content);
                tvContent.setText(items.get(i).content);

                ImageView ivUserPic = (ImageView) vi.findViewById(R.id.item_community_user_pic);


                ImageDownloader.download(
                        "http://203.0.113.10/uploadforprofile/Profile_" + items.get(i).useremail.replace('@', '_').replace('.', '_') + ".png",
                        ivUserPic,
                        (BitmapDrawable) getResources().getDrawable(R.drawable.default_profile),
                        ivUserPic.getWidth(),
                        ivUserPic.getHeight()
                );

            }

            return vi;
        }

    }

}
