/*
 * Handler with two roles, chosen by the constructor. On a worker looper it routes service replies
 * to the waiting request, and on the main looper it retries binding. It holds SmfClient only
 * weakly, so once the client is collected a reply is ignored and the retry skips the bind.
 */
package app.deviceservice;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

final class ResponseHandler extends Handler {
   private final WeakReference<SmfClient> clientRef;
   /**
    * 0 for the reply role set by the looper constructor, 1 for the main-looper retry role.
    */
   public final int mode;

   public ResponseHandler(Looper looper, SmfClient client) {
      super(looper);
      this.mode = 0;
     this.clientRef = new WeakReference<>(client);
   }

   public ResponseHandler(SmfClient client) {
      super(Looper.getMainLooper());
      this.mode = 1;
      this.clientRef = new WeakReference<>(client);
   }

   @Override
   public final void handleMessage(Message msg) {

       switch (this.mode) {
           case 0:
               SmfClient client = this.clientRef.get();
               if (client != null) {
                   Bundle data = msg.getData();
                   if (data == null) {
                       client.context.getPackageName();
                   } else {
                       // The reply carries the request bundle back, and its smf_unique_id selects
                       // the PendingRequest. A reply is dropped if its data, bundle or id is
                       // missing, or if the id is no longer pending.
                       Bundle originalRequest = data.getBundle("smf_original_request");
                       if (originalRequest == null) {
                           client.context.getPackageName();
                       } else {
                           String requestId = originalRequest.getString("smf_unique_id");
                           if (TextUtils.isEmpty(requestId)) {
                               client.context.getPackageName();
                           } else {
                               // Using remove makes delivery one-shot: a duplicate reply, or one
                               // that arrives after the sender timed out and removed the entry,
                               // finds nothing.
                               PendingRequest pending = client.pendingRequests.remove(requestId);
                               if (pending == null) {
                                   client.context.getPackageName();
                               } else {
                                   // The body is stored under the request's lock before notifyAll,
                                   // so the sender's null check before waiting sees it whether the
                                   // reply comes early or late.
                                   synchronized (pending.lock) {
                                       pending.responseBody = data.getString("smf_response_body");
                                       client.context.getPackageName();
                                       pending.lock.notifyAll();
                                   }
                               }
                           }
                       }
                   }
               }
               return;
           default:
               super.handleMessage(msg);
               // Only what 1 is acted on. The bind is retried and then the sender waiting on this
               // handler's monitor in sendRequest is woken.
               switch (msg.what) {
                   case 1:
                       SmfClient owner = this.clientRef.get();
                       if (owner != null) {
                           owner.bindCarrierService();
                       }

                       synchronized (this) {
                           notifyAll();
                       }
               }
       }
   }
}
