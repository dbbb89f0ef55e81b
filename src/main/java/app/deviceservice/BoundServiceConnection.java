/*
 * Handles bind callbacks for SmfClient's carrier service. On connect it wraps the binder in a
 * Messenger, and on disconnect it clears it. In both cases it clears the client's bound flag,
 * which marks a bind in flight.
 */
package app.deviceservice;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Messenger;

final class BoundServiceConnection implements ServiceConnection {
   final SmfClient client;

   BoundServiceConnection(SmfClient client) {
      this.client = client;
   }

   @Override
   public final void onServiceConnected(ComponentName name, IBinder binder) {
      this.client.context.getPackageName();
      this.client.serviceMessenger = new Messenger(binder);
      // The messenger is set before waking waiters, so a thread woken in hasCarrierService sees it
      // already assigned.
      synchronized(this.client.connection) {
         this.client.bound = false;
         this.client.connection.notifyAll();
      }
   }

   @Override
   public final void onServiceDisconnected(ComponentName name) {
      this.client.context.getPackageName();
      this.client.serviceMessenger = null;
      synchronized(this.client.connection) {
         this.client.bound = false;
         this.client.connection.notifyAll();
      }
   }
}
