/*
 * Holds the signed-in member, the teacher record, the last push and the shared blocking server
 * calls for every screen that casts getApplication() to this class. The getters and setters only
 * store values. LoginActivity fills the user fields, and the other screens then read getUserIDX
 * for their requests. ConnectionSync and ConnectionSyncUpload each start one worker thread and
 * join it at once, so the caller waits for the whole network round trip. The worker hands its
 * result back through the shared field thread_return, which the caller reads after the join.
 */
package mitetix.edu.sopic;

import android.app.Application;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The application object every screen casts getApplication() to: the signed-in member, the last
 * push, and the blocking server calls the screens share.
 */
public class GlobalVariable extends Application {

    /**
     * Tag for the Log.e lines that ConnectionSyncUpload writes.
     */
    private static final String LOG_TAG_HTTP = "HTTPCONNECTIONTEST";

    // 32 bytes: AES-256
    private static final String AES_KEY = "sopic.mitetix.edu.aes256.key.32b";

    /**
     * Null means no one is signed in; LoginActivity tests exactly this and fills it from the first
     * column of the login reply.
     */
    private String userIDX = null;
    /**
     * Starts as "" rather than null, so a contains("T") test made before login gives false instead
     * of throwing.
     */
    private String userType = "";
    private String userLevel = null;
    private String userName = null;
    private String userEmail = null;
    private String userID = null;
    private String userPWD = null;
    /**
     * Sent as the login request's "token" value; while it is null, JSONObject.put drops that key,
     * so the request carries no token at all.
     */
    private String userToken = null;

    /**
     * Filled only when the login reply's type contains "T" and the teacher request answers with a
     * usable row; otherwise these stay null.
     */
    private String teacherIDX = null;
    private String teacherName = null;
    private String teacherNick = null;
    private String teacherIntro = null;
    private String teacherScore = null;
    private String teacherImage = null;
    private String teacherStatus = null;

    /**
     * The last push's values; each setter overwrites the previous one, so only one push is held at
     * a time.
     */
    private String pushTitle = null;
    private String pushMessage = null;
    private String pushType = null;
    private String pushFromIdx = null;
    private String pushUpdateIdx = null;

    /**
     * Written by the worker thread and read by the caller only after join(), which makes the
     * worker's write visible to the caller; both server calls use this one field.
     */
    String thread_return = "";

    public String getUserIDX() { return userIDX; }
    public void setUserIDX(String userIDX) { this.userIDX = userIDX; }
    public String getUserType() { return userType; }
    public void setUserType(String userType) { this.userType = userType; }
    public String getUserLevel() { return userLevel; }
    public void setUserLevel(String userLevel) { this.userLevel = userLevel; }
    public String getUserName() { return userName; }
    public void setUserName(String userName) { this.userName = userName; }
    public String getUserEmail() { return userEmail; }
    public void setUserEmail(String userEmail) { this.userEmail = userEmail; }
    public void setUserID(String userID) { this.userID = userID; }
    public String getUserPWD() { return userPWD; }
    public void setUserPWD(String userPWD) { this.userPWD = userPWD; }
    public String getUserToken() { return userToken; }
    public void setUserToken(String userToken) { this.userToken = userToken; }

    public String getTeacherIDX() { return teacherIDX; }
    public void setTeacherIDX(String teacherIDX) { this.teacherIDX = teacherIDX; }
    public void setTeacherName(String teacherName) { this.teacherName = teacherName; }
    public void setTeacherNick(String teacherNick) { this.teacherNick = teacherNick; }
    public void setTeacherIntro(String teacherIntro) { this.teacherIntro = teacherIntro; }
    public void setTeacherScore(String teacherScore) { this.teacherScore = teacherScore; }
    public void setTeacherImage(String teacherImage) { this.teacherImage = teacherImage; }
    public void setTeacherStatus(String teacherStatus) { this.teacherStatus = teacherStatus; }

    public void setPushTitle(String pushTitle) { this.pushTitle = pushTitle; }
    public void setPushMessage(String pushMessage) { this.pushMessage = pushMessage; }
    public String getPushType() { return pushType; }
    public void setPushType(String pushType) { this.pushType = pushType; }
    public String getPushFromIdx() { return pushFromIdx; }
    public void setPushFromIdx(String pushFromIdx) { this.pushFromIdx = pushFromIdx; }
    public String getPushUpdateIdx() { return pushUpdateIdx; }
    public void setPushUpdateIdx(String pushUpdateIdx) { this.pushUpdateIdx = pushUpdateIdx; }

