package com.evdaro.ms.smf.activities

import android.os.Bundle
import android.view.MenuItem
import androidx.fragment.app.FragmentActivity

class VolteHelpActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(2131558430)
        val actionBar = actionBar
        if (actionBar != null) actionBar.setDisplayHomeAsUpEnabled(true)
        setResult(-1)
        title = getString(2131886907)
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(2131362374, VolteHelpPreferenceFragment())
        transaction.commit()
        supportFragmentManager.addOnBackStackChangedListener(VolteBackStackListener(this))
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == 16908332) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}
