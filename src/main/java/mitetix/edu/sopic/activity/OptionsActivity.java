/*
 * Shows the settings screen as a list of options, each row built by the inner adapter from a
 * shared list that onCreate fills in a fixed order. Two rows are toggles whose state is read from
 * the private preferences file and written back to it as the strings "true" or "false". Every
 * row's click handler picks its action by comparing the row title to string resources. Logging out
 * clears stored and in-memory session data and restarts at the splash screen. The request row
 * opens a mail chooser, the coin row opens the coin screen, and the password row runs a validated
 * change against the server.
 */
package mitetix.edu.sopic.activity;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.List;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class OptionsActivity extends ActionBarActivity {
	
	/**
	 * Built in onCreate around OptionsList itself, so it reads the same entries rather than a
	 * separate copy.
	 */
	OptionListAdapter adapter;
	/**
	 * Entry order here is display order. Each entry's Title is also what the click and toggle
	 * handlers match against, so two options must not share a title.
	 */
	List<typeOption> OptionsList = new ArrayList<typeOption>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_options);
		
		adapter = new OptionListAdapter(this, OptionsList);
		// The activity_options layout must contain a ListView with the id lstOptions.
		ListView lstOptions = (ListView)findViewById(R.id.lstOptions);
		lstOptions.setAdapter(adapter);
		
		// Opened here only to read the starting toggle states; the toggle listener reopens the
		// same file by name when it writes.
		SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);
		
		typeOption tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingInform);
		OptionsList.add(tmpOption);
		
		tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingRequest);
		OptionsList.add(tmpOption);
		
		tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingRechargeCoin);
		OptionsList.add(tmpOption);
		
		tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingSoundAlarm);
		tmpOption.isToggle = true;
		// Boolean.valueOf yields true only for the text "true" in any letter case. A missing key
		// therefore starts the toggle on through the default, while "false" or any other text
		// starts it off.
		tmpOption.isToggleOn = Boolean.valueOf(prefs.getString("soundAlarm", "true"));
		OptionsList.add(tmpOption);

		tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingVibAlarm);
		tmpOption.isToggle = true;
		tmpOption.isToggleOn = Boolean.valueOf(prefs.getString("vibrationAlarm", "true"));
		OptionsList.add(tmpOption);
		
		tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingChangePwd);
		OptionsList.add(tmpOption);
		
		tmpOption = new typeOption();
		tmpOption.Title = getString(R.string.SettingLogOut);
		OptionsList.add(tmpOption);
		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();
		// The settings menu item is consumed with no action; any other item goes to the default
		// handling.
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/**
	 * Adapts the option list to rows, inflating either a toggle layout or a plain layout per entry
	 * and binding each row's listeners to that entry's position.
	 */
	class OptionListAdapter extends BaseAdapter {
		
		private List<typeOption> items;
		LayoutInflater inflacter;
		Context con;

		public OptionListAdapter(Context context, List<typeOption> items)
		{
			// Kept by reference, so entries added to the activity's list after construction still
			// appear as rows.
			this.items = items;
			this.inflacter = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		

		@Override
		public int getCount() {
			// Row count follows the list size; an empty list shows no rows.
			return items.size();
		}


		@Override
		public Object getItem(int position) {
			return items.get(position);
		}


		@Override
		public long getItemId(int position) {
			return 0;
		}


		@Override
		public View getView(final int i, View convertView, ViewGroup parent) {
			// a recycled row would keep another option's title, layout and listeners: each row is made anew
			View vi = null;
		    if (vi == null) {       
		    	
		    	// Toggle entries get the layout with a ToggleButton. Its checked state is set
		    	// before the listener is attached, so this initial setChecked does not write back
		    	// to preferences.
		    	if (items.get(i).isToggle) {
		    		vi = inflacter.inflate(R.layout.item_options_toggle, parent, false);
		    		
		    		ToggleButton toggleBtn=(ToggleButton)vi.findViewById(R.id.toggleButton);
		    		toggleBtn.setChecked(items.get(i).isToggleOn);
		    		toggleBtn.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
		    				// Stores the new state as the string "true" or "false", the form
		    				// onCreate parses back. A toggle whose title matches neither alarm
		    				// option writes nothing, though commit still runs.
		    				SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);
		    				SharedPreferences.Editor editor = prefs.edit();
		    				//해당 옵션에 따라서 값 따로 저장.
		    				if (items.get(i).Title.equals(getString(R.string.SettingSoundAlarm))) {
		    					editor.putString("soundAlarm", String.valueOf(isChecked)); 
		    				} else if (items.get(i).Title.equals(getString(R.string.SettingVibAlarm))) {
		    					editor.putString("vibrationAlarm", String.valueOf(isChecked)); 
		    				}
		    				// commit writes synchronously, so the value is on disk before the
		    				// handler returns.
		    				editor.commit();
		    			}
		            });
		    		
		    	} else {
		    		vi = inflacter.inflate(R.layout.item_options, parent, false);
		    	}

		    	// OnClickListener
		    	vi.setOnClickListener(new View.OnClickListener() {
		    		public void onClick(View v) {
		    			
		    			// 로그아웃일때
		    			if (items.get(i).Title.equals(getString(R.string.SettingLogOut)))
		    			{
		    				// Logging out needs confirmation. The dialog is not cancelable, so
		    				// back or an outside touch cannot dismiss it; only Yes or No closes
		    				// it.
		    				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(OptionsActivity.this);
		    				// set title
		    				alertDialogBuilder.setTitle(R.string.SettingLogOut);
		    				
		    				// set dialog message
		    				alertDialogBuilder
		    				.setMessage(R.string.AreYouSureToLogout)
		    				.setCancelable(false)
		    				.setPositiveButton(R.string.Yes,new DialogInterface.OnClickListener() {
		    					
		    					public void onClick(DialogInterface dialog,int id) {
		    						
		    						SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);
		    						SharedPreferences.Editor editor = prefs.edit();
		    						
		    						// Passing null to putString removes the key, so the saved
		    						// email and password are gone once commit runs.
		    						editor.putString("email", null); 
		    						try {
		    							editor.putString("pwd", null); 
		    						} catch ( Exception e ) {
		    							Log.e("appco","encrypt fail");
		    			                e.printStackTrace();
		    			            }
		    						
		    						// After the stored login is removed, the user and teacher
		    						// fields held by the application object are set to null, so no
		    						// screen keeps the old session.
		    						editor.commit();
		    						((GlobalVariable)getApplication()).setUserIDX(null);
		    						((GlobalVariable)getApplication()).setUserType(null);
		    						((GlobalVariable)getApplication()).setUserEmail(null);
		    						((GlobalVariable)getApplication()).setUserName(null);
		    						((GlobalVariable)getApplication()).setUserID(null);
		    						((GlobalVariable)getApplication()).setUserPWD(null);
		    						((GlobalVariable)getApplication()).setTeacherIDX(null);
		    						((GlobalVariable)getApplication()).setTeacherName(null);
		    						((GlobalVariable)getApplication()).setTeacherNick(null);
		    						((GlobalVariable)getApplication()).setTeacherIntro(null);
		    						((GlobalVariable)getApplication()).setTeacherScore(null);
		    						((GlobalVariable)getApplication()).setTeacherImage(null);
		    						((GlobalVariable)getApplication()).setTeacherStatus(null);

		    						
		    						Toast.makeText(getApplicationContext(), R.string.LoginInfoIsDeleted, Toast.LENGTH_SHORT).show();
		    						
		    						
		    						dialog.cancel();
		    						// This screen is moved back and finished before SplashActivity
		    						// starts. NEW_TASK with CLEAR_TASK makes the splash screen the
		    						// root of a fresh task, so back cannot return to screens from
		    						// the old session.
		    						moveTaskToBack(true); 
		    						finish(); 

		    						Intent intent_loading = new Intent(getBaseContext(), SplashActivity.class);
		    						intent_loading.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		    						startActivity( intent_loading );

		    					}
		    				})
		    				.setNegativeButton(R.string.No,new DialogInterface.OnClickListener() {
		    					public void onClick(DialogInterface dialog,int id) {
		    						dialog.cancel();
		    					}
		    				});

		    				// create alert dialog
		    				AlertDialog alertDialog = alertDialogBuilder.create();

		    				// show it
		    				alertDialog.show();
		    				
		    			}
		    			// 버그 리포트일때
						else if (items.get(i).Title.equals(getString(R.string.SettingRequest))) {
							// Inside this branch, i names the mail Intent and shadows the row
							// position that the other branches use.
							Intent i = new Intent(Intent.ACTION_SEND);
			    			i.setType("text/plain");
			    			i.putExtra(Intent.EXTRA_EMAIL, new String[] {"support@mail.example"});
			    			
			    			try {
			    				// The chooser lets the user pick a mail app; if no activity can
			    				// handle the intent, the exception is caught and a toast is shown
			    				// instead.
			    				startActivity(Intent.createChooser(i, getString(R.string.PleaseSelectMailApp)));
			    			} catch (ActivityNotFoundException ex) {
			    				Toast.makeText(getApplicationContext(), R.string.ErrorLaunchingMailApp, Toast.LENGTH_SHORT).show();
			    			}
						}
		    				
			    		else if (items.get(i).Title.equals(getString(R.string.SettingInform))) {
			    			// 공사중
			    			Toast.makeText(getApplicationContext(), R.string.InformIsUnderConstruction, Toast.LENGTH_SHORT).show();
			    		}
		    			
			    		else if (items.get(i).Title.equals(getString(R.string.SettingRechargeCoin))) {
			    			// 인앱 충전
			    			Intent intent_loading = new Intent(getBaseContext(), CoinManagementActivity.class);
			    			startActivity( intent_loading );
			    		}
		    			
		    			// 비밀번호 변경
			    		else if (items.get(i).Title.equals(getString(R.string.SettingChangePwd)))
					    {
			    			
			    			// Inflated with no parent because the dialog supplies the container
			    			// through setView.
			    			View innerView = getLayoutInflater().inflate(R.layout.dialog_change_password, null);
			    			final EditText editDialogPasswordOriginal = (EditText)innerView.findViewById(R.id.dialogPasswordOriginal);
			    			final EditText editDialogPassword = (EditText)innerView.findViewById(R.id.dialogPassword);
			    			final EditText editDialogPasswordRepeat = (EditText)innerView.findViewById(R.id.dialogPasswordRepeat);
					    	
					    	AlertDialog.Builder ab = new AlertDialog.Builder(OptionsActivity.this);
					    	ab.setTitle(R.string.SettingChangePwd);
					    	ab.setView(innerView);
					    	ab.setCancelable(false);
					    	// This listener only makes the positive button exist. The real handler
					    	// is attached after show, so a failed check does not close the dialog.
					    	ab.setPositiveButton(R.string.DoChanging, new DialogInterface.OnClickListener() {
								
								@Override
								public void onClick(DialogInterface dialog, int which) {
									
									
								}
							});
					    	ab.setNegativeButton(R.string.Cancel,new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									dialog.cancel();
								}
							});
					    	
					    	final AlertDialog alertDialog = ab.create();
					    	// show must come before getButton below, which finds the positive
					    	// button only once the dialog is shown.
					    	alertDialog.show();

					    	// 확인을 눌렀을때 정상 종료 아닐시 계속 대화상자 재실행
					    	alertDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
								@Override
								public void onClick(View v) {
									
									// EDIT TEXT UI CHECK
									String encodingOLDPWD = editDialogPasswordOriginal.getText().toString();
			    					try {
			    						encodingOLDPWD = AES256Cipher.AES_Encode(editDialogPasswordOriginal.getText().toString(), ((GlobalVariable)getApplication()).getAESkey());
				    				} catch ( Exception e ) {
				    					
				    				}
			    					
									// Checks run in order. The encoded current password must equal
									// the one held in the session, and the new password must be
									// longer than 5 characters, so "abc12" fails and "abc123"
									// passes. Both new fields must also match. Each failure shows
									// its own toast and leaves the dialog open.
									if (encodingOLDPWD.equals(((GlobalVariable)getApplication()).getUserPWD())) {
										if (editDialogPassword.getText().length() > 5) {
											if (editDialogPassword.getText().toString().equals(editDialogPasswordRepeat.getText().toString())) {

												String encodingPWD = editDialogPasswordRepeat.getText().toString();
						    					try {
						    						encodingPWD = AES256Cipher.AES_Encode(editDialogPasswordRepeat.getText().toString(), ((GlobalVariable)getApplication()).getAESkey());
							    				} catch ( Exception e ) {
							    					
							    				}
												
												// Names and values are parallel arrays matched by
												// index: mode, user index, and the encoded new
												// password.
												String paramname[] = {"mode","uidx","pwd"};
						        				String paramvalue[] = {"updatePWD",((GlobalVariable)getApplication()).getUserIDX(),encodingPWD};
						        				String CheckLogin = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.10:8111/dateserver/member", paramname, paramvalue);
						        				
						        				// Only a reply containing "success!" updates the
						        				// session password and the saved pwd entry. That
						        				// entry holds the encoded value passed through
						        				// SimpleCrypto.encrypt.
						        				if (CheckLogin.contains("success!")) {
						        					((GlobalVariable)getApplication()).setUserPWD(encodingPWD);
						        					
						        					SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);
					        						SharedPreferences.Editor editor = prefs.edit();
					        						
					        						try {
					        							editor.putString("pwd", SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", encodingPWD)); 
					        						} catch ( Exception e ) {
					        							Log.e("devuser","encrypt fail");
					        			                e.printStackTrace();
					        			            }
					        						
					        						editor.commit();
					        						
						        					Toast.makeText(getApplicationContext(), R.string.ChangingIsDone, Toast.LENGTH_LONG).show();
						        					
						        				} else {
						        					Toast.makeText(getApplicationContext(), R.string.ErrorChangingPWD, Toast.LENGTH_LONG).show();
						        				}
						        				
												// The dialog closes after any server reply, success
												// or not; only the local checks above keep it open.
												alertDialog.cancel();
											} else {
												Toast.makeText(getApplicationContext(), R.string.ErrorBothPWDAreDifferent, Toast.LENGTH_LONG).show();
											}
										} else {
											Toast.makeText(getApplicationContext(), R.string.ErrorPWDIsTooShort, Toast.LENGTH_LONG).show();
										}	
									} else {
										Toast.makeText(getApplicationContext(), R.string.ErrorCurrentPWDIsDifferent, Toast.LENGTH_LONG).show();
									}
									
								}
							});
					    }
		    		}
		        });
		    	
		    	
				// Both row layouts must contain item_option_name, since the title is set the same
				// way for either kind of row.
				TextView tvName = (TextView) vi.findViewById(R.id.item_option_name);
				
				tvName.setText(items.get(i).Title);
		        
		    }
			return vi;
		}
	}

}
