/*
 * Runs on the thread that GcmTestbed starts and fetches the registration token with the activity
 * as context. It then posts the token to the activity's UI thread wrapped in ShowTokenRunnable.
 */
package com.eltador.att.entitlement.gcm;

import registration.RegistrationManager;

final class RegistrationRunnable
    implements Runnable
{
    final GcmTestbed testbed;

    RegistrationRunnable(GcmTestbed gcmtestbed)
    {
        testbed = gcmtestbed;
    }

    @Override
    public final void run()
    {
        RegistrationManager.getInstance();
        String token = RegistrationManager.getToken(testbed);

        testbed.runOnUiThread(new ShowTokenRunnable(this, token));
    }

}
