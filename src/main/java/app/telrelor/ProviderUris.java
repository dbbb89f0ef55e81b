/*
 * Holds a single content-provider Uri, parsed once in a static initializer and shared through a
 * public constant.
 */
package app.telrelor;

import android.net.Uri;

public final class ProviderUris {
    public static final Uri TELRELOR_DATA_URI;
    
    static {
        TELRELOR_DATA_URI = Uri.parse("content://com.eltador.sprint.telrelor/data");
    }
}
