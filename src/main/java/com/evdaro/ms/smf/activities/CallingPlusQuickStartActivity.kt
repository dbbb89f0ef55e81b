/*
 * Hosts QuickStartFragment as a step-by-step flow. The back button first steps back inside the
 * fragment. The activity finishes with RESULT_OK once the fragment reports confirm or dismiss
 * through SelectionCallback.
 */
package com.evdaro.ms.smf.activities

import android.os.Bundle
import androidx.fragment.app.FragmentActivity

class CallingPlusQuickStartActivity : FragmentActivity(), SelectionCallback {
    private lateinit var mFragment: QuickStartFragment
    public override fun onBackPressed() {
        if (mFragment.goToPreviousStep()) return
        super.onBackPressed()
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.help_activity)
        mFragment = QuickStartFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.help_frame, mFragment)
        transaction.commit()
    }

    /**
     * Confirm and dismiss end the same way, so the caller cannot tell them apart from the result.
     */
    override fun onConfirm() {
        setResult(RESULT_OK)
        finish()
    }

    override fun onDismiss() {
        setResult(RESULT_OK)
        finish()
    }
}
