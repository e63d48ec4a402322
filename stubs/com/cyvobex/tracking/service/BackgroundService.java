/*
 * Stand-in for the separate tracking service app's BackgroundService, which is not part of this
 * project. It keeps the set of bound clients from the ServiceMessages the library sends and
 * answers client-count requests with its size. Compiled with the tests only.
 */
package com.cyvobex.tracking.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.cyvobex.tracking.service_binder.ServiceMessages;

import java.util.HashSet;
import java.util.Set;

public class BackgroundService extends Service {
  private static final String TAG = BackgroundService.class.getCanonicalName();

  private final Set<Messenger> clients = new HashSet<>();
  private Messenger messenger;

  @Override
  public void onCreate() {
    // A thread of its own: getClientCount blocks its caller, often the main thread, on the reply.
    HandlerThread handlerThread = new HandlerThread("BackgroundService");
    handlerThread.start();
    messenger = new Messenger(new Handler(handlerThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        switch (msg.what) {
          case ServiceMessages.BIND_CLIENT:
            clients.add(msg.replyTo);
            break;
          case ServiceMessages.UNBIND_CLIENT:
            clients.remove(msg.replyTo);
            break;
          case ServiceMessages.REQUEST_CLIENT_COUNT:
            Message reply = Message.obtain(null, ServiceMessages.CLIENT_COUNT_RESPONSE);
            reply.arg1 = clients.size();
            try {
              msg.replyTo.send(reply);
            } catch (RemoteException e) {
              Log.w(TAG, "Client asked for the count, but is dead");
            }
            break;
          default:
            super.handleMessage(msg);
        }
      }
    });
  }

  @Override
  public IBinder onBind(Intent intent) {
    return messenger.getBinder();
  }
}
