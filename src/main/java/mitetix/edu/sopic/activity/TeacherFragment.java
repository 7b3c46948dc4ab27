/*
 * Shows a list of teachers fetched from a server as delimited text and lets the user open a
 * teacher's details or ask that teacher for a correction. onCreateView binds a TeacherListAdapter
 * to the shared teachersList and then calls doLoadTeacherList, which clears and refills that same
 * list object, so the adapter sees the parsed rows. Each row's button asks the server for the
 * user's coin balance and either offers a recharge or starts the voice list screen.
 * ConnectionAsync_Join and each row's image download run on a new thread but are joined right
 * away, so the calling thread waits for them to finish.
 */
package mitetix.edu.sopic.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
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

public class TeacherFragment extends Fragment {

    /**
     * Created in onCreateView over teachersList itself, so changes made to that list by
     * doLoadTeacherList are what the adapter reports.
     */
    TeacherListAdapter adapter;

    /**
     * Clears the list, requests mode=list and parses a reply whose rows end with "/EnoL/" and
     * whose columns are split by "/sPaC/". For example
     * "7/sPaC/nk/sPaC/3/sPaC/a.jpg/sPaC/t/sPaC/i/sPaC/500/EnoL/xx" yields one teacher with idx 7,
     * score 3 and price 500, and the trailing "xx" is dropped.
     */
    public void doLoadTeacherList() {
        teachersList.clear();

        //선생님 리스트를 불러온다
        teacherlistRange = "5";
        // teacherlistStart is later overwritten with each parsed row's idx, so after a load it
        // holds the idx of the last row.
        teacherlistStart = "0";

        String[] paramname = {"mode"};
        String[] paramvalue = {"list"};
        String tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/teacher", paramname, paramvalue);

        // An empty reply only shows a toast, and the list stays empty because it was cleared
        // above.
        if (tmpRTN.equals("")) {
            Toast.makeText(getActivity().getApplicationContext(), "there are no images\nhow about take a picture first?", Toast.LENGTH_LONG).show();
        } else {
            // cut off anything after the last row delimiter
            int lastRowEnd = tmpRTN.lastIndexOf("/EnoL/");
            if (lastRowEnd != -1) {
                // lastIndexOf gives the start of the last delimiter, and adding 6 (the length of
                // "/EnoL/") keeps the delimiter while cutting off anything after it.
                tmpRTN = tmpRTN.substring(0, lastRowEnd + 6);
            }

            if (tmpRTN.indexOf("/EnoL/") != -1) {
                // String.split drops trailing empty strings, so the final delimiter does not
                // produce an empty extra row.
                String[] Rows = tmpRTN.split("/EnoL/");

                for (int i = 0; i < Rows.length; i++) {
                    if (Rows[i].indexOf("/sPaC/") != -1) {
                        // A limit of -1 keeps trailing empty columns, so a row ending in an empty
                        // price still has seven entries. Rows must carry idx, nick, score, image,
                        // teacherintro, intro and price in that order.
                        String[] Cols = Rows[i].split("/sPaC/", -1);

                        typeTeacher tmpList = new typeTeacher();
                        tmpList.idx = Cols[0];
                        tmpList.nick = Cols[1];
                        tmpList.score = Cols[2];
                        tmpList.image = Cols[3];
                        tmpList.teacherintro = Cols[4];
                        tmpList.intro = Cols[5];
                        tmpList.price = Cols[6];
                        teachersList.add(tmpList);

                        teacherlistStart = Cols[0];
                    }
                }
            } else {
                // Reached when the reply is not empty but contains no row delimiter at all.
                Toast.makeText(getActivity().getApplicationContext(), "feed error", Toast.LENGTH_LONG).show();
            }

            if (teachersList.size() > 0) {

            } else {

            }

        }
    }

