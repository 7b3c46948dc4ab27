/*
 * Lets the user write a new community post or edit an existing one, and sends it to the community
 * server. When the starting intent carries a "value" array, the screen switches to edit mode: it
 * fetches the current body with a "getContent" request, fills the title from the array, locks the
 * type spinner and relabels the button. The button then checks field lengths and sends either an
 * "add" or an "editt" request. On a reply containing "success!" it returns result 1 to the caller
 * and closes.
 */
package mitetix.edu.sopic.activity;

import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import java.util.ArrayList;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class CommunityNewActivity extends ActionBarActivity {
	Spinner spinType = null;
	String strType = null;
	ArrayList<String> typelist;
	EditText editTitle = null;
	EditText editContent = null;
	Button btnWriteComplete = null;
	/**
	 * Null means a new post; in edit mode it holds the post index, and on submit it decides which
	 * request is sent.
	 */
	String strIdx = null;
	/**
	 * Converts a spinner label into the server's type code by comparing it with each string
	 * resource, defaulting to "all".
	 */
	private String geStringFromTypeString(String str)
	{
		return
				str.equals(getString(R.string.CommunityTypeAll       )) ? "all"      :
				str.equals(getString(R.string.CommunityTypeInform    )) ? "inform"   :
				str.equals(getString(R.string.CommunityTypeTestReview)) ? "review"   :
				str.equals(getString(R.string.CommunityTypeStory     )) ? "etc"      :
				str.equals(getString(R.string.CommunityTypeQuestions )) ? "question" : "all";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_community_new);
		editTitle = (EditText) findViewById(R.id.editTitle);
		editContent = (EditText) findViewById(R.id.editContent);
		btnWriteComplete = (Button) findViewById(R.id.btnWriteComplete);

		spinType = (Spinner) findViewById(R.id.spinType);
		typelist = new ArrayList<String>();
		// Only three types are offered for writing, fewer than on the list screen.
		typelist.add(getString(R.string.CommunityTypeTestReview));
		typelist.add(getString(R.string.CommunityTypeStory));
		typelist.add(getString(R.string.CommunityTypeQuestions));

		ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_dropdown_item, typelist);
		spinType.setAdapter(spinAdapter);
		spinType.setPrompt(getString(R.string.TypeBoards));
		spinType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position,
					long id) {
				// Stores the label; the server code is derived from it on submit.
				strType = typelist.get(position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		// Index 0 is used as the post index and index 1 as the title.
		String[] tmp = this.getIntent().getStringArrayExtra("value");
		if (tmp != null) {
			String[] paramname2 = { "mode", "idx" };
			String[] paramvalue2 = { "getContent", tmp[0] };

			String tmpRTN2 = ((GlobalVariable) this.getApplication())
							.ConnectionSync(
									"http://203.0.113.10:8111/dateserver/community",
									paramname2, paramvalue2);

			// Only the text before the first '/' becomes the body, e.g. "hello/success!" gives
			// "hello".
			if (tmpRTN2.contains("success!")) {
				if (tmpRTN2.contains("/")) {
					editContent.setText(tmpRTN2.substring(0,
							tmpRTN2.indexOf("/")));
				}
			}
			strIdx = tmp[0];
			
			editTitle.setText(tmp[1]);
			// The edit request carries no type, so the spinner is locked.
			spinType.setEnabled(false);
			btnWriteComplete.setText("Edit");
		}

		// 작성완료버튼
		btnWriteComplete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The title needs at least 4 characters and the content at least 6: a title of
				// "abcd" passes, while "abc" is rejected.
				if (editTitle.getText().length() <= 3
						|| editContent.getText().length() <= 5) {
					Toast.makeText(getApplicationContext(), R.string.ErrorTitleAndContentIsTooShort, Toast.LENGTH_LONG).show();
					return;
				}

				String[] paramname;
				String[] paramvalue;
				String tmpRTN;
				if( strIdx == null )
				{
					paramname = new String[] { "mode", "type", "uidx", "title", "content" };
					paramvalue = new String[] { "add",
							CommunityNewActivity.this.geStringFromTypeString(strType),
							((GlobalVariable) getApplication()).getUserIDX(),
							editTitle.getText().toString(),
							editContent.getText().toString() };

					tmpRTN = ((GlobalVariable) getApplication())
									.ConnectionSync(
											"http://203.0.113.10:8111/dateserver/community",
											paramname, paramvalue);
					
				}
				else
				{
					paramname = new String[] { "mode", "idx", "title", "content" };
					paramvalue = new String[] { "editt",
							strIdx,
							editTitle.getText().toString(),
							editContent.getText().toString() };
					
					tmpRTN = ((GlobalVariable) getApplication())
									.ConnectionSync(
											"http://203.0.113.10:8111/dateserver/community",
											paramname, paramvalue);
				}

				if (tmpRTN.contains("success!")) {
					Toast.makeText(getApplicationContext(), R.string.PostUploadingIsDone,	Toast.LENGTH_LONG).show();
					// Result 1 tells CommunityFragment to reload its list from page 0.
					setResult(1);
					finish();
				} else {
					Toast.makeText(getApplicationContext(), R.string.ErrorNetworkIsCrazy,	Toast.LENGTH_LONG).show();
					// On failure the form stays open with its text, so the user can retry.
					return;
				}

			}
		});

		// 로딩 다이얼로그 끝
		MainActivity.mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Dismisses MainActivity's shared progress dialog once this screen is set up; any
				// exception is printed and ignored.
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

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_detail_correction_result, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// noinspection SimplifiableIfStatement
		if (id == R.id.action_settings) {
			// The settings item is consumed without doing anything.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}
}
