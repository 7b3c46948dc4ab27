/*
 * Shows one correction request to a teacher and lets them grade it. It reads a string array from
 * the launching intent and downloads the student's recording in the background to a fixed local
 * file. It loads the script text, and any earlier result, synchronously through the application
 * object's ConnectionSync. The download task's result sets boolReadyToPlay, which gates the play
 * button. Playback state is shared by mPlayer, mStartPlaying and a Handler loop that refreshes the
 * seek bar and time label. Submitting posts the result and grade, then finishes with a "refresh"
 * extra; onCreate also clears the app's push fields and dismisses MainActivity's progress dialog.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.util.UtilForMediaplayer;

public class DetailCorrectionActivity extends ActionBarActivity {
    /**
     * Constants are in the same order as the spinner entries built in onCreate, so each ordinal
     * equals the matching spinner position.
     */
    public enum enumGrade {예상등급, NH, IL, IM1, IM2, IM3, IH, AL}
    /**
     * Spinner items: index 0 is the localized expected-grade placeholder, followed by NH through
     * AL; strGrade is read from this list by position.
     */
    ArrayList<String> gradelist;

    private SeekBar songProgressBar;
    private UtilForMediaplayer utils;

    private MediaPlayer mPlayer = null;
    /**
     * True means the next play-button tap starts playback. It is flipped after each start or stop,
     * and again by the completion listener.
     */
    boolean mStartPlaying = true;
    private String mFileName = "";
    private Handler mHandler = new Handler();
    private TextView txtTimeInfomation = null;

    TextView txtScript = null;
    Button btnPlay = null;
    Button btnSendToStudent = null;
    EditText editCorrection = null;
    Spinner spinGrade = null;

    String strIDX = null; // 교정요청 IDX
    String strUserIDX = null; // 사용자 IDX
    String strScriptIDX = null; // 문제 IDX
    String strUserRealVoiceFile = null; // 사용자녹음파일
    String strScript = null; // 스크립트
    /**
     * "request" marks a new request; in that case onCreate sets it to confirmed instead of loading
     * an earlier result.
     */
    String strStatus = null;
    String strResult = null;
    /**
     * Set only in onPostExecute, and true only when the download returned null.
     */
    Boolean boolReadyToPlay = false;
    /**
     * Set by the spinner selection or from the server's stored result. It is compared against the
     * placeholder before submitting.
     */
    String strGrade = null;
    /**
     * Passed unchanged from the intent into the submit request.
     */
    String strPrice = null;

    /**
     * Maps a grade label to its spinner position, so "IM2" gives 4. Any text not listed falls
     * through to 0, the placeholder. name must be non-null because equals is called on it.
     */
    private int getIntFromGradeString(String name){
        int retval = 0;

        if(name.equals(getString(R.string.ExpectedGrade))) retval = 0;
        else if(name.equals("NH")) retval = 1;
        else if(name.equals("IL")) retval = 2;
        else if(name.equals("IM1")) retval = 3;
        else if(name.equals("IM2")) retval = 4;
        else if(name.equals("IM3")) retval = 5;
        else if(name.equals("IH")) retval = 6;
        else if(name.equals("AL")) retval = 7;

        return retval;
    }

    /**
     * Downloads the URL given as the first argument into the fixed file tmp.3gp. It returns null
     * on success, and "fail!" on an exception or an empty body; onPostExecute reads that value to
     * decide whether playback is allowed.
     */
    class DownloadFileAsync extends AsyncTask<String, String, String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... aurl) {
            InputStream input = null;
            OutputStream output = null;
            try {
                URL url = new URL(aurl[0]);
                URLConnection conexion = url.openConnection();
                conexion.connect();

                // The reported length serves only as the denominator of the progress percentage.
                int lenghtOfFile = conexion.getContentLength();
                Log.d("ANDRO_ASYNC", "Lenght of file: " + lenghtOfFile);

                input = new BufferedInputStream(url.openStream());
                // Overwrites any earlier tmp.3gp, so each opened request replaces the previously
                // downloaded recording. If the directory does not exist, FileOutputStream throws
                // and the task returns "fail!".
                output = new FileOutputStream("/sdcard/sopic/tmp.3gp");

                byte data[] = new byte[1024];

                long total = 0;
                int count;

                while ((count = input.read(data)) != -1) {
                    total += count;
                    // Publishes a whole percentage as text; for example, 10240 bytes read of 20480
                    // gives "50".
                    publishProgress("" + (int) ((total * 100) / lenghtOfFile));
                    output.write(data, 0, count);
                }
                output.flush();

                output.close();
                input.close();
                // A body of zero bytes counts as a failure even though no exception was thrown.
                if(total == 0) return "fail!";
            } catch (Exception e) {
                // Closes whichever streams were opened before the failure, and ignores errors from
                // closing them.
                try { if(output != null) output.close(); if(input != null) input.close(); } catch (IOException ignored) {}
                return "fail!";
            }

            return null;
        }
        protected void onProgressUpdate(String... progress) {
            Log.d("ANDRO_ASYNC", progress[0]);
            // The percentage appears in the script view only temporarily, because onPostExecute
            // replaces it with the script.
            if(txtScript != null) txtScript.setText(progress[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            boolReadyToPlay = result == null;
            // onPostExecute runs on the main thread after onCreate has returned, so strScript has
            // already been set by the synchronous request there (or left null if that request
            // failed).
            txtScript.setText(strScript);
            if(!boolReadyToPlay) {
                Toast.makeText(getApplicationContext(), R.string.ErrorFailToGetInformation, Toast.LENGTH_SHORT).show();
                return;
            }

            // Reads the duration of the downloaded file so the total time shows before playback
            // starts, e.g. "0:00/" followed by the formatted length.
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource("/sdcard/sopic/tmp.3gp");
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            try { retriever.release(); } catch (IOException e) {}
            long timeInMillisec = Long.parseLong(time);

            txtTimeInfomation.setText("0:00/" + utils.milliSecondsToTimer(timeInMillisec));
        }
    }

    /**
     * Updates the time label and seek bar from the player's position, then reposts itself after
     * 100 ms. Once mPlayer is released and set to null, the loop stops at its next run because
     * nothing reposts it.
     */
    private Runnable mUpdateTimeTask = new Runnable() {
        public void run() {
            try {
                if(mPlayer != null) {
                    long totalDuration = mPlayer.getDuration();
                    long currentDuration = mPlayer.getCurrentPosition();

                    txtTimeInfomation.setText("" + utils.milliSecondsToTimer(currentDuration) + "/" + utils.milliSecondsToTimer(totalDuration));

                    // Updating progress bar
                    int progress = utils.getProgressPercentage(currentDuration, totalDuration);
                    // Uses the 0–100 scale because the play handler sets the seek bar maximum to
                    // 100.
                    songProgressBar.setProgress(progress);

                    // Running this thread after 100 milliseconds
                    mHandler.postDelayed(this, 100);
                }
            } catch (Exception e) {
                // An exception here also ends the loop, since the repost is skipped.
                Log.d("fatal_ks", e.getMessage());
            }
        }
    };
    @Override
    protected void onDestroy() {
        // Releases the native player when the activity is destroyed.
        if(mPlayer != null) { mPlayer.release(); mPlayer = null; }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_detail_correction);

        txtScript = (TextView)findViewById(R.id.txtCorrectionViewScript);
        btnPlay = (Button)findViewById(R.id.btnCorrectionListPlay);
        btnSendToStudent = (Button)findViewById(R.id.btnSendToStudent);
        editCorrection = (EditText)findViewById(R.id.editCorrection);
        spinGrade = (Spinner)findViewById(R.id.spinGrade);
        songProgressBar = (SeekBar)findViewById(R.id.seekBarForTeacher);
        txtTimeInfomation = (TextView)findViewById(R.id.txtTimeInformation);

        utils = new UtilForMediaplayer();

        // This order must match getIntFromGradeString, because a grade loaded from the server is
        // turned into a spinner position by that method.
        gradelist = new ArrayList<String>();
        gradelist.add(getString(R.string.ExpectedGrade));
        gradelist.add("NH");
        gradelist.add("IL");
        gradelist.add("IM1");
        gradelist.add("IM2");
        gradelist.add("IM3");
        gradelist.add("IH");
        gradelist.add("AL");
        ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_dropdown_item, gradelist);
        spinGrade.setAdapter(spinAdapter);
        spinGrade.setPrompt(getString(R.string.PleaseSelectExpectedLevel));
        spinGrade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Also runs when onCreate calls setSelection, so strGrade always follows the
                // visible choice.
                strGrade = gradelist.get(position);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });

        btnSendToStudent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submitting with the placeholder grade is blocked, and focus moves to the
                // spinner.
                if(strGrade.equals(getString(R.string.ExpectedGrade))){
                    spinGrade.requestFocus();
                    Toast.makeText(getApplicationContext(), R.string.PleaseSelectExpectedGradeForThis, Toast.LENGTH_SHORT).show();
                }
                else if(editCorrection.getText().length() < 5){
                    editCorrection.requestFocus();
                    Toast.makeText(getApplicationContext(), "Please write correction result", Toast.LENGTH_SHORT).show();
                }
                else {
                    // The confirmation dialog cannot be dismissed by back or an outside tap, so
                    // the teacher must pick one of its two buttons.
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(DetailCorrectionActivity.this);

                    alertDialogBuilder.setTitle(R.string.CorrectionIsDone);
                    alertDialogBuilder
                            .setMessage(R.string.WillYouDoneToCorrect)
                            .setCancelable(false)
                            .setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    if (editCorrection.getText() == null) editCorrection.setText("");

                                    // key and value are parallel arrays, so each value belongs to
                                    // the key at the same index.
                                    String[] key = new String[] {"mode", "status", "idx", "uidx", "tidx", "result", "estigrade", "realvoicefile", "price", "type"};
                                    String[] value = new String[]{"update", "done", strIDX, strUserIDX, ((GlobalVariable) getApplication()).getTeacherIDX(), editCorrection.getText().toString(), strGrade, strUserRealVoiceFile, strPrice, "pay"};
                                    String retval = ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", key, value);
                                    // Success is recognized only by the substring "success!" in
                                    // the response; anything else keeps the activity open.
                                    if(!retval.contains("success!")) {
                                        Toast.makeText(getApplicationContext(), R.string.ErrorNetworkIsCrazy, Toast.LENGTH_SHORT).show();
                                        return;
                                    }

                                    Toast.makeText(getApplicationContext(), R.string.NowCorrectionIsDonw, Toast.LENGTH_SHORT).show();
                                    Intent tmp = new Intent();
                                    tmp.putExtra("value", "refresh");
                                    // Result code 0 with the "refresh" extra tells the caller to
                                    // reload its list.
                                    setResult(0, tmp);
                                    dialog.cancel();
                                    finish();
                                }
                            })
                            .setNegativeButton(R.string.ReCorrection, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.cancel();
                                }
                            });

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            }
        });
        // The player position changes only when the touch is released, not while dragging.
        songProgressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Stops the update loop so it does not move the thumb under the finger.
                mHandler.removeCallbacks(mUpdateTimeTask); // remove message Handler from updating progress bar
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                try{
                    mHandler.removeCallbacks(mUpdateTimeTask); // remove message Handler from updating progress bar
                    // If nothing is playing, mPlayer is null, and the exception this throws is
                    // caught below and shown as a toast.
                    int totalDuration = mPlayer.getDuration();
                    // utils converts the 0–100 progress into a millisecond position within the
                    // total duration.
                    int currentPosition = utils.progressToTimer(seekBar.getProgress(), totalDuration);

                    mPlayer.seekTo(currentPosition);

                    // Updating progress bar
                    updateProgressBar();
                }catch (Exception e){
                    Toast.makeText(getApplicationContext(), "A seeking is working when playing audio.", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Playback is allowed only after a successful download.
                if(boolReadyToPlay) {
                    mFileName = "/sdcard/sopic/tmp.3gp";
                    // Each start creates a fresh player on the downloaded file.
                    if (mStartPlaying) {
                        // for play
                        mPlayer = new MediaPlayer();
                        try {
                            mPlayer.setDataSource(mFileName);
                            mPlayer.prepare();
                            mPlayer.start();
                            songProgressBar.setProgress(0);
                            songProgressBar.setMax(100);
                            // Starts the 100 ms refresh loop.
                            updateProgressBar();
                            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // The tap handler already set this flag to false on start, so
                                    // this flip restores true and the next tap starts playback
                                    // again.
                                    mStartPlaying = !mStartPlaying;
                                    mPlayer.release();
                                    mPlayer = null;
                                    btnPlay.setBackgroundResource(R.drawable.correctionlistenbutton);
                                }
                            });
                        } catch (IOException e) {
                            // On a load failure the player is discarded, and the return skips the
                            // flip below, so mStartPlaying stays true.
                            mPlayer.release();
                            mPlayer = null;
                            Toast.makeText(getApplicationContext(), R.string.ErrorYourVoiceFile, Toast.LENGTH_SHORT).show();
                            return;
                        }

                        btnPlay.setBackgroundResource(R.drawable.correctionstopbutton);
                    } else {
                        // Stopping releases the player and sets it to null, which also ends the
                        // refresh loop at its next run.
                        mPlayer.release();
                        mPlayer = null;
                        btnPlay.setBackgroundResource(R.drawable.correctionlistenbutton);
                    }

                    mStartPlaying = !mStartPlaying;
                }
                else{
                    Toast.makeText(getApplicationContext(), R.string.PreparingPlayPleaseWait, Toast.LENGTH_SHORT).show();
                }
            }
        });

        Intent intent = getIntent();
        // The intent array holds, in order: user IDX, voice file name, request IDX, status and
        // price.
        String[] tmp = intent.getStringArrayExtra("value");
        strUserIDX = tmp[0];
        strUserRealVoiceFile = tmp[1];
        strIDX = tmp[2];
        strStatus = tmp[3];
        strPrice = tmp[4];

        // 스크립트 가져와서 셋팅
        strScriptIDX = strUserRealVoiceFile.substring(strUserRealVoiceFile.lastIndexOf("_") + 1).replace(".3gp", "");
        String strDownloadURL = "http://203.0.113.10/uploadforsopic/"+strUserRealVoiceFile;
        new DownloadFileAsync().execute(strDownloadURL);

        // File names containing "_u" get their script from a separate endpoint that looks it up by
        // file name. Before sending, "pm" and "am" in the name are replaced by localized strings.
        if(strUserRealVoiceFile.contains("_u")){ // for 자유말하기 문제
            String[] key = new String[]{"mode", "filename"};
            String[] value = new String[]{"getAt", strUserRealVoiceFile.replace("pm", getString(R.string.PM)).replace("am", getString(R.string.AM))};
            String retval = ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/userscript", key, value);
            // Any response without "fail!" is taken as the script text. Otherwise strScript stays
            // null.
            if(!retval.contains("fail!")) strScript = retval;
            else Toast.makeText(getApplicationContext(), R.string.ErrorFailToGetInformation, Toast.LENGTH_SHORT).show();
        }
        else{
            String[] key = new String[]{"mode", "sidx"};
            String[] value = new String[]{"getAt", strScriptIDX};
            String retval = ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/script", key, value);
            if(!retval.contains("fail!")) strScript = retval;
            else Toast.makeText(getApplicationContext(), R.string.ErrorFailToGetInformation, Toast.LENGTH_SHORT).show();
        }

        // 교정 결과 또는 요청 내용 가져와서 셋팅
        if(!strStatus.equals("request")){ // "request" 상태가 아닌 경우에만 교정 내용이 있음.
            String[] key = new String[]{"mode", "idx"};
            String[] value = new String[]{"getresult", strIDX};
            String retval = ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", key, value);

            // Rows are separated by "/EnoL/" and columns by "/sPaC/", and only the first row that
            // has a column separator is used. For example, "Nice work/sPaC/IM2/EnoL/" fills the
            // text box with "Nice work" and selects spinner position 4.
            String[] Rows = retval.split("/EnoL/");
            for (int j = 0; j < Rows.length; j++) {
                if (Rows[j].indexOf("/sPaC/") != -1) {
                    String[] Cols = Rows[j].split("/sPaC/");

                    strResult = Cols[0];
                    strGrade = Cols[1];

                    // The literal text "null" from the server is shown as an empty result.
                    if(strResult.equals("null")) strResult = "";

                    editCorrection.setText(strResult);
                    spinGrade.setSelection(getIntFromGradeString(strGrade));

                    break;
                }
            }
        }
        else{ // 요청 내역이 "접수" 상태이면, "컨펌" 상태로 변경함.
            // Marks the request as confirmed; the response is not checked.
            String[] key = new String[]{"mode", "status", "idx"};
            String[] value = new String[]{"update", "confirm", strIDX};
            ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", key, value);
        }

        // 푸시 정보 초기화
        ((GlobalVariable) getApplication()).setPushTitle(null);
        ((GlobalVariable) getApplication()).setPushMessage(null);
        ((GlobalVariable) getApplication()).setPushType(null);
        ((GlobalVariable) getApplication()).setPushFromIdx(null);
        ((GlobalVariable) getApplication()).setPushUpdateIdx(null);

        // MainActivity의 진행 다이얼로그 닫기
        final MainActivity mainActivity = (MainActivity) MainActivity.mainContext;
        // The dismissal is posted to MainActivity's handler with a 1 ms delay. It runs only if the
        // dialog exists and is showing, and any exception is printed rather than thrown.
        mainActivity.mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if (mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing())
                        mainActivity.mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_correction_view, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed with no action.
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Chooses between starting and stopping according to the flag passed in.
     */
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    public void updateProgressBar() {
        // The first refresh runs after 100 ms; after that, mUpdateTimeTask reposts itself.
        mHandler.postDelayed(mUpdateTimeTask, 100);
    }

    /**
     * Plays mFileName with a new player. Its completion listener only flips mStartPlaying and does
     * not release the player.
     */
    private void startPlaying() {
        mPlayer = new MediaPlayer();
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    mStartPlaying = !mStartPlaying;
                }
            });
        } catch (IOException e) {

        }
    }

    /**
     * Requires mPlayer to be non-null.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }
}
