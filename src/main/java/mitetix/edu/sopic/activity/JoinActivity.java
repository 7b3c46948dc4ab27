/*
 * Handles sign-up. The button first validates the email, then the password and its repeat, marking
 * the first failing field. A valid form has its password AES-encrypted with the application's key
 * and sent to the member endpoint with the user type held in GlobalVariable, which
 * JoinTeacherActivity sets to "T". On success the user type is cleared and the email and a
 * re-encrypted password are saved to the "mitetix_sopic" preferences. GCM registration starts if
 * Play services are available, and the activity finishes. A duplicate email or any other response
 * only shows a toast.
 */
package mitetix.edu.sopic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.gcm.RegistrationIntentService;

public class JoinActivity extends ActionBarActivity {

    /**
     * GCM
     **/
    private static final String TAG = "sopic_MainActivity";
    /**
     * Request code given to the Play services error dialog, so any resolution result comes back
     * tagged with it.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

    String thread_return = "";
    //--화면 관련 변수------------------------------------------------------------------------------------------------//
    AutoCompleteTextView editJoinEmail = null;
    EditText editJoinPwd = null;
    EditText editJoinPwdRepeat = null;
    TextView txtSeetheContract = null;
    Button btnJoin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_join);

        //--설정------------------------------------------------------------------------------------//
        editJoinEmail = (AutoCompleteTextView)findViewById(R.id.email);
        editJoinPwd = (EditText)findViewById(R.id.password);
        editJoinPwdRepeat = (EditText)findViewById(R.id.passwordRepeat);
        btnJoin = (Button)findViewById(R.id.email_join_in_button);
        txtSeetheContract = (TextView)findViewById(R.id.txtSeetheContract);
        String strContract = getBaseContext().getString(R.string.contract);
        // fromHtml parses the contract markup, Linkify adds links to any recognised patterns, and
        // LinkMovementMethod makes the links respond to taps.
        txtSeetheContract.setText(Html.fromHtml(strContract));
        Linkify.addLinks(txtSeetheContract, Linkify.ALL);
        txtSeetheContract.setMovementMethod(LinkMovementMethod.getInstance());

        //--params-----------------------------------------------------------------------//
        Intent intent = getIntent();
        // Callers may pass a "value" string array, and only index 0 is used, as a prefilled email.
        // JoinTeacherActivity passes the stored email and an empty string.
        if(intent.getStringArrayExtra("value") != null){
            String[] tmp = intent.getStringArrayExtra("value");
            editJoinEmail.setText(tmp[0]);
        }

        btnJoin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Reset errors.
                editJoinEmail.setError(null);
                editJoinPwd.setError(null);
                editJoinPwdRepeat.setError(null);

                // Store values at the time of the login attempt.
                String email = editJoinEmail.getText().toString();
                String password = editJoinPwd.getText().toString();

                // cancel and focusView record the first failing field, which gets focus instead of
                // a server call.
                boolean cancel = false;
                View focusView = null;

                // Check for a valid email address.
                if (TextUtils.isEmpty(email)) {
                    editJoinEmail.setError(getString(R.string.error_field_required));
                    focusView = editJoinEmail;
                    cancel = true;
                } else if (!isEmailValid(email)) {
                    editJoinEmail.setError(getString(R.string.error_invalid_email));
                    focusView = editJoinEmail;
                    cancel = true;
                }
                if (cancel) {
                    // There was an error; don't attempt login and focus the first
                    // form field with an error.
                    focusView.requestFocus();
                } else {
                    // Check for a valid password
                    if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
                        editJoinPwd.setError(getString(R.string.error_invalid_password));
                        focusView = editJoinPwd;
                        cancel = true;
                    } else if (!password.equals(editJoinPwdRepeat.getText().toString())) {
                        editJoinPwdRepeat.setError(getString(R.string.ErrorBothPWDAreDifferent));
                        focusView = editJoinPwdRepeat;
                        cancel = true;
                    }
                    if (cancel) {
                        // There was an error; don't attempt login and focus the first
                        // form field with an error.
                        focusView.requestFocus();
                    } else {
                        String encodingPWD;
                        try{
                            // If encryption throws, the failure is logged and the click returns
                            // before any server call, leaving the form as it is.
                            encodingPWD = AES256Cipher.AES_Encode(editJoinPwd.getText().toString(), ((GlobalVariable)JoinActivity.this.getApplication()).getAESkey());
                        }catch (Exception e){
                            Log.e("sopic_crypto","encrypt fail");
                            e.printStackTrace();
                            return;
                        }

                        String[] paramname = {"mode","email","pwd","type"};
                        // Sends mode "add", the email, the encrypted password and the current user
                        // type, which is "T" when the user arrives from the teacher terms screen.
                        String[] paramvalue = {"add",editJoinEmail.getText().toString(),encodingPWD,((GlobalVariable)getApplication()).getUserType()};
                        String tmpRTN = ((GlobalVariable)getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/member",paramname,paramvalue);

                        // The response is matched by substring: "success!" first, then "exist!",
                        // and anything else is treated as a registration error.
                        if(tmpRTN.contains("success!")){
                            ((GlobalVariable)getApplication()).setUserType("");

                            //Login Proc.
                            SharedPreferences prefs = getSharedPreferences("mitetix_sopic",MODE_PRIVATE);
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putString("email", editJoinEmail.getText().toString());
                            try {
                                // The stored value is the AES result encrypted again with
                                // SimpleCrypto. If this step throws, the email is still saved but
                                // no "pwd" entry is written.
                                editor.putString("pwd", SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", encodingPWD));
                            }catch (Exception e){
                                Log.e("sopic_crypto","encrypt fail");
                                e.printStackTrace();
                            }
                            // commit writes synchronously, so the saved email and password are on
                            // disk before registration starts and the activity closes.
                            editor.commit();

                            // GCM registration is started only when checkPlayServices reports
                            // success. Otherwise sign-up still completes with its toast and
                            // finish.
                            if (checkPlayServices()) {
                                Intent intent = new Intent(getApplicationContext(), RegistrationIntentService.class);
                                startService(intent);
                            }

                            Toast.makeText(getApplicationContext(), R.string.JoinIsDone,Toast.LENGTH_LONG).show();
                            JoinActivity.this.finish();
                        }else if(tmpRTN.contains("exist!")){
                            // A duplicate email returns focus to the email field so the user can
                            // change it.
                            editJoinEmail.requestFocus();
                            Toast.makeText(getApplicationContext(),R.string.AlreadyExistEmail,Toast.LENGTH_LONG).show();
                        }else{
                            Toast.makeText(getApplicationContext(),R.string.ErrorRegistration,Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
        });
    }

    /**
     * --Check GCM SERVICE--
     **/
    private boolean checkPlayServices() {
        // Any result other than SUCCESS returns false. A recoverable error shows the Play services
        // dialog, while an unrecoverable one logs and finishes this activity.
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
     * Accepts any text containing '@', so "a@" passes.
     */
    private boolean isEmailValid(String email) {
        //TODO: Replace this with your own logic
        return email.contains("@");
    }

    private boolean isPasswordValid(String password) {
        //TODO: Replace this with your own logic
        return password.length() > 4;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_join, menu);
        // Returning true shows the inflated menu.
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
}
