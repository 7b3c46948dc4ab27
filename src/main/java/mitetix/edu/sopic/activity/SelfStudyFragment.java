/*
 * Runs one self-study round. It fetches a question from the server and reads it aloud with
 * text-to-speech, records a spoken answer of up to 50 seconds to a 3GP file, plays it back, and
 * passes the file name to the teacher-list screen. The buttons in onCreateView reveal one another
 * in turn (get question, record, stop, then play and send), which sets the order the code expects.
 * A worker thread counts seconds and posts each one to a Handler, which updates the counter and
 * progress bar and presses stop at 50. The handlers share recording state through mStartRecording,
 * stopRecording and the static file-name fields that startRecording sets.
 */
package mitetix.edu.sopic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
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
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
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

public class SelfStudyFragment extends Fragment {
    private static final String LOG_TAG = "AudioRecordTest";
    /**
     * Directory prefix for recordings; the constructor sets it, and being static it is shared by
     * every instance.
     */
    private static String mFileNameBase = null;
    private static String mFileName = null;
    /**
     * mFileName is the full path the recorder writes and the player reads; mFileNameFORSending is
     * the same name without the directory, used as the preferences key and the extra sent to
     * TeacherListActivity.
     */
    private static String mFileNameFORSending = null;

    /**
     * Written by the worker thread inside ConnectionSync and read only after that thread has been
     * joined.
     */
    String thread_return = "";
    ////TTS 엔진
    TextToSpeech mTTS = null;

    private MediaRecorder mRecorder = null;

    private MediaPlayer mPlayer = null;

    /**
     * When mStartRecording is true, the next record press starts a recording; the record and stop
     * handlers both flip it.
     */
    boolean mStartRecording = true;
    boolean mStartPlaying = true;

    private Button mBtnRecord = null;
    private Button mBtnPlay = null;
    private Button mBtnGetQuestion = null;
    private Button mBtnReadQuestion = null;
    private ProgressBar mProgressTimer = null;
    private Button mBtnRecordStop = null;
    private Button mBtnSendToTeacher = null;
    private EditText mTxtQuestion = null;
    private TextView mTxtTimeCounter = null;

    private String strQuestionIDX = "";
    private String strQuestion = "";

    /**
     * Set by the stop handler and onDestroy; the timer thread checks it once per tick to end the
     * count early.
     */
    private boolean stopRecording = false;

    /**
     * Counts seconds 1 to 50 with one-second sleeps, sending each count as the message obj with
     * what 1, so the Handler sees the values 1 through 50.
     */
    Thread thread = new Thread(new Runnable() {
        public void    run(){
            mProgressTimer.setSecondaryProgress(0);
            for (int i = 0 ; i < 50 ; i++)    {
                try{
                    // Checked before each sleep, so a stop pressed during a sleep still lets that
                    // second's message through before the loop returns.
                    if(stopRecording)
                        return;
                    Thread.sleep(1000);
                    handler.sendMessage(handler.obtainMessage(1,i+1));
                    //sendMessage 처리
                }catch(Exception ex){}
            }
        }
    });

    /**
     * A Handler built with no arguments is bound to the Looper of the thread that constructs the
     * fragment, and handleMessage runs on that thread.
     */
    Handler handler = new Handler()    {
        public void    handleMessage(Message msg){
            // A tick that arrives after the screen has been left is dropped.
            if(!isAdded())
                return;
            // obj holds the boxed count, so obj 12 shows "12" followed by the Sec string and sets
            // the secondary progress to 12.
            mTxtTimeCounter.setText(Integer.parseInt(msg.obj.toString()) + getString(R.string.Sec));
            mProgressTimer.setSecondaryProgress(Integer.parseInt(msg.obj.toString()));
            // At the final tick, 50, it presses the stop button, so an automatic stop goes through
            // the same UI changes as a manual one.
            if(Integer.parseInt(msg.obj.toString())>=50)
                mBtnRecordStop.performClick();
        }
    };

    public SelfStudyFragment(){
        mFileNameBase = "/sdcard";
        mFileNameBase = mFileNameBase + "/sopic/";
    }


