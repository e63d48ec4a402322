package com.cyvobex.tracking.service_binder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import androidx.annotation.NonNull;

import java.lang.ref.WeakReference;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Helper utility to bind to the Cyvobex Tracking Service Android Application. */
public class ServiceBinder {
  private static final String TAG = ServiceBinder.class.getCanonicalName();
  private static final String BACKGROUND_SERVICE_PACKAGE = "com.cyvobex.tracking.service";
  private static final String BACKGROUND_SERVICE_CLASS =
      BACKGROUND_SERVICE_PACKAGE + ".BackgroundService";

  private final Context context;
  private HandlerThread handlerThread;
  private boolean serviceBound = false;
  private boolean bindRequested = false;
  private final ServiceConnection serviceConnection;

  private Messenger serviceMessenger = null;

  private CompletableFuture<Integer> futureClientCount;

  /**
   * Runs on the handler thread's looper and holds the binder weakly, so a queued reply never keeps
   * a discarded ServiceBinder alive.
   */
  private static class MessengerHandler extends Handler {
    private final WeakReference<ServiceBinder> weakServiceBinder;

    MessengerHandler(Looper looper, ServiceBinder serviceBinder) {
      super(looper);
      weakServiceBinder = new WeakReference<>(serviceBinder);
    }

    public void handleMessage(@NonNull Message msg) {
      switch (msg.what) {
        case ServiceMessages.CLIENT_COUNT_RESPONSE:
          ServiceBinder serviceBinder = weakServiceBinder.get();
          // A null future means no count request is waiting, so the reply is dropped.
          if (serviceBinder == null || serviceBinder.futureClientCount == null) {
            return;
          }
          serviceBinder.futureClientCount.complete(msg.arg1);
          break;
        case ServiceMessages.PING_CLIENT:
          // Answered on the service's messenger, with replyTo naming this client.
          ServiceBinder pingedBinder = weakServiceBinder.get();
          if (pingedBinder == null || pingedBinder.serviceMessenger == null) {
            return;
          }
          try {
            Message pingReplyMsg = pingedBinder.twoWayMessage(ServiceMessages.PING_CLIENT);
            pingedBinder.serviceMessenger.send(pingReplyMsg);
          } catch (RemoteException e) {
            Log.w(TAG, "Tried to answer a ping, but the service is dead");
          }
          break;
        default:
          super.handleMessage(msg);
      }
    }
  }

  private Messenger clientMessenger;

  /**
   * Setting replyTo is what lets the service answer on this binder's handler thread.
   */
  private Message twoWayMessage(int what) {
    Message msg = Message.obtain(null, what);
    msg.replyTo = this.clientMessenger;
    return msg;
  }
  /**
   * Create new ServiceBinder will throw if the provided context is null.
   *
   * @param context The context to use for binding to the service.
   */
  public ServiceBinder(Context context) {
    this(context, null);
  }

  /**
   * Create new ServiceBinder will throw if the provided context is null.
   *
   * @param context The context to use for binding to the service.
   * @param callbacks Callbacks with optional hooks following bind or unbind states. Null accepted.
   */
  public ServiceBinder(Context context, final Callbacks callbacks) {
    if (context == null) {
      throw new RuntimeException("Context cannot be null!");
    }

    this.context = context;

    // Create a handler to receive messages from the service
    this.handlerThread = new HandlerThread("ServiceBinderMessenger");
    // The thread must be started before getLooper, which waits until the looper exists.
    this.handlerThread.start();
    this.clientMessenger = new Messenger(new MessengerHandler(handlerThread.getLooper(), this));

    this.serviceConnection =
        new ServiceConnection() {
          public void onServiceConnected(ComponentName className, IBinder service) {
            serviceBound = true;

            // Make a messenger to communicate with the service
            serviceMessenger = new Messenger(service);

            // Tell the service we have bound to it so it can add us to its reference count
            try {
              Message bindClientMsg = twoWayMessage(ServiceMessages.BIND_CLIENT);
              serviceMessenger.send(bindClientMsg);
            } catch (RemoteException e) {
              Log.w(TAG, "Attempted to unregister message, but the service is dead");
            }
            // Called once bound and BIND_CLIENT is sent, so getClientCount from onBound counts
            // this client.
            if (callbacks != null) {
              callbacks.onBound();
            }
            Log.i(TAG, "Bound to Service");
          }

          public void onServiceDisconnected(ComponentName className) {
            Log.e(TAG, "Connection to the Service has been lost");
            // Cleared before onUnbound so the callback sees isBound false.
            cleanup();
            if (callbacks != null) {
              callbacks.onUnbound();
            }
          }
        };
  }

  private void cleanup() {
    serviceBound = false;
    serviceMessenger = null;
  }

