/*
 * Runs a quick-start walkthrough in one layout by swapping the icon, texts, text widths, button
 * label and Skip visibility for each step. `onCreate` chooses one of two step sequences from the
 * device model, and `onCreateView` binds the views and renders step 0. Next advances the stored
 * step, Skip calls `onDismiss` on the host, and `goToPreviousStep` lets the host step back.
 * Reaching the index just past the last screen calls `onConfirm` on the host instead of rendering.
 * The host activity must implement `SelectionCallback`, because both exits cast to it.
 */
package com.evdaro.ms.smf.activities

import android.os.Bundle
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.Fragment
import com.evdaro.ms.smf.R
import app.device.DeviceModelChecker

class QuickStartFragment : Fragment(), View.OnClickListener {
    /**
     * Picks which sequence showStep renders: six indexes (0 to 5) when true, five (0 to 4)
     * otherwise. Set in onCreate from the device model.
     */
    private var isCallingPlusEnabled = false
    /**
     * Current screen index, raised by Next and lowered by `goToPreviousStep`. Indexes past the
     * final one match no branch in `showStep`, so the views stay unchanged.
     */
    private var step = 0
    /**
     * The lateinit views are assigned in `onCreateView`, so `showStep` must not run before that.
     */
    private lateinit var mIcon: ImageView
    private lateinit var mTitle: TextView
    private lateinit var mSummary: TextView
    private lateinit var mNext: Button
    private lateinit var mSkip: Button
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflated with `attachToRoot` false because the framework attaches the returned view
        // itself.
        val view = inflater.inflate(R.layout.quick_start, container, false)
        // The `!!` throws at once if an id is missing from the layout.
        mIcon = view.findViewById(R.id.sprint_smf_qs_content_icon)!!
        mTitle = view.findViewById(R.id.sprint_smf_qs_content_title)!!
        mSummary = view.findViewById(R.id.sprint_smf_qs_content_desc)!!
        mSkip = view.findViewById(R.id.sprint_smf_qs_content_skip)!!
        mSkip.setOnClickListener(this)
        mNext = view.findViewById(R.id.sprint_smf_qs_primary_action)!!
        mNext.setOnClickListener(this)
        // The stored step starts at 0, so both branches of `showStep` agree here.
        showStep(0)
        return view
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Casting the activity to `SelectionCallback` throws if the host does not implement it.
     */
    override fun onClick(v: View) {
        val id = v.id
        if (id == R.id.sprint_smf_qs_content_skip) {
            (activity as SelectionCallback).onDismiss()
        } else if (id == R.id.sprint_smf_qs_primary_action) {
            // Pre-increment updates the field before the call, so the argument and `this.step`
            // hold the same value.
            showStep(++step)
        }
    }

    /**
     * Returns true when it moved back and false at step 0, so a caller can tell whether the step
     * was consumed.
     */
    fun goToPreviousStep(): Boolean {
        if (step > 0) {
            showStep(--step)
            return true
        }
        return false
    }

