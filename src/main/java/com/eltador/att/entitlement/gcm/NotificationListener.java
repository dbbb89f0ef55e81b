package com.eltador.att.entitlement.gcm;

import messaging.MessageListenerService;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class NotificationListener extends MessageListenerService
{

    /**
     * Relays every incoming message, topic or not, as a broadcast to this app alone that carries
     * the whole data bundle. GcmTestbed's receiver listens for it.
     */
    @Override
    public final void onMessageReceived(String from, Bundle bundle)
    {
        Log.d("entitlement-gcm", (new StringBuilder("From: ")).append(from).toString());
        Log.d("entitlement-gcm", (new StringBuilder("Data: ")).append(bundle).toString());
        if(from.startsWith("/topics/"))
            ;
        Log.d("entitlement-gcm", "notify entitlement service for the received notification!!");
        Intent intent = new Intent("com.eltador.att.entitlement.gcm.PushNotification");
        intent.putExtras(bundle);
        intent.setPackage(getPackageName());
        getApplicationContext().sendBroadcast(intent);
    }  
}
