/*
 * Runs the main screen: a navigation drawer beside a content area whose fragment is swapped by an
 * integer position. onCreate wires the toolbar and drawer, plus left-menu name and level labels
 * whose edit dialogs send updates to a member endpoint through the application object's
 * ConnectionSync. It then picks the first screen from a stored push type. Drawer picks, menu
 * buttons and the Back key all funnel into displayView. displayView records currentPosition,
 * replaces the fragment, sets the toolbar title and shows a progress dialog held in a static
 * field.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

/**
 * Implements the drawer listener so that FragmentDrawer reports item picks back through
 * onDrawerItemSelected.
 */
public class MainActivity extends ActionBarActivity implements FragmentDrawer.FragmentDrawerListener {
    private static String TAG = MainActivity.class.getSimpleName();

    private Toolbar mToolbar;


    public static Context mainContext;
	private FragmentDrawer drawerFragment;
	
	/**
	 * Static field that every displayView call with a non-null fragment overwrites with a newly
	 * shown dialog.
	 */
	public static ProgressDialog mProgressDialog;
    /**
     * Recreated with a fresh Handler on every displayView call with a non-null fragment.
     */
    public static Handler mHandler;

	@Override
	protected void onDestroy() {
		super.onDestroy();

	}


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        mToolbar = (Toolbar)findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayShowHomeEnabled(true);

		// initializing fragment drawer
        drawerFragment = (FragmentDrawer) getSupportFragmentManager()
                .findFragmentById(R.id.fragment_navigation_drawer);
        // setUp binds the drawer fragment to the DrawerLayout and toolbar, and setDrawerListener
        // routes its item selections to onDrawerItemSelected in this activity.
        drawerFragment.setUp(R.id.fragment_navigation_drawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar);
		drawerFragment.setDrawerListener(this);

        // Set the font.
        ((GlobalVariable)getApplication()).setGlobalFont(mToolbar);

        btnMainLeftMyRecords = (Button) findViewById(R.id.btnMainLeftMyRecords);
        btnMainLeftMyCorrections = (Button) findViewById(R.id.btnMainLeftMyRequestedCorrections);

        txtLeftMenuLevel = (TextView)findViewById(R.id.txtLeftMenuLevel);
        txtLeftMenuName  = (TextView)findViewById(R.id.txtLeftMenuName);

        // A stored level containing the literal text "null" has that text swapped for the input
        // prompt, and a missing level shows the prompt alone, so the label always invites a tap.
        if(((GlobalVariable) getApplication()).getUserLevel() !=  null)
            txtLeftMenuLevel.setText(((GlobalVariable)getApplication()).getUserLevel().replace("null", getString(R.string.infoPleaseTouchHereToInputTheLevel)));
        else txtLeftMenuLevel.setText(getString(R.string.infoPleaseTouchHereToInputTheLevel));

        txtLeftMenuName.setText(((GlobalVariable) getApplication()).getUserName());
        // When no user name is stored, the label falls back to the account email.
        if(((GlobalVariable)getApplication()).getUserName() == null) txtLeftMenuName.setText(((GlobalVariable)getApplication()).getUserEmail());
        txtLeftMenuName.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(getString(R.string.infoWhatIsYourName));
						alert.setMessage(getString(R.string.infoPleaseWriteYourName));

						final EditText input = new EditText(MainActivity.this);
						input.setText(txtLeftMenuName.getText());

