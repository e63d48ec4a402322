package com.cyvobex.tracking.service_binder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.cyvobex.tracking.service.BackgroundService;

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
    ServiceBinder binder;
    int bound;
    int unbound;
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
    BackgroundService service = Robolectric.setupService(BackgroundService.class);
    shadowApp.setComponentNameAndServiceForBindService(
        COMPONENT, service.onBind(new Intent().setComponent(COMPONENT)));
  }

  private ServiceBinder bound(RecordingCallbacks callbacks) {
    ServiceBinder binder = new ServiceBinder(app, callbacks);
    callbacks.binder = binder;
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
    info.versionName = "2.3.4";
    info.applicationInfo = appInfo;
    shadowOf(app.getPackageManager()).installPackage(info);
  }

  @Test
  public void isServiceInstalledOnlyForAnInstalledEnabledApp() {
    assertFalse(ServiceBinder.isServiceInstalled(app));
    install(false);
    assertFalse(ServiceBinder.isServiceInstalled(app));
    install(true);
    assertTrue(ServiceBinder.isServiceInstalled(app));
  }

  @Test
  public void getServiceVersionGivesVersionNameOrZeros() {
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
    assertEquals(1, callbacks.countInOnBound);
  }

  @Test
  public void getClientCountCountsBoundClients() {
    assertEquals(-1, new ServiceBinder(app).getClientCount());
    bound(new RecordingCallbacks());
    ServiceBinder second = bound(new RecordingCallbacks());
    assertEquals(2, second.getClientCount());
  }

  @Test
  public void unbindDropsTheClientOnce() {
    ServiceBinder first = bound(new RecordingCallbacks());
    ServiceBinder second = bound(new RecordingCallbacks());
    first.unbind();
    assertFalse(first.isBound());
    assertEquals(1, second.getClientCount());
    first.unbind();
    assertFalse(first.isBound());
    assertEquals(1, second.getClientCount());
  }

  @Test
  public void lostConnectionCallsOnUnboundAfterClearing() {
    RecordingCallbacks callbacks = new RecordingCallbacks();
    ServiceBinder binder = bound(callbacks);
    shadowApp.getBoundServiceConnections().get(0).onServiceDisconnected(COMPONENT);
    assertEquals(1, callbacks.unbound);
    assertFalse(callbacks.boundInOnUnbound);
    assertFalse(binder.isBound());
  }

  @Test
  public void refusedBindStaysUnbound() {
    shadowApp.declareComponentUnbindable(COMPONENT);
    ServiceBinder binder = new ServiceBinder(app);
    assertFalse(binder.bind());
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(binder.isBound());
  }
}
