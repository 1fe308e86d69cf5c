/*
 * Checks how C2DM tokens reach the push API. Each test gets a fresh PushApiServer, its URL goes
 * into pushlib.api.url, and the server is stopped afterwards. start() acts as one app start:
 * registerPush, a wait for the advertising id, a C2DM answer and a wait for a total number of
 * callbacks. C2dmServiceStandIn keeps answering with the same id until renew, so repeat starts
 * reuse the token.
 */
package com.dorrovio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import com.dorrovio.push.stubs.AdIdServiceStandIn;
import com.dorrovio.push.stubs.C2dmServiceStandIn;
import com.dorrovio.push.stubs.PushApiServer;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Collections;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TokenRegistrationTest {

  private final Application app = RuntimeEnvironment.getApplication();
  private final SharedPreferences prefs = app.getSharedPreferences("pushlib", Context.MODE_PRIVATE);
  private final AdIdServiceStandIn adId = new AdIdServiceStandIn(false);
  private final C2dmServiceStandIn c2dm = new C2dmServiceStandIn(app);
  private final PushExample.PrintingListener listener = new PushExample.PrintingListener();
  private final PushLib push = new PushLib();
  /**
   * Created in setUp, not at declaration, so that tearDown can stop each test's own server.
   */
  private PushApiServer api;

  @Before
  public void setUp() throws Exception {
    api = new PushApiServer();
    System.setProperty("pushlib.api.url", api.url());
    adId.serve(app);
    PushExample.actAsDevice(app);
    push.setPushListener(listener);
  }

  @After
  public void tearDown() {
    api.stop();
  }

  /** The app starts: registerPush, then C2DM answers; waits for the given number of callbacks in all. */
  private String start(int calls) throws Exception {
    push.registerPush(app, "sender", "app", 7);
    PushExample.idleUntil(() -> prefs.contains("adInfoDeviceId"));
    String token = c2dm.register();
    // calls accumulates across starts, so each later start passes the running total, not a
    // per-start count.
    PushExample.idleUntil(() -> listener.calls.size() >= calls);
    return token;
  }

  private List<String> lastCalls(int count) {
    // A view of the newest count entries in calls.
    return listener.calls.subList(listener.calls.size() - count, listener.calls.size());
  }

  @Test
  public void firstRegistrationRegistersTheTokenWithTheApi() throws Exception {
    String token = start(3);
    assertEquals(List.of("onGetToken: " + token, "onRegisterToken: " + token), lastCalls(2));
    // The server keeps terminals by advertising id.
    assertEquals(token, api.terminal(adId.getId()).get("token"));
    assertEquals(token, prefs.getString("deviceToken", null));
  }

  @Test
  public void firstRegistrationOfATerminalTheApiHoldsUpdatesIt() throws Exception {
    start(3);
    prefs.edit().remove("deviceToken").commit(); // the app's data was cleared
    // Clearing deviceToken makes this look like a first registration, but the API still holds the
    // terminal. The start adds getVersion, onGetToken, onUpdateSettings and onRegisterToken, for 7
    // in all.
    String token = start(7);
    assertEquals(List.of("onGetToken: " + token, "onUpdateSettings", "onRegisterToken: " + token), lastCalls(3));
  }

  @Test
  public void aNewTokenReplacesTheOldOne() throws Exception {
    String old = start(3);
    String token = c2dm.renew("sender");
    PushExample.idleUntil(() -> listener.calls.size() >= 5);
    assertEquals("onUpdateToken: " + old + " -> " + token, lastCalls(1).get(0));
    assertEquals(token, api.terminal(adId.getId()).get("token"));
  }

  @Test
  public void theSameTokenSendsTheDeviceDataOnlyWhenItChanged() throws Exception {
    String token = start(3);
    // Adds only getVersion and onGetToken, for 5 in all.
    start(5); // nothing changed: no request
    RuntimeEnvironment.setQualifiers("fr-rFR");
    // After the locale change, the start adds getVersion, onGetToken and onUpdateSettings, for 8
    // in all.
    start(8);
    Thread.sleep(200); // an answer to a request that should not have been sent lands too
    PushExample.idleUntil(() -> true);
    assertEquals(List.of("onGetToken: " + token, "getVersion: 1.5109", "onGetToken: " + token, "onUpdateSettings"),
        lastCalls(4));
    // Three starts, but the settings are updated only once.
    assertEquals(1, Collections.frequency(listener.calls, "onUpdateSettings"));
    assertEquals("fr", api.terminal(adId.getId()).get("idioma"));
  }

  @Test
  public void anUnreachableApiGivesAnError() throws Exception {
    api.stop();
    // With the API stopped, the 3 callbacks are getVersion, onGetToken and onError.
    start(3);
    assertEquals("onError: Error registering token", lastCalls(1).get(0));
    assertFalse(listener.calls.stream().anyMatch(call -> call.startsWith("onRegisterToken")));
    assertEquals("", prefs.getString("deviceToken", "")); // the next start registers it again
  }

  @Test
  public void aNewTokenTheApiDidNotGetIsSentAgainOnTheNextStart() throws Exception {
    String old = start(3);
    // Binds a free loopback port and closes it again, so a connection to that port is refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      System.setProperty("pushlib.api.url", "http://127.0.0.1:" + closed.getLocalPort() + "/");
    }
    String token = c2dm.renew("sender");
    PushExample.idleUntil(() -> listener.calls.size() >= 5);
    assertEquals("onError: Error registering token", lastCalls(1).get(0));
    // The saved token stays the old one, because the API never got the new one.
    assertEquals(old, prefs.getString("deviceToken", null));

    System.setProperty("pushlib.api.url", api.url());
    // The start adds getVersion, onGetToken and onUpdateToken from the old token to the one the
    // API missed, for 8 in all.
    start(8);
    assertEquals("onUpdateToken: " + old + " -> " + token, lastCalls(1).get(0));
  }

  @Test
  public void theDeviceDataIsSentInAProcessWhereRegisterPushWasNotCalled() throws Exception {
    start(3);
    push.registerPush(app, "sender", "app", 7);
    Field contexto = PushLib.class.getDeclaredField("contexto");
    contexto.setAccessible(true);
    // contexto is a static field, so null is both the target and the new value.
    contexto.set(null, null); // a new process: only the receiver runs
    RuntimeEnvironment.setQualifiers("fr-rFR");
    c2dm.register();
    // Adds getVersion from the second registerPush, then onGetToken and onUpdateSettings from the
    // receiver, for 6 in all.
    PushExample.idleUntil(() -> listener.calls.size() >= 6);
    assertEquals("onUpdateSettings", lastCalls(1).get(0));
  }

  @Test
  public void aRegistrationErrorGivesNoToken() throws Exception {
    push.registerPush(app, "sender", "app", 7);
    // An error answer gives no token, so only getVersion is reported.
    c2dm.registrationError("SERVICE_NOT_AVAILABLE");
    PushExample.idleUntil(() -> prefs.contains("adInfoDeviceId"));
    assertEquals(List.of("getVersion: 1.5109"), listener.calls);
    assertFalse(prefs.contains("deviceToken"));
  }
}
