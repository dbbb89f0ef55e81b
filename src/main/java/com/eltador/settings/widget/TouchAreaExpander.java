/*
 * Sets a TouchDelegate so touches anywhere within the SwitchBar's bounds reach its switchView.
 */
package com.eltador.settings.widget;

import android.graphics.Rect;
import android.view.TouchDelegate;

final class TouchAreaExpander implements Runnable {
    final SwitchBar switchBar;

    TouchAreaExpander(SwitchBar bar) {
        switchBar = bar;
    }

    public final void run() {
        // The width and height are 0 before layout, so this must run after the bar is laid out.
        switchBar.setTouchDelegate(new TouchDelegate(new Rect(0, 0, switchBar.getWidth(),
                switchBar.getHeight()), switchBar.switchView));
    }
}
