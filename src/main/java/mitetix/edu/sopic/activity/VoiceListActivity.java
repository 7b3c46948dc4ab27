/*
 * Lists the voice recordings in the app's recordings folder on external storage, newest first, and
 * marks each one with the correction status the server reports for the current user. onCreate
 * reads the launch mode from the intent, loads the server's correction rows, then builds the list
 * from the folder and matches each file to a row by its normalized name. Each row can play or stop
 * its recording through the shared mPlayer and mStartPlaying fields, or delete the file and its
 * server record. In the send-to-teacher mode, a row can also check the coin balance, upload the
 * file and register a correction request. ConnectionSyncUpload makes its caller wait until the
 * upload thread finishes.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

/**
 * The activity keeps the fetched correction rows and the built voice rows in two lists. The
 * adapter holds a reference to voicesList itself, so InitFileList must refill that same list
 * rather than assign a new one.
 */
public class VoiceListActivity extends ActionBarActivity {

    /**
     * Log tag used by both upload paths for their Log.e progress lines.
     */
    private static final String LOG_TAG_HTTP = "HTTPCONNECTIONTEST";
    /**
     * Written by the worker thread in ConnectionSyncUpload and read after join. It is reset to
     * empty before each upload, so a failed upload returns "".
     */
    String thread_return = "";
    VoiceListAdapter adapter;
    /**
     * Filled by InitCorrectionFromServer and read by InitFileList, so it must be loaded before the
     * file list is built.
     */
    List<typeCorrection> correctionsList = new ArrayList<>();
    /**
     * Set only when the first intent value contains "sendtoteacher". Otherwise it stays empty, and
     * a status tap can then only open finished results.
     */
    String mMode = "";
    /**
     * The teacher index and price come from intent elements 1 and 2. The price is later parsed
     * with Integer.valueOf, so it must be a decimal integer string or the request flow throws
     * NumberFormatException.
     */
    String mTeacherIDX = "";
    String mTeacherPrice = "";

    /**
     * Rows shown by the adapter. Delete taps remove entries here directly, through the adapter's
     * items reference.
     */
    List<typeVoice> voicesList = new ArrayList<>();

    /**
     * Returns the bare names of the entries in strPath, newest first by last-modified time.
     * Returns null when the path is not a directory, and InitFileList treats that as having no
     * recordings.
     */
    public String[] getFileList(String strPath)
    {
        File fileRoot = new File(strPath);
        String[] fileList = null;

        if( !fileRoot.isDirectory() )
            return fileList;
        else{
            File[] files = fileRoot.listFiles();

            // A newer timestamp returns -1 so it sorts first. For example, files stamped 200 and
            // 100 come out as 200 then 100. Arrays.sort on objects is stable, so entries with
            // equal times keep the order listFiles gave.
            Arrays.sort(files, new Comparator()
            {
                public int compare(Object o1, Object o2) {

                    if(((File)o1).lastModified() > ((File)o2).lastModified()){
                        return -1;
                    }else if(((File)o1).lastModified() < ((File)o2).lastModified()){
                        return 1;
                    }else{
                        return 0;
                    }
                }
            });

            // Only names are kept, so callers must prepend the folder path again before opening a
            // file.
            fileList = new String[files.length];

            for( int i = 0 ; i < files.length ; i++ )
            {
                fileList[i] = files[i].getName();
            }
        }
        return  fileList;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_list);



        // Element 0 of the "value" array is the mode. The array must exist with at least one
        // element. When the mode contains "sendtoteacher", elements 1 and 2 must also be present.
        String[] tmp = getIntent().getStringArrayExtra("value");
        if(tmp[0].contains("sendtoteacher")) {
            mMode = tmp[0];
            mTeacherIDX = tmp[1];
            mTeacherPrice = tmp[2];
        }


        // The adapter wraps voicesList itself, so filling that list below supplies the rows
        // without a new adapter.
        adapter = new VoiceListAdapter(this, voicesList);
        ListView lstVoices = (ListView) findViewById(R.id.lstVoices);
        lstVoices.setAdapter(adapter);

        // The correction rows must be fetched first, because InitFileList copies each file's
        // status, idx and teacher index from them.
        InitCorrectionFromServer();


