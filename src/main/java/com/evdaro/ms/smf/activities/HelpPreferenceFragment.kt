package com.evdaro.ms.smf.activities

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import app.device.DeviceModelChecker
import preference.PreferenceClickListener

class HelpPreferenceFragment: PreferenceFragmentCompat(), PreferenceClickListener {
    /**
     * An unmatched key leaves "display" unset, which HelpWebFragment reads as 0, the enrollment
     * overview.
     */
    override fun onPreferenceClick(pref: Preference) {
        val key = pref.n()

        val helpFragment: Fragment = HelpWebFragment()
        val args = Bundle()
        when (key) {
            KEY_WFC_OVERVIEW -> args.putInt("display", HelpWebFragment.DISPLAY_WFC_OVERVIEW)
            KEY_WFC_FAQ -> args.putInt("display", HelpWebFragment.DISPLAY_WFC_FAQ)
            KEY_ENROLLMENT_OVERVIEW -> args.putInt("display", HelpWebFragment.DISPLAY_ENROLLMENT_OVERVIEW)
            KEY_ENROLLMENT_FAQ -> args.putInt("display", HelpWebFragment.DISPLAY_ENROLLMENT_FAQ)
        }
        helpFragment.n0(args)
        val fg = s()
        if (fg != null) {
            val ft = fg.k()
            ft.g(R.id.settings_frame, helpFragment)
            ft.c()
            ft.d()
        }
    }

    override fun M() {
        super.M()
    }

    override fun v0(rootKey: String?) {
        // CP models get the CP title and enrollment items, other devices the WFC ones. Only the
        // items in the loaded XML get this listener, so the other two keys are never seen.
        if (DeviceModelChecker.matchesCpModel(o())) {
            val cpActivity = o()
            if (cpActivity != null) {
                cpActivity.title = y(R.string.cp_help)
            }

            w0(R.xml.help_preference_cp, rootKey)

            k(KEY_ENROLLMENT_OVERVIEW)?.n0(this)

            k(KEY_ENROLLMENT_FAQ)?.n0(this)
        } else {
            val activity = o()
            if (activity != null) {
                activity.title = y(R.string.telrelor_help)
            }

            w0(R.xml.help_preference, rootKey)

            k(KEY_WFC_OVERVIEW)?.n0(this)

            k(KEY_WFC_FAQ)?.n0(this)
        }
    }

    companion object {
        private const val KEY_WFC_OVERVIEW = "sprint_smf_wfc_overview"
        private const val KEY_WFC_FAQ = "sprint_smf_wfc_faq"
        private const val KEY_ENROLLMENT_OVERVIEW = "sprint_smf_cp_overview"
        private const val KEY_ENROLLMENT_FAQ = "sprint_smf_cp_faq"
    }
}
