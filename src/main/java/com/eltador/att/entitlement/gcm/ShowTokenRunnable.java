package com.eltador.att.entitlement.gcm;

import android.view.View;

/**
 * Shows the registration token on the UI thread in place of the progress bar.
 */
final class ShowTokenRunnable
    implements Runnable
{
    final RegistrationRunnable outer;
    final String token;

    ShowTokenRunnable(RegistrationRunnable registrationrunnable, String token)
    {
        outer = registrationrunnable;
        this.token = token;
    }

    @Override
    public final void run()
    {
        outer.testbed.progressBar.setVisibility(View.GONE);
        outer.testbed.statusText.setText(token);
    }
}
