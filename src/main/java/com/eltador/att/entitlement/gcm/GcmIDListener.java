/*
 * On a token refresh, requests the registration token again through RegistrationManager, passing
 * the application context.
 */
package com.eltador.att.entitlement.gcm;

import instanceid.TokenRefreshListener;
import registration.RegistrationManager;

public class GcmIDListener extends TokenRefreshListener
{

    @Override
    public final void onTokenRefresh()
    {
        RegistrationManager.getInstance();
        RegistrationManager.getToken(getApplicationContext());
    }
}
