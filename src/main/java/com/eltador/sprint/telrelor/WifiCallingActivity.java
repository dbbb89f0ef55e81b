/*
 * Hosts the wifi calling settings screen. onCreate reads the subscription id from the launch
 * intent and finds the switch bar in its layout, and the fragment later reads both through the
 * getters during onActivityCreated. The options menu adds a single help entry that launches a help
 * action, and the home button closes the activity.
 */
package com.eltador.sprint.telrelor;

import android.app.ActionBar;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import androidx.fragment.app.FragmentActivity;

import com.eltador.sprint.telrelor.widget.SwitchBar;

public class WifiCallingActivity extends FragmentActivity {
    private static final String TAG = "WifiCallingActivity";
    private SwitchBar mSwitchBar;
    private int mSubId;

    public final int getSubId() {
        return this.mSubId;
    }

    public final SwitchBar getSwitchBar() {
        return this.mSwitchBar;
    }

    @Override // android.app.Activity
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.wifi_calling_activity);
        // -1 when the launch intent has no subscription extra.
        this.mSubId = getIntent().getIntExtra("current_sub_id", -1);
        this.mSwitchBar = (SwitchBar) findViewById(R.id.switch_bar);
        ActionBar actionbar = getActionBar();
        if (actionbar != null) {
            actionbar.setHomeButtonEnabled(true);
            actionbar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override // android.app.Activity
    public final boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // Item id 1 is the one matched in onOptionsItemSelected.
        menu.add(0, 1, 0, getResources().getString(R.string.wifi_calling_help));
        return true;
    }

    @Override // android.app.Activity
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case 1:
                Intent intent = new Intent();
                intent.setAction("com.evdaro.ms.smf.action.LAUNCH_CALLING_PLUS_HELP");
                // A missing help activity is only logged, and the item still counts as handled.
                try {
                    Log.d(TAG, " startActivity = getSMFHelpInfo");
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Log.d(TAG, "getSMFHelpInfo() e = " + e.getMessage().toString());
                }
                return true;
            // Up navigation simply finishes this activity rather than starting a parent.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