    /**
     * Scales by display density and truncates, e.g. 252 dp at density 2.0 gives 504 px and at 1.5
     * gives 378 px.
     */
    private fun dpToPx(dp: Int): Int {
        val displayMetrics = resources.displayMetrics
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp.toFloat(), displayMetrics).toInt()
    }

    /**
     * The casts require the title and summary to sit in a `RelativeLayout`. Widths are written
     * back through `setLayoutParams` so the new size is laid out again.
     */
    private fun showStep(step: Int) {
        val lpTitle = mTitle.layoutParams as RelativeLayout.LayoutParams
        val lpSummary = mSummary.layoutParams as RelativeLayout.LayoutParams
        // With the flag set there are five screens (0 to 4) and index 5 confirms; without it there
        // are four screens (0 to 3) and index 4 confirms.
        if (isCallingPlusEnabled) {
            when (step) {
                0 -> {
                    mIcon.setImageResource(R.drawable.ic_call_blocked_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_call_blocked_icon))
                    mTitle.setText(R.string.quick_start_block_calls_top)
                    mSummary.setText(R.string.quick_start_call_blocked_next)
                    lpTitle.width = dpToPx(252)
                    lpSummary.width = dpToPx(215)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                1 -> {
                    mIcon.setImageResource(R.drawable.ic_contacts_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_contacts_icon))
                    mTitle.setText(R.string.quick_start_add_contacts)
                    mSummary.setText(R.string.quick_start_add_contacts_next)
                    lpTitle.width = dpToPx(252)
                    lpSummary.width = dpToPx(215)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                2 -> {
                    mIcon.setImageResource(R.drawable.ic_import_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_import_icon))
                    mTitle.setText(R.string.quick_start_import)
                    mSummary.setText(R.string.quick_start_import_summary)
                    lpTitle.width = dpToPx(210)
                    lpSummary.width = dpToPx(221)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                3 -> {
                    mIcon.setImageResource(R.drawable.ic_done_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_done_icon))
                    mTitle.setText(R.string.quick_start_done_top)
                    mSummary.setText(R.string.quick_start_done_next)
                    lpTitle.width = dpToPx(270)
                    lpSummary.width = dpToPx(222)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                // The last screen swaps the button label to `quick_start_button` and hides Skip
                // with `INVISIBLE`, which keeps its space in the layout.
                4 -> {
                    mIcon.setImageResource(R.drawable.ic_add_contacts_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_add_contacts_icon))
                    mTitle.setText(R.string.quick_start_cp_blocking)
                    mSummary.setText(R.string.quick_start_cp_blocking_next)
                    lpTitle.width = dpToPx(252)
                    lpSummary.width = dpToPx(225)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_button)
                    mSkip.setVisibility(View.INVISIBLE)
                }
                // Ends the walkthrough through the host and leaves the views as they were on
                // screen 4.
                5 -> (activity as SelectionCallback).onConfirm()
            }
        } else {
            // This branch follows the stored step, not the argument
            when (this.step) {
                0 -> {
                    mIcon.setImageResource(R.drawable.ic_block_calls_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_block_calls_icon))
                    mTitle.setText(R.string.quick_start_block_calls_top)
                    mSummary.setText(R.string.quick_start_block_calls_next)
                    lpTitle.width = dpToPx(252)
                    lpSummary.width = dpToPx(237)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                1 -> {
                    mIcon.setImageResource(R.drawable.ic_blocked_numbers_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_blocked_numbers_icon))
                    mTitle.setText(R.string.quick_start_block_from_history)
                    mSummary.setText(R.string.quick_start_block_from_history_next)
                    lpTitle.width = dpToPx(252)
                    lpSummary.width = dpToPx(227)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                // The done screen here uses widths 273/220 dp, while the six-index sequence uses
                // 270/222 dp.
                2 -> {
                    mIcon.setImageResource(R.drawable.ic_done_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_done_icon))
                    mTitle.setText(R.string.quick_start_done_top)
                    mSummary.setText(R.string.quick_start_done_next)
                    lpTitle.width = dpToPx(273)
                    lpSummary.width = dpToPx(220)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_next)
                    mSkip.setVisibility(View.VISIBLE)
                }
                // Final screen of this sequence. Like screen 4 of the other sequence, it changes
                // the button label and hides Skip.
                3 -> {
                    mIcon.setImageResource(R.drawable.ic_add_contacts_v2)
                    mIcon.setContentDescription(getString(R.string.content_desc_add_contacts_icon))
                    mTitle.setText(R.string.quick_start_cp_blocking)
                    mSummary.setText(R.string.quick_start_tap_add_contact_button)
                    lpTitle.width = dpToPx(180)
                    lpSummary.width = dpToPx(215)
                    mTitle.setLayoutParams(lpTitle)
                    mSummary.setLayoutParams(lpSummary)
                    mNext.setText(R.string.quick_start_button)
                    mSkip.setVisibility(View.INVISIBLE)
                }
                // Index 4 confirms here, one step earlier than in the six-index sequence.
                4 -> (activity as SelectionCallback).onConfirm()
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // `onCreate` runs before `onCreateView`, so the flag is set before the first
        // `showStep(0)`, and the opening screen comes from the right sequence.
        isCallingPlusEnabled = DeviceModelChecker.matchesCpModel(activity)
    }
}
