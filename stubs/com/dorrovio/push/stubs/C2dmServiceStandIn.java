// Stand-in for Google's C2DM push service (package com.google.android.gsf), which commands other
// machines and is not rebuilt here: under Robolectric it answers the app's REGISTER request with a
// registration id that it makes, and delivers REGISTRATION and RECEIVE broadcasts to the app.
package com.dorrovio.push.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import java.util.UUID;

public class C2dmServiceStandIn {

  private final Application app;
  private String registrationId;

  public C2dmServiceStandIn(Application app) {
    this.app = app;
  }

  /** Takes the REGISTER request that the app started and answers it with the id it holds, made on the first request. */
  public String register() {
    Intent request;
    do { // services that are bound are listed too
      request = shadowOf(app).getNextStartedService();
    } while (request != null && !"com.google.android.c2dm.intent.REGISTER".equals(request.getAction()));
    if (request == null
        || !"com.google.android.gsf".equals(request.getPackage())
        || request.getStringExtra("sender") == null
        || !(request.getParcelableExtra("app") instanceof PendingIntent)) {
      throw new IllegalStateException("no REGISTER request was started: " + request);
    }
    if (registrationId == null) {
      registrationId = newId(request.getStringExtra("sender"));
    }
    registration("registration_id", registrationId);
    return registrationId;
  }

  /** Gives the app a new registration id, as the service does when it renews one. */
  public String renew(String sender) {
    registrationId = newId(sender);
    registration("registration_id", registrationId);
    return registrationId;
  }

  /** Answers a registration with an error such as SERVICE_NOT_AVAILABLE. */
  public void registrationError(String error) {
    registration("error", error);
  }

  /** Delivers a push message of the given kind with its extras. */
  public void deliver(String collapseKey, Bundle extras) {
    Intent message = toApp("com.google.android.c2dm.intent.RECEIVE");
    message.putExtras(extras);
    message.putExtra("collapse_key", collapseKey);
    send(message);
  }

  private void registration(String name, String value) {
    send(toApp("com.google.android.c2dm.intent.REGISTRATION").putExtra(name, value));
  }

  private Intent toApp(String action) {
    return new Intent(action).setPackage(app.getPackageName()).addCategory(app.getPackageName());
  }

  private void send(Intent intent) {
    app.sendBroadcast(intent);
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String newId(String sender) {
    return "APA91-" + sender + "-" + UUID.randomUUID().toString().replace("-", "");
  }
}
