/*
 * Runs one speaking exercise: tapping the background image or the get-question button fetches a
 * question from the server, speaks it aloud, and shows the record button. Recording writes an AMR
 * 3GP file under a fixed base folder while a background thread counts seconds. It sends each count
 * to the handler, which updates the timer and auto-stops at 50. After stopping, the user can
 * replay the file or open TeacherListActivity with its bare file name. The mStartRecording and
 * mStartPlaying flags decide what each button press does, and stopRecording clears the question so
 * the next recording needs a fresh fetch.
 */
package mitetix.edu.sopic.activity;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

import org.json.JSONObject;

public class ExerciseFragment extends Fragment{

    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Static and shared by every instance; the constructor sets it to "/sdcard/sopic/", and
     * isInsideBaseFolder checks candidate paths against it.
     */
    private static String mFileNameBase = null;
    /**
     * Full path of the latest recording, set by startRecording and read by playback; it is nulled
     * when the path fails the base-folder check.
     */
    private static String mFileName = null;

    /**
     * Written by the worker thread in ConnectionSync and read only after that thread has been
     * joined, so the caller sees the final value.
     */
    String thread_return = "";


    /**
     * File name without the base folder, e.g. "<stamp>_<index>.3gp"; this is what gets sent to
     * TeacherListActivity.
     */
    private static String mFileNameFORSending= null;

    TextToSpeech mTTS = null;


    private MediaRecorder mRecorder = null;

    private MediaPlayer   mPlayer = null;

    /**
     * True means the next record-button press starts a recording; both record handlers flip it
     * after acting.
     */
    boolean mStartRecording = true;
    /**
     * True means the next play-button press starts playback; the play handler and the completion
     * listener both flip it.
     */
    boolean mStartPlaying = true;

    private Button mBtnRecord = null;
    private Button mBtnPlay = null;

    private Button mBtnGetQuestion = null;
    private Button mBtnReadQuestion = null;
    private ProgressBar mProgressTimer = null;
    private Button mBtnRecordStop = null;
    private Button mBtnSendToTeacher = null;

    private TextView mTxtQuestion = null;
    private TextView mTxtTimeCounter = null;

    private ImageView mImageExerciseBG = null;
    private ImageView mImageExcerciseSeeHint = null;
    private LinearLayout mLinearExcerciseNormalInform = null;
    private ImageView mImageExcerciseQ = null;
    private ImageView mImageExcerciseCompleteInform = null;

    /**
     * Set from the second field of the server reply; startRecording refuses to record while it is
     * empty, and stopRecording clears it again.
     */
    private String strQuestionIDX = "";
    private String strQuestion = "";

    /**
     * Read by the timer thread's loop condition, so setting it true ends the per-second count
     * before 50.
     */
    private boolean stopRecording=false;