        InitFileList();


        // Dismisses MainActivity's progress dialog once this list is built. It is posted through
        // MainActivity's handler with a 1 ms delay, so it runs as a later message rather than
        // inside onCreate.
        final MainActivity mainActivity = (MainActivity)MainActivity.mainContext;

        mainActivity.mHandler.postDelayed(new Runnable(){
            @Override
            public void run() {
                // execute the task - to dismiss the dialog
                try{
                    // The null and isShowing checks make this a no-op when no dialog is up. Any
                    // exception from dismiss is caught and only logged.
                    if(mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing())
                        mainActivity.mProgressDialog.dismiss();
                }catch(Exception e){
                    e.printStackTrace();
                }
            }}, 1);
    }

    /**
     * Asks the correction endpoint for the "listbystudent" rows of the current user. The reply is
     * plain text: each row ends with "/EnoL/", columns are separated by "/sPaC/", and columns 0 to
     * 4 are idx, realvoicefile, teacheridx, status and regidate.
     */
    private void InitCorrectionFromServer() {

        correctionsList.clear();

        String[] paramname = {"mode", "uidx"};
        String[] paramvalue = {"listbystudent", ((GlobalVariable)getApplication()).getUserIDX()};
        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", paramname, paramvalue);

        // An empty reply leaves correctionsList empty with no message, so every file then shows
        // status "none".
        if(!tmpRTN.equals("")) {
            // Drops anything after the last row marker so trailing text is not parsed as a row.
            // For example, "1/sPaC/a/sPaC/3/sPaC/done/sPaC/d/EnoL/xyz" loses "xyz".
            if (tmpRTN.indexOf("/EnoL/") != -1) tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + "/EnoL/".length());

            // A non-empty reply that has no row marker at all is reported with the "list loading
            // error" toast.
            if (tmpRTN.indexOf("/EnoL/") != -1) {
                String[] Rows = tmpRTN.split("/EnoL/");
                for (int i = 0; i < Rows.length; i++) {
                    // Rows without a column separator are skipped. A row that has the separator
                    // needs at least five columns, or Cols[4] is out of range.
                    if (Rows[i].indexOf("/sPaC/") != -1) {
                        String[] Cols = Rows[i].split("/sPaC/");
                        typeCorrection tmpList = new typeCorrection();

                        tmpList.idx = Cols[0];
                        tmpList.realvoicefile = Cols[1];
                        tmpList.teacheridx = Cols[2];
                        tmpList.status = Cols[3];
                        tmpList.regidate = Cols[4];

                        correctionsList.add(tmpList);
                    }
                }
            } else
                Toast.makeText(getApplicationContext(), "list loading error", Toast.LENGTH_LONG).show();
        }
    }

    private void InitFileList(){

        // Recordings are read from the fixed folder that the delete, play and upload paths also
        // prefix.
        String[] fileList = getFileList("/sdcard/sopic/");

        // Cleared first so that calling this again rebuilds the list instead of appending
        // duplicates.
        voicesList.clear();

        // no recordings folder yet
        if (fileList == null)
            return;

        for( int i = 0 ; i < fileList.length ; i++ ){

            // Any name containing "tmp.3gp" is left out of the list.
            if(fileList[i].contains("tmp.3gp"))
                continue;

            typeVoice tmpList = new typeVoice();
            tmpList.filaName = fileList[i];

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource("/sdcard/sopic/" + tmpList.filaName);
            // The duration comes back as milliseconds in a string, or null. Integer division
            // truncates to whole seconds: "4570" becomes 4 and null becomes 0. The seconds unit is
            // then appended for display.
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The catch is needed because release declares IOException. A failure there is
            // ignored.
            try { retriever.release(); } catch (IOException e) { }
            long duration = Long.parseLong(time == null ? "0" : time) / 1000;
            tmpList.playtime = duration + "초";

            // "none" is the default for files with no server row. The first matching row wins
            // because of the break.
            tmpList.status = "none";
            for(int j = 0 ; j < correctionsList.size() ; j++){

                // The two Korean day-half markers in the name are swapped for "am" and "pm", which
                // is the form the upload sends. The comparison against realvoicefile therefore
                // uses the server's spelling of the name.
                String tmpfilename = tmpList.filaName.replace("오전", "am").replace("오후", "pm");

                if(tmpfilename.equals(correctionsList.get(j).realvoicefile)){
                    tmpList.status = correctionsList.get(j).status;
                    tmpList.idx = correctionsList.get(j).idx;
                    tmpList.teacheridx = correctionsList.get(j).teacheridx;
                    break;
                }
            }

            voicesList.add(tmpList);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_voice_list, menu);
        return true;
    }

    /**
     * The settings item is consumed with no action; other items go to the default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Posts one file as a multipart body under the form field "uploadedfile" from a new thread,
     * then joins that thread. It returns the response body, or "" if any step threw. The calling
     * thread is held for the whole upload.
     */
    String ConnectionSyncUpload(String url, final String fPath, final String fName){

        final String addr = url;
        final StringBuffer b = new StringBuffer();
        thread_return = "";

        Thread t = new Thread() {
            public void run() {
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                // The fixed boundary must match between the Content-Type header and the opening
                // and closing delimiter lines of the body.
                String boundary =  "*****";

                FileInputStream mFileInputStream = null;
                HttpURLConnection conn = null;
                try {
                    // The path is plain concatenation, so fPath must end with a separator, as
                    // "/sdcard/sopic/" does.
                    mFileInputStream = new FileInputStream(fPath + fName);
                    URL connectUrl = new URL(addr);
                    conn = (HttpURLConnection) connectUrl.openConnection();
                    // Allow Inputs & Outputs.
                    conn.setDoInput(true);
                    conn.setDoOutput(true);
                    conn.setUseCaches(false);
                    // Enable POST method.
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Connection", "Keep-Alive");
                    conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                    conn.setRequestProperty("Content-Type",
                            "multipart/form-data;boundary=" + boundary);

                    DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                    // The body is "--*****", the disposition line, a blank line, the file bytes,
                    // CRLF, then the closing "--*****--".
                    dos.writeBytes(twoHyphens + boundary + lineEnd);
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                            + fName.replace("오전", "am").replace("오후", "pm") + "\"" + lineEnd);
                    dos.writeBytes(lineEnd);

                    // The file is copied in chunks of at most 1024 bytes, sized from available().
                    // A 2500-byte file goes out as 1024, 1024 and 452. The next size is then 0,
                    // read returns 0, and the loop ends.
                    int bytesAvailable = mFileInputStream.available();
                    int maxBufferSize = 1024;
                    int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                    byte[] buffer = new byte[bufferSize];

                    int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
                    Log.e(LOG_TAG_HTTP, "image byte is " + bytesAvailable);

                    // read file
                    while (bytesRead > 0) {
                        dos.write(buffer, 0, bufferSize);
                        bufferSize = Math.min(mFileInputStream.available(), maxBufferSize);

                        bytesRead = mFileInputStream.read(buffer, 0, bufferSize);

                    }
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    Log.e(LOG_TAG_HTTP, "File is written");
                    mFileInputStream.close();
                    // Flushing the request body before getInputStream makes sure the whole body is
                    // sent before the response is read.
                    dos.flush(); // finish upload...

                    // get response
                    InputStream is = conn.getInputStream();

                    int ch;

                    // The response is read one byte at a time and each byte becomes one char, so
                    // multi-byte UTF-8 text is not decoded into its characters.
                    while ((ch = is.read()) != -1) {
                        b.append((char) ch);
                    }
                    dos.close();

                    Message msg = new Message();
                    msg.obj = b.toString();
                    Log.e(LOG_TAG_HTTP , "done : " +  msg.obj.toString() );
                    // Publishes the response for the caller. Thread.join at the caller guarantees
                    // this write is visible once join returns.
                    thread_return = b.toString();



                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (ProtocolException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    // The stream is closed and the connection dropped on every path. Closing a
                    // FileInputStream that was already closed above does no harm.
                    try { if (mFileInputStream != null) mFileInputStream.close(); } catch (IOException e) { }
                    if (conn != null) conn.disconnect();
                }
            }
        };
        t.start();

        try {
            // The caller waits here until the upload ends. If it is interrupted, a toast shows and
            // the current thread_return value, usually "", is returned.
            t.join();
        }
        catch(InterruptedException e) {
            Toast.makeText(getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return thread_return;
    }

    // Start Playing

    boolean mStartPlaying = true;
    /**
     * One player shared by all rows. mStartPlaying true means the next play tap starts playback,
     * and false means it stops it.
     */
    private MediaPlayer   mPlayer = null;
    private String mFileName = "";

    /**
     * Routes to start or stop using the same shared mPlayer and mFileName fields that the row
     * buttons use.
     */
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Creates a fresh player for mFileName. The completion listener only flips mStartPlaying. An
     * IOException during set-up is swallowed and leaves the player unstarted.
     */
    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    mStartPlaying = !mStartPlaying;
                }
            });
        } catch (IOException e) {
        }
    }

    /**
     * Requires mPlayer to be non-null and clears it after release so the next start creates a new
     * one.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    // END Playing

    class VoiceListAdapter extends BaseAdapter {

        /**
         * Obtained from the passed context and used to inflate item_voices rows.
         */
        LayoutInflater inflacter;
        Context con;

        /**
         * This is the activity's voicesList, not a copy, so remove calls here change what the
         * activity holds.
         */
        private List<typeVoice> items;

        public VoiceListAdapter(Context context, List<typeVoice> items) {
            this.items = items;
            inflacter = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
            View vi = view;
            // Recycled views are reused, but every listener below is attached again on each call,
            // so a recycled row acts on its new position i.
            if (vi == null) {
                vi = inflacter.inflate(R.layout.item_voices, viewGroup, false);
            }

            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

            final ImageView  imgIcon = (ImageView) vi.findViewById(R.id.imgVoiceListIcon);

            TextView  tvName = (TextView) vi.findViewById(R.id.txtVoiceListFileName);
            // Shows the part of the name before the last "_", with ".3gp" removed. For example,
            // "lesson1_u12.3gp" shows "lesson1". Names must contain "_", or lastIndexOf gives -1
            // and substring throws.
            tvName.setText(items.get(i).filaName.substring(0,items.get(i).filaName.lastIndexOf("_")).replace(".3gp",""));

            final TextView  tvStatus = (TextView) vi.findViewById(R.id.txtVoiceListSendToTeacher);
            // Each of the four server status words is swapped for its string resource. A status
            // outside these four is shown as received.
            tvStatus.setText(items.get(i).status
                    .replace("none", getString(R.string.첨삭요청))
                    .replace("request", getString(R.string.요청완료))
                    .replace("confirm", getString(R.string.첨삭진행중))
                    .replace("done", getString(R.string.첨삭완료))
            );

            // Black marks "none", blue marks "done", and red marks anything else, such as
            // "request" or "confirm".
            if(items.get(i).status.equals("none"))
                tvStatus.setTextColor(Color.BLACK);
            else if(items.get(i).status.equals("done"))
                tvStatus.setTextColor(Color.BLUE);
            else
                tvStatus.setTextColor(Color.RED);

            final TextView  tvVoiceTime = (TextView) vi.findViewById(R.id.txtVoiceListVoiceTime);
            tvVoiceTime.setText(items.get(i).playtime);

            TextView  btnVoiceDelete = (TextView) vi.findViewById(R.id.txtVoiceListDelete);
            btnVoiceDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Deletes the local file, asks the server to delete the correction row by idx,
                    // clears any stored script, then removes the row and refreshes. The refresh
                    // rebinds every row, so the captured positions line up again.
                    File file = new File("/sdcard/sopic/" + items.get(i).filaName);
                    file.delete();



                    String[] paramname = {"mode", "idx"};
                    String[] paramvalue = {"delCorrection", items.get(i).idx};
                    ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", paramname, paramvalue);



                    // Names containing "_u" may have a script stored in the "mitetix_sopic"
                    // preferences under the file name, the same key the request flow reads. commit
                    // writes it synchronously.
                    if(items.get(i).filaName.contains("_u")) {
                        SharedPreferences prefs = getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(items.get(i).filaName);
                        editor.commit();
                    }



                    items.remove(i);
                    adapter.notifyDataSetChanged();
                }
            });

            final TextView  btnVoicePlay = (TextView) vi.findViewById(R.id.txtVoiceListPlay);
            btnVoicePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // One flag serves every row. Starting flips it to false at the end of this
                    // handler, and the next tap on any row takes the stop branch and releases the
                    // shared player. A natural finish flips it back to true in the completion
                    // listener.
                    mFileName = "/sdcard/sopic/" + items.get(i).filaName;

                    if(mStartPlaying) {
                        mPlayer = new MediaPlayer();
                        try {
                            mPlayer.setDataSource(mFileName);
                            mPlayer.prepare();
                            mPlayer.start();
                            imgIcon.setBackground(getResources().getDrawable(R.drawable.correctionlist_icon_blue));
                            tvVoiceTime.setTextColor(Color.WHITE);
                            btnVoicePlay.setTextColor(Color.RED);
                            btnVoicePlay.setText(R.string.멈춤);
                            // When playback ends, the player is released and the row returns to
                            // its idle look. It flips the flag itself because no tap runs the flip
                            // at the end of the handler.
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mediaPlayer) {
                                    mStartPlaying = !mStartPlaying;
                                    mPlayer.release();
                                    mPlayer = null;
                                    imgIcon.setBackground(getResources().getDrawable(R.drawable.correctionlist_white));
                                    tvVoiceTime.setTextColor(Color.parseColor("#4b93ff"));
                                    btnVoicePlay.setTextColor(Color.BLACK);
                                    btnVoicePlay.setText(R.string.듣기);
                                }
                            });
                        } catch (IOException e) {
                            // On a set-up failure the player is released and the handler returns
                            // before the flip, so mStartPlaying stays true.
                            mPlayer.release();
                            mPlayer = null;
                            Toast.makeText(getApplicationContext(), R.string.ErrorYourVoiceFile, Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    else{
                        // The stop branch restores the look of the tapped row, which is the row
                        // whose views this listener captured.
                        imgIcon.setBackground(getResources().getDrawable(R.drawable.correctionlist_white));
                        tvVoiceTime.setTextColor(Color.parseColor("#4b93ff"));
                        btnVoicePlay.setTextColor(Color.BLACK);
                        btnVoicePlay.setText(R.string.듣기);

                        mPlayer.release();
                        mPlayer = null;
                    }

                    mStartPlaying = !mStartPlaying;
                }
            });

            // In send mode, "none" starts the request flow, "done" opens the result screen, and
            // any other status shows a toast. Outside send mode, only "done" does anything.
            tvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(mMode.contains("sendtoteacher")){

                        if(items.get(i).status.equals("none")){

                            int currentCoin = 0;

                            String[] paramname = {"mode", "uidx"};
                            String[] paramvalue = {"get", ((GlobalVariable)getApplication()).getUserIDX()};
                            // A reply containing "fail!" leaves the balance at 0, which is below
                            // any positive price. Any other reply must be a decimal integer, or
                            // Integer.valueOf throws.
                            String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/purchase", paramname, paramvalue);
                            if(!tmpRTN.contains("fail!"))
                                currentCoin = Integer.valueOf(tmpRTN);

                            // With a balance of 30 and a price of 50, the recharge dialog opens.
                            // With 50 and 50, the confirmation opens, because the balance is not
                            // less than the price.
                            if(currentCoin < Integer.valueOf(mTeacherPrice)){
                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VoiceListActivity.this);

                                alertDialogBuilder.setTitle(R.string.leakCoin);

                                alertDialogBuilder.setMessage(R.string.CoinIsLackWillYouRecharge)
                                        .setCancelable(false)
                                        .setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                // Yes opens the coin screen and closes this dialog.
                                                // This activity stays open underneath.
                                                Intent intent_loading = new Intent(getBaseContext(), CoinManagementActivity.class);
                                                startActivity(intent_loading);
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog,int id) {
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();

                                alertDialog.show();
                            }
                            else {

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VoiceListActivity.this);

                                alertDialogBuilder.setTitle(R.string.RequestCorrection);

                                alertDialogBuilder.setMessage(R.string.AreYouSureToRequestCorrection)
                                        .setCancelable(false)
                                        .setPositiveButton("네!", new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {

                                                final MainActivity mainActivity = (MainActivity)MainActivity.mainContext;
                                                // Dialog callbacks run on the UI thread, so this new
                                                // handler posts its work back to the UI thread. The
                                                // 500 ms delay lets the progress dialog draw before
                                                // the blocking upload holds that thread.
                                                mainActivity.mHandler = new Handler();
                                                runOnUiThread(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        mainActivity.mProgressDialog = ProgressDialog.show(VoiceListActivity.this, "", getString(R.string.PleaseWait), true);
                                                    }
                                                });

                                                mainActivity.mHandler.postDelayed(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        // execute the task - to dismiss the dialog
                                                        try {
                                                            // The work runs only while the dialog is still
                                                            // showing, so a dialog that was already dismissed
                                                            // skips the upload.
                                                            if (mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing()) {
                                                                String mFilePath = "/sdcard/sopic/";

                                                                // Recordings ending in "_u" plus the user index plus
                                                                // ".3gp" may have a saved script. It is sent first,
                                                                // and strScript is null when nothing was stored
                                                                // under that name.
                                                                if(items.get(i).filaName.contains("_u" + ((GlobalVariable)getApplication()).getUserIDX() + ".3gp")){
                                                                    SharedPreferences prefs = getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
                                                                    String strScript = prefs.getString(items.get(i).filaName,null);

                                                                    String[] paramname_t = {"mode", "filename", "script", "uidx"};
                                                                    String[] paramvalue_t = {"add", items.get(i).filaName, strScript, ((GlobalVariable)getApplication()).getUserIDX()};
                                                                    ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/userscript", paramname_t, paramvalue_t);
                                                                }

                                                                // The server's reply to the upload becomes
                                                                // realvoicefile in the correction record. That is
                                                                // the value InitCorrectionFromServer later matches
                                                                // file names against.
                                                                String tmpRTN = ConnectionSyncUpload("http://203.0.113.10/up_voices.php", mFilePath, items.get(i).filaName);

                                                                Toast.makeText(getApplicationContext(), tmpRTN , Toast.LENGTH_SHORT).show();
                                                                String[] paramname_t = {"mode", "uidx", "voicefile", "realvoicefile", "tidx", "price", "type"};
                                                                String[] paramvalue_t = {"add", ((GlobalVariable)getApplication()).getUserIDX(), items.get(i).filaName, tmpRTN, mTeacherIDX, mTeacherPrice, "consume"};
                                                                // The request is registered only if the upload
                                                                // returned text and the correction endpoint's reply
                                                                // contains "success!". It records the teacher, the
                                                                // price and the type "consume", and on success the
                                                                // activity finishes.
                                                                if(!tmpRTN.equals("") && ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", paramname_t, paramvalue_t).contains("success!")) {
                                                                    Toast.makeText(getApplicationContext(), R.string.CorrectionRequestIsDone, Toast.LENGTH_LONG).show();
                                                                    finish();
                                                                }
                                                                else {
                                                                    Toast.makeText(getApplicationContext(), R.string.ErrorRequestingCorrection, Toast.LENGTH_SHORT).show();
                                                                }

                                                                // The dialog is dismissed after either outcome. The
                                                                // catch below also dismisses it if any step throws.
                                                                mainActivity.mProgressDialog.dismiss();
                                                            }
                                                        } catch (Exception e) {
                                                            e.printStackTrace();
                                                            mainActivity.mProgressDialog.dismiss();
                                                        }
                                                    }
                                                }, 500);

                                                // The confirmation closes at once. The upload
                                                // continues in the posted runnable.
                                                dialog.cancel();
                                            }
                                        })
                                        .setNegativeButton(getString(R.string.No), new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int id) {
                                                dialog.cancel();
                                            }
                                        });

                                AlertDialog alertDialog = alertDialogBuilder.create();

                                alertDialog.show();
                            }
                        }
                        else if(items.get(i).status.equals("done")){
                            // The result screen receives the row's idx and teacher index as the
                            // "value" array, with request code 0.
                            Intent intent_loading = new Intent(getApplicationContext(), DetailCorrectionResultActivity.class);
                            String[] tmp = {items.get(i).idx,items.get(i).teacheridx};
                            intent_loading.putExtra("value", tmp);
                            startActivityForResult(intent_loading, 0);
                        }
                        else
                            Toast.makeText(getApplicationContext(), R.string.TeacherIsCorrectingYourVoice, Toast.LENGTH_SHORT).show();

                    }
                    else{
                        if(items.get(i).status.equals("done")){
                            Intent intent_loading = new Intent(getApplicationContext(), DetailCorrectionResultActivity.class);
                            String[] tmp = {items.get(i).idx,items.get(i).teacheridx};
                            intent_loading.putExtra("value", tmp);
                            startActivityForResult(intent_loading, 0);
                        }
                    }
                }
            });

            return vi;
        }
    }


    // Uploads a file as multipart/form-data on its own thread
    class uploadThread extends Thread{
        /**
         * The target URL, folder and file name are combined as fPath + fName, so fPath must end
         * with a separator.
         */
        public String addr, fPath, fName;
        public FileInputStream mFileInputStream = null;

        String lineEnd = "\r\n";
        String twoHyphens = "--";
        String boundary =  "*****";


        /**
         * The file is opened here, so a missing file throws FileNotFoundException at construction
         * rather than inside run.
         */
        public uploadThread(String addr, String fPath, String fName) throws FileNotFoundException {
            this.addr = addr;
            this.fName = fName;
            this.fPath = fPath;
            mFileInputStream = new FileInputStream(fPath + fName);
        }

        /**
         * A Handler built with no arguments binds to the looper of the thread that constructs this
         * object, so construction must happen on a thread that has a looper.
         */
        Handler mHandler_upload = new Handler() {
            @Override
            public void handleMessage(Message msg) {

            }
        };

        /**
         * Uses the same multipart layout and 1024-byte chunking as ConnectionSyncUpload. It hands
         * the reply to mHandler_upload instead of making a caller wait for it.
         */
        public void run() {
            HttpURLConnection conn = null;

            try {
                URL connectUrl = new URL(addr);
                conn = (HttpURLConnection) connectUrl.openConnection();
                // Allow Inputs & Outputs.
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // Enable POST method.
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Keep-Alive");
                conn.setRequestProperty("ENCTYPE", "multipart/form-data");
                conn.setRequestProperty("Content-Type",
                        "multipart/form-data;boundary=" + boundary);

                DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
                dos.writeBytes(twoHyphens + boundary + lineEnd);
                // Unlike ConnectionSyncUpload, the file name is sent unchanged, without the am/pm
                // replacement.
                dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                        + fName + "\"" + lineEnd);
                dos.writeBytes(lineEnd);

                int bytesAvailable = mFileInputStream.available();
                int maxBufferSize = 1024;
                int bufferSize = Math.min(bytesAvailable, maxBufferSize);
                byte[] buffer = new byte[bufferSize];

                int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
                Log.e(LOG_TAG_HTTP, "image byte is " + bytesAvailable);

                // read file
                while (bytesRead > 0) {
                    dos.write(buffer, 0, bufferSize);
                    bufferSize = Math.min(mFileInputStream.available(), maxBufferSize);

                    bytesRead = mFileInputStream.read(buffer, 0, bufferSize);

                }
                dos.writeBytes(lineEnd);
                dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                Log.e(LOG_TAG_HTTP, "File is written");
                mFileInputStream.close();
                dos.flush(); // finish upload...

                // get response
                InputStream is = conn.getInputStream();

                int ch;
                StringBuffer b = new StringBuffer();
                while ((ch = is.read()) != -1) {
                    b.append((char) ch);
                }

                dos.close();

                Message msg = new Message();
                msg.obj = b.toString();
                Log.e(LOG_TAG_HTTP , "done : " +  msg.obj.toString() );
                // Delivers the response text to mHandler_upload on that handler's looper thread.
                mHandler_upload.sendMessage(msg);

            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (ProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                // The stream opened in the constructor is closed on every path, and the connection
                // is dropped if it was opened.
                try { mFileInputStream.close(); } catch (IOException e) { }
                if (conn != null) conn.disconnect();
            }
        }
    }
}
