/*
 * Receives legacy C2DM registration and message broadcasts, turns messages into system
 * notifications, and reports token and settings events to an optional static listener.
 * registerPush must run first: it stores the app id and logo resource in the "pushlib"
 * preferences, refreshes the cached advertising id on a background thread, and asks the Google
 * services framework for a registration. The reply arrives as a REGISTRATION broadcast and flows
 * through onReceive, then handleRegistration, then registrarToken. registrarToken compares the new
 * token with the stored deviceToken to choose between registering, replacing or refreshing device
 * data through RequestData. RECEIVE broadcasts go through handleMessage, which reads idLogo from
 * the same preferences.
 */
package com.dorrovio.push;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.dorrovio.push.utilpush.AdvertisingIdClient;
import com.dorrovio.push.utilpush.RequestData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * The listener and context are static, so every receiver instance the system creates for a
 * broadcast shares what registerPush and setPushListener set, within one process.
 */
public class PushLib extends BroadcastReceiver {

    /**
     * Reported through getVersion and saved as pushlibVersion in preferences; a difference from
     * the saved value makes registrarToken's refresh branch send terminal data again.
     */
    private static String pushlibVersion="1.5109";
    /**
     * Set by registerPush so the advertising-id thread can reach the preferences; only that thread
     * reads it.
     */
    private static Context contexto;
    private static final String REQUEST_REGISTRATION_INTENT = "com.google.android.c2dm.intent.REGISTER";
    /**
     * Every call site checks for null, so with no listener set all callbacks are skipped silently.
     */
    private static PushListener pushListener = null;
    public void setPushListener(PushListener pushListener) {
        PushLib.pushListener = pushListener;
    }
    //------------- Escucha --------------------
	public static class PushListener implements PushListenerOrig {
		//Metodos opcionales
		public void getVersion(String pushlibVersion) {

        }
		/**
		 * Called from handleRegistration with the raw registration id, before registrarToken
		 * decides whether it is new.
		 */
		public void onGetToken(String token) {
        }

		/**
		 * Called in the first-registration branch when RequestData answers REGISTERED or UPDATED.
		 */
		public void onRegisterToken(String token) {
        }

		/**
		 * Receives the previously stored token and the new one when a token change is answered
		 * with OK.
		 */
		public void onUpdateToken(String tokenOld, String tokenNew) {
        }

		/**
		 * Called when a terminal-data refresh is answered OK, and also just before onRegisterToken
		 * when a first registration is answered UPDATED.
		 */
		public void onUpdateSettings() {
        }

		/**
		 * Receives the map built by handleMessage: type, message, title and id always, plus extra1
		 * to extra5 and silenciosa when present.
		 */
		public void onReceiveNotification(Map<String, String> notification) {
        }

		/**
		 * Gets a fixed English message, never the error text RequestData passed in.
		 */
		public void onError(String Error) {
        }
    }

	/**
	 * Implemented by PushListener with empty bodies, so a client extends PushListener and
	 * overrides only the callbacks it needs.
	 */
	private interface PushListenerOrig {

		void getVersion(String pushlibVersion);

		void onGetToken(String token);

		void onRegisterToken(String token);

		void onUpdateToken(String tokenOld, String tokenNew);

		void onUpdateSettings();

		void onReceiveNotification(Map<String, String> notification);

