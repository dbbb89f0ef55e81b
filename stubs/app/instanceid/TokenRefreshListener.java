// Stand-in for the Google Play services token refresh listener service (not served).
package instanceid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Each start of the service means the registration token was refreshed.
 */
public class TokenRefreshListener extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
