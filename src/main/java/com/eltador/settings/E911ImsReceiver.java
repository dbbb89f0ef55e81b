/*
 * Reacts to SIM state changes by deciding whether the SIM's operator needs emergency-address
 * authorization and, if so, starting or stopping the matching service. onReceive validates the
 * slot, records the subscription and caches the module/operator pair when the SIM is loaded. It
 * then sends a Handler message with what 0, the subscription id and a loaded flag.
 * processSpecificService reads such a message, maps the cached module name to a service, and
 * starts it when loaded or stops it when unloaded and running. The receiver's fields carry state
 * from onReceive into that later step.
 */
package com.eltador.settings;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.os.UserHandle;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import callback.E911MessageCallback;
import com.eltador.ts43.entitlement.EntitlementService;
import com.eltador.vzw.settings.wfc.VzwOptInService;
import com.up.common.operator.CarrierSimInfoQuery;

import java.util.Iterator;

public class E911ImsReceiver extends BroadcastReceiver
{
    /**
     * Set on every onReceive. processSpecificService and isServiceRunning read it, so they need a
     * prior onReceive on this instance.
     */
    private Context appContext;
    private CarrierSimInfoQuery simInfoQuery;
    /**
     * Index 0 is read as the module name and index 1 as the operator. The pair is only replaced
     * when a SIM reports LOADED, so later unload events reuse the last pair.
     */
    private String[] e911AuthOperator;

    /**
     * Created at construction, so it posts to the looper of the thread that constructs the
     * receiver.
     */
    private final Handler messageHandler = new Handler(
            new E911MessageCallback(this));

   @Override
public final void onReceive(Context context, Intent intent)
   {
       String action = intent.getAction();
       Log.d("E911ImsReceiver","onReceive(), action:"+action);
       appContext = context.getApplicationContext();
       if (this.simInfoQuery == null) {
           this.simInfoQuery = CarrierSimInfoQuery.getInstance();
       }
       CarrierSimInfoQuery carrierSimInfoQuery = this.simInfoQuery;
       // Defaults to -1 when the extra is absent; a TelephonyManager is still requested for that
       // id.
       int subId = intent.getIntExtra("subscription", -1);
       TelephonyManager telephonyManager = CarrierSimInfoQuery.getTelephonyManager(context, subId);
       int nSimCount = telephonyManager.getSimCount();
       if ("android.intent.action.SIM_STATE_CHANGED".equals(action))
       {
           int phoneId = intent.getIntExtra("phone", -1);
           // Only slots inside the device's SIM count are handled. For example, with 2 SIMs, phone
           // ids 0 and 1 pass, while 2 or -1 are logged as errors.
           if ((phoneId >= 0) && (phoneId < nSimCount))
           {
               carrierSimInfoQuery.initSimParameters(context, nSimCount);
               Log.d("E911ImsReceiver", "onReceive() ,CarrierSimInfoQuery.getInstance() : " + this.simInfoQuery + " mSimloaded[]" + this.simInfoQuery.getSimLoadedArray());
               String simState = intent.getStringExtra("ss");
               boolean loaded = "LOADED".equals(simState);
               Log.d("E911ImsReceiver", "slotId : " + phoneId + ", SIM state : " + simState + ", loaded : " + loaded);
               // The slot-to-subscription mapping is only updated for a valid id, so an absent
               // extra leaves it unchanged.
               if (SubscriptionManager.isValidSubscriptionId(subId)) {
                   carrierSimInfoQuery.setSubId(phoneId, subId);
               }
               if (loaded) {
                   String[] e911AuthOperators = carrierSimInfoQuery.getE911AuthOperator(context, subId);
                   this.e911AuthOperator = e911AuthOperators;
                   // Index 1 is read here and later, so the returned array must have at least two
                   // entries.
                   carrierSimInfoQuery.setLastLoadedOperator(e911AuthOperators[1], context);
               }
               // When loaded, the fresh operator is used and the stored one is ignored. When not
               // loaded, the pair cached from an earlier load wins, and the operator persisted by
               // setLastLoadedOperator is the fallback if nothing was cached.
               String currentOperator = (this.e911AuthOperator != null) ? this.e911AuthOperator[1] : null;
               String lastOperator = loaded ? null : carrierSimInfoQuery.getLastLoadedOperator(context);
               Log.d("E911ImsReceiver", "currentOperator : " + currentOperator + ", lastLoadedOperator : " + lastOperator);

               boolean performE911AddressAuth = carrierSimInfoQuery.isPerformE911AddressAuth((currentOperator != null) ? currentOperator : lastOperator);
               if (performE911AddressAuth) {
                   Message m = Message.obtain();
                   m.what = 0;
                   m.arg1 = subId;
                   // arg2 carries the loaded flag as 1 or 0 because Message has no boolean field.
                   m.arg2 = loaded ? 1 : 0;
                   messageHandler.sendMessage(m);
               } else {
                   Log.d("E911ImsReceiver", "current operator does not perform e911 address auth");

               }
           }
           else
           {
               Log.e("E911ImsReceiver", "" + "CARRIER_CONFIG_CHANGED, invalid slotId:" + phoneId);
           }
       }
   }

    