						alert.setView(input);
						alert.setCancelable(false);
						// The empty listeners make the builder create both buttons; the positive
						// one gets a new listener after show() so the dialog is not closed
						// automatically.
						alert.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {

							}
						});

						alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});

						final AlertDialog alertDialog = alert.create();
						// show() must come before getButton, because the dialog's buttons do not
						// exist until the dialog has been shown.
						alertDialog.show();
						// Replace the positive button handler so the dialog stays open until the name is accepted.
						alertDialog.getButton(AlertDialog.BUTTON1).setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Two server calls in sequence: "nickcheck" must answer exactly
								// "empty!" (name unused) before "updateName" is sent with the user
								// index. Only a "success!" reply stores the name globally, updates
								// the label and closes the dialog. Any other nickcheck reply shows
								// the duplicate-name toast and leaves the dialog open.
								String resultUpdate =  input.getText().toString();

								// Check name duplicate.
								String paramname[]  = new String[]{ "mode", "name" };
								String paramvalue[] = new String[]{ "nickcheck", resultUpdate };
								String result		= ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/member", paramname, paramvalue);
								if(result.equals("empty!")){
									// member is not duplicate.
									String paramname2[]  = new String[]{ "mode", "uidx", "name" };
									String paramvalue2[] = new String[]{ "updateName", ((GlobalVariable)getApplication()).getUserIDX(), resultUpdate };
									String result2		 = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/member", paramname2, paramvalue2);
									if(result2.equals("success!")){
										((GlobalVariable) getApplication()).setUserName(resultUpdate);
										txtLeftMenuName.setText(resultUpdate);
										alertDialog.cancel();
									}
								}else{
									// member is duplicate.
									Toast.makeText(getApplicationContext(), "이미 존재하는 이름입니다.\n다른 이름을 입력해주세요.", Toast.LENGTH_SHORT).show();
								}


							}
						});
					}
				});
        txtLeftMenuLevel.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						AlertDialog.Builder alert = new AlertDialog.Builder(MainActivity.this);
						alert.setTitle(getString(R.string.infoOpicLevel));
						alert.setMessage(getString(R.string.infoPleaseWriteYourLevel));

						// The spinner offers the levels in a fixed order, and the selected string
						// is sent as the level value unchanged.
						final Spinner spin = new Spinner(MainActivity.this);
						ArrayList<String> gradelist = new ArrayList<String>();
						gradelist.add("NH");
						gradelist.add("IL");
						gradelist.add("IM1");
						gradelist.add("IM2");
						gradelist.add("IM3");
						gradelist.add("IH");
						gradelist.add("AL");
						ArrayAdapter<String> spinAdapter = new ArrayAdapter<String>(MainActivity.this, android.R.layout.simple_spinner_dropdown_item,  gradelist);
						spin.setAdapter(spinAdapter);
						spin.setPrompt(getString(R.string.infoPleaseWriteExpectedLevel));

						alert.setView(spin);
						alert.setPositiveButton("Ok",  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// This uses the builder's normal listener, so the dialog closes
								// whatever the server answers. The label and the stored level
								// change only on a "success!" reply.
								String resultUpdate =  spin.getSelectedItem().toString();

								// Change level.
								String paramname2[]  = new String[]{ "mode", "uidx", "level" };
								String paramvalue2[] = new String[]{ "updateLevel", ((GlobalVariable)getApplication()).getUserIDX(), resultUpdate };
								String result2		 = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/member", paramname2, paramvalue2);
								if(result2.equals("success!")){
									txtLeftMenuLevel.setText(resultUpdate);
									((GlobalVariable) getApplication()).setUserLevel(resultUpdate);
								}
							}
						});

						alert.setNegativeButton("Cancel",  new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
							}
						});
						alert.show();
					}
				});
        // Both left-menu buttons swap the content first (position 4 records, 5 corrections) and
        // then close the drawer.
        btnMainLeftMyRecords.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(4);
                drawerFragment.doCloseDrawer();
            }
        });
        btnMainLeftMyCorrections.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                displayView(5);
                drawerFragment.doCloseDrawer();
            }
        });

        // The stored push type chooses the first screen: "correctionRequest" opens 5,
        // "correctionCompleted" opens 4 and "addreply" opens 10. Any other type, or none, opens
        // home at 0.
        if(((GlobalVariable)getApplication()).getPushType() != null){
            if(((GlobalVariable)getApplication()).getPushType().equals("correctionRequest")){ // Receive a correction request. >> Show the correction Request list..
                displayView(5);
            }
            else if(((GlobalVariable)getApplication()).getPushType().equals("correctionCompleted")){ // Receive a Completed correction. >> Show the voice list.
                displayView(4);
            }
            else if(((GlobalVariable) getApplication()).getPushType().equals("addreply")){ // Receive a reply.
                displayView(10);
            }else{
                displayView(0);
            }
        }else{
            displayView(0);
        }

        // For a user type containing "T", the records button is hidden and the corrections button
        // is relabelled as the requested-correction list.
        if(((GlobalVariable)getApplication()).getUserType().contains("T")){
            btnMainLeftMyRecords.setVisibility(View.GONE);
            btnMainLeftMyCorrections.setText(getString(R.string.btnRequestedCorrectionList));
        }


        // Clears the exit flag when message 0 arrives, which onKeyDown posts 2000 ms after the
        // first Back press on home.
        mExitHandler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                if(msg.what == 0){
                    mExitFlag = false;
                }
            }
        };
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The settings item opens OptionsActivity; every other item goes to the default handling.
        boolean bReturn = false;

        if (item.getItemId() == R.id.action_settings) {
            Intent intent_loading = new Intent(getApplicationContext(), OptionsActivity.class);
            startActivity(intent_loading);
            bReturn = true;
        }else{
            bReturn = super.onOptionsItemSelected(item);
        }

        return bReturn;
    }


	@Override
	public void onDrawerItemSelected(View view, int position) {

        // Drawer items are matched by title text rather than index, so each known title maps to
        // its fixed position. An item with an unmatched title at index 1, for example, falls
        // through to displayView(1), which opens ExerciseFragment.
        String selectedTitle = drawerFragment.data.get(position).getTitle();

        if (selectedTitle.equals(getString(R.string.title_exposuremanagement))) {
            displayView(6);
        }else if(selectedTitle.equals(getString(R.string.title_accounts))){
            displayView(7);
        } else if (selectedTitle.equals(getString(R.string.title_selfstudy))){
            displayView(2);
        }else if (selectedTitle.equals(getString(R.string.title_pretest))){
            displayView(8);
        }else if (selectedTitle.equals(getString(R.string.title_teachers))){
            displayView(3);
        }else if(selectedTitle.equals(getString(R.string.title_community))){
            displayView(10);
        }else{
            displayView(position);
        }
	}

    /**
     * Holds the fragment from the most recent displayView call, which the switch overwrites for
     * every known position.
     */
    public Fragment fragment = null;


    /**
     * Positions 0 to 8 and 10 each map to one fragment class and title; the Back key and every
     * menu path go through here.
     */
    private void displayView(int position) {
    	String title = getString(R.string.app_name);

        // Set before the switch, so onKeyDown sees this position even when it matches no case.
        currentPosition = position;

		switch (position) {
		case 0:
			fragment = new HomeFragment();
			title = getString(R.string.title_home);
			break;
			
		case 1:
			fragment = new ExerciseFragment();
			title = getString(R.string.title_exercises);
			break;
        case 2:
            fragment = new SelfStudyFragment();
            title = getString(R.string.title_selfstudy);
            break;
        case 3:
            fragment = new TeacherFragment();
            title = getString(R.string.title_teachers);
            break;
        case 4:
            fragment = new VoiceListFragment();
            title = getString(R.string.title_voicelist);
            break;
        case 5:
            fragment = new CorrectionListFragment();
            title =  getString(R.string.title_correctionlist);
            break;
        case 6:
            fragment = new ExposureManagementFragment();
            title = getString(R.string.title_exposuremanagement);
            break;
        case 7:
            fragment = new AccountsFragment();
            title = getString(R.string.title_accounts);
            break;
        case 8:
		    fragment = new ExampleFragment();
            title = getString(R.string.title_pretest);
            break;

        case 10:
            fragment = new CommunityFragment();
            title = getString(R.string.title_community);
            break;
		default:
			break;
		}

		if (fragment != null) {
			FragmentManager fragmentManager = getSupportFragmentManager();
			FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
			// The title string doubles as the fragment tag in the container.
			fragmentTransaction.replace(R.id.container_body, fragment, title);
			fragmentTransaction.commit();

            mHandler = new Handler();
            // Shows an indeterminate dialog with the please-wait text and stores it in the static
            // field.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mProgressDialog = ProgressDialog.show(MainActivity.this, "", getString(R.string.infoPleaseWait), true);
                }
            });

			
			// set the toolbar title
			getSupportActionBar().setTitle(title);
		}
	}





    // Enable the Back key.
    @Override
    public boolean onKeyDown(int keycode, KeyEvent event){
        // The return value is true-or-false only from the superclass; handled Back presses return
        // false.
        boolean bReturn = false;


        if(keycode == KeyEvent.KEYCODE_BACK){
            // Any screen other than home sends Back to home (position 0) instead of leaving the
            // activity.
            if(currentPosition > 0){
                displayView(0);
            }else if(mExitFlag == false){
                Toast.makeText(getApplicationContext(), getString(R.string.infoBackKeyToExit), Toast.LENGTH_SHORT).show();
                mExitFlag = true;
                // Example: a first press at time t sets the flag and posts message 0 for t+2000. A
                // second press before then finds the flag set and finishes the activity, while a
                // later press repeats the toast.
                mExitHandler.sendEmptyMessageDelayed(0, 2000);
            }else{
                finish();
                bReturn = super.onKeyDown(keycode, event);
            }
        }else{
            bReturn = super.onKeyDown(keycode, event);
        }
        return bReturn;
    }


    /**
     * Position of the shown screen, with 0 meaning home; onKeyDown reads it to decide whether Back
     * goes home or starts the exit sequence.
     */
    int currentPosition = 0;
    /**
     * True only in the two-second window after the first Back press on home.
     */
    private boolean mExitFlag = false;
    Handler mExitHandler = null;
    private Button btnMainLeftMyRecords     = null;
    private Button btnMainLeftMyCorrections = null;

    private TextView txtLeftMenuLevel = null;
    private TextView txtLeftMenuName = null;
}
