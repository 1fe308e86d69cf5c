/*
 * Checks what the library does with each kind of C2DM message, chosen by collapse_key. It looks at
 * the notification posted, what its content intent opens, the map the listener receives, and the
 * cases that post nothing. setUp serves the advertising id, calls actAsDevice and registers with
 * LOGO, but starts no API server, so message handling is tested on its own. deliver broadcasts the
 * message and finds its notification through the id the listener was handed.
 */
package com.dorrovio.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import com.dorrovio.push.stubs.AdIdServiceStandIn;
import com.dorrovio.push.stubs.C2dmServiceStandIn;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PushMessageTest {

  private static final int LOGO = android.R.drawable.ic_dialog_info;

  /**
   * JUnit makes a new instance for each test, so each test gets its own listener and C2DM helper.
   */
  private final Application app = RuntimeEnvironment.getApplication();
  private final C2dmServiceStandIn c2dm = new C2dmServiceStandIn(app);
  private final PushExample.PrintingListener listener = new PushExample.PrintingListener();

  @Before
  public void setUp() {
    new AdIdServiceStandIn(false).serve(app);
    PushExample.actAsDevice(app);
    PushLib push = new PushLib();
    push.setPushListener(listener);
    // registerPush stores the logo (RegisterPushTest checks idLogo), which the first test expects
    // as the notification's small icon.
    push.registerPush(app, "sender", "app", LOGO);
  }

  /** Delivers a message with the given extras, in pairs; answers the notification that it left posted, or null. */
  private Notification deliver(String kind, String... extras) {
    Bundle bundle = new Bundle();
    // extras must have an even length. An odd count reads past the end and throws.
    for (int i = 0; i < extras.length; i += 2) {
      bundle.putString(extras[i], extras[i + 1]);
    }
    // The broadcast is sent and the main looper drained, so the receiver has run before the lookup
    // below.
    c2dm.deliver(kind, bundle);
    NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    // This uses the id from the message just delivered and returns null when nothing was posted
    // under it.
    return shadowOf(manager).getNotification(Integer.parseInt(listener.received.get("id")));
  }

  private static Intent opens(Notification notification) {
    return shadowOf(notification.contentIntent).getSavedIntent();
  }

  @Test
  public void openUrlNotifiesWithTheAppsLogoAndViewsTheUrl() {
    Notification notification = deliver("pushlib-abrirurl", "titulo", "News", "message", "Read it", "urlnoti", "https://news.example/a");
    assertEquals("News", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
    assertEquals("Read it", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    assertEquals(LOGO, notification.getSmallIcon().getResId());
    assertEquals(Intent.ACTION_VIEW, opens(notification).getAction());
    assertEquals(Uri.parse("https://news.example/a"), opens(notification).getData());
    // The message's "urlnoti" reaches the listener under the key "url".
    assertEquals("https://news.example/a", listener.received.get("url"));
  }

  @Test
  public void normalAndOpenAppStartTheLaunchActivity() {
    // Both kinds should open MainActivity, the launcher that actAsDevice registered.
    for (String kind : new String[] {"pushlib-normal", "pushlib-abrirapp"}) {
      Intent opens = opens(deliver(kind, "titulo", "Hello", "message", "Hi"));
      assertEquals(Intent.ACTION_MAIN, opens.getAction());
      assertEquals(PushExample.MainActivity.class.getName(), opens.getComponent().getClassName());
    }
  }

  @Test
  public void extrasGoOnTheLaunchIntentAndIntoTheListenersMap() {
    Intent opens = opens(deliver("pushlib-extras", "titulo", "Offer", "message", "Now", "type", "offer",
        "extra1", "1", "extra2", "2", "extra3", "3", "extra4", "4", "extra5", "5"));
    // The listener's map carries "titulo" as "title". "id" is added afterwards because it is
    // time-based and not known in advance.
    Map<String, String> expected = new HashMap<>(Map.of("type", "offer", "title", "Offer", "message", "Now"));
    for (int i = 1; i <= 5; i++) {
      assertEquals("" + i, opens.getStringExtra("extra" + i));
      expected.put("extra" + i, "" + i);
    }
    expected.put("id", listener.received.get("id"));
    assertEquals(expected, listener.received);
  }

  @Test
  public void anotherKindNotifiesWhenNotSilentUnlessTheAppIsOnTop() {
    Notification notification = deliver("oferta", "titulo", "Sale", "message", "Now", "silenciosa", "no", "extra1", "x");
    assertNotNull(notification);
    assertEquals("x", opens(notification).getStringExtra("extra1"));
    assertEquals("no", listener.received.get("silenciosa"));
    // The message has no "type" extra, so the map's type is the collapse key.
    assertEquals("oferta", listener.received.get("type"));

    // With "silenciosa" set to "si", nothing is posted.
    assertNull(deliver("oferta", "titulo", "Quiet", "message", "Now", "silenciosa", "si"));

    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = new ComponentName(app, PushExample.MainActivity.class);
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(task));
    // When the app's own activity tops a task, a non-silent message posts nothing.
    assertNull(deliver("oferta", "titulo", "Sale", "message", "Now", "silenciosa", "no"));

    // An empty task list counts as the app not being in front, so the message posts again.
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of()); // the app has no task
    assertNotNull(deliver("oferta", "titulo", "Sale", "message", "Now", "silenciosa", "no"));
  }

  @Test
  public void broadcastIsSentLocallyWithTheExtrasThatCame() {
    List<Intent> received = new ArrayList<>();
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        received.add(intent);
      }
    }, new IntentFilter("com.example.SYNC"));

    // A sync message posts no notification; it sends a local broadcast with the action given in
    // "broadcast".
    assertNull(deliver("sync", "message", "Refresh", "broadcast", "com.example.SYNC", "extra2", "inbox"));

    assertEquals(1, received.size());
    assertEquals("inbox", received.get(0).getStringExtra("extra2"));
    // Only the extra is passed on, not message or broadcast.
    assertEquals(1, received.get(0).getExtras().size());
  }
}
