/*
 * Shows one correction result: the launching intent supplies the correction and teacher indexes,
 * and one synchronous call to the correction service returns the result text, expected grade,
 * teacher nickname and voice file name that fill the views. The voice file is looked up under
 * /sdcard/sopic, its length labels the play button, and the button toggles a MediaPlayer that the
 * completion listener, the stop branch and onDestroy release. A second button opens a rating
 * dialog that is prefilled from the score service and posts a score and review back. Last, it
 * clears the push fields held on the application object and dismisses MainActivity's progress
 * dialog.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class DetailCorrectionResultActivity extends ActionBarActivity {
	/**
	 * Null whenever no clip is playing; each start creates a fresh player, and every stop path
	 * releases it and sets it back to null.
	 */
	private MediaPlayer mPlayer = null;
	/**
	 * True means the next click on the play button starts playback; false means it stops it.
	 */
	boolean mStartPlaying = true;
	private String mFileName = "";
	private String strCorrectionIDX = null; // correction idx value
	private String strTeacherIDX = null; // teacher user idx
	private String strResult = null;
	private String strEstiGrade = null;
	private String strVoiceFile = null;
	private String strTeacherNick = null;
	
	EditText editResult = null;
	private Button btnEvaluateTeacher = null;
	private TextView txtResultGrade = null;
	private TextView txtResultTeacherNick = null;
	private Button btnResultVoicePlay = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detail_correction_result);

		btnEvaluateTeacher = (Button) findViewById(R.id.btnEvaluateTeacher);
		editResult = (EditText) findViewById(R.id.editCorrectionResult);
		txtResultGrade = (TextView) findViewById(R.id.txtCorrectionDetailResultGrade);
		txtResultTeacherNick = (TextView) findViewById(R.id.txtCorrectionDetailResultTeacherName);
		btnResultVoicePlay = (Button) findViewById(R.id.btnCorrectionListPlay);
		
		Intent intent = getIntent();
		// The "value" extra must hold at least two strings: index 0 is the correction idx, index 1
		// the teacher idx.
		String[] tmp = intent.getStringArrayExtra("value");
		strCorrectionIDX = tmp[0];
		strTeacherIDX = tmp[1];
		
		// 상세 첨삭 결과 내용 받아오기
		String[] paramname_2 = new String[2];
		paramname_2[0] = "mode";
		paramname_2[1] = "idx";
		String[] paramvalue_2 = new String[2];
		paramvalue_2[0] = "getresult";
		paramvalue_2[1] = strCorrectionIDX;
		// The name and value arrays are built in the same order, so the request pairs mode with
		// getresult and idx with the correction idx.
		String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/correction", paramname_2, paramvalue_2);
		// Rows are separated by "/EnoL/" and columns by "/sPaC/". Each row that has columns
		// overwrites all four fields, so the last such row wins, and text without "/sPaC/" is
		// skipped. Example: "good/sPaC/B/sPaC/t1/sPaC/rec.3gp/EnoL/" gives result "good", grade
		// "B", nick "t1", file "rec.3gp".
		String[] Rows = tmpRTN.split("/EnoL/");
		for(int i=0; i<Rows.length; i++){
			if(Rows[i].indexOf("/sPaC/") != -1){
				String[] Cols = Rows[i].split("/sPaC/");
				strResult = Cols[0];
				strEstiGrade = Cols[1];
				strTeacherNick = Cols[2];
				strVoiceFile = Cols[3];
				// Every occurrence anywhere in the name is replaced, not only a time marker, e.g.
				// "rec_10am.3gp" becomes "rec_10오전.3gp".
				strVoiceFile = strVoiceFile.replace("am", "오전");
				strVoiceFile = strVoiceFile.replace("pm", "오후");
			}
		} // end of for(int i=0; i<Rows.length; i++){
		if(strResult != null)
			editResult.setText(strResult+"\n\n\n\n\n\n");
		
		if(strEstiGrade != null)
			txtResultGrade.setText(strEstiGrade + getString(R.string.GradeIsExpected));
		
		if(strTeacherNick != null)
			txtResultTeacherNick.setText("- by " + strTeacherNick + " -");
		
		// Stays 0 when the file is missing; it is copied into the final displaySeconds because the
		// anonymous listeners can only capture effectively final locals.
		long calSec = 0;
		// When no row was parsed, strVoiceFile is still null and the path ends in the text "null";
		// unless such a file exists, the else branch runs.
		File file = new File("/sdcard/sopic/" + strVoiceFile);
		if(file.exists()){
			MediaMetadataRetriever retriever = new MediaMetadataRetriever();
			retriever.setDataSource("/sdcard/sopic/" + strVoiceFile);
			String duration =
			retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
			// The duration metadata is milliseconds as a decimal string; integer division drops
			// the fraction, so "75900" becomes 75.
			long durationInMs = Long.parseLong(duration);
			long durationInSec = durationInMs / 1000;
			// The whole length is shown in seconds, so a 75-second clip shows 75 seconds.
			calSec = durationInSec;
			btnResultVoicePlay.setText(durationInSec + getString(R.string.Sec));
		} else {
			Toast.makeText(getApplicationContext(), R.string.OppsRecordingFileIsDeleted, Toast.LENGTH_SHORT).show();
			btnResultVoicePlay.setText(R.string.ZeroSec);
			// With the button disabled, the click handler never runs for a missing file.
			btnResultVoicePlay.setEnabled(false);
		}
		
		final long displaySeconds = calSec;
		btnResultVoicePlay.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The path is rebuilt on every click from the current strVoiceFile.
				mFileName = "/sdcard/sopic/" + strVoiceFile;
	    		// mStartPlaying toggles on every click that starts or stops a player. The completion
	    		// listener also flips it, so after playback ends naturally the button is back in its
	    		// "start" state before the next click.
	    		if(mStartPlaying){
		    		btnResultVoicePlay.setBackground(getResources().getDrawable(R.drawable.correctionlist_icon_blue));
		    		btnResultVoicePlay.setText(R.string.Stop);
	                mPlayer = new MediaPlayer();
	                
	                // If setDataSource or prepare fails, the player is released, the button returns
	                // to its play state and the user is told.
	                try {
	                	mPlayer.setDataSource(mFileName);
	                	mPlayer.prepare();
	                    mPlayer.start();
	                    mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							@Override
							public void onCompletion(MediaPlayer mp) {
								// This flip restores mStartPlaying to true after the click handler
								// already set it to false; the finished player is released.
								mStartPlaying = !mStartPlaying;
								mPlayer.release();
								mPlayer = null;
					    		btnResultVoicePlay.setBackground(getResources().getDrawable(R.drawable.mic_black));
								btnResultVoicePlay.setText(displaySeconds + getString(R.string.Sec));
							}
						});
	                } catch (IOException e) {
	                	// Returning here skips the toggle at the end of the handler, so
	                	// mStartPlaying stays true and the next click tries to play again.
	                	mPlayer.release();
	                	mPlayer = null;
	                	btnResultVoicePlay.setBackground(getResources().getDrawable(R.drawable.mic_black));
	                	btnResultVoicePlay.setText(displaySeconds + getString(R.string.Sec));
	                	Toast.makeText(getApplicationContext(), R.string.ErrorYourVoiceFile, Toast.LENGTH_SHORT).show();
	                	return;
	                }
	    		} else {
		    		// Stop branch: the button goes back to its idle look and duration, and the
		    		// current player is released.
		    		btnResultVoicePlay.setBackground(getResources().getDrawable(R.drawable.mic_black));
					btnResultVoicePlay.setText(displaySeconds + getString(R.string.Sec));
	                mPlayer.release();
	                mPlayer = null;
	    		}
	    		// After a successful start this sets false; after a stop it sets true.
	    		mStartPlaying = !mStartPlaying;
			}
		});
		
		btnEvaluateTeacher.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater li = getLayoutInflater();
				View innerView = li.inflate(R.layout.dialog_rating, null);
				AlertDialog.Builder ab = new AlertDialog.Builder(DetailCorrectionResultActivity.this);
				final EditText editReviewTeacher = (EditText) innerView.findViewById(R.id.editReviewTeacher);
				final RatingBar ratingTeacher = (RatingBar)innerView.findViewById(R.id.ratingTeacher);
				
				// 이전에 등록한 내역이 있다면 가져다 보여주기!
				String[] paramname = {"mode", "correctionidx"};
				String[] paramvalue = {"get", strCorrectionIDX};
				// Asks the score service for any rating already stored for this correction.
				String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/score", paramname, paramvalue);
				if(tmpRTN.contains("/EnoL/")){
					// The 6 added is the length of "/EnoL/", so the cut keeps everything up to and
					// including the last row marker. Only the first row is read: column 0 as the
					// float rating, column 1 as the review. Example: "4.0/sPaC/clear/EnoL/x"
					// becomes "4.0/sPaC/clear/EnoL/", giving rating 4.0 and review "clear".
					tmpRTN = tmpRTN.substring(0, tmpRTN.lastIndexOf("/EnoL/") + 6);
					if(tmpRTN.indexOf("/EnoL/") != -1){
						String[] Rows = tmpRTN.split("/EnoL/");
						if(Rows[0].indexOf("/sPaC/") != -1){
							String[] Cols = Rows[0].split("/sPaC/");
							ratingTeacher.setRating(Float.valueOf(Cols[0]));
							editReviewTeacher.setText(Cols[1]);
						}
					}
				}
				
				ab.setTitle(R.string.PleaseReviewTeacher);
				ab.setView(innerView);
		    	// Back key and outside touches cannot close the dialog; only its buttons do.
		    	ab.setCancelable(false);
		    	// This empty listener only makes the builder create a positive button; its real
		    	// handler is attached after show().
		    	ab.setPositiveButton(R.string.DoChanging, new DialogInterface.OnClickListener() {
		        public void onClick(DialogInterface arg0, int arg1) {
		        }});
		    	 ab.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface arg0, int arg1) {
			        	arg0.cancel();
			        }});
		    	 final AlertDialog alertDialog = ab.create();
		    	 alertDialog.show();
		      	// getButton returns the button only once show() has run. A View listener set here
		      	// replaces the dialog's automatic dismiss, so a too-short comment keeps the dialog
		      	// open and it closes only through cancel() below.
		      	alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
		    	    @Override
		    	    public void onClick(View view) {
		    	    	// A review needs at least 5 characters; 4 characters shows the toast and
		    	    	// leaves the dialog open.
		    	    	if(editReviewTeacher.getText().length() < 5){
		    	    		Toast.makeText(getApplicationContext(), "Comment is too short~!", Toast.LENGTH_LONG).show();
		    	    	} else {
		    	    		// Transfer data into server
		    				String[] paramname = {"mode", "score", "review", "uidx", "tidx", "correctionidx"};
		    				// The rating goes out as String.valueOf of the float, so 3.5 stars is
		    				// sent as "3.5"; the user idx comes from the application object.
		    				String[] paramvalue = {"add", String.valueOf(ratingTeacher.getRating()), editReviewTeacher.getText().toString(), ((GlobalVariable)getApplication()).getUserIDX(), strTeacherIDX, strCorrectionIDX};
		    				String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/score", paramname, paramvalue);
		    				// Success is detected by the substring "success!" anywhere in the
		    				// reply; the dialog closes in both cases.
		    				if(tmpRTN.contains("success!"))
		    					Toast.makeText(getApplicationContext(), R.string.RegistrationDoen, Toast.LENGTH_LONG).show();
		    				else
		    					Toast.makeText(getApplicationContext(), R.string.ErrorRegistration, Toast.LENGTH_LONG).show();
		    				
		    		    	alertDialog.cancel();
		    	    	}
		    	    }});
			}
		});
		
		// Change some global push variables to null value
		((GlobalVariable)getApplication()).setPushTitle(null);
		((GlobalVariable)getApplication()).setPushMessage(null);
		((GlobalVariable)getApplication()).setPushType(null);
		((GlobalVariable)getApplication()).setPushFromIdx(null);
		((GlobalVariable)getApplication()).setPushUpdateIdx(null);
		
		// Dismiss the progress bar when application is ready
		final MainActivity mainActivity = (MainActivity)MainActivity.mainContext;
		// MainActivity.mainContext must refer to a MainActivity or this cast throws. The dismiss
		// is posted to MainActivity's handler with a 1 ms delay instead of being called directly
		// here.
		mainActivity.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					// Dismisses only a dialog that exists and is showing; the catch keeps any
					// failure from escaping the posted task.
					if(mainActivity.mProgressDialog != null && mainActivity.mProgressDialog.isShowing()){
						mainActivity.mProgressDialog.dismiss();
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			}
		}, 1);
	}

	@Override
	protected void onDestroy() {
		// Releases a player still running when the activity is destroyed; after a stop or natural
		// completion mPlayer is already null, so nothing is released twice.
		if(mPlayer != null) { mPlayer.release(); mPlayer = null; }
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_detail_correction_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings item is consumed and does nothing else.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
