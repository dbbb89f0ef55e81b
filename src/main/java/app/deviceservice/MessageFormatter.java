package app.deviceservice;

import android.os.Messenger;

import util.Checks;

public final class MessageFormatter {

   public static String formatMessage(int code, String message) {
      ErrorList errors = new ErrorList();
      errors.addError(code, message);
      return errors.toString();
   }

   /**
    * Gives the same output as formatMessage, but first passes messenger and messengerName to
    * Checks.checkNotNull.
    */
   public static String formatMessageFor(Messenger messenger, String messengerName, int code, String message) {
      Checks.checkNotNull(messenger, messengerName);
      ErrorList errors = new ErrorList();
      errors.addError(code, message);
      return errors.toString();
   }
}
