/*
 * Shows HelpPreferenceFragment in an activity that returns RESULT_OK however it is closed, and
 * treats the action bar up arrow exactly like the back button.
 */
package com.evdaro.ms.smf.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity

class CallingPlusHelpActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_activity)
        val actionBar = actionBar
        // The framework action bar can be null when the theme has none, so the up arrow is only
        // enabled when one exists.
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)
        setResult(RESULT_OK)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.help_frame, HelpPreferenceFragment())
        transaction.commit()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
