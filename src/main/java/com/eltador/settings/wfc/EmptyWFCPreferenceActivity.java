/*
 * Chooses and hosts the Wi-Fi calling settings fragment for one subscription. onCreate reads
 * "current_sub_id", defaulting to -1. It asks CarrierSimInfoQuery for the E911 auth operator array
 * and for whether TS43 entitlement applies, then picks a fragment class from element 0 of that
 * array. The fragment goes into R.id.main_content with the sub id as its argument. The action
 * bar's up arrow simply finishes the activity.
 */
package com.eltador.settings.wfc;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemProperties;
import android.util.Log;
import android.view.MenuItem;

import com.eltador.settings.widget.SwitchBar;
import com.evdaro.ms.smf.R;
import com.up.common.operator.CarrierSimInfoQuery;

import wfcfragment.AttWfcFragment;
import wfcfragment.CanadaWfcFragment;
import wfcfragment.TmoWfcFragment;
import wfcfragment.Ts43WfcFragment;
import wfcfragment.VzwWfcFragment;
import wfcfragment.WfcFragment;

public class EmptyWFCPreferenceActivity extends Activity {

    /**
     * Set from R.id.switch_bar in onCreate. getSwitchBar returns null if a fragment asks for it
     * earlier.
     */
    private SwitchBar switchBar;

    public final SwitchBar getSwitchBar() {
        return switchBar;
    }

    protected final void onCreate(final Bundle savedInstance) {
        super.onCreate(savedInstance);
        setContentView(R.layout.wfc_settings_activity);
        final ActionBar bar = getActionBar();
        if (bar != null) {
            bar.setDisplayHomeAsUpEnabled(true);
        }
        switchBar = (SwitchBar) findViewById(R.id.switch_bar);
        final boolean isGeneralView =  SystemProperties.getBoolean("persist.sys.general.wfc.view", false);
        Intent intent = getIntent();

        int subId = -1;
        if (intent != null) {
            subId = getIntent().getIntExtra("current_sub_id", -1);
        }
        final String[] e911AuthOperator = CarrierSimInfoQuery.getInstance().getE911AuthOperator(this, subId);

        // A null array leaves module null, which matches no named case and so selects WfcFragment.
        String module = null;
        if (null != e911AuthOperator) {
            module = e911AuthOperator[0];
        }
        boolean isPerformTs43Entitlement = CarrierSimInfoQuery.getInstance().isPerformTs43Entitlement(this, subId);

        Log.d("EmptyWFCPreferenceActivity","onCreate(), module = " + module + ", isGeneralWfcView = " + isGeneralView +
                ", isPerformTs43Entitlement : " + isPerformTs43Entitlement + ", subId : " + subId);

        Fragment fragment;
        // Order matters here. "TS43" only wins when entitlement is also required. Otherwise it, a
        // null module and any unknown name all fall through to WfcFragment.
        if ("TS43".equals(module) && isPerformTs43Entitlement) {
            fragment = new Ts43WfcFragment();
        } else if ("VZW".equals(module)) {
        	fragment = new VzwWfcFragment();
        } else if ("Canada".equals(module)) {
            fragment = new CanadaWfcFragment();
        } else if ("TMO".equals(module)) {
            fragment = new TmoWfcFragment();
        } else if ("ATT".equals(module)) {
            fragment = new AttWfcFragment();
        } else {
            fragment = new WfcFragment();
        }
        Bundle bundle = new Bundle();
        bundle.putInt("current_sub_id", subId);
        fragment.setArguments(bundle);
        // replace removes any fragment already in main_content, so only the freshly chosen one is
        // shown.
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }

    public final boolean onOptionsItemSelected(final MenuItem item) {
        // android.R.id.home is the action bar's up arrow, enabled above when an action bar exists.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
