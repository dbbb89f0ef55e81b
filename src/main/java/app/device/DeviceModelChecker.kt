package app.device

import android.app.Activity
import android.os.Build
import com.evdaro.ms.smf.R

/**
 * Tells whether this device is one of the calling-plus models listed in R.array.cp_models
 * ("manufacturer|model" entries).
 */
object DeviceModelChecker {
    fun matchesCpModel(activity: Activity?): Boolean {
        val models = activity?.resources?.getStringArray(R.array.cp_models) ?: return false
        return models.any { id ->
            val params = id.split("|")
            Build.MANUFACTURER.equals(params[0], ignoreCase = true) && Build.MODEL.equals(params[1], ignoreCase = true)
        }
    }
}