    /**
     * LoginActivity passes this to AES256Cipher.AES_Encode; its 32 ASCII characters give the 32
     * key bytes that AES-256 needs.
     */
    public String getAESkey() { return AES_KEY; }

    /** Puts the app's typeface on the TextViews under (or at) this view. */
    public void setGlobalFont(View view) {
        // Button and EditText extend TextView, so they get the typeface too; ViewGroups are walked
        // child by child, depth first, and any other view is left as it is.
        if (view instanceof TextView) {
            ((TextView) view).setTypeface(Typeface.create("sans-serif", Typeface.NORMAL));
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                setGlobalFont(group.getChildAt(i));
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // POST on a worker thread, waiting for it to finish: the pairs as one JSON object,
    // the reply's lines joined, "" on any failure
    public String ConnectionSync(final String addr, final String []paramName, final String []paramVal){
        // The network work runs on its own thread because Android throws
        // NetworkOnMainThreadException for network calls on the main thread; join() below still
        // makes the caller wait.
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

                    JSONObject jsonObject = new JSONObject();
                    // Names and values are paired by index, so paramVal needs at least
                    // paramName.length entries; fewer throws inside the try and the call returns
                    // "". Example: {"mode","uidx"} with {"list","7"} gives
                    // {"mode":"list","uidx":"7"}, and a null value leaves its key out.
                    for(int i=0 ; i < paramName.length ; i++)
                        jsonObject.put(paramName[i], paramVal[i]);

                    // The JSON text is written as UTF-8, and flush() sends the body before
                    // getInputStream() waits for the reply.
                    PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(), "UTF-8"));
                    pw.write(jsonObject.toString());
                    pw.flush();

                    BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(), "UTF-8"));
                    StringBuilder buff = new StringBuilder();
                    String line;
                    // readLine() removes line breaks, so a reply on several lines comes back as
                    // one string with nothing between its lines; callers split rows on "/EnoL/",
                    // not on newlines.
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
            // Blocks until the worker ends; if the wait is interrupted, the trace is printed and
            // whatever thread_return holds at that moment is returned.
            t.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return thread_return;
    }

    // multipart/form-data upload of one file, answering the server's reply
    public String ConnectionSyncUpload(String url, final String fPath, final String fName){

        final String addr = url;
        final StringBuffer b = new StringBuffer();
        // Cleared first, so a failed upload returns "" rather than the result of an earlier call.
        thread_return = "";

        Thread t = new Thread() {
            public void run() {
                String lineEnd = "\r\n";
                String twoHyphens = "--";
                String boundary =  "*****";

                FileInputStream mFileInputStream;
                try {
                    // The path and the name are joined as they are, so fPath must end with a
                    // separator, for example "/sdcard/pic/" + "a.jpg".
                    mFileInputStream = new FileInputStream(fPath + fName);
                    URL connectUrl = new URL(addr);
                    HttpURLConnection conn = (HttpURLConnection) connectUrl.openConnection();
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
                    dos.writeBytes("Content-Disposition: form-data; name=\"uploadedfile\";filename=\""
                            + fName.replace("오전", "am").replace("오후", "pm") + "\"" + lineEnd);
                    dos.writeBytes(lineEnd);

                    // Chunks are at most 1024 bytes and are sized by available(). For a 2500-byte
                    // file the chunks are 1024, 1024 and 452; then available() is 0, read(buffer,
                    // 0, 0) returns 0 and the loop stops. An empty file writes no bytes.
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
                    // The closing boundary "--*****--" ends the multipart body.
                    dos.writeBytes(lineEnd);
                    dos.writeBytes(twoHyphens + boundary + twoHyphens + lineEnd);
                    Log.e(LOG_TAG_HTTP, "File is written");
                    mFileInputStream.close();
                    dos.flush(); // finish upload...

                    // get response
                    InputStream is = conn.getInputStream();

                    int ch;

                    // The reply is read one byte at a time, and each byte is appended as one char
                    // with no charset decoding.
                    while ((ch = is.read()) != -1) {
                        b.append((char) ch);
                    }
                    dos.close();

                    Log.e(LOG_TAG_HTTP , "done : " +  b.toString() );
                    thread_return = b.toString();

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        t.start();

        try {
            t.join();
        }
        catch(InterruptedException e) {
            e.printStackTrace();
        }

        return thread_return;
    }
}