    /**
     * Acts only on what-0 messages as built in onReceive, where arg1 is the subscription id and
     * arg2 is 1 when loaded.
     */
    public static void processSpecificService(E911ImsReceiver receiver, Message msg) {
        String module;
        String operator;
        boolean notifySimChanged;
        if (msg.what != 0)
            return;
        Context ctx = receiver.appContext;
        int subId = msg.arg1;
        boolean loaded = msg.arg2 == 1;
        SubscriptionManager sm = (SubscriptionManager) ctx.getSystemService("telephony_subscription_service");
        SubscriptionInfo subInfo = sm.getActiveSubscriptionInfo(subId);
        // Slot 0 is the fallback when the subscription has no active info.
        int phoneId = 0;
        if (subInfo != null) {
            phoneId = subInfo.getSimSlotIndex();
            Log.d("E911ImsReceiver", "phoneId : " + phoneId);
        }
        if (receiver.e911AuthOperator != null) {
            module = receiver.e911AuthOperator[0];
        } else {
            module = null;
        }
        if (receiver.e911AuthOperator != null) {
            operator = receiver.e911AuthOperator[1];
        } else {
            operator = null;
        }
        // Without a cached module and operator, nothing is started or stopped.
        if (module == null) return;
        if (operator == null) return;
        int oid = -1;
        // Only oid 1 and 2 lead to a service below. The other labels and unknown names leave
        // authIntent null, so the method returns after logging.
        switch (module) {
            case "Canada":
                oid = 0;
                break;
            case "TS43":
                oid = 1;
                break;
            case "VZW":
                oid = 2;
                break;
            case "ATT":
                oid = 3;
                break;
            case "TMO":
                oid = 4;
                break;
            default:
                oid = -1;
                break;
        }
        String className = null;
        Intent authIntent = null;
        boolean serviceRunning = false;
        if (oid != 1) {
            if (oid == 2) {
                className = "com.eltador.vzw.settings.wfc.VzwOptInService";
                serviceRunning = receiver.isServiceRunning(className);
                authIntent = new Intent(ctx, VzwOptInService.class);
                authIntent.putExtra("slot_id", phoneId);
            }
        } else {
            className = "com.eltador.ts43.entitlement.EntitlementService";
            serviceRunning = receiver.isServiceRunning(className);
            boolean provision = receiver.simInfoQuery.isPerformTs43Entitlement(ctx, subId);
            // True only when the loaded state differs from the one stored for the slot and the
            // subscription needs entitlement. For example, stored false, loaded true and provision
            // true gives true. It must be computed before setSimLoaded overwrites the stored
            // state.
            notifySimChanged = !((receiver.simInfoQuery.getSimLoaded(phoneId) == loaded) || !provision);
            receiver.simInfoQuery.setSimLoaded(phoneId, loaded);
            authIntent = new Intent(ctx, EntitlementService.class);
            authIntent.putExtra("slot_id", phoneId);
            authIntent.putExtra("notify_sim_changed", notifySimChanged);
        }
        Log.d("E911ImsReceiver", "processSpecificService(), loaded : " + loaded
                + ", module : " + module
                + ", isServiceRunning :" + serviceRunning);

        if (authIntent == null) return;
        // When authIntent is set, a load always starts the service for the current user; an unload
        // stops it only if it is listed as running.
        if (loaded) {
            ctx.startServiceAsUser(authIntent, UserHandle.CURRENT);
        } else {
            if (serviceRunning) {
                receiver.appContext.stopServiceAsUser(authIntent, UserHandle.CURRENT);
            }
        }
    }

    /**
     * Scans every running service that ActivityManager reports and matches on the exact class
     * name; returns false when none match.
     */
    private boolean isServiceRunning(String targetServiceName) {
        ActivityManager activityManager = (ActivityManager) this.appContext.getSystemService("activity");
        Iterator<ActivityManager.RunningServiceInfo> j = activityManager.getRunningServices(Integer.MAX_VALUE).iterator();
        while (j.hasNext()) {
            if (j.next().service.getClassName().equals(targetServiceName)) {
                return true;
            }
        }
        return false;
    }
}
