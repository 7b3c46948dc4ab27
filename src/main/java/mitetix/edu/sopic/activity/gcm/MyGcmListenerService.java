/*
 * Turns each incoming GCM push into a status-bar notification that opens SplashActivity.
 * onMessageReceived logs the payload and passes five bundle strings to sendNotification.
 * sendNotification packs them into the launch intent, reads the sound and vibration switches from
 * the mitetix_sopic preferences, and builds one of four notification variants. Every notification
 * is posted under the same id, so a new push replaces the one still showing.
 */
package mitetix.edu.sopic.activity.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GcmListenerService;

import mitetix.edu.sopic.R;
import mitetix.edu.sopic.activity.SplashActivity;

public class MyGcmListenerService extends GcmListenerService {

    private static final String TAG = "MyGcmListenerService";


    @Override
    public void onMessageReceived(String from, Bundle data) {
        // This value is only logged; the notification body comes from the msg key instead, and any
        // missing key is passed on as null.
        String message = data.getString("message");
        Log.d(TAG, "From: " + from);
        Log.d(TAG, "Message: " + message);
        Log.d(TAG, "title: " + data.getString("title"));

        sendNotification(data.getString("title"),data.getString("msg"),data.getString("type"),data.getString("fromidx"),data.getString("updateidx"));
    }

    /**
     * Create and show a simple notification containing the received GCM message.
     *
     * @param message GCM message received.
     */
    private void sendNotification(String title, String message,
                                 String type, String fromidx, String updateidx) {

        Intent intent = new Intent(this, SplashActivity.class);
        // CLEAR_TOP finishes activities above an existing SplashActivity in the task; without
        // SINGLE_TOP that instance is recreated too, so it starts with the new extras.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // The order is fixed: index 0 title, 1 msg, 2 type, 3 fromidx, 4 updateidx; the whole
        // array travels as the single "value" extra.
        String[] tmp = new String[] {
                title,
                message,
                type,
                fromidx,
                updateidx
        };
        intent.putExtra("value", tmp);
        // FLAG_ONE_SHOT lets this PendingIntent fire only once; FLAG_UPDATE_CURRENT gives it this
        // push's extras when an earlier one is still pending.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        Uri defaultSoundUri= RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        //소리 및 진동

        NotificationCompat.Builder notificationBuilder;

        SharedPreferences data;
        data = getSharedPreferences("mitetix_sopic", MODE_PRIVATE);

        // Both settings are stored as strings, and Boolean.valueOf returns true only for "true" in
        // any letter case. An absent key therefore means on, while any other text, such as "on",
        // means off.
        boolean flagOnSound=Boolean.valueOf(data.getString("soundAlarm","true"));
        boolean flagOnVibration=Boolean.valueOf(data.getString("vibrationAlarm","true"));

        if (!flagOnSound && !flagOnVibration) { //둘 다 off
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setContentIntent(pendingIntent);
        } else if (flagOnSound && !flagOnVibration) { //진동만 off
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setContentIntent(pendingIntent);
        } else if (!flagOnSound && flagOnVibration) { //소리만 off
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setVibrate(new long[]{1000, 1000, 1000})
                    .setContentIntent(pendingIntent);
        } else { //둘 다 on
            notificationBuilder = new NotificationCompat.Builder(this)
                    .setSmallIcon(R.drawable.ic_push)
                    .setContentTitle(title)
                    .setContentText(message)
                    .setAutoCancel(true)
                    .setSound(defaultSoundUri)
                    .setVibrate(new long[]{1000,1000,1000})
                    .setContentIntent(pendingIntent);
        }


        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The fixed id 0 makes each push replace the previous notification instead of adding
        // another.
        notificationManager.notify(0, notificationBuilder.build());
    }
}
