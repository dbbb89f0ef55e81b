/*
 * Turns each push broadcast relayed inside the app into a status-bar notification whose tap
 * reopens GcmTestbed. The activity passed in serves as the context for the intent, the builder and
 * the notification service.
 */
package com.eltador.att.entitlement.gcm;

import android.app.Activity;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;

final class PushNotificationReceiver extends BroadcastReceiver
{
    final GcmTestbed testbed;

    PushNotificationReceiver(GcmTestbed gcmtestbed)
    {
        testbed = gcmtestbed;
    }

    @Override
    public final void onReceive(Context context, Intent intent)
    {
        String intentAction = intent.getAction();
        // Other actions are ignored.
        if("com.eltador.att.entitlement.gcm.PushNotification".equals(intentAction))
        {
            Activity gcmActivity = testbed;
            Bundle data = intent.getExtras();
           // A broadcast without extras only logs; no notification is posted.
           if(data == null)
            {
                Log.d("entitlement-GcmTestbed", "sendNotification: null data");
            } else
            {
                // A missing message key yields empty content text rather than null.
                String message = data.getString("message", "");
                Log.d("entitlement-GcmTestbed", (new StringBuilder("sendNotification: message=")).append(message).toString());
                Intent intent1 = new Intent(gcmActivity, GcmTestbed.class);
                // With CLEAR_TOP, a tap brings an existing GcmTestbed to the top and closes the
                // activities above it, instead of stacking another copy.
                intent1.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                // ONE_SHOT lets the pending intent fire once; IMMUTABLE keeps whoever fires it
                // from altering the wrapped intent.
                PendingIntent pIntent = PendingIntent.getActivity(gcmActivity, GcmTestbed.DEFAULT_ID, intent1, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
                NotificationCompat.Builder gcmBuilder = new NotificationCompat.Builder(gcmActivity);
                gcmBuilder.setContentTitle("GCM Message");
                gcmBuilder.setContentText(message);
                gcmBuilder.setAutoCancel(true);
                gcmBuilder.setSound(notificationSound);
                gcmBuilder.setContentIntent(pIntent);
                gcmBuilder.setSmallIcon(android.R.drawable.stat_sys_warning);
                NotificationManager notifManager = (NotificationManager)gcmActivity.getSystemService("notification");
                // With the fixed id 0, each message replaces the previous notification rather than
                // adding one; auto-cancel removes it on tap.
                notifManager.notify(GcmTestbed.DEFAULT_ID, gcmBuilder.build());
            }
        }
    }
}
