// Stand-in for Google Play services' advertising id service, an ad service that is not rebuilt here:
// a Binder that answers the two transactions that AdvertisingIdClient sends, with an id that it makes.
package com.dorrovio.push.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;
import java.util.UUID;
import org.robolectric.shadows.ShadowApplication;

public class AdIdServiceStandIn extends Binder {

  private static final String INTERFACE =
      "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

  private final String id = UUID.randomUUID().toString();
  private final boolean limitAdTracking;

  public AdIdServiceStandIn(boolean limitAdTracking) {
    this.limitAdTracking = limitAdTracking;
  }

  public String getId() {
    return id;
  }

  /** Serves this binder to bindService for the advertising id intent, connected on the calling thread. */
  public void serve(Application app) {
    Intent start = new Intent("com.google.android.gms.ads.identifier.service.START");
    start.setPackage("com.google.android.gms");
    ShadowApplication shadow = shadowOf(app);
    shadow.setComponentNameAndServiceForBindServiceForIntent(
        start, new ComponentName("com.google.android.gms", "AdvertisingIdService"), this);
    shadow.setBindServiceCallsOnServiceConnectedDirectly(true);
  }

  @Override
  protected boolean onTransact(int code, Parcel data, Parcel reply, int flags)
      throws RemoteException {
    if (code != 1 && code != 2) {
      return super.onTransact(code, data, reply, flags);
    }
    data.enforceInterface(INTERFACE);
    reply.writeNoException();
    if (code == 1) {
      reply.writeString(id);
    } else {
      data.readInt();
      reply.writeInt(limitAdTracking ? 1 : 0);
    }
    return true;
  }
}