		void onError(String Error);
	}
    //------------- Fin Escucha ----------------
    @Override
    public void onReceive(Context context, Intent intent) {
        // Any action other than these two is ignored.
        if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")) {
            handleRegistration(context, intent);
        } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")) {
            handleMessage(context, intent);
        }
    }
    
    /**
     * senderId goes only into the registration request; appid and idLogo are saved for later, and
     * idLogo must be a drawable resource because handleMessage uses it as both small and large
     * icon.
     */
    public void registerPush(final Context context, final String senderId,final String appid, final int idLogo) {
        if (pushListener!=null){
        		pushListener.getVersion(pushlibVersion);
        }
    	 contexto=context;
    	 //------------ obtenemos el advertising id --------------------------
    	 new Thread(new Runnable() { //creamos un thread para obtener el advertising id
    		  public void run() {
    			try {
    		    	// Runs off the calling thread; any exception, including from the
    		    	// advertising-id lookup, is printed and leaves the stored values unchanged.
    		    	AdvertisingIdClient.AdInfo adInfo=AdvertisingIdClient.getAdvertisingIdInfo(contexto);
    			  	SharedPreferences settings = contexto.getSharedPreferences("pushlib",Context.MODE_PRIVATE);
    		    	SharedPreferences.Editor editor =settings.edit();
    		    	boolean existeCambioAdvertsimentId=false;
    		    	// Each key is rewritten only when it differs from the stored value.
    		    	// adInfoDeviceOutEnabled stores the negation of limit-ad-tracking, so a device
    		    	// that limits tracking is saved as "false".
    		    	if(!settings.getString("adInfoDeviceId","").equals(adInfo.getId())){ existeCambioAdvertsimentId=true; editor.putString("adInfoDeviceId",adInfo.getId());}
    		    	if(!settings.getString("adInfoDeviceOutEnabled","").equals(String.valueOf(!adInfo.isLimitAdTrackingEnabled()))){ existeCambioAdvertsimentId=true; editor.putString("adInfoDeviceOutEnabled",String.valueOf(!adInfo.isLimitAdTrackingEnabled()));}
    		  		// Commits only when at least one key changed, avoiding a disk write on every
    		  		// registerPush.
    		  		if(existeCambioAdvertsimentId){editor.commit();} 
    		  	 } catch (Exception e) { e.printStackTrace(); }
    		  	}
    			}).start();
    	 	// Committed synchronously before the request is sent, so app_id and idLogo are stored
    	 	// before any reply can arrive; the advertising-id thread may still be running, in
    	 	// which case registrarToken falls back to the ANDROID_ID-based id.
    	 	SharedPreferences settings = context.getSharedPreferences("pushlib",Context.MODE_PRIVATE);
    	 	SharedPreferences.Editor editor = settings.edit();
    	 	editor.putString("app_id", appid);
    	 	editor.putInt("idLogo", idLogo);
			editor.commit();
    	 	
    	 	// The app extra carries an empty PendingIntent that identifies the requesting package
    	 	// to the framework; the answer returns as a REGISTRATION broadcast.
    	 	Intent registrationIntent = new Intent(REQUEST_REGISTRATION_INTENT);
			registrationIntent.setPackage("com.google.android.gsf");
			registrationIntent.putExtra("app",PendingIntent.getBroadcast(context, 0, new Intent(), 0));
			registrationIntent.putExtra("sender", senderId);
			context.startService(registrationIntent);
        
    	 	
    }
    /**
     * Only one outcome is handled per broadcast: an error extra takes precedence over
     * unregistered, which takes precedence over registration_id. Errors are only logged and never
     * reach onError.
     */
    private void handleRegistration(final Context context, Intent intent) {
        final String registration = intent.getStringExtra("registration_id"); 
        if (intent.getStringExtra("error") != null) {
        	String error =intent.getStringExtra("error");
        	 Log.i("pushlib", "ERROR en el registro del gcm " + error);
        	// Recognised error codes get a second log line naming them; others appear only in the
        	// line above.
        	if (error.equals("SERVICE_NOT_AVAILABLE")){
        		Log.i("pushlib", "SERVICE_NOT_AVAILABLE");
        	}
        	else if (error.equals("ACCOUNT_MISSING")){
        		 Log.i("pushlib", "ACCOUNT_MISSING");
        	}
        	else if (error.equals("AUTHENTICATION_FAILED")){
        		 Log.i("pushlib", "AUTHENTICATION_FAILED");
        	}
        	else if (error.equals("TOO_MANY_REGISTRATIONS")){
        		Log.i("pushlib", "TOO_MANY_REGISTRATIONS");
        	}
        	else if (error.equals("INVALID_SENDER")){
        		Log.i("pushlib", "INVALID_SENDER");
        	}
        	else if (error.equals("PHONE_REGISTRATION_ERROR")){
        		Log.i("pushlib", "PHONE_REGISTRATION_ERROR");
        	}
        } else if (intent.getStringExtra("unregistered") != null) {
        	Log.i("pushlib", "unregistered");
        } else if (registration != null) {
        	// The listener hears the token before registrarToken compares it with the stored one.
        	if (pushListener!=null){pushListener.onGetToken(registration);}
        	registrarToken(context, registration);
        } 
    }
    /**
     * Builds the listener map first, then picks a notification style by collapse_key: a URL
     * viewer, the launcher activity, the launcher activity with extras, or, for any other key, an
     * optional notification plus an optional local broadcast.
     */
    private void handleMessage(final Context context,Intent intent) {
    	Map<String, String> notiMap = new HashMap<String, String>();
    	final SharedPreferences settings = context.getSharedPreferences("pushlib",Context.MODE_PRIVATE); 
	  	final int  idLogo = settings.getInt("idLogo",0);
		// The cast keeps only the low 32 bits of the clock, so the id can be negative; for example
		// 4,294,967,297 ms gives id 1. It serves as both the notification id and, in most
		// branches, the PendingIntent request code.
		final int notiId =(int)System.currentTimeMillis();
		String tipoNotificacion = intent.getStringExtra("collapse_key");
		// The listener's type is the explicit type extra when sent, otherwise the collapse key.
		if( intent.getStringExtra("type")!=null){ notiMap.put("type", intent.getStringExtra("type"));}else{notiMap.put("type", tipoNotificacion);}
        String mensageNotificacion = intent.getStringExtra("message");
        notiMap.put("message", mensageNotificacion);
        String titulo =intent.getStringExtra("titulo");
        notiMap.put("title", titulo);
        notiMap.put("id", ""+notiId);
        // Tapping opens urlnoti with whatever activity handles ACTION_VIEW for that URI.
        if (tipoNotificacion.equals("pushlib-abrirurl")){
        	String urlnoti =intent.getStringExtra("urlnoti");
        	notiMap.put("url", urlnoti);
        	NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
			Intent notificationIntent = new Intent(Intent.ACTION_VIEW);
			notificationIntent.setData(Uri.parse(urlnoti));
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent,0);
			Notification  notification = new NotificationCompat.Builder(context)
		        .setContentTitle(titulo)
		        .setContentText(mensageNotificacion)
		        .setSmallIcon(idLogo)
		        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogo))
		        .setWhen(System.currentTimeMillis())
		        .setTicker(mensageNotificacion)
		        .setAutoCancel(true)
		        .setContentIntent(contentIntent)
		        .build();
		     // Sound, lights and vibration are OR-ed into the built notification's defaults;
		     // FLAG_AUTO_CANCEL repeats what setAutoCancel already set.
		     notification.defaults |= Notification.DEFAULT_SOUND;
		     notification.defaults |= Notification.DEFAULT_LIGHTS;
		     notification.defaults |= Notification.DEFAULT_VIBRATE;
		     notification.flags |= Notification.FLAG_AUTO_CANCEL;
		     mNotificationManager.notify(notiId, notification);
        }
        // Both keys produce the same notification, which reopens the launcher activity without
        // extras.
        if (tipoNotificacion.equals("pushlib-normal")||tipoNotificacion.equals("pushlib-abrirapp")){
        	NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            String ActividadPrincipal="";
            Class<?> clasePrincipal=null;
            // Finds the app's launcher activity class; if there is none, contentIntent stays null
            // and the notification has no tap action.
            Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());     
            if (mIntent!=null&&mIntent.getComponent()!=null){ ActividadPrincipal= mIntent.getComponent().getClassName();}
            PendingIntent contentIntent = null;
			if (!ActividadPrincipal.equals("")){
			 try {clasePrincipal = Class.forName(ActividadPrincipal);} catch (ClassNotFoundException e) {e.printStackTrace();}
			 Intent notificationIntent = new Intent(context,clasePrincipal);
			 notificationIntent.setAction(Intent.ACTION_MAIN);
			 notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			 notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			 contentIntent= PendingIntent.getActivity(context,notiId,notificationIntent,0);
			}
			Notification  notification = new NotificationCompat.Builder(context)
	        .setContentTitle(titulo)
	        .setContentText(mensageNotificacion)
	        .setSmallIcon(idLogo)
	        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogo))
	        .setWhen(System.currentTimeMillis())
	        .setTicker(mensageNotificacion)
	        .setAutoCancel(true)
	        .setContentIntent(contentIntent)
	        .build();
            notification.defaults |= Notification.DEFAULT_SOUND;
            notification.defaults |= Notification.DEFAULT_LIGHTS;
            notification.defaults |= Notification.DEFAULT_VIBRATE;
            notification.flags |= Notification.FLAG_AUTO_CANCEL;
	        mNotificationManager.notify(notiId, notification);
        }
        // Same as the launcher branch, but extra1 to extra5 from the message are copied onto the
        // activity intent.
        if (tipoNotificacion.equals("pushlib-extras")){
        	NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
			String extra1 = intent.getStringExtra("extra1");
			String extra2 = intent.getStringExtra("extra2");
			String extra3= intent.getStringExtra("extra3");
			String extra4 = intent.getStringExtra("extra4");
			String extra5 = intent.getStringExtra("extra5");
			String ActividadPrincipal="";
			Class<?> clasePrincipal=null;
			Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			if (mIntent!=null&&mIntent.getComponent()!=null){ ActividadPrincipal= mIntent.getComponent().getClassName();}
			PendingIntent contentIntent = null;
			if (!ActividadPrincipal.equals("")){
			  try {clasePrincipal = Class.forName(ActividadPrincipal);} catch (ClassNotFoundException e) {e.printStackTrace();}
			  Intent notificationIntent = new Intent(context,clasePrincipal);
			  notificationIntent.setAction(Intent.ACTION_MAIN);
			  notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			  notificationIntent.putExtra("extra1", extra1);
			  notificationIntent.putExtra("extra2",extra2);
			  notificationIntent.putExtra("extra3",extra3);
			  notificationIntent.putExtra("extra4", extra4);
			  notificationIntent.putExtra("extra5", extra5);
			  notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			  // The distinct notiId request code keeps each notification's PendingIntent separate,
			  // so each keeps its own extras instead of matching an earlier one.
			  contentIntent= PendingIntent.getActivity(context,notiId,notificationIntent,0);
			 }
			    Notification  notification = new NotificationCompat.Builder(context)
		        .setContentTitle(titulo)
		        .setContentText(mensageNotificacion)
		        .setSmallIcon(idLogo)
		        .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogo))
		        .setWhen(System.currentTimeMillis())
		        .setTicker(mensageNotificacion)
		        .setAutoCancel(true)
		        .setContentIntent(contentIntent)
		        .build();
		        notification.defaults |= Notification.DEFAULT_SOUND;
		        notification.defaults |= Notification.DEFAULT_LIGHTS;
		        notification.defaults |= Notification.DEFAULT_VIBRATE;
		        notification.flags |= Notification.FLAG_AUTO_CANCEL;
		        mNotificationManager.notify(notiId, notification);
        }
        // Any collapse key outside the four handled above, including custom ones, comes here.
        if (!tipoNotificacion.equals("pushlib-extras") && !tipoNotificacion.equals("pushlib-abrirapp") && !tipoNotificacion.equals("pushlib-abrirurl") && !tipoNotificacion.equals("pushlib-normal")){
        // Only the exact value "no" shows a notification; a missing or different silenciosa keeps
        // the message silent.
        if ("no".equals(intent.getStringExtra("silenciosa"))){
        	 NotificationManager mNotificationManager =(NotificationManager)context.getSystemService(context.NOTIFICATION_SERVICE);
			 String extra1 = intent.getStringExtra("extra1");
			 String extra2 = intent.getStringExtra("extra2");
			 String extra3= intent.getStringExtra("extra3");
			 String extra4 = intent.getStringExtra("extra4");
			 String extra5 = intent.getStringExtra("extra5");
			 String ActividadPrincipal=""; 
			 Class<?> clasePrincipal=null;
			 Intent mIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
			 if (mIntent!=null&&mIntent.getComponent()!=null){ ActividadPrincipal= mIntent.getComponent().getClassName();} 
			 PendingIntent contentIntent = null;
			 if (!ActividadPrincipal.equals("")){
			 try {clasePrincipal = Class.forName(ActividadPrincipal);} catch (ClassNotFoundException e) {e.printStackTrace();}
			 Intent notificationIntent = new Intent(context,clasePrincipal);
			 notificationIntent.setAction(Intent.ACTION_MAIN);
			 notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			 notificationIntent.putExtra("extra1", extra1);
			 notificationIntent.putExtra("extra2",extra2);
			 notificationIntent.putExtra("extra3",extra3);
			 notificationIntent.putExtra("extra4", extra4);
			 notificationIntent.putExtra("extra5", extra5);
			 // Unlike the branches above, the intent gets no FLAG_ACTIVITY_NEW_TASK, and
			 // FLAG_ONE_SHOT lets the PendingIntent be sent only once.
			 contentIntent= PendingIntent.getActivity(context,notiId,notificationIntent,PendingIntent.FLAG_ONE_SHOT);
			 }
			@SuppressWarnings("deprecation")
			Notification  notification = new NotificationCompat.Builder(context)
		    .setContentTitle(titulo)
		    .setContentText(mensageNotificacion)
		    .setSmallIcon(idLogo)
		    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), idLogo))
		    .setWhen(System.currentTimeMillis())
		    .setTicker(mensageNotificacion)
		    .setAutoCancel(true)
		    .setContentIntent(contentIntent)
		    .build();
			 notification.defaults |= Notification.DEFAULT_SOUND;
		     notification.defaults |= Notification.DEFAULT_LIGHTS;
		     notification.defaults |= Notification.DEFAULT_VIBRATE;
		     notification.flags |= Notification.FLAG_AUTO_CANCEL;
		     mNotificationManager.notify(notiId, notification);
		     // If the top activity of the most recent task belongs to this app, the just-posted
		     // notification is cancelled, so it is not left in the shade while the app is in
		     // front.
		     ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			 List<ActivityManager.RunningTaskInfo> taskInfo = am.getRunningTasks(1); 
			 ComponentName componentInfo = taskInfo.isEmpty() ? null : taskInfo.get(0).topActivity;
			 if(componentInfo!=null && componentInfo.getPackageName().equals(context.getPackageName())){
				 mNotificationManager.cancel(notiId);
			 }
        }
		// Runs for every key that reaches this block, silent or not; the broadcast extra is used
		// as the action of the new intent, and only the extras that are present are copied.
		if (intent.getStringExtra("broadcast")!=null){
		  Intent intentBroadCast = new Intent(intent.getStringExtra("broadcast"));
		  if (intent.getStringExtra("extra1")!=null){intentBroadCast.putExtra("extra1", intent.getStringExtra("extra1"));}
		  if (intent.getStringExtra("extra2")!=null){intentBroadCast.putExtra("extra2", intent.getStringExtra("extra2"));}
		  if (intent.getStringExtra("extra3")!=null){intentBroadCast.putExtra("extra3", intent.getStringExtra("extra3"));}
		  if (intent.getStringExtra("extra4")!=null){intentBroadCast.putExtra("extra4", intent.getStringExtra("extra4"));}
		  if (intent.getStringExtra("extra5")!=null){intentBroadCast.putExtra("extra5", intent.getStringExtra("extra5"));}
		  // LocalBroadcastManager delivers only to receivers registered in this process.
		  LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadCast);
		}
        }
		// These extras go into the map for every collapse key, not only the ones whose
		// notifications carry them.
		if( intent.getStringExtra("extra1")!=null){ notiMap.put("extra1", intent.getStringExtra("extra1"));}
		if( intent.getStringExtra("extra2")!=null){ notiMap.put("extra2", intent.getStringExtra("extra2"));}
		if( intent.getStringExtra("extra3")!=null){ notiMap.put("extra3", intent.getStringExtra("extra3"));}
		if( intent.getStringExtra("extra4")!=null){ notiMap.put("extra4", intent.getStringExtra("extra4"));}
		if( intent.getStringExtra("extra5")!=null){ notiMap.put("extra5", intent.getStringExtra("extra5"));}
		if( intent.getStringExtra("silenciosa")!=null){ notiMap.put("silenciosa", intent.getStringExtra("silenciosa"));}
		// The listener runs last, after any notification was posted or cancelled.
		if (pushListener!=null){pushListener.onReceiveNotification(notiMap);}
    }
    /**
     * Three outcomes, chosen from the stored deviceToken: empty means first registration, a
     * different value means the token changed, and an equal value means only device data may need
     * refreshing.
     */
    private void registrarToken(final Context context, final String registrationId) {
    	SharedPreferences settings = context.getSharedPreferences("pushlib",Context.MODE_PRIVATE); //Permite recoger valores guardados en la app
		SharedPreferences.Editor editor =settings.edit();
		// Declared final so the anonymous listeners can write this previous value back in onError.
		final String tokenMovil = settings.getString("deviceToken", "");
		if (tokenMovil.equals("")){
			//--------------------------------------- registro de token-----------------------------------------
			editor.putString("pushlibVersion", pushlibVersion);
			editor.commit();
	    	// RequestData reports back through the overridden listener method matching the call
	    	// made below.
	    	RequestData recogidaDatos = new RequestData();
	    	recogidaDatos.setContext(context);
	       	recogidaDatos.setRequestDataListener(new RequestData.RequestDataListener(){
	   			 public void onError(final String error) {
	   				if (pushListener!=null){pushListener.onError("Error registering token");}
	   				// Restores the token read on entry; if this runs after the commit at the end
	   				// of the method, the next REGISTRATION with the same id takes this branch
	   				// again.
	   				settings.edit().putString("deviceToken", tokenMovil).commit();
	   			    }
	   	        public void terminadoPushlibRegistrarToken(String respuesta){
	   				// Responses other than REGISTERED or UPDATED produce no callback.
	   				if (respuesta.equals("REGISTERED")){
	   			 		if (pushListener!=null){pushListener.onRegisterToken(registrationId);}
	   			 	} 
	   				if (respuesta.equals("UPDATED")){
					if (pushListener!=null){pushListener.onUpdateSettings();}
	    			if (pushListener!=null){pushListener.onRegisterToken(registrationId);}
	    			}
	   			}});
	       	recogidaDatos.registrarToken(registrationId);
		}else if (!tokenMovil.equals(registrationId)){
			//--------------------------------------- cambio de token-----------------------------------------
			editor.putString("pushlibVersion", pushlibVersion);
	  	  	editor.commit();
	  	  	// Sends both the new token and the old one so the change can be matched to the
	  	  	// previous registration.
	  	  	RequestData recogidaDatos = new RequestData();
	    	recogidaDatos.setContext(context);
	       	recogidaDatos.setRequestDataListener(new RequestData.RequestDataListener(){
	   			 public void onError(final String error) {
	   				if (pushListener!=null){pushListener.onError("Error registering token");}
	   				settings.edit().putString("deviceToken", tokenMovil).commit();
	   			    }
	   			 public void terminadoPushlibCambioToken(String respuesta){
	   				 // Any response other than OK produces no callback.
	   				 if (respuesta.equals("OK")){
	   		    			if (pushListener!=null){pushListener.onUpdateToken(tokenMovil,registrationId);}
	   		    		}     
	   			}});
	       	recogidaDatos.cambioDeToken(registrationId,tokenMovil);
		}else{
			//--------------------------------------- actualizar datos del terminal-----------------------------------------
			String versionAplicacionAnt= settings.getString("versionAplicacion","");	
			String pushlibVersionAnt= settings.getString("pushlibVersion","");
			String versionTerminalAnt= settings.getString("versionTerminal","");
			String idiomaAnt= settings.getString("idioma","");
			String zonaAnt= settings.getString("zona","");
			// Stays "" if the package lookup below fails, which then counts as a change against
			// any stored non-empty version.
			String versionAplicacion = "";
			String idterminalAnt= settings.getString("idterminal", "");
			String idterminal="";
			// String concatenation turns a null ANDROID_ID into the text "null", so hashCode below
			// is always safe to call.
			final String ANDROID_ID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID) +"";
			// The advertising id cached by registerPush's thread takes precedence; the ANDROID_ID
			// UUID is used only when none is stored.
			if (!settings.getString("adInfoDeviceId","").equals("")){
				idterminal=settings.getString("adInfoDeviceId","");
			}else {
				// Both halves come from the same hash; a hash of 5 gives
				// "00000000-0000-0005-0000-000000000005", and negative hashes are sign-extended to
				// ffff… halves.
				UUID deviceUuid = new UUID(ANDROID_ID.hashCode(), ANDROID_ID.hashCode());
				idterminal=deviceUuid.toString();
			}
			// A missing package or any other failure reports onError and continues with an empty
			// version.
			try { PackageManager manager = context.getPackageManager();
			assert manager != null;
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0); 
			versionAplicacion=info.versionName;
			}
			catch (Exception e) {if (pushListener!=null){pushListener.onError("Error getting aplication version");}}
			String idioma ="";
			// Language is the two- or three-letter code from the current configuration locale, or
			// "" without one.
			if (context.getResources().getConfiguration().locale != null) {
				idioma=context.getResources().getConfiguration().locale.getLanguage();
			}
			// A difference in any of six values (app version, library version, OS release,
			// language, country, device id) triggers the refresh; when all match, no request is
			// made.
			if(!versionAplicacionAnt.equals(versionAplicacion) || !pushlibVersionAnt.equals(pushlibVersion) || !versionTerminalAnt.equals(Build.VERSION.RELEASE) || !idiomaAnt.equals(idioma) || !zonaAnt.equals(context.getResources().getConfiguration().locale.getCountry()) || !idterminalAnt.equals(idterminal)){
			  // Only pushlibVersion is written in this branch before the refresh request.
			  editor.putString("pushlibVersion", pushlibVersion);
       	 	  editor.commit();
       	 	  final RequestData recogidaDatos = new RequestData();
       	 	  recogidaDatos.setContext(context);
       	  	  recogidaDatos.setRequestDataListener(new RequestData.RequestDataListener(){
       	 			 public void onError(final String error) {
       	 				if (pushListener!=null){pushListener.onError("Error registering token");}
       	 			    }
       	  	  		 public void terminadoPushlibActualizarDatosTerminal(String respuesta){
       	  	  			if (respuesta.equals("OK")){
       	  	  				if (pushListener!=null){pushListener.onUpdateSettings();}
       	  	  			}
       	  	  		 }});
       	  	  recogidaDatos.actualizarDatosTerminal(registrationId);
			}
		}
        // Runs after whichever branch was taken, so the new token is stored without waiting for
        // RequestData; a later onError in the first two branches overwrites it with the previous
        // value.
        editor.putString("deviceToken", registrationId);
		editor.commit();
    }
}
