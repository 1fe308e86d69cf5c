/*
 * Drives the push library from start to finish under Robolectric, the way an app would. It points
 * pushlib.api.url at a local PushApiServer, serves the advertising id binder and shapes the device
 * with actAsDevice. It then calls registerPush, lets C2dmServiceStandIn answer, and waits with
 * idleUntil for the listener's running count of callbacks. A locale change and restart follow,
 * then the API is stopped and seven messages are delivered, printing the notification each one
 * posts and what its content intent opens. PrintingListener, actAsDevice and idleUntil are also
 * used by the test classes in this package.
 */
package com.dorrovio.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.dorrovio.push.stubs.AdIdServiceStandIn;
import com.dorrovio.push.stubs.C2dmServiceStandIn;
import com.dorrovio.push.stubs.PushApiServer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.BooleanSupplier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * An app's part, run under Robolectric: registers for push against the push API replacement, with
 * Play services and C2DM stood in for, and prints each callback of the library.
 * Run: mvn -q test -Dtest=PushExample
 */
@RunWith(RobolectricTestRunner.class)
public class PushExample {

  /** The app's launcher activity. */
  public static class MainActivity extends Activity {}

  /** Prints each callback and keeps it, as "name: values". */
  public static class PrintingListener extends PushLib.PushListener {
    /**
     * Tests wait on its size as a running total of callbacks. For example,
     * TokenRegistrationTest.start(3) returns once getVersion, onGetToken and onRegisterToken are
     * here. The list is synchronized so that idleUntil's polling reads a consistent list.
     */
    public final List<String> calls = Collections.synchronizedList(new ArrayList<>());
    /**
     * Holds the map from the most recent onReceiveNotification and stays null until a message
     * arrives. Callers read its "id" to find the notification that message posted.
     */
    public Map<String, String> received;

    private void call(String text) {
      System.out.println(text);
      calls.add(text);
    }

    @Override public void getVersion(String version) { call("getVersion: " + version); }
    @Override public void onGetToken(String token) { call("onGetToken: " + token); }
    @Override public void onRegisterToken(String token) { call("onRegisterToken: " + token); }
    @Override public void onUpdateToken(String old, String now) { call("onUpdateToken: " + old + " -> " + now); }
    @Override public void onUpdateSettings() { call("onUpdateSettings"); }
    @Override public void onReceiveNotification(Map<String, String> map) { received = map; call("onReceiveNotification: " + map); }
    @Override public void onError(String error) { call("onError: " + error); }
  }

  /** What a device holds and the library doesn't: the app's version, its launcher activity, the running tasks. */
  public static void actAsDevice(Application app) {
    ShadowPackageManager packages = shadowOf(app.getPackageManager());
    // Gives the app's package info a versionName, so code that reads the package version finds
    // one.
    packages.getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0";
    ComponentName main = new ComponentName(app, MainActivity.class);
    // Registers MainActivity with a MAIN/LAUNCHER filter, so a lookup of the launch activity
    // resolves to it. PushMessageTest expects plain notifications to open this class.
    packages.addActivityIfNotPresent(main);
    IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
    launcher.addCategory(Intent.CATEGORY_LAUNCHER);
    packages.addIntentFilterForActivity(main, launcher);
    // A single running task whose top activity is the home launcher, so the app is not in front.
    // PushMessageTest shows that when the app's own activity is on top, a non-silent "oferta"
    // posts nothing.
    ActivityManager.RunningTaskInfo home = new ActivityManager.RunningTaskInfo();
    home.topActivity = new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher");
    shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(List.of(home));
  }

