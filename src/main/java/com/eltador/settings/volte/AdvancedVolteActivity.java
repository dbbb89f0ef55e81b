/*
 * Reads the subscription id from the launching intent and hands it to AdvancedVolteFragment as an
 * argument under the same "current_sub_id" key. It then puts the fragment into R.id.main_content.
 */
package com.eltador.settings.volte;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.evdaro.ms.smf.R;

import voltefragment.AdvancedVolteFragment;

public class AdvancedVolteActivity extends Activity {

    /**
     * Shows the advanced VoLTE fragment for the subscription passed in the intent.
     */
    @Override
    protected final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.advanced_volte_activity);
        Intent intent = getIntent();
        // When the extra is absent, -1 is passed on unchanged, and the fragment must handle it.
        int subId  = intent.getIntExtra("current_sub_id", -1);
        Bundle targetBundle = new Bundle();
        targetBundle.putInt("current_sub_id", subId);
        PreferenceFragment fragment = new AdvancedVolteFragment();
        fragment.setArguments(targetBundle);
        // replace removes whatever fragment already sits in main_content, so only one copy is
        // shown.
        getFragmentManager().beginTransaction().replace(R.id.main_content, fragment).commit();
    }
}