    /**
     * Only builds the base folder path; the views and TTS are set up later in onCreateView.
     */
    public ExerciseFragment() {
        mFileNameBase = "/sdcard";
        mFileNameBase +="/sopic/";
    }
    @Override
    public void onDestroy() {
        if(mTTS!=null) {
            mTTS.stop();
            mTTS.shutdown();
        }
        if (mPlayer != null) {
            mPlayer.stop();
            mPlayer.release();
            mPlayer = null;
        }
        if (mRecorder != null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }
        super.onDestroy();
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_excercise, container, false);
        mTxtQuestion = (TextView)v.findViewById(R.id.mTxtQuestion);
        mBtnReadQuestion = (Button)v.findViewById(R.id.mBtnReadQuestion);
        mBtnGetQuestion = (Button)v.findViewById(R.id.mBtnGetQuestion);
        mBtnReadQuestion = (Button)v.findViewById(R.id.mBtnReadQuestion);
        mBtnRecord = (Button)v.findViewById(R.id.mBtnRecord);
        mBtnRecordStop= (Button)v.findViewById(R.id.mBtnRecordStop);
        mBtnSendToTeacher= (Button)v.findViewById(R.id.mBtnExcersiseSendToTeacher);
        mBtnPlay = (Button)v.findViewById(R.id.mBtnPlay);
        mProgressTimer = (ProgressBar)v.findViewById(R.id.progressTimer);
        mTxtTimeCounter = (TextView) v.findViewById(R.id.txtTimeCounter);
        mImageExerciseBG = (ImageView)v.findViewById(R.id.imageExerciseBG);
        mImageExcerciseSeeHint= (ImageView)v.findViewById(R.id.imageExcerciseSeeHint);
        mLinearExcerciseNormalInform = (LinearLayout)v.findViewById(R.id.linearExcerciseNormalInform);
        mImageExcerciseQ = (ImageView)v.findViewById(R.id.imageExcerciseQ);
        mImageExcerciseCompleteInform= (ImageView)v.findViewById(R.id.imageExcerciseDoneInfo);
        // The engine starts up asynchronously, so speak calls made before onInit reports success
        // may produce no sound. On success, US English is selected, and a toast appears if that
        // language's data is missing or unsupported.
        mTTS= new TextToSpeech(container.getContext(),new TextToSpeech.OnInitListener(){

            public void onInit(int status){
                if (status == TextToSpeech.SUCCESS) {
                    int tmpResult = mTTS.setLanguage(Locale.US);
                    if( tmpResult == TextToSpeech.LANG_MISSING_DATA || tmpResult == TextToSpeech.LANG_NOT_SUPPORTED ) {
                        Toast.makeText(container.getContext(), "Language is not available.",Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(container.getContext(), "Could not initialize TTS Engine",Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The fetched question is only spoken, not shown; tapping the hint puts its text on screen
        // and hides the hint. Nothing happens until a question has been loaded.
        mImageExcerciseSeeHint.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if( !strQuestion.isEmpty()) {
                    mTxtQuestion.setText(strQuestion);
                    mImageExcerciseSeeHint.setVisibility(View.GONE);
                }
            }
        });

        // Speaks whatever the question view shows right now, replacing anything queued, so it
        // reads nothing useful until the hint has been revealed.
        mBtnReadQuestion.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                mTTS.speak(mTxtQuestion.getText().toString(),TextToSpeech.QUEUE_FLUSH,null);
            }
        });
        // Does the same as the get-question button, and also hides this full-screen image so it
        // works only once.
        mImageExerciseBG.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                mImageExerciseBG.setVisibility(View.GONE);
                String     paramname[] = {"mode"};
                String     paramvalue[] = {"get"};

                // ConnectionSync blocks the UI thread until the reply arrives. The reply is split
                // on the "/sPaC/" separator: field 0 is the question text and field 1 its index.
                // For example, "Describe your day/sPaC/12" gives index 12.
                String QuestionData =((GlobalVariable)getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/script",paramname,paramvalue);
                String result[]= QuestionData.split("/sPaC/");
                if (result.length < 2) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorNetworkIsCrazy, Toast.LENGTH_SHORT).show();
                    return;
                }
                strQuestionIDX=result[1];
                strQuestion=result[0];
                mTTS.speak(strQuestion,TextToSpeech.QUEUE_FLUSH,null);

