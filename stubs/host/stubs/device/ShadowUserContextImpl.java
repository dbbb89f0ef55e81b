// Stand-in for the device's activity manager: a service stopped for a user stops as with stopService.
package stubs.device;

import android.content.Intent;
import android.os.UserHandle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

@Implements(className = ShadowContextImpl.CLASS_NAME)
public class ShadowUserContextImpl extends ShadowContextImpl {
    @Implementation
    protected boolean stopServiceAsUser(Intent service, UserHandle user) {
        return stopService(service);
    }
}
