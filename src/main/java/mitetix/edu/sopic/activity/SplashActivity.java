/*
 * Implements the launch screen: a two-page walkthrough pager, three entry buttons, and an
 * automatic sign-in from credentials kept in the "mitetix_sopic" SharedPreferences. onCreate
 * copies any push payload into GlobalVariable and then posts init() to run 100 ms later. init
 * posts a login request and parses the '/EnoL/' row and '/sPaC/' column reply into GlobalVariable.
 * Teacher accounts then get a second status request. On success it starts GCM registration and
 * moves on to LoginActivity; otherwise it reveals the buttons or closes. ConnectionAsync and
 * connectionThread_post are two other POST helpers, which return results through the fields
 * thread_return and resultConnection.
 */
package mitetix.edu.sopic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.gcm.RegistrationIntentService;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class SplashActivity extends FragmentActivity{

	// WalkThrough
	private static final String TAG = "sopic_MainActivity";

	private ViewPager mViewPager;
	private PagerAdapter mPagerAdapter;


    /////////////////////////////////////////////////////////////////
	// http connection test
	private String resultConnection = "";
	/**
	 * Tag under which connectionThread_post logs the Message it hands to mHandlerConnection;
	 * resultConnection above is written only by that handler.
	 */
	private static final String LOG_TAG_HTTP = "sopic_HTTPCONNECTIONTEST";
	
	// INTENT-SERVER CONNECTION
	String thread_return = "";
	////////////////////////////////////////////////////////////////
	
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Kept hidden until init decides no automatic sign-in is possible; init sets them to VISIBLE
	 * from a posted Runnable.
	 */
	Button btnSplashJoin = null;
	Button btnSplashLogin = null;
	Button btnSplashJoinTeacher  = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// setContentView must come before the findViewById calls below, or they return null.
		super.onCreate(savedInstanceState);
		
	    
		// WalkThrough
		setContentView(R.layout.activity_splash);


	    mViewPager = (ViewPager) findViewById(R.id.pager);
	    // The adapter gets the support FragmentManager because PagerAdapter extends the
	    // support-library FragmentStatePagerAdapter.
	    mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
	    mViewPager.setAdapter(mPagerAdapter);
		
		// hidden status bar
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

		
		//////////////////////////////////////////////////////////
		// select EXISTING or JOIN
		
		btnSplashJoin = (Button)findViewById(R.id.btnSplashJoin);
		btnSplashLogin = (Button)findViewById(R.id.btnSplashLogin);
		btnSplashJoinTeacher = (Button)findViewById(R.id.btnSplashJoinTeacher);

				
		btnSplashJoinTeacher.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// GoTo JoinTeacherActivity
				Intent intent_loading = new Intent(getApplicationContext(), JoinTeacherActivity.class);
				startActivity(intent_loading);
			}
		});
		

		
		btnSplashLogin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// GoTo JoinActivity
				Intent intent_loading = new Intent(getApplicationContext(), JoinActivity.class);
				// Pre-fills JoinActivity with the email cached in GlobalVariable; the second slot
				// of the "value" array is always sent as an empty string.
				String strEmail = ((GlobalVariable)SplashActivity.this.getApplication()).getUserEmail();
				String[] tmp = {strEmail,""};
				intent_loading.putExtra("value", tmp);
				startActivity(intent_loading);
			}
		});
		
		btnSplashJoin.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// GoTo LoginActivity
				Intent intent_loading = new Intent(getApplicationContext(), LoginActivity.class);
				startActivity(intent_loading);
			}
		});
		
		/////////////////////////////////////////////////////////
		// GCM Push Param : title, message, type, from idx, update idx
		///////////////////////////////////////////////////////// 

		 String[] tmp = getIntent().getStringArrayExtra("value");
		 
		 // A push-launched intent carries a "value" array that must hold at least five entries, in
		 // the order title, message, type, from idx, update idx. A shorter array would throw at
		 // the index that is missing.
		 if(tmp != null){
			((GlobalVariable)SplashActivity.this.getApplication()).setPushTitle(tmp[0]);
			((GlobalVariable)SplashActivity.this.getApplication()).setPushMessage(tmp[1]);
			((GlobalVariable)SplashActivity.this.getApplication()).setPushType(tmp[2]);
			((GlobalVariable)SplashActivity.this.getApplication()).setPushFromIdx(tmp[3]);
			((GlobalVariable)SplashActivity.this.getApplication()).setPushUpdateIdx(tmp[4]);
		 }

		 
		// The no-argument Handler binds to the main thread's looper, so init runs on the UI thread
		// once onCreate has returned and the layout is set.
		Handler mHandler = new Handler();
		mHandler.postDelayed(new Runnable() {
		   public void run() {
			   init();
		   }
		}, 100);

			
	}

	
    /**
     * Returns true only when Play Services reports SUCCESS. A user-recoverable error shows the
     * platform dialog with PLAY_SERVICES_RESOLUTION_REQUEST as the request code; any other error
     * finishes this activity. Both failure paths return false, so GCM registration is skipped.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i(TAG, "This device is not supported.");
                finish();
            }
            return false;
        }
        return true;
    }
    
    /**
     * Creates any missing parent directories, and returns the File whether or not the directory
     * was actually created.
     */
    private File makeDirectory(String dir_path){
        File dir = new File ( dir_path );
        if( !dir.exists() )
        {
            dir.mkdirs();
        }
        
        return dir;
    }
	

	/////////////////////////////////////////////////////
	// Init Function
	private void init(){
		
		makeDirectory("/sdcard/sopic/");
		
		
		// If no password is stored, getString returns null and the toString call below throws. The
		// catch then leaves strPwd null, which leads to the button path.
		SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE); 
		String strEmail = prefs.getString("email", null); 
        String strPwd = null;
        try {
			strPwd = SimpleCrypto.decrypt("CRYPTO_SEED_PLACEHOLDER",prefs.getString("pwd", null).toString());
		} catch (Exception e) {
			e.printStackTrace();
		} 		
		
		
		// Empty strings are folded into null, so a blank stored value is treated like a missing
		// one.
		if("".equals(strPwd)){
			strPwd = null;
		}
		if("".equals(strEmail)){
			strEmail = null;
		}   
		   		
		
		// With no usable password, the only step is to reveal the three buttons after 500 ms.
		if (strPwd == null){
			
			Handler mHandler = new Handler();
			mHandler.postDelayed(new Runnable() {
			   public void run() {
				   Log.d("Log", "5초 지남");

					// show button select each
					btnSplashJoinTeacher.setVisibility(View.VISIBLE);
					btnSplashJoin.setVisibility(View.VISIBLE);
					btnSplashLogin.setVisibility(View.VISIBLE);
			   }
			}, 500);	
		}
		
		else if (strPwd != null) {
			

        	// Log in with the stored credentials ///////////////////////////////
    		String[] paramname = {"mode","email","pwd","token"};
			// The field order must match paramname. The push token is read from GlobalVariable, so
			// it may be whatever that object holds at this moment.
			String[] paramvalue = {"login",strEmail, strPwd, ((GlobalVariable)SplashActivity.this.getApplication()).getUserToken()};		
			String tmpRTN  = ((GlobalVariable)SplashActivity.this.getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/member",paramname,paramvalue );
		
    		// A reply shorter than 5 characters counts as the server being unreachable; for
    		// example, an empty string shows the toast and closes the splash.
    		if(tmpRTN.length() < 5){
    			Toast.makeText(getApplicationContext(),"the server is now taking a rest", Toast.LENGTH_LONG).show();
    			finish();
    		}
    		else if(!tmpRTN.contains("fail!")){
    			
    			// P Process
    	        if(tmpRTN.indexOf("/EnoL/") != -1){
    	        	// Example: "7/sPaC/T/sPaC/2/sPaC/abc/EnoL/" splits to one row, since
    	        	// String.split drops trailing empty strings. Its columns are 7, T, 2 and abc,
    	        	// which become idx, type, level and name. Each row containing "/sPaC/" needs
    	        	// at least four columns, and a later row overwrites an earlier one.
    	        	String[] Rows = tmpRTN.split("/EnoL/");
    	    		
    	    		for(int i = 0 ; i < Rows.length ; i++){
    					if (Rows[i].indexOf("/sPaC/") != -1){
    						String[] Cols = Rows[i].split("/sPaC/");
    	            		((GlobalVariable)SplashActivity.this.getApplication()).setUserIDX(Cols[0]);
    	            		((GlobalVariable)SplashActivity.this.getApplication()).setUserType(Cols[1]);
    	            		((GlobalVariable)SplashActivity.this.getApplication()).setUserLevel(Cols[2]);
    	            		((GlobalVariable)SplashActivity.this.getApplication()).setUserName(Cols[3]);
    					}
    	    		}		
    	        }
    	        else{
       			Toast.makeText(getApplicationContext(), "login error", Toast.LENGTH_LONG).show();
    	        }	
    	        
    	        // T Process
    	        // Teacher일때
    			if(((GlobalVariable)SplashActivity.this.getApplication()).getUserType().contains("T")){
    				
    		    	// Reached when the user type from the login reply contains "T". The status
    		    	// request is keyed by the email and the user idx that were just stored.
    		    	String[] paramname_t = {"mode","email","uidx"};
    				String[] paramvalue_t = {"status",strEmail,((GlobalVariable)getApplication()).getUserIDX()};
    				String tmpRTN_t = ((GlobalVariable)SplashActivity.this.getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/teacher",paramname_t,paramvalue_t);
        		
    				// EXIST
    				if(!tmpRTN_t.contains("fail!")){
    					// Teacher rows need seven columns, in the order idx, name, nick, intro,
    					// score, image, status.
    					String[] Rows = tmpRTN_t.split("/EnoL/");
    		    		
    		    		for(int i = 0 ; i < Rows.length ; i++){
    		    			if (Rows[i].indexOf("/sPaC/") != -1){
    		    				String[] Cols = Rows[i].split("/sPaC/");
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherIDX(Cols[0]);
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherName(Cols[1]);
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherNick(Cols[2]);
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherIntro(Cols[3]);
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherScore(Cols[4]);
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherImage(Cols[5]);
    		                	((GlobalVariable)SplashActivity.this.getApplication()).setTeacherStatus(Cols[6]);               		
    		            		
    		    			}
    		    		}
    				}
    			}					
    			
    		/////////////////////////////////////////////////////
    		// GCM Service
    		if(checkPlayServices()){
                // GCM registration runs only after a successful Play Services check; the email and
                // password are stored in GlobalVariable either way.
                Intent intent = new Intent(this, RegistrationIntentService.class);
                startService(intent);
    		}
    		
    		// GLOBAL - EMAIL/PWD
    		((GlobalVariable)SplashActivity.this.getApplication()).setUserEmail(strEmail);
    		((GlobalVariable)SplashActivity.this.getApplication()).setUserPWD(strPwd);
			
    		Handler mHandler = new Handler();
    		mHandler.postDelayed(new Runnable() {
    		   public void run() {
    			   Log.d("Log", "5초 지남");
       				// GoTo LoginActivity
       				Intent intent_loading = new Intent(getApplicationContext(), LoginActivity.class);
       				// CLEAR_TOP removes any instances above LoginActivity in the task, and
       				// finish() below takes the splash off the back stack.
       				intent_loading.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
       				startActivity(intent_loading);
       				
       				finish();
    		   }
    		}, 500);	    			
    			
    		}
    		else if(tmpRTN.contains("fail!")){
    			// A reply containing "fail!" means the stored credentials were rejected. Writing
    			// null for both keys removes them, as putString(key, null) does in
    			// SharedPreferences, so the next launch goes straight to the buttons.
    			SharedPreferences.Editor editor = getSharedPreferences("mitetix_sopic",MODE_PRIVATE).edit();
    			editor.putString("email", null);
    			try {
    				editor.putString("pwd", null);
    			} catch (Exception e) {
    				Log.e("sopic_crypto", "encrypt fail");
    				e.printStackTrace();
    			}
    			// commit writes synchronously on the UI thread, before the toast and the delayed
    			// button reveal.
    			editor.commit();
				
    			Handler mHandler = new Handler();
  			mHandler.postDelayed(new Runnable() {
  			   public void run() {
  				   Log.d("Log", "5초 지남");
    			// show button select each
  				btnSplashJoinTeacher.setVisibility(View.VISIBLE);
  				btnSplashJoin.setVisibility(View.VISIBLE);
  				btnSplashLogin.setVisibility(View.VISIBLE);
  			   }
  			}, 500);	
				Toast.makeText(getApplicationContext(), getString(R.string.errorLoginInfoGone), Toast.LENGTH_LONG).show();

    		}
    		else{
    			// Shares its toast and finish with the short-reply case above.
    			Toast.makeText(getApplicationContext(), getString(R.string.errorServerShutdown), Toast.LENGTH_LONG).show();
    			finish();
    		}		
		} // Else
	}
	
	/////////////////////////////////////////////////////

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_splash, menu);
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
			// The settings item is consumed without any action; other items fall through to the
			// framework.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	  /////////////////////////////////////////////////////////////////////////
		// POST on a worker thread, waiting for it to finish
		String ConnectionAsync(final String address, final String[] paramNames , final String[] paramValues){

			 // The worker does the network I/O, and join() below blocks the calling thread until
			 // it finishes. The call is therefore synchronous to its caller, and the result comes
			 // back through the shared thread_return field.
			 Thread t = new Thread(){
				public void run(){

					HttpURLConnection httpURLCon = null;
					try {
						 //서버의 URL Address를 생성합니다. 
						URL url = new URL(address);
						 //설정한 URL 주소로 접속합니다. 
						httpURLCon = (HttpURLConnection)url.openConnection();
		
						 //캐시의 사용을 하지 않습니다. 
						httpURLCon.setDefaultUseCaches(false);
						 //input, output모두 사용 가능하게 합니다. 
						httpURLCon.setDoInput(true);
						// setDoOutput(true) lets the request body be written through
						// getOutputStream.
						httpURLCon.setDoOutput(true);
						 //Post방식을 사용합니다. 
						httpURLCon.setRequestMethod("POST");
						httpURLCon.setRequestProperty( "content-type", "application/x-www-form-urlencoded" );
						 //URLConnection객체를 사용해 POST방식으로 파라미터를 넘길 때 주의할 점은 객체에 setRequestProperty( "content-type", "application/x-www-form-urlencoded" )해주어야 한다. 
						//정보를 받아올때는 사용하지 않지만 정보를 보내줄때는 써주어야 한다.

											
						JSONObject jsonObject = new JSONObject(); 
						// Names and values are paired by index, so paramValues must be at least as
						// long as paramNames. A duplicate name keeps the last value.
						for(int i = 0 ; i < paramNames.length ; i++){
							jsonObject.put(paramNames[i], paramValues[i]);
						}			
						
						
						 //전송할 값에 한글이름이 들어가면 전송이 되지 않으므로 UTF-8로 인코딩 해주어야 한다. 
						PrintWriter pw = new PrintWriter(new OutputStreamWriter(httpURLCon.getOutputStream(),"UTF-8"));
						 //파라미터를 JSON 문자열로 보냅니다. 
						pw.write(jsonObject.toString());
						 //스트림의 버퍼를 강제로 출력시킵니다. 
						pw.flush();
		
						 //서버로부터 넘어온 값을 받아오는 부분입니다.   
						BufferedReader bf = new BufferedReader(new InputStreamReader(httpURLCon.getInputStream(),"UTF-8"));
		        
						// readLine strips line terminators, so a multi-line reply comes back
						// joined into one line.
						String line = null;
						StringBuilder buff = new StringBuilder();
						while((line = bf.readLine()) != null) {
						  buff.append(line);
						}		
						 
						thread_return = buff.toString();
						bf.close();
						pw.close();
					} catch (Exception e) {
						// Any failure, including a non-2xx status that makes getInputStream throw,
						// yields an empty string that callers can test.
						thread_return = "";
					} finally {
						// disconnect runs on both the success and the failure path.
						if (httpURLCon != null) httpURLCon.disconnect();
					}
				}
			};
			
			t.start();
			
			// If the wait is interrupted, a toast is shown and whatever thread_return currently
			// holds is returned.
			try { t.join(); }
			catch (InterruptedException e) {
				Toast.makeText(getApplicationContext(), "Thread error\n" + e.getMessage(), Toast.LENGTH_SHORT).show();
				e.printStackTrace();
			}
				
			return thread_return;		 
		}		
		
		
	    /**
	     * Posts the name/value pairs as a JSON body through the Apache HttpClient, then delivers
	     * the reply text to mHandlerConnection. The caller must start the thread itself.
	     */
	    class connectionThread_post extends Thread {
	    	  public String addr ; 
	    	  // param
	    	  
	    	  String[] paramName;
	    	  String[] paramVal;
	    	  
	    	  
	    	  public connectionThread_post(String val,String[] paramNames,String[] paramValues){
	    	    addr = val;
	    	    paramName = paramNames;
	    	    paramVal = paramValues;	    	    
	    	  }
	    	  /**
	    	   * html stays empty if the request throws or the response has no entity, so the
	    	   * handler receives "" in those cases.
	    	   */
	    	  public void run() {   
	    		StringBuilder html = new StringBuilder();

	    		
	    		HttpClient client = null;
	    		HttpPost post = null;
	    		JSONObject jsonObject = null;
	    		
				String postURL = addr;
	    		
	    		try {
					client = new DefaultHttpClient();
			        post = new HttpPost(postURL);
			            
			        
					jsonObject = new JSONObject(); 
					for(int i = 0 ; i < paramName.length ; i++){
						jsonObject.put(paramName[i], paramVal[i]);
					}
					    	    		
			        // The StringEntity is built with its constructor's default charset rather than
			        // an explicit UTF-8.
			        StringEntity se = new StringEntity(jsonObject.toString());
			        post.setEntity(se);

			        // Where we make request to server     			
					HttpResponse responsePOST = client.execute(post);
					HttpEntity resEntity = responsePOST.getEntity();
					if (resEntity != null) {
						html.append(EntityUtils.toString(resEntity));
						Log.i("RESPONSE", html.toString());
					}
	    			
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		} finally {
	    			// Shutting down the connection manager releases the client's connections
	    			// whether or not execute succeeded.
	    			if (client != null) client.getConnectionManager().shutdown();
	    		}
	            
	    		// #2 send message
	    		Message msg = new Message();
	    		msg.obj = html.toString();
	    		Log.e(LOG_TAG_HTTP, msg.toString());
	    		// Hands the reply to the main thread, because mHandlerConnection was created
	    		// during construction of the activity on that thread.
	    		mHandlerConnection.sendMessage(msg);	    		
	    		
	    	}	    	
		}
	  /////////////////////////////////////////////////////////////////////////
	  // http connection test
		Handler mHandlerConnection = new Handler(){
			@Override
			public void handleMessage(Message msg){
	    		// resultConnection is updated only here, after connectionThread_post finishes, so
	    		// reading it earlier returns the previous value.
	    		resultConnection = msg.obj.toString();  // update msg
			}
		};
    
    
	
    ////////////////////////////////////////////////////////////
    
 // WalkThrough
	private class PagerAdapter extends FragmentStatePagerAdapter {
	  public PagerAdapter(FragmentManager fm) {
	    super(fm);
	  }

	  @Override
	  public Fragment getItem(int position) {
	    // Positions are 0 and 1 only, matching getCount. FragmentStatePagerAdapter may destroy
	    // off-screen pages and recreate them through this call.
	    return PageFragment.create(position);
	  }

	  @Override
	  public int getCount() {
	    return 2;
	  }
	}    

}
