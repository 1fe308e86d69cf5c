/*
 * Reads the advertising id and the limit-ad-tracking flag by binding to the Google Play services
 * advertising id service and sending it two raw Binder transactions. The calling thread blocks for
 * up to ten seconds waiting for the connection. Once the bind succeeds, the service is unbound
 * whether the reads succeed or throw. The result comes back as an AdInfo holding both values.
 */
package com.dorrovio.push.utilpush;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Lee el advertising id del servicio de Google Play services.
 * No llamar desde el hilo principal: espera a que el servicio se conecte.
 */
public class AdvertisingIdClient {

	private static final String INTERFAZ = "com.google.android.gms.ads.identifier.internal.IAdvertisingIdService";

	public static class AdInfo {

		private final String id;
		private final boolean limitAdTrackingEnabled;

		AdInfo(String id, boolean limitAdTrackingEnabled) {
			this.id = id;
			this.limitAdTrackingEnabled = limitAdTrackingEnabled;
		}

		public String getId() {
			return id;
		}

		public boolean isLimitAdTrackingEnabled() {
			return limitAdTrackingEnabled;
		}
	}

	public static AdInfo getAdvertisingIdInfo(Context context) throws Exception {
		// Capacity one, and offer never blocks, so a second connection callback is dropped instead
		// of stalling the thread that delivers it.
		final LinkedBlockingQueue<IBinder> servicios = new LinkedBlockingQueue<IBinder>(1);
		ServiceConnection conexion = new ServiceConnection() {
			public void onServiceConnected(ComponentName name, IBinder service) {
				// A null binder is never queued, so the poll below times out and throws.
				if (service != null) {
					servicios.offer(service);
				}
			}

			public void onServiceDisconnected(ComponentName name) {
			}
		};
		Intent intent = new Intent("com.google.android.gms.ads.identifier.service.START");
		intent.setPackage("com.google.android.gms");
		// When the bind fails there is nothing to unbind, so this throws before the try block.
		if (!context.bindService(intent, conexion, Context.BIND_AUTO_CREATE)) {
			throw new IOException("Google Play services not available");
		}
		try {
			// Under tests, AdIdServiceStandIn connects on the calling thread, so the binder is
			// already queued and the poll returns at once.
			IBinder binder = servicios.poll(10, TimeUnit.SECONDS);
			if (binder == null) {
				throw new IOException("Google Play services did not connect");
			}
			// The id is read first and then the flag. Each reply is recycled once its value has
			// been read.
			Parcel respuesta = transaccion(binder, 1);
			String id = respuesta.readString();
			respuesta.recycle();
			respuesta = transaccion(binder, 2);
			boolean limitado = respuesta.readInt() != 0;
			respuesta.recycle();
			return new AdInfo(id, limitado);
		} finally {
			context.unbindService(conexion);
		}
	}

	// codigo 1: el id; codigo 2 (con un 1): si el usuario ha limitado el seguimiento
	private static Parcel transaccion(IBinder binder, int codigo) throws RemoteException {
		Parcel datos = Parcel.obtain();
		Parcel respuesta = Parcel.obtain();
		// The token must match the interface that the service enforces, or the transaction is
		// refused.
		datos.writeInterfaceToken(INTERFAZ);
		if (codigo == 2) {
			datos.writeInt(1);
		}
		binder.transact(codigo, datos, respuesta, 0);
		datos.recycle();
		// Rethrows any exception the service wrote into the reply, before the caller reads a
		// value. The caller owns the returned parcel and must recycle it.
		respuesta.readException();
		return respuesta;
	}
}
