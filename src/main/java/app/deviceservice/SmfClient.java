/*
 * Process-wide client that sends Message requests to a carrier service and blocks until a JSON
 * reply arrives. sendRequest binds through BoundServiceConnection and can fall back to a bind
 * retry on the main looper via ResponseHandler. It then sends either over the bound Messenger or
 * to the in-process MessageService. Each request is stored in pendingRequests under a random id;
 * the worker ResponseHandler removes it by that id, stores the reply body and notifies the sender.
 * The bound flag and serviceMessenger are shared with the connection callbacks, and every exit
 * from sendRequest calls unbindCarrierService.
 */
package app.deviceservice;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;
import android.text.TextUtils;

import com.evdaro.ms.smf.configuration.ConfigurationJobService;
import com.evdaro.ms.smf.internal.util.PermissionChecker;

import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

public final class SmfClient {
    private static final String TAG = "SMF_" + SmfClient.class.getSimpleName();
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static SmfClient instance = null;
    public final Context context;
    final BoundServiceConnection connection = new BoundServiceConnection(this);
    /**
     * Requests awaiting a reply, keyed by the smf_unique_id string. An entry is removed either by
     * the reply handler or by the timeout path, whichever runs first.
     */
    final ConcurrentHashMap<String, PendingRequest> pendingRequests = new ConcurrentHashMap<>();
    Messenger serviceMessenger;
    /**
     * True while a bindService call is in flight. bindCarrierService sets it; the connection
     * callbacks, a failed bind and unbinding clear it. Waiters use the connection monitor.
     */
    volatile boolean bound;
    /**
     * Main-looper handler (mode 1) that retries binding when sent what 1.
     */
    private final ResponseHandler mainHandler;
    /**
     * Handler on its own HandlerThread (mode 0) that matches replies to pendingRequests.
     */
    private final ResponseHandler workerHandler;
    /**
     * Set as replyTo on every outgoing message, so the service's replies reach workerHandler.
     */
    private final Messenger replyMessenger;

    /**
     * Starts a dedicated HandlerThread so replies are handled off the main looper.
     */
    private SmfClient(Context appContext) {
        context = appContext.getApplicationContext();
        mainHandler = new ResponseHandler(this);
        HandlerThread handlerThread = new HandlerThread(TAG);
        handlerThread.start();
        workerHandler = new ResponseHandler(handlerThread.getLooper(), this);
        replyMessenger = new Messenger(workerHandler);
    }

    /**
     * The first caller's application context is kept. Later calls return the same instance and
     * ignore their argument.
     */
    public static synchronized SmfClient getInstance(final Context context) {
        if (instance == null) {
            instance = new SmfClient(context.getApplicationContext());
        }

        return instance;
    }

