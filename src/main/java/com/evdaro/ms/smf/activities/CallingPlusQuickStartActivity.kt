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
        setContentView(2131558430)
        mFragment = QuickStartFragment()
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(2131362374, mFragment)
        transaction.commit()
    }

    override fun onConfirm() {
        setResult(-1)
        finish()
    }

    override fun onDismiss() {
        setResult(-1)
        finish()
    }
}
