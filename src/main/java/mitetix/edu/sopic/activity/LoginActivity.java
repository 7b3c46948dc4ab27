/*
 * Signs the member in. If SplashActivity has already filled the user index, the form is skipped.
 * Otherwise the email is checked, the password is AES-encrypted, and a blocking "login" request
 * goes to the member endpoint. On success it fills GlobalVariable's user fields, and also the
 * teacher fields when the type contains "T". It saves the email and the encrypted password in
 * preferences and opens MainActivity.
 */
package mitetix.edu.sopic.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import mitetix.edu.sopic.GlobalVariable;
import mitetix.edu.sopic.R;

public class LoginActivity extends ActionBarActivity {

    AutoCompleteTextView editLoginEmail = null;
    EditText editLoginPwd = null;
    Button btnLogin = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Already signed in (SplashActivity used the stored login): straight on to the main screen.
        if (((GlobalVariable) getApplication()).getUserIDX() != null) {
            goToMain();
            return;
        }

        setContentView(R.layout.activity_login);
        editLoginEmail = (AutoCompleteTextView) findViewById(R.id.email);
        editLoginPwd = (EditText) findViewById(R.id.password);
        btnLogin = (Button) findViewById(R.id.email_sign_in_button);

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Any old error is cleared first. An empty email gets error_field_required and one
                // with no "@" gets error_invalid_email. The password is not checked and may be
                // empty.
                editLoginEmail.setError(null);
                String email = editLoginEmail.getText().toString();
                if (TextUtils.isEmpty(email)) {
                    editLoginEmail.setError(getString(R.string.error_field_required));
                    editLoginEmail.requestFocus();
                } else if (!email.contains("@")) {
                    editLoginEmail.setError(getString(R.string.error_invalid_email));
                    editLoginEmail.requestFocus();
                } else {
                    login(email, editLoginPwd.getText().toString());
                }
            }
        });
    }

    private void login(String strEmail, String password) {
        GlobalVariable global = (GlobalVariable) getApplication();
        String strPwd;
        try {
            // The cipher's IV comes from the key bytes, so the same password always gives the same
            // text; a failure is logged and the method returns with no message to the user.
            strPwd = AES256Cipher.AES_Encode(password, global.getAESkey());
        } catch (Exception e) {
            Log.e("sopic_crypto", "encrypt fail");
            return;
        }

        String[] paramname = {"mode", "email", "pwd", "token"};
        String[] paramvalue = {"login", strEmail, strPwd, global.getUserToken()};
        String tmpRTN = global.ConnectionSync("http://203.0.113.18:8111/dateserver/member", paramname, paramvalue);
        // Any reply under 5 characters, including "" from a failed call, counts as the server
        // being down; a "fail!" reply or one with no row marker counts as wrong login details.
        if (tmpRTN.length() < 5) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorServerShutdown), Toast.LENGTH_LONG).show();
            return;
        }
        if (tmpRTN.contains("fail!") || tmpRTN.indexOf("/EnoL/") == -1) {
            Toast.makeText(getApplicationContext(), getString(R.string.errorLoginInfoGone), Toast.LENGTH_LONG).show();
            return;
        }
        // Only the first row is used. Its columns in order are user index, type, level and name,
        // so at least 4 columns are needed.
        String[] Cols = tmpRTN.split("/EnoL/")[0].split("/sPaC/");
        global.setUserIDX(Cols[0]);
        global.setUserType(Cols[1]);
        global.setUserLevel(Cols[2]);
        global.setUserName(Cols[3]);

        // Teacher: the teacher record too
        if (global.getUserType().contains("T")) {
            // The teacher fields are set only when this reply has a column marker and no "fail!";
            // its first row needs 7 columns.
            String[] paramname_t = {"mode", "email", "uidx"};
            String[] paramvalue_t = {"status", strEmail, global.getUserIDX()};
            String tmpRTN_t = global.ConnectionSync("http://203.0.113.18:8111/dateserver/teacher", paramname_t, paramvalue_t);
            if (!tmpRTN_t.contains("fail!") && tmpRTN_t.indexOf("/sPaC/") != -1) {
                String[] teacherCols = tmpRTN_t.split("/EnoL/")[0].split("/sPaC/");
                global.setTeacherIDX(teacherCols[0]);
                global.setTeacherName(teacherCols[1]);
                global.setTeacherNick(teacherCols[2]);
                global.setTeacherIntro(teacherCols[3]);
                global.setTeacherScore(teacherCols[4]);
                global.setTeacherImage(teacherCols[5]);
                global.setTeacherStatus(teacherCols[6]);
            }
        }
        // Stored only after the teacher step; the password is kept in its AES-encrypted form.
        global.setUserEmail(strEmail);
        global.setUserPWD(strPwd);

        // The email is saved as plain text. The pwd entry is the AES text encrypted again into hex
        // by SimpleCrypto. If that throws, only pwd is left out, and commit still writes the email
        // at once.
        SharedPreferences.Editor editor = getSharedPreferences("mitetix_sopic", MODE_PRIVATE).edit();
        editor.putString("email", strEmail);
        try {
            editor.putString("pwd", SimpleCrypto.encrypt("CRYPTO_SEED_PLACEHOLDER", strPwd));
        } catch (Exception e) {
            Log.e("sopic_crypto", "encrypt fail");
        }
        editor.commit();

        goToMain();
    }

    /**
     * finish() removes the login screen, so Back from MainActivity does not return to it.
     */
    private void goToMain() {
        startActivity(new Intent(getApplicationContext(), MainActivity.class));
        finish();
    }
}
