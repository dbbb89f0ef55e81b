/*
 * Routes a preference click to one of three screens, chosen by the kind fixed at construction.
 * Kind 0 opens an advanced VoLTE activity in the com.eltador.imsservice package, kind 1 sends a
 * Wi-Fi calling activation request, and any other value opens a Wi-Fi calling screen. Each branch
 * passes the owning settings screen's subId as "current_sub_id" and starts the activity through
 * that screen. Each branch returns true, so the click counts as handled.
 */
package com.eltador.settings;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.preference.Preference;
import android.util.Log;

import com.eltador.settings.wfc.EmptyWFCPreferenceActivity;

final class ImsSettingClickListener implements Preference.OnPreferenceClickListener {
    final ImsServiceCallingSettings settings;
    final int kind;

    public ImsSettingClickListener(ImsServiceCallingSettings callingSettings, int clickKind) {
        this.kind = clickKind;
        this.settings = callingSettings;
    }

    public final boolean onPreferenceClick(Preference preference) {
        Intent localIntent;
        switch (this.kind) {
            case 0:
                localIntent = new Intent("com.eltador.intent.action.VOLTE_SETTING");
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.putExtra("current_sub_id", this.settings.subId);
                // The explicit component ties this screen to the com.eltador.imsservice package. This
                // branch does not catch ActivityNotFoundException.
                localIntent.setComponent(new ComponentName("com.eltador.imsservice", "com.eltador.settings.volte.AdvancedVolteActivity"));
                settings.startActivity(localIntent);
                return true;
            case 1:
            	// A missing handler for the activation action is only logged. The branch still
            	// returns true, so the click is consumed either way.
            	try {
                localIntent = new Intent("com.eltador.intent.action.ACTIVATE_WFC_REQ");
                localIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                localIntent.putExtra("current_sub_id", this.settings.subId);
                Log.d("ImsServiceCallingSettings", "Will Open ECC add menu tree");
                settings.startActivity(localIntent);
            } catch (ActivityNotFoundException e) {
                Log.e("ImsServiceCallingSettings", e.toString());
            }
                return true;
            default:
                // Element 1 of e911AuthOperator holds the operator name here. A null array leaves
                // the name null, and a null name fails the "SPRINT" test, so the click opens
                // EmptyWFCPreferenceActivity.
                String e911operator = null;
                if (this.settings.e911AuthOperator != null) {
                    e911operator = this.settings.e911AuthOperator[1];
                }
                Log.d("ImsServiceCallingSettings", "operator : " + e911operator);
                // The match is exact and case-sensitive, so "Sprint" takes the else branch. This
                // branch has no ActivityNotFoundException catch either.
                if ("SPRINT".equals(e911operator)) {
                	ComponentName component = new ComponentName("com.eltador.imsservice", "com.eltador.sprint.telrelor.WifiCallingActivity");
                	localIntent = new Intent("android.settings.Wifi_Calling");
                	localIntent.setComponent(component);
                } else {
                	localIntent = new Intent(settings, EmptyWFCPreferenceActivity.class);
                }
                localIntent.putExtra("current_sub_id", this.settings.subId);
                settings.startActivity(localIntent);
                return true;
        }
    }
}
