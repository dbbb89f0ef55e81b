package com.eltador.att.entitlement.gcm;

/**
 * Shows the registration token on the UI thread in place of the progress bar.
 */
final class ShowTokenRunnable
    implements Runnable
{
    final RegistrationRunnable outer;
    final String token;

    ShowTokenRunnable(RegistrationRunnable registrationrunnable, String s)
    {
        outer = registrationrunnable;
        token = s;
    }

    @Override
    public final void run()
    {
        // 8 is View.GONE.
        outer.testbed.progressBar.setVisibility(8);
        outer.testbed.statusText.setText(token);
    }
}
