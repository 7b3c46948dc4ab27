/*
 * Lists the voice recordings saved in the app's recordings folder and shows each one's correction
 * status from the server, with play, delete and status actions per row. onCreateView fetches the
 * server's correction records into correctionsList first. InitFileList then builds voicesList from
 * the folder, and each file takes its status, idx and teacheridx from the record whose file name
 * matches. The adapter wraps the same voicesList object, so clearing, refilling or removing from
 * it changes what the list shows. The fields mPlayer, mStartPlaying and mFileName hold playback
 * state for all rows and for onDestroyView. ConnectionSyncUpload posts one file as multipart form
 * data on a worker thread and waits for it to finish.
 */
package mitetix.edu.sopic.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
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

public class VoiceListFragment extends Fragment {
    /**
     * Log tag used by ConnectionSyncUpload.
     */
    private static final String LOG_TAG_HTTP = "HTTPCONNECTIONTEST";

    /**
     * Set by the upload worker thread and read only after join; it is reset to "" on each call, so
     * a failed upload returns "".
     */
    String thread_return = "";
    /**
     * Server records filled by InitCorrectionFromServer, then read by InitFileList and by the push
     * lookup in onCreateView.
     */
    List<typeCorrection> correctionsList = new ArrayList<typeCorrection>();
    /**
     * The adapter holds this same list object, so row changes must go through it and be followed
     * by notifyDataSetChanged.
     */
    List<typeVoice> voicesList = new ArrayList<typeVoice>();

    /**
     * Null whenever nothing is playing; the play handlers create it on start and release it on
     * stop or completion.
     */
    private MediaPlayer   mPlayer = null;
    /**
     * True means the next play click starts playback and false means it stops it; one flag is
     * shared by all rows.
     */
    boolean mStartPlaying = true;
    private String mFileName = "";

    VoiceListAdapter adapter;

    /**
     * Releases any player so audio stops with the view, and resets the flag so the next view
     * starts in the play state.
     */
    @Override
    public void onDestroyView() {
        if(mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            mStartPlaying = true;
        }
        super.onDestroyView();
    }

    /**
     * Returns bare file names, newest first by lastModified, or null when the path is not a
     * directory; an empty directory gives an empty array.
     */
    public String[] getFileList(String strPath) {
        File fileRoot = new File(strPath);
        if( !fileRoot.isDirectory() ) {
            return null;
        }

        File[] files = fileRoot.listFiles();
        // Descending order: for files modified at 200 and 100, compare returns -1, so the newer
        // file comes first.
        Arrays.sort(files, new Comparator() {
            public int compare(Object o1, Object o2) {

                if (((File) o1).lastModified() > ((File) o2).lastModified()) {
                    return -1;
                } else if (((File) o1).lastModified() < ((File) o2).lastModified()) {
                    return 1;
                } else {
                    return 0;
                }

            }
        });

        // Only names are kept, so callers must prepend the folder path themselves.
        String[] fileList = new String[files.length];
        for(int i = 0; i<files.length; i++)
        {
            fileList[i] = files[i].getName();
        }
        return fileList;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.activity_voice_list_fragment, container, false);
        adapter = new VoiceListAdapter(container.getContext(), voicesList);
        ListView lstVoices = (ListView)rootView.findViewById(R.id.lstVoices);
        lstVoices.setAdapter(adapter);

        // Corrections must load before the file list, because InitFileList matches every file
        // against correctionsList.
        InitCorrectionFromServer();
        InitFileList();


