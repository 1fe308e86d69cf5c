/*
 * Checks what registerPush does at once and what it saves later. At once, it reports getVersion
 * first, stores the app id and logo in the "pushlib" preferences, and starts a C2DM REGISTER
 * service aimed at the C2DM package, with the sender and a PendingIntent under "app". After the
 * background read, it saves the advertising id and the flag as strings. No API server or
 * actAsDevice is needed.
 */
package com.dorrovio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import com.dorrovio.push.stubs.AdIdServiceStandIn;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegisterPushTest {

  @Test
  public void registerPushSavesTheAppAndItsAdIdAndAsksC2dmForAToken() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    // true turns limit-ad-tracking on in the service's reply.
    AdIdServiceStandIn adId = new AdIdServiceStandIn(true);
    adId.serve(app);
    PushExample.PrintingListener listener = new PushExample.PrintingListener();
    PushLib push = new PushLib();
    push.setPushListener(listener);

    push.registerPush(app, "sender", "app", 7);

    assertEquals("getVersion: 1.5109", listener.calls.get(0));
    SharedPreferences prefs = app.getSharedPreferences("pushlib", Context.MODE_PRIVATE);
    assertEquals("app", prefs.getString("app_id", null));
    assertEquals(7, prefs.getInt("idLogo", 0));
    Intent register;
    do { // the advertising id's bindService is listed too
      // getNextStartedService gives null once the list is exhausted. The getAction call then
      // throws, which fails the test if no REGISTER was started.
      register = shadowOf(app).getNextStartedService();
    } while (!"com.google.android.c2dm.intent.REGISTER".equals(register.getAction()));
    assertEquals("com.google.android.gsf", register.getPackage());
    assertEquals("sender", register.getStringExtra("sender"));
    assertTrue(register.getParcelableExtra("app") instanceof PendingIntent);
    // This waits for the flag key, then checks that the id is saved too.
    PushExample.idleUntil(() -> prefs.contains("adInfoDeviceOutEnabled"));
    assertEquals(adId.getId(), prefs.getString("adInfoDeviceId", null));
    assertEquals("false", prefs.getString("adInfoDeviceOutEnabled", null));
  }
}