                mBtnGetQuestion.setVisibility(View.GONE);
                mBtnRecord.setVisibility(View.VISIBLE);
            }
        });
        // Fetches and speaks a question with the same "get" request, then swaps this button for
        // the record button.
        mBtnGetQuestion.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                String     paramname[] = {"mode"};
                String     paramvalue[] = {"get"};

                String QuestionData =((GlobalVariable)getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/script",paramname,paramvalue);
                String result[]= QuestionData.split("/sPaC/");
                if (result.length < 2) {
                    Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorNetworkIsCrazy, Toast.LENGTH_SHORT).show();
                    return;
                }
                strQuestionIDX=result[1];
                strQuestion=result[0];
                mTTS.speak(strQuestion,TextToSpeech.QUEUE_FLUSH,null);

                mBtnGetQuestion.setVisibility(View.GONE);
                mBtnRecord.setVisibility(View.VISIBLE);
            }
        });
        // On the first press, onRecord(true) starts recording, the speech is stopped, the one-time
        // timer thread is started, and the stop button replaces this one.
        mBtnRecord.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){

                onRecord(mStartRecording);
                if(mStartRecording) {
                    mTTS.stop();
                    thread.start();
                    mTxtQuestion.setText("녹음 중 ..");
                    mBtnRecord.setVisibility(View.GONE);
                    mBtnRecordStop.setVisibility(View.VISIBLE);
                }
                // Toggles the flag so the stop button sees a recording in progress (false) and
                // acts on it.
                mStartRecording = !mStartRecording;


            }
        });
        mBtnRecordStop.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                // Acts only while a recording is running. It stops the recorder, ends the timer
                // loop, switches the panel to the completion image, and shows the play and send
                // buttons.
                if(!mStartRecording) {
                    stopRecording();
                    stopRecording = true;
                    mLinearExcerciseNormalInform.setVisibility(View.GONE);
                    mImageExcerciseCompleteInform.setVisibility(View.VISIBLE);
                    mImageExcerciseQ.setVisibility(View.GONE);
                    mBtnGetQuestion.setVisibility(View.GONE);
                    mBtnRecordStop.setVisibility(View.GONE);
                    mBtnPlay.setVisibility(View.VISIBLE);
                    mBtnSendToTeacher.setVisibility(View.VISIBLE);
                }
                // Toggles back to true, so a later record press would start a new recording.
                mStartRecording = !mStartRecording;

            }
        });
        // Passes the bare recording name as a one-element String array under the "value" extra.
        mBtnSendToTeacher.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                Intent intent_loading  = new Intent(getActivity(),TeacherListActivity.class);
                String[] tmp = {mFileNameFORSending};
                intent_loading.putExtra("value",tmp);
                startActivity(intent_loading);
            }
        });
        // Acts as a toggle: the first press plays mFileName and shows the stop background, and the
        // next press releases the player and restores the play background.
        mBtnPlay.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v){
                if(mStartPlaying){
                    mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_stop_btn_bg));
                    mPlayer = new MediaPlayer();
                    try {
                        mPlayer.setDataSource(mFileName);
                        mPlayer.prepare();
                        mPlayer.start();
                        // When playback ends by itself, the player is released and the flag is
                        // flipped so the next press starts playback again with a new player.
                        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(MediaPlayer mediaPlayer) {
                                mStartPlaying = !mStartPlaying;
                                mPlayer.release();
                                mPlayer = null;
                                mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_play_btn_bg));
                            }
                        });

                    } catch (IOException e) {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorRecordingErrorPlzRerecording, Toast.LENGTH_SHORT).show();
                    }

                }else {

                    // Stopping early simply releases the player; no separate stop call is made
                    // before release.
                    mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_play_btn_bg));
                    mPlayer.release();
                    mPlayer = null;


                }
                mStartPlaying = !mStartPlaying;
            }
        });
        // The view is given a minimum height of screen height minus 320 density-independent units,
        // converted to pixels. The scale is densityDpi/160. At 480 dpi, scale is 3, so 320*3 =
        // 960, and the height becomes heightPixels - 960.
        final float scale = getResources().getDisplayMetrics().densityDpi / 160f;
        int minusTitleHeight=320;
        minusTitleHeight= Math.round(minusTitleHeight*scale);
        mImageExerciseBG.setMinimumHeight(getResources().getDisplayMetrics().heightPixels-minusTitleHeight);
        mProgressTimer.setSecondaryProgress(0);


        // The one-millisecond post runs on MainActivity's handler after this layout returns,
        // closing its loading dialog if it is still showing. MainActivity.mainContext must already
        // hold the activity.
        MainActivity mainActivity = (MainActivity) MainActivity.mainContext;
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
        return v;
    }
    /**
     * Sends true to startRecording and false to stopRecording; the record button always passes
     * mStartRecording.
     */
    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    /**
     * Chooses between startPlaying and stopPlaying in the same way as onRecord does for recording.
     */
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Plays mFileName from the start. The completion listener flips mStartPlaying and sets the
     * stop background, and a failure to open or prepare the file shows a re-record toast.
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
                    mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_stop_btn_bg));
                }
            });
        } catch (IOException e) {
            Toast.makeText(getActivity().getApplicationContext(),R.string.ErrorRecordingErrorPlzRerecording,Toast.LENGTH_SHORT).show();
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    /**
     * Releases the current player; mPlayer must be non-null when this is called.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Builds a timestamped file name tied to the current question, verifies it stays under the
     * base folder, then configures and starts the recorder.
     */
    private void startRecording() {
        // Without a fetched question index, the user is only asked to get the daily question, and
        // no recorder is created.
        if(strQuestionIDX==""){
            Toast.makeText(getActivity().getApplicationContext(), R.string.PleaseGetDailyQuestion, Toast.LENGTH_SHORT).show();
        }else {
            Date date = new Date();
            // The Korean locale affects the AM/PM marker inserted by "a", and "hh" is a 12-hour
            // clock, so the name pairs with that marker to tell morning from afternoon.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_a_hh:mm:ss", Locale.KOREA);
            String strDate = sdf.format(date);
            // For example, stamp "<date>_<ampm>_03:04:05" and index 12 give
            // "<date>_<ampm>_03:04:05_12.3gp", and mFileName is the base folder plus that same
            // name.
            mFileNameFORSending=strDate+"_"+strQuestionIDX+".3gp";
            mFileName = mFileNameBase + strDate + "_" + strQuestionIDX;
            mFileName += ".3gp";
            // If the canonical path falls outside the base folder, both names are cleared and
            // recording is abandoned before any recorder exists.
            if (!isInsideBaseFolder(mFileName)) {
                Toast.makeText(getActivity().getApplicationContext(),R.string.ErrorRecordingStartPleaseReStartApp,Toast.LENGTH_SHORT).show();
                mFileName = null;
                mFileNameFORSending = null;
                return;
            }
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, all before prepare.
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                mRecorder.prepare();
            } catch (IOException e) {
                Toast.makeText(getActivity().getApplicationContext(),R.string.ErrorRecordingStartPleaseReStartApp,Toast.LENGTH_SHORT).show();
                mStartRecording = false;
                Log.e(LOG_TAG, "prepare() failed");
                mRecorder.release();
                mRecorder = null;
                return;
            }

            mRecorder.start();

            Log.e(LOG_TAG, "recording start!!!!!");
        }
    }

    /**
     * Resolves both paths with getCanonicalPath, which follows ".." and links. The target must
     * start with the base plus a separator, so "/sdcard/sopic/x.3gp" passes while
     * "/sdcard/sopicother/x.3gp" and the base itself fail. Any IOException counts as outside.
     */
    private static boolean isInsideBaseFolder(String path) {
        try {
            String base = new File(mFileNameBase).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Clears the question, its index and the shown text so the next recording requires a new
     * fetch. It then stops and releases the recorder only if one exists.
     */
    private void stopRecording() {

        strQuestion="";
        strQuestionIDX="";
        mTxtQuestion.setText("");
        if(mRecorder!=null) {
            mRecorder.stop();
            mRecorder.release();
            mRecorder = null;
        }

        Log.e(LOG_TAG, "recording stop!!!!!");
    }
    /**
     * Created once per fragment instance and started by the first record press; it runs off the UI
     * thread and reports to the handler instead of touching the timer views directly.
     */
    Thread thread = new Thread(new Runnable(){
        @Override
        public void run()
        {
            mProgressTimer.setSecondaryProgress(0);
            // Counts up to 50 seconds unless recording is stopped earlier
            for( int i = 0; i < 50 && stopRecording!=true; i+=1) {

                try{
                    Thread.sleep(1000); // 시간 지연
                    // Sends i+1 after each one-second sleep, so the counts run 1 to 50, and the
                    // count of 50 is what triggers the automatic stop.
                    handler.sendMessage(handler.obtainMessage(1, i+1));

                }catch (Exception e){

                }
            }

        }
    });
    /**
     * Runs on the thread that created the fragment, which is the UI thread, so it is allowed to
     * update the views.
     */
    Handler handler = new Handler(){
        public void handleMessage(Message msg)
        {

            // The count arrives boxed in msg.obj and is parsed back to an int. The secondary
            // progress is set one unit per second.
            mTxtTimeCounter.setText(Integer.parseInt(msg.obj.toString())+"초");

            mProgressTimer.setSecondaryProgress(Integer.parseInt(msg.obj.toString()));
            // At 50 seconds it clicks the stop button programmatically, which goes through the
            // same stop path as a user tap.
            if(Integer.parseInt(msg.obj.toString())>=50){
                mBtnRecordStop.performClick();
            }

        }
    };
    /**
     * Does a blocking POST: it starts a worker thread, waits for it with join, then returns what
     * the worker stored in thread_return. The result is an empty string on any network or JSON
     * failure.
     */
    String ConnectionSync(String address, String[]sparamName, String[]sparamVal) {
        final String	addr = address;
        final String[]	paramName = sparamName;
        final String[]	paramVal = sparamVal;
        Thread t = new Thread(){
            public void run(){
                try{
                    URL url = new URL(addr);
                    HttpURLConnection	httpURLCon = (HttpURLConnection) url.openConnection();
                    httpURLCon.setDefaultUseCaches(false);
                    httpURLCon.setDoInput(true);
                    httpURLCon.setDoOutput(true);
                    httpURLCon.setRequestMethod("POST");
                    httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                    // The parameters are paired by position into one JSON object, e.g.
                    // {"mode":"get"}, and sent as the body despite the form-encoded content type.
                    // paramVal must be at least as long as paramName.
                    JSONObject jsonObject = new JSONObject();
                    for( int i = 0; i < paramName.length; i+=1 ) {
                        jsonObject.put(paramName[i], paramVal[i]);
                    }

                    PrintWriter	pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(), "UTF-8"));
                    pw.write(jsonObject.toString());
                    pw.flush();

                    // Lines are joined without their line breaks, so a multi-line reply becomes a
                    // single string.
                    BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
                    StringBuilder buff = new StringBuilder();
                    String		line;
                    while( (line = bf.readLine()) != null ) {
                        buff.append(line);
                    }
                    thread_return = buff.toString();

                }catch (Exception e){
                    thread_return  = "";
                }
            }
        };
        t.start();
        try {
            // If interrupted while waiting, a toast is shown and whatever thread_return currently
            // holds is still returned.
            t.join();
        } catch (InterruptedException e) {
            Toast.makeText(getActivity().getApplicationContext(), "Thread error\n" +e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return thread_return;
    }
}