    @Override
    public void onDestroy() {
        // mTTS stays null if the view was never created; otherwise the speech engine is stopped
        // and its resources are released.
        if(mTTS != null){
            mTTS.stop();
            mTTS.shutdown();
        }
        // A playback or recording still running is stopped and released, and the count ends.
        if(mPlayer != null){
            mPlayer.release();
            mPlayer = null;
        }
        if(mRecorder != null){
            stopRecording = true;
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
        // 프레그먼트의 레이아웃을 인플레이트한다.
        View v = inflater.inflate(R.layout.fragment_self_study, container, false);

        this.mTxtQuestion = (EditText) v.findViewById(R.id.mTxtQuestion);
        this.mBtnReadQuestion = (Button) v.findViewById(R.id.mBtnReadQuestion);



        this.mBtnGetQuestion = (Button) v.findViewById(R.id.mBtnGetQuestion);
        this.mBtnReadQuestion = (Button) v.findViewById(R.id.mBtnReadQuestion);
        this.mBtnRecord = (Button) v.findViewById(R.id.mBtnRecord);
        this.mBtnRecordStop = (Button) v.findViewById(R.id.mBtnRecordStop);
        this.mBtnSendToTeacher= (Button) v.findViewById(R.id.mBtnExcersiseSendToTeacher);
        this.mBtnPlay = (Button) v.findViewById(R.id.mBtnPlay);
        this.mProgressTimer= (ProgressBar) v.findViewById(R.id.progressTimer);
        this.mTxtTimeCounter = (TextView) v.findViewById(R.id.txtTimeCounter);

        // Initialisation is asynchronous; onInit selects US English and shows a toast if that
        // language's data is missing or unsupported, or if the engine fails to start.
        mTTS = new TextToSpeech(container.getContext(), new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    int tmpResult = mTTS.setLanguage(Locale.US);

                    if (tmpResult == TextToSpeech.LANG_MISSING_DATA || tmpResult == TextToSpeech.LANG_NOT_SUPPORTED) {
                        Toast.makeText(container.getContext(), "Language is not available.", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(container.getContext(), "Could not initialize TTS Engine", Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Set listener
        this.mBtnReadQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                mTTS.speak(mTxtQuestion.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);
            }
        });

        this.mBtnGetQuestion.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The request carries one parameter, mode=get.
                String[] paramname= {"mode"};
                String[] paramvalue= {"get"};;

                // The reply is split on a fixed separator: the question text is expected first and
                // its index second.
                String[] questionAndIdx = ((GlobalVariable)getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/script", paramname, paramvalue).split("/sPaC/");
                // the reply must hold both the question and its index
                if (questionAndIdx.length < 2)
                    return;
                // For example, a reply of "Describe your home", the separator, then "42" gives
                // strQuestion "Describe your home" and strQuestionIDX "42".
                strQuestionIDX = questionAndIdx[1];
                strQuestion = questionAndIdx[0];

                mTxtQuestion.setText(questionAndIdx[0]);
                mTTS.speak(mTxtQuestion.getText().toString(), TextToSpeech.QUEUE_FLUSH, null);

                // Hides the fetch button so that one question is fetched per round, and reveals
                // recording.
                mBtnGetQuestion.setVisibility(View.GONE);
                mBtnRecord.setVisibility(View.VISIBLE);
            }
        });

        this.mBtnRecord.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The text must be longer than five characters, so "Hello" (exactly 5) is rejected
                // with a toast.
                if(mTxtQuestion.getText().toString().length()>5) {
                    onRecord(mStartRecording);
                    if (mStartRecording) {
                        mTTS.stop();
                        thread.start();
                        mTxtQuestion.setText(R.string.Recording);

                        mBtnRecord.setVisibility(View.GONE);
                        mBtnRecordStop.setVisibility(View.VISIBLE);
                    }
                    // After a start the flag is false, which is the state the stop handler checks
                    // for.
                    mStartRecording = !mStartRecording;
                }
                else Toast.makeText(getActivity().getApplicationContext(), R.string.PleaseWriteSentenceAndStartRecord,Toast.LENGTH_SHORT).show();
            }
        });
        this.mBtnRecordStop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Acts only while a recording is running (flag false); the flip below runs either
                // way.
                if(!mStartRecording) {
                    // stopRecording empties the question box, and the next lines replace that text
                    // with the confirmation prompt and lock the box.
                    stopRecording();
                    stopRecording=true;
                    mTxtQuestion.setEnabled(false);
                    mTxtQuestion.setText(R.string.RecordingIsDoneConfirmYourVoice);

                    mBtnGetQuestion.setVisibility(View.GONE);
                    mBtnRecordStop.setVisibility(View.GONE);
                    mBtnPlay.setVisibility(View.VISIBLE);
                    mBtnSendToTeacher.setVisibility(View.VISIBLE);
                }
                mStartRecording = !mStartRecording;
            }
        });

        this.mBtnSendToTeacher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent_loading = new Intent(getActivity(), TeacherListActivity.class);
                // The file name without its directory is sent as a one-element String array under
                // the extra "value".
                String []tmp = {mFileNameFORSending};
                intent_loading.putExtra("value", tmp);
                startActivity(intent_loading);
            }
        });

        this.mBtnPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A true flag starts playback and shows the stop icon; the completion listener
                // flips the flag back so the next press starts again.
                onPlay(mStartPlaying);
                if(mStartPlaying) mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_stop_btn_bg));
                else mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_play_btn_bg));
                mStartPlaying = !mStartPlaying;
            }
        });
        this.mProgressTimer.setSecondaryProgress(0);


        ((MainActivity)MainActivity.mainContext).mHandler.postDelayed(new Runnable() {
            public void run() {
                try {
                    if(((MainActivity)MainActivity.mainContext).mProgressDialog != null && ((MainActivity)MainActivity.mainContext).mProgressDialog.isShowing())
                        ((MainActivity)MainActivity.mainContext).mProgressDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }, 1);

        return v;
    }

    private void onRecord(boolean start) {
        if (start) {
            startRecording();
        } else {
            stopRecording();
        }
    }

    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * A new MediaPlayer is created for mFileName on each start; if setDataSource or prepare throws
     * IOException, a toast reports the bad file.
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
                    // On completion the flag flips just as a stop press would flip it, the player
                    // is released, and the play icon returns.
                    mStartPlaying = !mStartPlaying;
                    mPlayer.release();
                    mPlayer = null;
                    mBtnPlay.setBackground(getResources().getDrawable(R.drawable.excercise_play_btn_bg));
                }
            });
        } catch (IOException e) {
            Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorYourVoiceFile, Toast.LENGTH_SHORT).show();
            Log.e(LOG_TAG, "prepare() failed");
        }
    }

    private void stopPlaying() {
        // Expects mPlayer to have been set by startPlaying.
        mPlayer.release();
        mPlayer = null;
    }

    private void startRecording() {
        // Rejects empty text with a toast; the record handler already demands more than five
        // characters.
        if(mTxtQuestion.getText().toString().equals("")) Toast.makeText(getActivity().getApplicationContext(), R.string.PleaseWriteQuestion, Toast.LENGTH_SHORT).show();
        else {
            Date date = new Date();
            // The pattern gives year-month-day, an AM/PM marker in Korean-locale text, and 12-hour
            // time, so two recordings in the same second share a name.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_a_hh:mm:ss", Locale.KOREA);

            String strDate = sdf.format(date);

            // The file name is the timestamp plus "_u", the user index and ".3gp"; mFileName adds
            // the storage prefix to the same name.
            mFileNameFORSending = strDate + "_u"
                    + ((GlobalVariable) getActivity().getApplication()).getUserIDX()+".3gp";
            mFileName = mFileNameBase + strDate + "_u"
                    + ((GlobalVariable) getActivity().getApplication()).getUserIDX();

            mFileName += ".3gp";

            SharedPreferences prefs = getActivity().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            try {
                // Stores the question text under the recording's file name in the "mitetix_sopic"
                // preferences, so the text can later be found by recording name.
                editor.putString(mFileNameFORSending, mTxtQuestion.getText().toString());
            } catch (Exception e) {
                Log.e("beonit", "encrypt fail");
                e.printStackTrace();
            }
            // commit writes synchronously before recording begins.
            editor.commit();

            mRecorder = new MediaRecorder();
            // MediaRecorder needs this order: audio source, then output format, then output file
            // and encoder, and all of them before prepare and start.
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setOutputFile(mFileName);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            try {
                mRecorder.prepare();
            } catch (IOException e) {
                Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorRecordingStartPleaseReStartApp, Toast.LENGTH_SHORT).show();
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

    private void stopRecording() {
        // Clears the current question's text and index before releasing the recorder.
        strQuestion = "";
        strQuestionIDX = "";
        mTxtQuestion.setText("");
        // mRecorder must be the recorder started by startRecording; the reference is dropped after
        // release.
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
        Log.e(LOG_TAG, "recording stop!!!!!");
    }

    /**
     * Sends a POST on a new thread and joins it, so the caller waits until the response arrives
     * while the network work runs on another thread; the request body is the JSON text of the
     * name/value pairs, and any exception yields an empty string.
     */
    String ConnectionSync(final String addr, final String []paramName, final String []paramVal){
        Thread t = new Thread() {
            public void run() {

                try {
                    URL url = new URL(addr);//접속할 URL주소
                    HttpURLConnection httpURLCon = (HttpURLConnection) url.openConnection();
                    httpURLCon.setDefaultUseCaches(false);
                    httpURLCon.setDoInput(true);
                    httpURLCon.setDoOutput(true);
                    httpURLCon.setRequestMethod("POST");
                    httpURLCon.setRequestProperty("content-type", "application/x-www-form-urlencoded");

                    //전달할 값. 한개일경우는 사용할 일이 없지만 여러변수를 보내야할경우
                    JSONObject jsonObject = new JSONObject();
                    // Pairs names with values by index, so both arrays must have the same length;
                    // a shorter value array throws, which the catch turns into "".
                    for(int i=0 ; i < paramName.length ; i++)
                        jsonObject.put(paramName[i], paramVal[i]);


                    // Writes the JSON text as UTF-8; flushing sends the body before the response
                    // stream is read.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(), "UTF-8"));

                    pw.write(jsonObject.toString());
                    pw.flush();
                    BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
                    StringBuilder buff = new StringBuilder();

                    String line;
                    // readLine drops line breaks, so a multi-line response is joined into one
                    // string without them.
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
            // On interrupt it shows a toast and returns whatever thread_return holds at that
            // moment.
            t.join();
        } catch (InterruptedException e) {
            Toast.makeText(getActivity().getApplicationContext(),"Thread error\n" +e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }
        return thread_return;
    }
}
