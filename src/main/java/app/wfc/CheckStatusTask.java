/*
 * Queries the owner's service status on a background thread, then on the main thread stores the
 * code in the owner, shows a matching toast and asks the listener to finish with that code. Codes
 * -3 to 2 each have their own message, and code 0 also clears a nonzero preferred TTY mode. Any
 * other code only logs. Every path ends in finishWithStatus when a listener is set, casting it to
 * the IMS activity type, so a listener of another type throws ClassCastException.
 */
package app.wfc;

import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import com.eltador.sprint.ms.smf.SprintIMSActivity;
import com.evdaro.ms.smf.R;

final class CheckStatusTask extends AsyncTask<Void, Void, Integer> {
    /**
     * Reads and writes the helper's package-private fields directly, so both classes must stay in
     * this package.
     */
    final WifiCallingHelper owner;

    public CheckStatusTask(WifiCallingHelper owner) {
        this.owner = owner;
    }

    @Override
    protected final Integer doInBackground(Void... params) {
        Log.d("SprintIMSUtil", "CheckStatusTask doInBackground start");
        // Runs off the main thread; the owner's wfcStatus keeps its initial -3 until onPostExecute
        // runs.
        return this.owner.servicesHelper.getStatus();
    }

    @Override
    public final void onPostExecute(Integer status) {
        super.onPostExecute(status);
        // Assigned on the main thread before the switch, so the listener and the log both see the
        // new code.
        owner.wfcStatus = status;
        Log.d("SprintIMSUtil", new StringBuilder("CheckStatusTask onPostExecute start mWfcStatus = ").append(owner.wfcStatus).toString());
        switch(owner.wfcStatus) {
        // Logged as the unknown status, the same value the helper starts with.
        case -3: 
            WifiCallingHelper.showToast(owner, R.string.telrelor_status_unknown);
            Log.d("SprintIMSUtil", "ServicesHelper.STATUS_TELRELOR_UNKNOWN");
            if (owner.listener != null) {
                ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
            }
            return;
        case -2: 
            WifiCallingHelper.showToast(owner, R.string.telrelor_status_client_forbidden);
            Log.d("SprintIMSUtil", "ServicesHelper.STATUS_TELRELOR_CLIENT_FORBIDDEN");
            if (owner.listener != null) {
                ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
            }
            return;
        case -1: 
            WifiCallingHelper.showToast(owner, R.string.telrelor_status_token_invalid);
            Log.d("SprintIMSUtil", "ServicesHelper.STATUS_TELRELOR_TOKEN_INVALID");
            if (owner.listener != null) {
                ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
            }
            return;
        case 0: 
            // With status 0 and a nonzero preferred TTY mode, the mode is reset to 0 and a
            // different toast reports that TTY was turned off.
            if (Settings.Secure.getInt(owner.context.getContentResolver(), "preferred_tty_mode", 0) != 0) {
                Settings.Secure.putInt(owner.context.getContentResolver(), "preferred_tty_mode", 0);
                Toast.makeText(owner.context, R.string.telrelor_status_enabled_tty_off, Toast.LENGTH_SHORT).show();
            } else {
                WifiCallingHelper.showToast(owner, R.string.telrelor_status_enabled);
            }
            Log.d("SprintIMSUtil", "ServicesHelper.STATUS_TELRELOR_ENABLED");
            if (owner.listener != null) {
                ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
            }
            return;
        case 1: 
            WifiCallingHelper.showToast(owner, R.string.telrelor_status_needs_attention);
            Log.d("SprintIMSUtil", "ServicesHelper.STATUS_TELRELOR_NEEDS_ATTENTION");
            if (owner.listener != null) {
                ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
            }
            return;
        case 2: 
            WifiCallingHelper.showToast(owner, R.string.telrelor_status_incompatible);
            Log.d("SprintIMSUtil", "ServicesHelper.STATUS_TELRELOR_INCOMPATIBLE");
            if (owner.listener != null) {
                ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
            }
            return;
        }
        // Unlisted codes reach here without a toast but still finish the listener.
        Log.d("SprintIMSUtil", "default");
        if (owner.listener != null) {
            ((SprintIMSActivity) owner.listener).finishWithStatus(owner.wfcStatus);
        }
    }
}