  /**
   * Attempt to bind to the service.
   * Results are returned asynchronously, with an optional callback passed in on create.
   * Will keep the service live (running) while any Activity is bound to it.
   * However, just attempting {@code bind()} will not forcibly keep the service running unless it is currently.
   *
   * @return true if the service exists, and the bind is being attempted, false otherwise.
   */
  public boolean bind() {
    Log.i(TAG, "bind");
    // A true result from bindService only means the connection is pending; serviceBound stays
    // false until onServiceConnected, so a second call before then binds again.
    if (serviceBound) {
      return true;
    }

    // unbind quits the reply thread, so a new bind starts another.
    if (handlerThread == null) {
      handlerThread = new HandlerThread("ServiceBinderMessenger");
      handlerThread.start();
      clientMessenger = new Messenger(new MessengerHandler(handlerThread.getLooper(), this));
    }

    Intent intent = new Intent();
    intent.setComponent(new ComponentName(BACKGROUND_SERVICE_PACKAGE, BACKGROUND_SERVICE_CLASS));

    // BIND_AUTO_CREATE starts the service if it is not running; BIND_WAIVE_PRIORITY leaves its
    // process priority unraised by this client.
    if (this.context.bindService(intent, serviceConnection,
        Context.BIND_AUTO_CREATE | Context.BIND_WAIVE_PRIORITY)) {
      Log.i(TAG, "Successfully bound to service");
      bindRequested = true;
      return true;
    }
    Log.e(TAG, "Couldn't start service - check the service application is installed");
    return false;
  }

  public void unbind() {
    Log.i(TAG, "unbind");
    // A pending or lost connection is still registered, so it is unbound too.
    if (bindRequested) {
      // UNBIND_CLIENT goes out before unbindService so the service can drop this client while the
      // channel is still open.
      if (serviceMessenger != null) {
        try {
          Message unbindClientMsg = twoWayMessage(ServiceMessages.UNBIND_CLIENT);
          serviceMessenger.send(unbindClientMsg);
        } catch (RemoteException e) {
          Log.w(TAG, "Attempted to unregister message, but the service is dead");
        }
      }
      this.context.unbindService(serviceConnection);
      bindRequested = false;
    }
    if (handlerThread != null) {
      handlerThread.quitSafely();
      handlerThread = null;
    }
    // Runs even when not bound, so unbind is harmless to repeat.
    cleanup();
  }

  public boolean isBound() {
    return serviceBound;
  }

  /**
   * Gets the current number of bound clients.
   * For the service to be running in the first place some client must be bound to it.
   *
   * @return the current number of bound clients, or -1 if it could not be obtained
   */
  public int getClientCount() {
    // Blocks the caller for up to one second. Calling it on the ServiceBinderMessenger thread
    // stalls the reply until the timeout. Overlapping calls share one future field, so only one
    // request should be in flight.
    if ((serviceBound == false) || (serviceMessenger == null)) {
      return -1;
    }

    this.futureClientCount = new CompletableFuture<Integer>();

    try {
      Message clientCountRequestMsg = this.twoWayMessage(ServiceMessages.REQUEST_CLIENT_COUNT);
      serviceMessenger.send(clientCountRequestMsg);
    } catch (RemoteException e) {
      // A failed send still waits out the full second before returning -1.
      Log.w(TAG, "Tried to request bound client count, but the service is dead");
    }
    try {
      int result = this.futureClientCount.get(1, TimeUnit.SECONDS);
      this.futureClientCount = null;
      return result;
    } catch (InterruptedException | ExecutionException | TimeoutException e) {
      e.printStackTrace();
    }
    return -1;
  }

  public interface Callbacks {
    void onBound();

    void onUnbound();
  }

  /**
   * Checks if the required Leap Motion Tracking Service Application is installed.
   *
   * @return true if tracking service is installed and enabled, false otherwise.
   */
  public static boolean isServiceInstalled(Context context) {
    PackageManager packageManager = context.getPackageManager();
    boolean app_installed = false;
    try {
      ApplicationInfo appInfo = packageManager
          .getApplicationInfo(ServiceBinder.BACKGROUND_SERVICE_PACKAGE, 0);
      // A disabled package counts as not installed.
      app_installed = appInfo.enabled;
    } catch (PackageManager.NameNotFoundException e) {
      app_installed = false;
    }
    return app_installed;
  }

  /**
   * Checks the package manager for the installed version of the tracking service application.
   *
   * @return the version name of the tracking service application, or '0.0.0' if not found.
   */
  public static String getServiceVersion(Context context) {
    String service_version = "0.0.0";
    try {
      PackageManager manager = context.getPackageManager();
      PackageInfo info = manager
          .getPackageInfo(ServiceBinder.BACKGROUND_SERVICE_PACKAGE, 0);
      service_version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {
      service_version = "0.0.0";
    }
    return service_version;
  }
}