  /** Runs the main looper, where the API's answers land, until done or ten seconds have passed. */
  public static void idleUntil(BooleanSupplier done) throws InterruptedException {
    // This is a deadline, not an error. On timeout the method returns quietly, and the caller's
    // own assertions report the failure.
    long end = System.currentTimeMillis() + 10_000;
    // Drains the looper once before the first check, so a condition met by work already queued is
    // seen at once. With done always true, the looper runs exactly once.
    shadowOf(Looper.getMainLooper()).idle();
    while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
      // Sleeps so that background work can progress, then drains the looper again so any answers
      // it posted get handled.
      Thread.sleep(20);
      shadowOf(Looper.getMainLooper()).idle();
    }
  }

  @Test
  public void run() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    PushApiServer api = new PushApiServer();
    // This must be set before registerPush. TokenRegistrationTest shows that pointing it at a
    // closed port makes the library report onError.
    System.setProperty("pushlib.api.url", api.url());
    // false means limit-ad-tracking is off in the service's reply.
    new AdIdServiceStandIn(false).serve(app);
    C2dmServiceStandIn c2dm = new C2dmServiceStandIn(app);
    actAsDevice(app);

    PrintingListener listener = new PrintingListener();
    PushLib push = new PushLib();
    push.setPushListener(listener);

    System.out.println("== registerPush, and C2DM's answer");
    push.registerPush(app, "example-sender", "example-app", android.R.drawable.ic_dialog_info);
    // Waits until the advertising id is saved before C2DM answers. TokenRegistrationTest.start
    // uses the same order.
    idleUntil(() -> app.getSharedPreferences("pushlib", Context.MODE_PRIVATE).contains("adInfoDeviceId"));
    c2dm.register();
    // 3 callbacks: getVersion, onGetToken, onRegisterToken.
    idleUntil(() -> listener.calls.size() >= 3);

    System.out.println("== C2DM renews the token");
    c2dm.renew("example-sender");
    // Two more callbacks, ending with onUpdateToken old -> new, for 5 in all.
    idleUntil(() -> listener.calls.size() >= 5);

    System.out.println("== the device's language changes; the app starts again");
    RuntimeEnvironment.setQualifiers("fr-rFR");
    // register() answers again with the renewed id it still holds. That adds getVersion,
    // onGetToken and onUpdateSettings, for 8 in all.
    push.registerPush(app, "example-sender", "example-app", android.R.drawable.ic_dialog_info);
    c2dm.register();
    idleUntil(() -> listener.calls.size() >= 8);
    // Message handling does not need the API, so the server is stopped before delivery.
    api.stop();

    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override public void onReceive(Context context, Intent intent) {
        System.out.println("broadcast received: " + intent.getAction() + " " + describe(intent.getExtras()));
      }
    }, new IntentFilter("com.dorrovio.push.example.SYNC"));
    // In each row, the first entry is the collapse key and the rest are key/value pairs.
    String[][] messages = {
      {"pushlib-abrirurl", "titulo", "News", "message", "Read the article", "urlnoti", "https://news.example/article"},
      {"pushlib-normal", "titulo", "Hello", "message", "A plain notification"},
      {"pushlib-abrirapp", "titulo", "Come back", "message", "Opens the app"},
      {"pushlib-extras", "titulo", "Offer", "message", "With extras", "extra1", "a", "extra2", "b", "extra3", "c", "extra4", "d", "extra5", "e"},
      {"oferta", "titulo", "Sale", "message", "Not silent", "silenciosa", "no", "type", "sale", "extra1", "x"},
      {"oferta", "titulo", "Quiet", "message", "Silent", "silenciosa", "si"},
      {"sync", "message", "Refresh", "broadcast", "com.dorrovio.push.example.SYNC", "extra1", "inbox"},
    };
    NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    for (String[] message : messages) {
      System.out.println("== message " + message[0]);
      // Without this pause, two messages in the same millisecond would share an id, and the second
      // notification would replace the first.
      Thread.sleep(2); // a notification's id is the time in milliseconds
      Bundle extras = new Bundle();
      for (int i = 1; i < message.length; i += 2) {
        extras.putString(message[i], message[i + 1]);
      }
      c2dm.deliver(message[0], extras);
      // getNotification gives null when nothing was posted under the id the listener got, as for
      // the silent and sync messages.
      Notification posted = shadowOf(notifications).getNotification(Integer.parseInt(listener.received.get("id")));
      if (posted == null) {
        System.out.println("no notification posted");
      } else {
        Intent opens = shadowOf(posted.contentIntent).getSavedIntent();
        // URL messages show their data URI. Others show the component that the launch intent
        // names.
        System.out.println("notification: title=" + posted.extras.getCharSequence(Notification.EXTRA_TITLE)
            + " text=" + posted.extras.getCharSequence(Notification.EXTRA_TEXT)
            + " opens: " + opens.getAction() + " " + (opens.getData() != null ? opens.getData() : opens.getComponent().getClassName())
            + " " + describe(opens.getExtras()));
      }
    }
  }

  /**
   * TreeMap sorts the keys so the printed order is stable. A null bundle prints as {}.
   */
  private static String describe(Bundle extras) {
    Map<String, Object> values = new TreeMap<>();
    if (extras != null) {
      for (String key : extras.keySet()) {
        values.put(key, extras.get(key));
      }
    }
    return values.toString();
  }
}
