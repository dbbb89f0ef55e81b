// Stand-in for the device's IMS service: Robolectric shadow of com.android.ims.ImsConfig's provisioning values.
package ims;

import com.android.ims.ImsConfig;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Provisioning items live in ShadowImsManager's state; an item never set reads 0. */
@Implements(value = ImsConfig.class, isInAndroidSdk = false)
public class ShadowImsConfig {
    @Implementation
    protected int getProvisionedValue(int item) {
        ShadowImsManager.checkState();
        return ShadowImsManager.provisionedValues.getOrDefault(item, 0);
    }

    @Implementation
    protected int setProvisionedValue(int item, int value) {
        ShadowImsManager.checkState();
        ShadowImsManager.provisionedValues.put(item, value);
        return ImsConfig.OperationStatusConstants.SUCCESS;
    }
}
