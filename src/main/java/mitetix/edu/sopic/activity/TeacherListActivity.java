/*
 * Shows a list of teachers loaded from a server and lets the user send a recorded voice file to
 * one of them for correction. onCreate builds an adapter over the shared teachersList, then calls
 * doLoadTeacherList, which fetches delimited text synchronously and fills that same list in place.
 * For each row, the adapter shows a rating image, score, price, intro, nickname and a downloaded
 * profile picture. Tapping a row opens DetailTeacherActivity. The send button works only when a
 * file name came in the starting intent: it checks the coin balance against the price, then either
 * offers a recharge or uploads the file and registers the correction. The flow uses MainActivity's
 * shared handler and progress dialog to show the wait and to dismiss it.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

public class TeacherListActivity extends ActionBarActivity {
    /**
     * Reset to "0" on each load, then overwritten with the idx of each parsed row, so it ends as
     * the idx of the last row.
     */
    String teacherlistStart;
    String teacherlistRange;
    /**
     * The adapter holds this same list object, so rows added by doLoadTeacherList appear through
     * the adapter without being copied.
     */
    List<typeTeacher> teachersList = new ArrayList<typeTeacher>();
    TeacherListAdapter adapter;

    /**
     * Written by the worker thread in ConnectionAsync_Join and read by the calling thread after
     * join.
     */
    String thread_return = "";
    /**
     * Recorded file name taken from the first element of the "value" extra. While it is null, the
     * send button in each row does nothing.
     */
    String mTargetRecorededFileName = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_teacher_list);

        // The ListView keeps this adapter instance even though doLoadTeacherList later sets the
        // field to null.
        adapter = new TeacherListAdapter( getBaseContext(), teachersList);
        ListView lstTeachers= (ListView)findViewById(R.id.lstReviews);
        lstTeachers.setAdapter(adapter);

        // getStringArrayExtra returns null when the extra is absent. Only index 0 is used.
        String[] tmp = getIntent().getStringArrayExtra("value");
        if(tmp != null) mTargetRecorededFileName = tmp[0];
        doLoadTeacherList();

        // Posts a 1 ms task on MainActivity's handler that dismisses MainActivity's progress
        // dialog if it is still showing. Errors are only printed.
        final MainActivity mainActivity = (MainActivity)MainActivity.mainContext;
        mainActivity.mHandler.postDelayed(new Runnable() {
            public void run() {
                try{
                    if(mainActivity.mProgressDialog != null){
                        if(mainActivity.mProgressDialog.isShowing()){
                            mainActivity.mProgressDialog.dismiss();
                        }
                    }
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        }, 1);
    }

    /**
     * Clears the list and requests it with mode=list through GlobalVariable.ConnectionSync, which
     * returns its result directly. An empty response adds nothing and shows no message.
     */
    public void doLoadTeacherList(){
        teachersList.clear();
        adapter = null;
        teacherlistRange ="5";
        teacherlistStart = "0";
        String[] paramname = {"mode"};
        String[] paramvalue = {"list"};
        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/teacher", paramname, paramvalue);

        if(!tmpRTN.equals("")) {
            // rows end with "/EnoL/", columns are separated by "/sPaC/"
            tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + 6);
            if (tmpRTN.indexOf("/EnoL/") != -1) {
                // String.split drops trailing empty strings, so the final terminator does not
                // produce an empty row.
                String[] Rows = tmpRTN.split("/EnoL/");
                for (int i = 0; i < Rows.length; i++) {
                    // A row with no column separator is skipped. An accepted row must have at
                    // least seven columns in the order idx, nick, score, image, teacherintro,
                    // intro, price, or the indexing below throws.
                    if (Rows[i].indexOf("/sPaC/") != -1) {
                        String[] Cols = Rows[i].split("/sPaC/");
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
                // Shown when the response has text but no row terminator at all.
                Toast.makeText(getApplicationContext(), "feed error", Toast.LENGTH_LONG).show();
            }
            if (teachersList.size() <= 0) {
            }
        }
    }


    /**
     * Runs a POST on a new thread but joins it at once, so the caller blocks until the response
     * arrives. The parameters go out as a JSON object built pairwise, so paramVal needs at least
     * as many entries as paramName. Returns the body, or "" if anything in the request throws.
     */
    String ConnectionAsync_Join(final String url, final String[] paramName, final String[] paramVal){
        final String addr = url;
        Thread t = new Thread() {
            public void run() {
                try {
                    URL url = new URL(addr);
                    HttpURLConnection httpURLCon = (HttpURLConnection) url.openConnection();
                    httpURLCon.setDefaultUseCaches(false);
                    httpURLCon.setDoInput(true);
                    httpURLCon.setDoOutput(true);
                    httpURLCon.setRequestMethod("POST");
                    httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                    JSONObject jsonObject = new JSONObject();
                    for(int i=0;i < paramName.length;i++) {
                        jsonObject.put(paramName[i],paramVal[i]);
                    }
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(),"UTF-8"));
                    pw.write(jsonObject.toString());
                    pw.flush();
                    BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(),"UTF-8"));
                    StringBuilder buff = new StringBuilder();
                    // readLine strips line terminators, and lines are appended with no separator,
                    // so a multi-line body comes back as one string.
                    for(;;){
                        String line = bf.readLine();
                        if(line == null){
                            break;
                        } else {
                            buff.append(line);
                        }
                    }
                    // The join below guarantees that the caller sees this write once the thread
                    // ends.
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
            // On interrupt the method still returns whatever thread_return holds.
            Toast.makeText(getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return thread_return;
    }

    /**
     * Holds the most recently started profile-image thread. Each getView call replaces it.
     */
    Thread row_image = null;
    class TeacherListAdapter extends BaseAdapter{
        Context con;
        LayoutInflater inflacter;
        private List<typeTeacher> items;

        /**
         * The inflater comes from the given context; the list reference is shared with the
         * activity.
         */
        public TeacherListAdapter(Context context, List<typeTeacher> items) {
            this.items = items;
            inflacter = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            // Every row reports id 0. Rows are addressed by position i throughout.
            return 0;
        }

        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            // A recycled row view is reused. Both click listeners are set again on every call so
            // they capture the current position i.
            View vi = view;
            if(vi==null)
                vi = inflacter.inflate(R.layout.item_teachers, viewGroup,false);
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent_loading = new Intent(getApplicationContext(), DetailTeacherActivity.class);
                    // The extras order (idx, nick, score, image, price, teacherintro, intro)
                    // differs from the parse order, where price is last. DetailTeacherActivity
                    // reads by this order.
                    String[] tmp ={
                            items.get(i).idx,
                            items.get(i).nick,
                            items.get(i).score,
                            items.get(i).image,
                            items.get(i).price,
                            items.get(i).teacherintro,
                            items.get(i).intro
                    };
                    intent_loading.putExtra("value", tmp);
                    startActivity(intent_loading);
                }
            });
            ImageView tvImageRating = (ImageView)vi.findViewById(R.id.imgRating);
            // The score is parsed as an integer on each comparison. 1 or less, including 0 and
            // negatives, gives rating_1, 2 to 5 give the matching image, and above 5 gives
            // rating_0. For example, "3" gives rating_3. A non-numeric score throws
            // NumberFormatException.
            if(Integer.valueOf(items.get(i).score) <= 1)
                tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_1));
            else if(Integer.valueOf(items.get(i).score) <= 2)
                tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_2));
            else if(Integer.valueOf(items.get(i).score) <= 3)
                tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_3));
            else if(Integer.valueOf(items.get(i).score) <= 4)
                tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_4));
            else if(Integer.valueOf(items.get(i).score) <= 5)
                tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_5));
            else
                tvImageRating.setBackground(getResources().getDrawable(R.drawable.rating_0));

            TextView tvScore = (TextView)vi.findViewById(R.id.item_teacher_Score);
            tvScore.setText(items.get(i).score);
            TextView tvPrice = (TextView)vi.findViewById(R.id.txtTeacherPrice);
            tvPrice.setText(items.get(i).price);
            TextView tvIntro = (TextView)vi.findViewById(R.id.item_teacher_Intro);
            tvIntro.setText(items.get(i).intro);
            final ImageView tvImage = (ImageView)vi.findViewById(R.id.item_teacher_image);
            TextView tvName = (TextView)vi.findViewById(R.id.item_teacher_name);
            tvName.setText(items.get(i).nick);
            Button btnSendToTeacher = (Button)vi.findViewById(R.id.btnSendToTeacher);
            btnSendToTeacher.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Without a recorded file name there is nothing to send, so the click is
                    // ignored.
                    if(mTargetRecorededFileName != null){
                        int currentCoin = 0;

                        String[] paramname = {"mode","uidx"};
                        String[] paramvalue = {"get",((GlobalVariable)getApplication()).getUserIDX()};
                        // Reads the user's coin balance. A reply containing "fail!" counts as 0
                        // coins; otherwise the whole reply must parse as an integer.
                        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/purchase", paramname, paramvalue);
                        if(tmpRTN.contains("fail!")){
                            currentCoin=0;
                        }else{
                            currentCoin=Integer.valueOf(tmpRTN);
                        }

                        // The balance must cover the teacher's price. For example, 3 coins against
                        // a price of 5 shows the recharge prompt, while 5 against 5 proceeds to
                        // the request.
                        if(currentCoin < Integer.valueOf(items.get(i).price)){
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TeacherListActivity.this);
                            alertDialogBuilder.setTitle(R.string.LeakCoin);
                            alertDialogBuilder
                                    .setMessage(R.string.CoinIsLackWillYouRecharge)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Accepting the recharge offer opens
                                            // CoinManagementActivity; this activity stays open.
                                            Intent intent_loading = new Intent(getBaseContext(), CoinManagementActivity.class);
                                            startActivity(intent_loading);
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton(R.string.No, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }else{
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TeacherListActivity.this);
                            alertDialogBuilder.setTitle(R.string.RequestCorrection);
                            alertDialogBuilder
                                    .setMessage(R.string.AreYouSureToRequestCorrection)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // Replaces MainActivity's shared handler with one
                                            // bound to the current (UI) thread. The progress
                                            // dialog is stored in MainActivity so that it can
                                            // later be found and dismissed.
                                            final MainActivity mainActivity = (MainActivity)MainActivity.mainContext;
                                            mainActivity.mHandler = new Handler();
                                            runOnUiThread(new Runnable() {
                                                public void run() {
                                                    mainActivity.mProgressDialog = ProgressDialog.show(
                                                            TeacherListActivity.this,
                                                            "",
                                                            getString(R.string.PleaseWait), true);
                                                }
                                            });
                                            // The work runs 500 ms later, and only while the
                                            // progress dialog is still showing.
                                            mainActivity.mHandler.postDelayed(new Runnable() {
                                                public void run() {
                                                    try{
                                                        if(mainActivity.mProgressDialog != null){
                                                            if(mainActivity.mProgressDialog.isShowing()){
                                                                String mFilePath = "/sdcard/sopic/";
                                                                // The script is synced only for files whose name
                                                                // contains "_u" plus the user index plus ".3gp". The
                                                                // script is read from the "mitetix_sopic"
                                                                // preferences, keyed by file name, and may be null
                                                                // if none was stored.
                                                                if(mTargetRecorededFileName.contains("_u"+((GlobalVariable)getApplication()).getUserIDX()+".3gp")){
                                                                    SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);
                                                                    String strScript = prefs.getString(mTargetRecorededFileName, null);
                                                                    String[] paramname_t = {"mode","filename","script","uidx"};
                                                                    String[] paramvalue_t = {"add",mTargetRecorededFileName,strScript,((GlobalVariable)getApplication()).getUserIDX()};
                                                                    ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/userscript", paramname_t, paramvalue_t);
                                                                }
                                                                // Uploads the file from /sdcard/sopic/. The returned
                                                                // text is shown as a toast and sent below as
                                                                // realvoicefile.
                                                                String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSyncUpload("http://203.0.113.18/up_voices.php", mFilePath, mTargetRecorededFileName);
                                                                Toast.makeText(getApplicationContext(), tmpRTN, Toast.LENGTH_SHORT).show();

                                                                String[] paramname_t = {"mode","uidx","voicefile","realvoicefile","tidx","price","type"};
                                                                String[] paramvalue_t = {"add",((GlobalVariable)getApplication()).getUserIDX(),mTargetRecorededFileName,tmpRTN,items.get(i).idx,items.get(i).price,"consume"};
                                                                // Registers the correction with the teacher idx and
                                                                // price under type "consume". Any reply containing
                                                                // "success!" counts as done.
                                                                String tmpRTN2 = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/correction", paramname_t, paramvalue_t);
                                                                if(tmpRTN2.contains("success!")){
                                                                    Toast.makeText(getApplicationContext(),R.string.CorrectionRequestIsDone,Toast.LENGTH_LONG).show();
                                                                    Intent intent_loading = new Intent(getBaseContext(), MainActivity.class);
                                                                    // NEW_TASK with CLEAR_TASK restarts MainActivity as
                                                                    // the only activity in its task; finish then closes
                                                                    // this screen.
                                                                    intent_loading.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                                                                    startActivity(intent_loading);
                                                                    finish();
                                                                }else{
                                                                    Toast.makeText(getApplicationContext(),R.string.ErrorRequestingCorrection,Toast.LENGTH_SHORT).show();
                                                                }

                                                                mainActivity.mProgressDialog.dismiss();
                                                            }
                                                        }
                                                    }catch(Exception e){
                                                        e.printStackTrace();
                                                    }

                                                }
                                            }, 500);
                                            // Closes the confirmation dialog right away, before
                                            // the delayed task runs.
                                            dialog.cancel();
                                        }
                                    })
                                    .setNegativeButton("아니요~", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            dialog.cancel();
                                        }
                                    });
                            AlertDialog alertDialog = alertDialogBuilder.create();
                            alertDialog.show();
                        }
                    }
                }
            });
            // Downloads the profile image into the row's ImageView, with default_profile passed as
            // the fallback drawable. Download exceptions are ignored. The join makes getView wait
            // for this thread to finish before returning the row.
            row_image = new Thread(){
                public void run(){
                    try{
                        ImageDownloader.download("http://203.0.113.18/uploadforsopic/teachers/" + items.get(i).image, tvImage,(BitmapDrawable)getResources().getDrawable(R.drawable.default_profile),50,50);
                    } catch (Exception e) {

                    }
                }
            };
            row_image.start();
            try {
                row_image.join();
            } catch (InterruptedException e) {
                Toast.makeText(vi.getContext().getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
                e.printStackTrace();
            }
            return vi;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates menu_teacher_list into the action bar.
        getMenuInflater().inflate(R.menu.menu_teacher_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The settings item is consumed without any action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
