/*
 * Robolectric tests of ServiceBinder against an in-process BackgroundService whose binder setUp
 * registers under COMPONENT, so every bind in a test reaches one service instance and shares its
 * client set. Each bind is followed by idling the main looper, because the connection callback is
 * posted there and isBound, onBound and the client count only change after it runs. Package
 * lookups go through the shadow package manager, filled by install. One test swaps in a bare
 * Messenger to see the raw messages ServiceBinder sends and answers.
 */
package com.cyvobex.tracking.service_binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import com.cyvobex.tracking.service.BackgroundService;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServiceBinderTest {
  private static final String SERVICE_PACKAGE = "com.cyvobex.tracking.service";
  private static final ComponentName COMPONENT =
      new ComponentName(SERVICE_PACKAGE, SERVICE_PACKAGE + ".BackgroundService");

  private Application app;
  private ShadowApplication shadowApp;

  /** Records the callbacks, the client count inside onBound and isBound inside onUnbound. */
  private static class RecordingCallbacks implements ServiceBinder.Callbacks {
    /**
     * Must be set before bind, since onBound reads the count through it; the bound helper does
     * this.
     */
    ServiceBinder binder;
    int bound;
    int unbound;
    /**
     * Starts true so that a false read afterwards proves onUnbound ran and saw isBound already
     * cleared.
     */
    boolean boundInOnUnbound = true;
    int countInOnBound;

    public void onBound() {
      bound++;
      countInOnBound = binder.getClientCount();
    }

    public void onUnbound() {
      unbound++;
      boundInOnUnbound = binder.isBound();
    }
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    shadowApp = shadowOf(app);
    // setupService runs onCreate, which creates the service Messenger that onBind then hands out.
    BackgroundService service = Robolectric.setupService(BackgroundService.class);
    shadowApp.setComponentNameAndServiceForBindService(
        COMPONENT, service.onBind(new Intent().setComponent(COMPONENT)));
  }

  private ServiceBinder bound(RecordingCallbacks callbacks) {
    ServiceBinder binder = new ServiceBinder(app, callbacks);
    callbacks.binder = binder;
    // bind only reports whether bindService was accepted; onServiceConnected arrives later through
    // the main looper, hence the idle below.
    assertTrue(binder.bind());
    shadowOf(Looper.getMainLooper()).idle();
    return binder;
  }

  private void install(boolean enabled) {
    ApplicationInfo appInfo = new ApplicationInfo();
    appInfo.packageName = SERVICE_PACKAGE;
    appInfo.enabled = enabled;
    PackageInfo info = new PackageInfo();
    info.packageName = SERVICE_PACKAGE;
    // The version the getServiceVersion test expects back once the package is installed.
    info.versionName = "2.3.4";
    info.applicationInfo = appInfo;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @Test
  public void isServiceInstalledOnlyForAnInstalledEnabledApp() {
    // No package at all, then an installed but disabled one, must both count as not installed.
    assertFalse(ServiceBinder.isServiceInstalled(app));
    install(false);
    assertFalse(ServiceBinder.isServiceInstalled(app));
    install(true);
    assertTrue(ServiceBinder.isServiceInstalled(app));
  }

  @Test
  public void getServiceVersionGivesVersionNameOrZeros() {
    // With the package absent the version falls back to "0.0.0".
    assertEquals("0.0.0", ServiceBinder.getServiceVersion(app));
    install(true);
    assertEquals("2.3.4", ServiceBinder.getServiceVersion(app));
  }

  @Test
  public void bindConnectsAndCallsOnBound() {
    RecordingCallbacks callbacks = new RecordingCallbacks();
    ServiceBinder binder = bound(callbacks);
    assertTrue(binder.isBound());
    assertEquals(1, callbacks.bound);
  }

  @Test
  public void getClientCountInOnBoundIncludesThisClient() {
    RecordingCallbacks callbacks = new RecordingCallbacks();
    bound(callbacks);
    // A count of 1 here means the service had already registered this client before onBound was
    // called.
    assertEquals(1, callbacks.countInOnBound);
  }

  @Test
  public void getClientCountCountsBoundClients() {
    // A binder that has never bound reports -1 rather than asking the service.
    assertEquals(-1, new ServiceBinder(app).getClientCount());
    bound(new RecordingCallbacks());
    ServiceBinder second = bound(new RecordingCallbacks());
    // Both binders reach the same service, so the second sees itself and the first.
    assertEquals(2, second.getClientCount());
  }

  @Test
  public void unbindDropsTheClientOnce() {
    ServiceBinder first = bound(new RecordingCallbacks());
    ServiceBinder second = bound(new RecordingCallbacks());
    first.unbind();
    assertFalse(first.isBound());
    assertEquals(1, second.getClientCount());
    // A second unbind must be a no-op: the count stays at 1 instead of dropping to 0.
    first.unbind();
    assertFalse(first.isBound());
    assertEquals(1, second.getClientCount());
  }

  @Test
  public void unbindQuitsTheReplyThreadAndBindStartsAnother() throws InterruptedException {
    // Snapshot of the live threads, so the search below only picks up a reply thread this bind
    // started.
    Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
    ServiceBinder binder = bound(new RecordingCallbacks());
    Thread replyThread = null;
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (!before.contains(thread) && thread.getName().equals("ServiceBinderMessenger")) {
        replyThread = thread;
      }
    }
    assertNotNull(replyThread);
    binder.unbind();
    // The timeout makes a thread that never quits fail the assertion instead of hanging the test.
    replyThread.join(1000);
    assertFalse(replyThread.isAlive());
    // Rebinding must start a fresh reply thread; a count of 1 shows the service received the new
    // registration.
    assertTrue(binder.bind());
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(1, binder.getClientCount());
  }

  @Test
  public void lostConnectionCallsOnUnboundAfterClearing() {
    RecordingCallbacks callbacks = new RecordingCallbacks();
    ServiceBinder binder = bound(callbacks);
    // Simulates the service dying by firing the disconnect callback on the recorded connection
    // directly.
    shadowApp.getBoundServiceConnections().get(0).onServiceDisconnected(COMPONENT);
    assertEquals(1, callbacks.unbound);
    assertFalse(callbacks.boundInOnUnbound);
    assertFalse(binder.isBound());
    binder.unbind();
    // Even after a lost connection, unbind must still release the connection with the context
    // exactly once.
    assertEquals(1, shadowApp.getUnboundServiceConnections().size());
  }

  @Test
  public void pingIsAnsweredToTheService() throws Exception {
    BlockingQueue<Message> received = new LinkedBlockingQueue<>();
    HandlerThread serviceThread = new HandlerThread("PingingService");
    serviceThread.start();
    // Message.obtain copies each message, because the original is recycled once handleMessage
    // returns.
    Messenger service = new Messenger(new Handler(serviceThread.getLooper()) {
      @Override
      public void handleMessage(Message msg) {
        received.add(Message.obtain(msg));
      }
    });
    shadowApp.setComponentNameAndServiceForBindService(COMPONENT, service.getBinder());
    assertTrue(new ServiceBinder(app).bind());
    shadowOf(Looper.getMainLooper()).idle();
    // The first message is the client's registration, whose replyTo is the binder's reply
    // Messenger.
    Message bindClient = received.poll(1, TimeUnit.SECONDS);
    // The client is expected to echo PING_CLIENT back with its own Messenger as replyTo.
    bindClient.replyTo.send(Message.obtain(null, ServiceMessages.PING_CLIENT));
    Message answer = received.poll(1, TimeUnit.SECONDS);
    assertNotNull(answer);
    assertEquals(ServiceMessages.PING_CLIENT, answer.what);
    assertEquals(bindClient.replyTo, answer.replyTo);
    serviceThread.quit();
  }

  @Test
  public void refusedBindStaysUnbound() {
    // Makes bindService refuse, so bind returns false and idling delivers no late connection.
    shadowApp.declareComponentUnbindable(COMPONENT);
    ServiceBinder binder = new ServiceBinder(app);
    assertFalse(binder.bind());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(binder.isBound());
  }
}