        // Only for a "correctionCompleted" push: the first record whose idx equals the pushed idx
        // opens its result screen with {idx, teacheridx}, and the loop stops there.
        if(((GlobalVariable) getActivity().getApplication()).getPushType() != null && ((GlobalVariable) getActivity().getApplication()).getPushType().equals("correctionCompleted"))
        {

            for(int i=0; i<correctionsList.size(); i++)
            {
                if(((GlobalVariable) getActivity().getApplication()).getPushUpdateIdx().equals(correctionsList.get(i).idx))
                {
                    Intent intent_loading = new Intent(getActivity().getApplicationContext(), DetailCorrectionResultActivity.class);
                    final String[] tmp = {correctionsList.get(i).idx, correctionsList.get(i).teacheridx};
                    intent_loading.putExtra("value", tmp);
                    startActivityForResult(intent_loading, 0);
                    break;
                }
            }
        }
        // Posting with a 1 ms delay makes the dismissal run later as a separate message on the
        // handler's thread, not inside onCreateView; any exception is printed and ignored.
        MainActivity mainActivity = (MainActivity) MainActivity.mainContext;
        MainActivity.mHandler.postDelayed(new Runnable() {
            public void run() {
                try
                {
                    if( mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing()) {
                        mainActivity.mProgressDialog.dismiss();
                    }
                }catch (Exception e)
                {
                    e.printStackTrace();
                }
            }
        }, 1);
        return rootView;
    }

    /**
     * Asks the server for this user's records (mode listbystudent) and rebuilds correctionsList. A
     * nonempty reply without any row marker shows a toast, and an empty reply leaves the list
     * empty.
     */
    private void InitCorrectionFromServer()
    {
        correctionsList.clear();
        String[] paramname = {"mode","uidx"};
        String[] paramvalue = {"listbystudent", ((GlobalVariable) getActivity().getApplication()).getUserIDX()};
        String tmpRTN = ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", paramname, paramvalue);
        if (!tmpRTN.equals(""))
        {
            // rows end with "/EnoL/", columns are separated by "/sPaC/"
            if(tmpRTN.indexOf("/EnoL/") != -1) tmpRTN = tmpRTN.substring(0, (tmpRTN.lastIndexOf("/EnoL/")+6));
            if(tmpRTN.indexOf("/EnoL/") != -1)
            {
                String[] Rows = tmpRTN.split("/EnoL/");
                for(int i=0; i<Rows.length; i++)
                {
                    // Rows without a column marker are skipped; each kept row needs at least five
                    // columns, taken in the order idx, file, teacher, status, date.
                    if(Rows[i].indexOf("/sPaC/") != -1)
                    {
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
            }
            else
            {
                Toast.makeText(getActivity().getApplicationContext(), "list loading error", Toast.LENGTH_LONG).show();
            }
        }
    }
    /**
     * Rebuilds voicesList from the recordings folder, newest first, and skips any name containing
     * "tmp.3gp". A missing folder leaves the list empty.
     */
    private void InitFileList()
    {
        String[] fileList = getFileList("/sdcard/sopic/");

        voicesList.clear();
        if(fileList == null) {
            return;
        }
        for(int i = 0; i< fileList.length; i++)
        {
            if(!fileList[i].contains("tmp.3gp")) {
                typeVoice tmpList = new typeVoice();

                tmpList.filaName = fileList[i];
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                retriever.setDataSource("/sdcard/sopic/" + tmpList.filaName);
                // Duration comes in milliseconds and is cut to whole seconds: "65400" becomes 65,
                // and a missing value becomes 0.
                String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                // release is declared to throw IOException here; the error is ignored so one file
                // cannot stop the listing.
                try { retriever.release(); } catch (IOException e) { }
                long duration = Long.parseLong(time == null ? "0" : time) / 1000;
                tmpList.playtime = "" + duration + "초";

                // "none" stays unless a record matches; the first match supplies status, idx and
                // teacheridx.
                tmpList.status = "none";
                for (int j = 0; j < correctionsList.size(); j++) {
                    // the server stores file names with am/pm instead of the Korean markers
                    String tmpfilename = tmpList.filaName.replace("오전", "am").replace("오후","pm");
                    if (tmpfilename.equals(correctionsList.get(j).realvoicefile)) {
                        tmpList.status = correctionsList.get(j).status;
                        tmpList.idx = correctionsList.get(j).idx;
                        tmpList.teacheridx = correctionsList.get(j).teacheridx;
                        break;
                    }
                }
                voicesList.add(tmpList);
            }
        }
    }

    /**
     * Runs the upload on a new thread and joins it, so the caller blocks until it ends. It returns
     * the response body, or "" on any exception. The path is concatenated directly with the name,
     * so it must end with a separator.
     */
    String ConnectionSyncUpload(String url, String path, String name){
        final String addr = url;
        final String fName = name;
        final String fPath = path;
        thread_return = "";

        Thread t = new Thread(){
            public void run(){
        FileInputStream mFileInputStream = null;
        HttpURLConnection conn = null;
        try{
            mFileInputStream = new FileInputStream(fPath + fName);
            URL connectUrl = new URL(addr);

            // HTTP Header
            conn = (HttpURLConnection)connectUrl.openConnection();
            conn.setDoInput(true);
            conn.setDoOutput(true);
            conn.setUseCaches(false);
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Connection", "Keep-Alive");
            conn.setRequestProperty("ENCTYPE", "multipart/form-data");
            // The boundary "*****" here must match the delimiter lines written into the body
            // below.
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());
            dos.writeBytes("--" + "*****" + "\r\n");
            dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";"
                    + "filename=\"" + fName.replace("오전", "am").replace("오후","pm") + "\"" + "\r\n");
            dos.writeBytes("\r\n");

            // 파일 스트림
            int bytesAvailable = mFileInputStream.available();
            int maxBufferSize = 1024;
            int bufferSize = Math.min(bytesAvailable, maxBufferSize);
            byte[] buffer = new byte[bufferSize];
            int bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
            Log.e(LOG_TAG_HTTP, "image byte is " + bytesAvailable);

            // read file
            while (bytesRead > 0) {
                dos.write(buffer, 0, bufferSize);
                bytesAvailable = mFileInputStream.available();
                bufferSize = Math.min(bytesAvailable, maxBufferSize);
                bytesRead = mFileInputStream.read(buffer, 0, bufferSize);
            }

            // closing boundary
            dos.writeBytes("\r\n");
            dos.writeBytes("--" + "*****" + "--" + "\r\n");

            Log.e(LOG_TAG_HTTP, "File is written");
            mFileInputStream.close();
            dos.flush(); // finish upload...

            // get response
            InputStream is = conn.getInputStream();
            StringBuffer b =new StringBuffer();
            // Reads the response byte by byte and appends each byte as one char.
            for (int ch = 0; (ch = is.read()) != -1;){
                b.append((char)ch);
            }

            // close Stream
            dos.close();

            Message msg = new Message();
            msg.obj = b.toString();
            Log.e(LOG_TAG_HTTP, "done : " + msg.obj.toString());

            // Stored before returning; the finally block still runs and closes the stream and the
            // connection.
            thread_return = b.toString();
            return;
        }catch(MalformedURLException ex){
            ex.printStackTrace();
        }catch(ProtocolException e){
            e.printStackTrace();
        }catch (IOException e) {
            e.printStackTrace();
        }finally {
            // Runs on success and on failure; closing the file stream a second time is harmless.
            try { if(mFileInputStream != null) mFileInputStream.close(); } catch (IOException e) { }
            if(conn != null) conn.disconnect();
        }
            }
        };  t.start();  //  Thread Start
        // If the waiting thread is interrupted, it shows a toast and returns whatever
        // thread_return holds at that point.
        try{    t.join();   }catch(InterruptedException e){
            Toast.makeText(getActivity().getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
            e.printStackTrace();
        }

        return thread_return;
    }


    /**
     * Dispatches on the flag: true starts playback of mFileName, false stops it.
     */
    private void onPlay(boolean start) {
        if (start) {
            startPlaying();
        } else {
            stopPlaying();
        }
    }

    /**
     * Creates a new player for mFileName on each call; when playback completes it flips
     * mStartPlaying.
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
     * Requires mPlayer to be non-null; afterwards mPlayer is null again.
     */
    private void stopPlaying() {
        mPlayer.release();
        mPlayer = null;
    }

    /**
     * Binds each typeVoice to a row and wires its delete, play and status clicks, using the
     * fragment's shared player state.
     */
    class VoiceListAdapter extends BaseAdapter {
        private List<typeVoice> items;
        LayoutInflater inflacter;
        Context con;
        Boolean isPlaying = false;

        public VoiceListAdapter(Context c, List<typeVoice> l) {
            items = l;
            inflacter = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        public View getView(final int i, View v, ViewGroup p) {
            // get view
            View vi = v;
            // Views are recycled, so every listener is set again on each bind to capture this
            // row's position i.
            if (vi == null) {
                vi = inflacter.inflate(R.layout.item_voices, p, false);
            }

            // bind data
            vi.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

            final ImageView imgIcon= (ImageView) vi.findViewById(R.id.imgVoiceListIcon);
            final TextView tvName = (TextView) vi.findViewById(R.id.txtVoiceListFileName);
            // Shows the text before the last "_" with ".3gp" removed, so "hello_01.3gp" shows
            // "hello". The name must contain "_" for substring to work.
            tvName.setText(items.get(i).filaName.substring(0, items.get(i).filaName.lastIndexOf("_")).replace(".3gp", ""));

            final TextView tvStatus = (TextView) vi.findViewById(R.id.txtVoiceListSendToTeacher);
            // Maps the status codes none, request, confirm and done to string resources. Text is
            // black for none, blue for done and red for anything else.
            tvStatus.setText(items.get(i).status.replace("none", getString(R.string.첨삭요청)).replace("request", getString(R.string.요청완료)).replace("confirm", getString(R.string.첨삭진행중)).replace("done", getString(R.string.첨삭완료)));
            if(items.get(i).status.equals("none")) {
                tvStatus.setTextColor(Color.BLACK);
            } else if(items.get(i).status.equals("done")) {
                tvStatus.setTextColor(Color.BLUE);
            } else {
                tvStatus.setTextColor(Color.RED);
            }

            final TextView tvVoiceTime = (TextView) vi.findViewById(R.id.txtVoiceListVoiceTime);
            tvVoiceTime.setText(items.get(i).playtime);

            TextView btnVoiceDelete = (TextView) vi.findViewById(R.id.txtVoiceListDelete);
            btnVoiceDelete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Deletes the local file, then asks the server to delete the record by idx; a
                    // file with no matching record sends "".
                    File file = new File("/sdcard/sopic/" + items.get(i).filaName);
                    file.delete();

                    String[] paramname = {"mode","idx"};
                    String[] paramvalue = {"delCorrection", items.get(i).idx};
                    ((GlobalVariable) getActivity().getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", paramname, paramvalue);

                    // Only names containing "_u" have a SharedPreferences entry keyed by the file
                    // name, and that entry is removed here.
                    if(items.get(i).filaName.contains("_u")) {
                        SharedPreferences prefs = getActivity().getSharedPreferences("mitetix_sopic", Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = prefs.edit();
                        editor.remove(items.get(i).filaName);
                        editor.commit();
                    }

                    // The row is removed only after every items.get(i) above, then the list is
                    // refreshed.
                    items.remove(i);
                    adapter.notifyDataSetChanged();

                }
            });

            final TextView btnVoicePlay = (TextView) vi.findViewById(R.id.txtVoiceListPlay);
            btnVoicePlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Starting plays the file and highlights the row. Stopping restores the row's
                    // look and releases the player. Because mStartPlaying is shared, tapping
                    // another row while one is playing takes the stop branch.
                    mFileName = "/sdcard/sopic/" + items.get(i).filaName;
                    File file = new File(mFileName);
                    if(file.exists())
                    {
                        if(mStartPlaying) {
                            mPlayer = new MediaPlayer();
                            try {
                                mPlayer.setDataSource(mFileName);
                                mPlayer.prepare();
                                mPlayer.start();
                                imgIcon.setBackground(getResources().getDrawable(R.drawable.correctionlist_icon_blue));
                                tvVoiceTime.setTextColor(Color.WHITE);
                                btnVoicePlay.setTextColor(Color.RED);
                                btnVoicePlay.setText(getString(R.string.Stop));
                                mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mediaPlayer) {
                                        // Completion flips the flag back to true, since the
                                        // starting click had already flipped it to false, and
                                        // resets this row's look.
                                        mStartPlaying = !mStartPlaying;
                                        mPlayer.release();
                                        mPlayer = null;
                                        imgIcon.setBackground(getResources().getDrawable(R.drawable.correctionlist_white));
                                        tvVoiceTime.setTextColor(Color.parseColor("#4b93ff"));
                                        btnVoicePlay.setTextColor(Color.BLACK);
                                        btnVoicePlay.setText(getString(R.string.듣기));
                                    }
                                });
                            } catch (IOException e) {
                                // The early return skips the flip below, so the next click tries
                                // to start playback again.
                                mPlayer.release();
                                mPlayer = null;
                                Toast.makeText(getActivity().getApplicationContext(), R.string.ErrorYourVoiceFile, Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                        else {
                            imgIcon.setBackground(getResources().getDrawable(R.drawable.correctionlist_white));
                            tvVoiceTime.setTextColor(Color.parseColor("#4b93ff"));
                            btnVoicePlay.setTextColor(Color.BLACK);
                            btnVoicePlay.setText(getString(R.string.듣기));

                            mPlayer.release();
                            mPlayer = null;
                        }

                        // Flipped after either branch, so each successful click switches between
                        // start and stop.
                        mStartPlaying = !mStartPlaying;
                    }
                    else
                    {
                        Toast.makeText(getActivity().getApplicationContext(), getString(R.string.OppsRecordingFileIsDeleted), Toast.LENGTH_SHORT).show();
                    }
                }
            });

            tvStatus.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // done opens the result screen with {idx, teacheridx}. none opens the teacher
                    // list with the file name and shows a hint. Any other status shows a toast.
                    if (items.get(i).status.equals("done")) {
                        Intent intent_loading = new Intent(getActivity().getApplicationContext(), DetailCorrectionResultActivity.class);
                        final String[] tmp = {items.get(i).idx, items.get(i).teacheridx};
                        intent_loading.putExtra("value", tmp);
                        startActivityForResult(intent_loading, 0);
                    } else if (items.get(i).status.equals("none")) {
                        Intent intent_loading = new Intent(getActivity(), TeacherListActivity.class);
                        final String[] tmp = {items.get(i).filaName};
                        intent_loading.putExtra("value", tmp);
                        startActivity(intent_loading);
                        Toast.makeText(getActivity().getApplicationContext(), R.string.PleaseChoiceTeacherToRequestCorrection, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getActivity().getApplicationContext(), R.string.TeacherIsCorrectingYourVoice, Toast.LENGTH_SHORT).show();
                    }
                }
            });
            return vi;
        }
    }
}