    List<typeTeacher> teachersList = new ArrayList<typeTeacher>();
    String teacherlistStart;
    String teacherlistRange;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_teacher, container, false);
        // The adapter receives the same list object that doLoadTeacherList fills, not a copy.
        adapter = new TeacherListAdapter(container.getContext(), teachersList);
        ListView lstTeachers = (ListView) rootView.findViewById(R.id.lstReviews);
        lstTeachers.setAdapter(adapter);

        final MainActivity mainActivity = (MainActivity) MainActivity.mainContext;
        // Runs after the adapter is set. The ListView reads the list when it lays out, so rows
        // loaded here appear on the first display.
        doLoadTeacherList();

        // Posted with a 1 ms delay so the dismissal happens after this view creation returns. The
        // null and isShowing checks skip the dismissal when no dialog is up, and any exception is
        // only printed.
        MainActivity.mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                try {
                    if (mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing()) {
                        mainActivity.mProgressDialog.dismiss();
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
     * Written by the worker thread and read by the caller after join, which makes the write
     * visible to the caller.
     */
    String thread_return = "";
    Thread row_image = null;

    /**
     * Sends a POST whose body is a JSON object built from the paired name and value arrays, and
     * returns the reply lines joined together. It waits for the worker with join, and any
     * exception inside the worker turns the result into "".
     */
    String ConnectionAsync_Join(final String address, final String[] paramName, final String[] paramVal) {
        Thread t = new Thread() {
            @Override
            public void run() {
                HttpURLConnection httpURLCon = null;
                try {
                    URL url = new URL(address);
                    httpURLCon = (HttpURLConnection) url.openConnection();
                    httpURLCon.setDefaultUseCaches(false);
                    httpURLCon.setDoInput(true);
                    httpURLCon.setDoOutput(true);
                    httpURLCon.setRequestMethod("POST");
                    httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                    JSONObject jsonObject = new JSONObject();
                    // Names and values are paired by index, so paramVal needs at least as many
                    // entries as paramName. If a name repeats, JSONObject.put keeps the last
                    // value.
                    for (int i = 0; i < paramName.length; i++) {
                        jsonObject.put(paramName[i], paramVal[i]);
                    }

                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(), "UTF-8"));
                    pw.write(jsonObject.toString());
                    pw.flush();

                    BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
                    StringBuilder buff = new StringBuilder();
                    // readLine strips line breaks, so a reply spread over several lines comes back
                    // as one string with no separators.
                    for (; ; ) {
                        String line = bf.readLine();
                        if (line == null)
                            break;
                        buff.append(line);
                    }

                    thread_return = buff.toString();
                    pw.close();
                    bf.close();
                } catch (Exception e) {
                    thread_return = "";
                } finally {
                    // Runs on success and on failure, so the connection is released either way.
                    if (httpURLCon != null) httpURLCon.disconnect();
                }
            }
        };
        t.start();
        try {
            t.join();
        } catch (InterruptedException e) {
            // If interrupted, the method still returns whatever thread_return currently holds.
            Toast.makeText(getActivity().getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return thread_return;
    }

    class TeacherListAdapter extends BaseAdapter {
        LayoutInflater inflacter;
        Context con;

        /**
         * Holds the reference passed in, so it always reflects the fragment's current
         * teachersList.
         */
        private List<typeTeacher> items;

        public TeacherListAdapter(Context context, List<typeTeacher> items) {
            this.items = items;
            inflacter = (LayoutInflater) context.getSystemService(context.LAYOUT_INFLATER_SERVICE);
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
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View vi = view;
            // A recycled row is reused, and its listeners and fields are all set again below, so
            // it does not keep data from its previous position.
            if (vi == null) {
                vi = inflacter.inflate(R.layout.item_teachers, viewGroup, false);
            }

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_loading = new Intent(getActivity(), DetailTeacherActivity.class);
                    // The extras order is idx, nick, score, image, price, teacherintro, intro, so
                    // price comes before the two intro texts, unlike the column order of the
                    // reply.
                    String[] tmp = {
                            items.get(i).idx
                            , items.get(i).nick
                            , items.get(i).score
                            , items.get(i).image
                            , items.get(i).price
                            , items.get(i).teacherintro
                            , items.get(i).intro
                    };
                    intent_loading.putExtra("value", tmp);
                    startActivity(intent_loading);
                }
            });

            ImageView tvImageRating = (ImageView) vi.findViewById(R.id.imgRating);
            // Parses score as an int and picks the first matching upper bound. For example "3"
            // fails <=1 and <=2 and gets rating_3, while "0" or a negative score gets rating_1 and
            // anything above 5 gets rating_0. A non-numeric score throws NumberFormatException.
            if (Integer.valueOf(items.get(i).score) <= 1) tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_1));
            else if (Integer.valueOf(items.get(i).score) <= 2) tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_2));
            else if (Integer.valueOf(items.get(i).score) <= 3) tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_3));
            else if (Integer.valueOf(items.get(i).score) <= 4) tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_4));
            else if (Integer.valueOf(items.get(i).score) <= 5) tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_5));
            else tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_0));
            TextView tvScore = (TextView) vi.findViewById(R.id.item_teacher_Score);
            tvScore.setText(items.get(i).score);
            TextView tvIntro = (TextView) vi.findViewById(R.id.item_teacher_Intro);
            tvIntro.setText(items.get(i).intro);
            TextView tvPrice = (TextView) vi.findViewById(R.id.txtTeacherPrice);
            tvPrice.setText(items.get(i).price);

            final ImageView tvImage = (ImageView) vi.findViewById(R.id.item_teacher_image);
            TextView tvName = (TextView) vi.findViewById(R.id.item_teacher_name);
            tvName.setText(items.get(i).nick);

            Button btnSendToTeacher = (Button) vi.findViewById(R.id.btnSendToTeacher);
            btnSendToTeacher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Stays 0 when the purchase reply contains "fail!". For example a reply of
                    // "1200" against a price of "500" is enough coin, but after a failed lookup
                    // any positive price opens the recharge dialog.
                    int currentCoin = 0;
                    String[] paramname = {"mode", "uidx"};
                    String[] paramvalue = {"get", ((GlobalVariable) getActivity().getApplication()).getUserIDX()};
                    String tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/purchase", paramname, paramvalue);
                    if (!tmpRTN.contains("fail!")) currentCoin = Integer.valueOf(tmpRTN);

                    // When there is not enough coin, the dialog's Yes button opens
                    // CoinManagementActivity and No only closes the dialog. setCancelable(false)
                    // means it can't be dismissed with Back.
                    if (currentCoin < Integer.valueOf(items.get(i).price)) {
                        // 코인이 모자를때
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());

                        // set title
                        alertDialogBuilder.setTitle(R.string.LeakCoin);

                        // set dialog message
                        alertDialogBuilder
                                .setMessage(R.string.CoinIsLackWillYouRecharge)
                                .setCancelable(false)
                                .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        Intent intent_loading = new Intent(getActivity().getBaseContext(), CoinManagementActivity.class);
                                        startActivity(intent_loading);
                                        dialog.cancel();
                                    }
                                })
                                .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });

                        // create alert dialog
                        AlertDialog alertDialog = alertDialogBuilder.create();

                        // show it
                        alertDialog.show();
                    } else {
                        // Users whose type contains "T" only get a toast and can't request a
                        // correction.
                        if (((GlobalVariable) getActivity().getApplication()).getUserType().contains("T")) {
                            Toast.makeText(getActivity().getApplicationContext(), getString(R.string.TeacherCannotRequestCorrection), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent_loading = new Intent(getActivity().getApplicationContext(), VoiceListActivity.class);
                            // The voice list screen receives the mode "sendtoteacher", the
                            // teacher's idx and the price.
                            String[] tmp = {"sendtoteacher", items.get(i).idx, items.get(i).price};
                            intent_loading.putExtra("value", tmp);
                            startActivity(intent_loading);

                            Toast.makeText(getActivity().getApplicationContext(), R.string.PleaseChoiceFileToRequest, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            });

            // The download gets the image name joined to a base URL, the target view, the default
            // profile drawable and 50, 50. Exceptions are swallowed, and row_image only keeps the
            // most recently started thread.
            row_image = new Thread() {
                @Override
                public void run() {
                    try {
                        ImageDownloader.download("http://203.0.113.18/uploadforsopic/teachers/" + items.get(i).image, tvImage, (BitmapDrawable) getResources().getDrawable(R.drawable.default_profile), 50, 50);
                    } catch (Exception e) {
                    }
                }
            };
            row_image.start();

            try {
                // Joining right away makes getView wait until the download call returns before
                // handing back the row.
                row_image.join();
            } catch (InterruptedException e) {
                Toast.makeText(vi.getContext().getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }

            return vi;
        }
    }
}
