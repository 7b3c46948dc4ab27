/*
 * Runs once per queued intent on the IntentService worker thread. It fetches the instance-ID
 * token, stores it in GlobalVariable and posts it with the stored email to the member endpoint as
 * mode updateToken. It then records in preferences whether the server's reply contained "success!"
 * and broadcasts REGISTRATION_COMPLETE locally. The flag write and the broadcast come after the
 * try block, so they happen even when a step throws.
 */
package mitetix.edu.sopic.activity.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.iid.InstanceID;

import mitetix.edu.sopic.GlobalVariable;

/**
 * Gets this device's push token, keeps it for the login request, sends it with the stored email to
 * the server, records whether that succeeded and announces that registration is complete.
 */
public class RegistrationIntentService extends IntentService {

    private static final String TAG = "RegIntentService";

    public RegistrationIntentService() {
        super(TAG);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        SharedPreferences prefs = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);
        // Stays false unless the reply contains "success!". An exception anywhere in the try block
        // also leaves it false.
        boolean sent = false;
        try {
            String token = InstanceID.getInstance(this).getToken(getPackageName(), GoogleCloudMessaging.INSTANCE_ID_SCOPE, null);
            ((GlobalVariable) getApplication()).setUserToken(token);

            String[] paramname = {"mode", "email", "token"};
            // The email comes from the same "mitetix_sopic" preferences. If none was saved, it is
            // sent as null.
            String[] paramvalue = {"updateToken", prefs.getString("email", null), token};
            sent = ((GlobalVariable) getApplication()).ConnectionSync("http://203.0.113.18:8111/dateserver/member", paramname, paramvalue).contains("success!");
        } catch (Exception e) {
            Log.d(TAG, "Failed to complete token refresh", e);
        }
        // commit() writes synchronously, so the flag is on disk before listeners receive the
        // broadcast below.
        prefs.edit().putBoolean(QuickstartPreferences.SENT_TOKEN_TO_SERVER, sent).commit();
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(QuickstartPreferences.REGISTRATION_COMPLETE));
    }
}
