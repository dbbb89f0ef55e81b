/*
 * Sends each message of the handler it is installed on, along with the receiver, to the static
 * E911ImsReceiver.processSpecificService.
 */
package callback;

import android.os.Handler;
import android.os.Message;

import com.eltador.settings.E911ImsReceiver;

/**
 * Hands the receiver's handler messages to E911ImsReceiver.processSpecificService.
 */
public final class E911MessageCallback implements Handler.Callback {
    private final E911ImsReceiver receiver;

    public E911MessageCallback(E911ImsReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public boolean handleMessage(Message msg) {
        E911ImsReceiver.processSpecificService(receiver, msg);
        // Returning true keeps the Handler from also calling its own handleMessage.
        return true;
    }
}