    /**
     * Returns true at once if a messenger is set. If a bind is in flight, it waits up to 3000 ms
     * on the connection monitor for a callback and checks again before falling back to the package
     * test.
     */
    private boolean hasCarrierService() {
        if (serviceMessenger != null) {
            return true;
        }
        synchronized (connection) {
            if (bound) {
                try {
                    connection.wait(3000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                if (serviceMessenger != null) {
                    return true;
                }
            }
        }
        String trustedPackage = PermissionChecker.findTrustedPackage(context);
        // Without a separate trusted package the request is handled in this process
        return TextUtils.isEmpty(trustedPackage) || TextUtils.equals(trustedPackage, context.getPackageName());
    }

    final boolean bindCarrierService() {
        if (serviceMessenger != null) {
            context.getPackageName();
            return false;
        }
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        if (scheduler == null) {
            return false;
        }
        // The ConfigurationJobService job is scheduled on every call that gets past the messenger
        // check, with any network and at least 1000 ms delay, even when no bind follows.
        JobInfo.Builder jobBuilder = new JobInfo.Builder(803125, new ComponentName(context, ConfigurationJobService.class));
        jobBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
        jobBuilder.setMinimumLatency(1000L);
        scheduler.schedule(jobBuilder.build());
        String trustedPkg = PermissionChecker.findTrustedPackage(context);
        if (TextUtils.isEmpty(trustedPkg) || TextUtils.equals(trustedPkg, context.getPackageName())) {
            context.getPackageName();
            return false;
        }
        // Claims the bind under the connection lock so two concurrent callers cannot both call
        // bindService; the second one returns false.
        synchronized (connection) {
            if (bound) {
                return false;
            }
            bound = true;
        }
        Intent serviceIntent = new Intent("com.evdaro.ms.smf.services.action.CARRIER_SERVICE");
        String appLabel = String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
        String packageName = context.getPackageName();
        serviceIntent.putExtra("com.evdaro.ms.smf.services.extra.APP_LABEL", appLabel);
        serviceIntent.putExtra("com.evdaro.ms.smf.services.extra.PACKAGE_NAME", packageName);
        boolean found = false;
        // Takes the first resolved service whose package equals the trusted package and makes the
        // intent explicit; services from other packages are ignored.
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(serviceIntent, 0);
        Iterator<ResolveInfo> it = services.iterator();
        while (it.hasNext()) {
            ResolveInfo resolveInfo = it.next();
            if (resolveInfo != null && resolveInfo.serviceInfo != null && TextUtils.equals(trustedPkg, resolveInfo.serviceInfo.packageName)) {
                ServiceInfo serviceInfo = resolveInfo.serviceInfo;
                serviceIntent.setComponent(new ComponentName(serviceInfo.packageName, serviceInfo.name));
                found = true;
                break;
            }
        }
        // With no match the claim is released so a later call can try again.
        if (!found) {
            synchronized (connection) {
                bound = false;
            }
            return false;
        } else {
            context.getPackageName();
            serviceIntent.toString();
            boolean started = context.bindService(serviceIntent, connection, 65);
            if (!started) {
                synchronized (connection) {
                    // No callback will come, so the claim is released for later attempts.
                    bound = false;
                }
            }
            return started;
        }
    }

    /**
     * Does nothing unless a messenger is set. Otherwise it clears the claim, unbinds, ignores any
     * exception from unbindService and clears the messenger in finally, so the next request binds
     * again.
     */
    private void unbindCarrierService() {
        if (serviceMessenger == null) {
            context.getPackageName();
            return;
        }
        synchronized (connection) {
            bound = false;
        }
        try {
            context.unbindService(connection);
        } catch (Exception ignored) {
        } finally {
            serviceMessenger = null;
        }
    }

    /**
     * Messages come from workerHandler's pool with what set to 2.
     */
    final Message createRequestMessage() {
        return workerHandler.obtainMessage(2);
    }

    /**
     * Returns the parsed reply. It returns null when no service is reachable, when the local
     * MessageService is missing, when no reply arrives within 70000 ms, or when sending or parsing
     * throws.
     */
    public final JSONObject sendRequest(final Message outgoingMessage) {
        bindCarrierService();

        if (!hasCarrierService()) {
            // mainHandler's monitor is taken before posting what 1, so its notifyAll cannot run
            // until wait has released the monitor and the wake-up is not lost. The wait ends after
            // the retry bind returns, or after 3000 ms.
            synchronized (mainHandler) {
                mainHandler.sendEmptyMessage(1);

                try {
                    mainHandler.wait(3000L);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }

            if (!hasCarrierService()) {
                context.getPackageName();
                unbindCarrierService();
                return null;
            }
        }

        String uniqueRequestId = UUID.randomUUID().toString();
        context.getPackageName();
        PendingRequest pending = new PendingRequest();
        context.getPackageName();
        // Registered before sending, so a reply that comes back quickly still finds its entry.
        pendingRequests.put(uniqueRequestId, pending);
        Bundle data = outgoingMessage.getData();
        // ResponseHandler reads this id back from the reply's smf_original_request bundle.
        data.putString("smf_unique_id", uniqueRequestId);
        data.putInt("smf_sdk_api_level", 16);

        outgoingMessage.setData(data);
        try {
            outgoingMessage.replyTo = replyMessenger;
            if (serviceMessenger != null) { //carrier service present
                context.getPackageName();
                serviceMessenger.send(outgoingMessage);
            } else {
                // Without a bound messenger, the message goes in process to the MessageService
                // from its forwarder, tagged with this process's uid.
                MessageService messageService = null;
                synchronized (MessageService.class) {
                    messageService = MessageService.forwarder.getInstance(context);
                }
                if (messageService == null) {
                    context.getPackageName();
                    unbindCarrierService();
                    return null;
                } else {
                    context.getPackageName();
                    data.putInt("smf_uid", Process.myUid());
                    outgoingMessage.setData(data);
                    messageService.enqueue(outgoingMessage);
                }
            }

            // Checking responseBody under the lock before waiting covers a reply that was stored
            // before this thread got here. The wait is not looped, so it ends on the notify or
            // after 70000 ms.
            synchronized (pending.lock) {
                if (pending.responseBody == null) pending.lock.wait(70000L);
            }

            // On timeout the entry is removed, so ResponseHandler drops a late reply.
            if (pending.responseBody == null) {
                context.getPackageName();
                pendingRequests.remove(uniqueRequestId);
                unbindCarrierService();
                return null;
            } else {
                unbindCarrierService();
                return new JSONObject(pending.responseBody);
            }
        } catch (Exception e) {
            context.getPackageName();
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }

        unbindCarrierService();
        return null;
    }

    /**
     * Releases the binding when the object is garbage collected while still connected.
     */
    @Override
    protected final void finalize() throws Throwable {
        super.finalize();
        unbindCarrierService();
    }
}
