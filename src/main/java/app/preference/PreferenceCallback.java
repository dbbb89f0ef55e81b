/*
 * Single-method callback that receives the Preference an event concerns.
 */
package app.preference;

import androidx.preference.Preference;

public interface PreferenceCallback {
    void onPreferenceEvent(Preference preference);
}
