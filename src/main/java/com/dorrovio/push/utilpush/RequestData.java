/*
 * Builds and sends the push-library requests that register a token, change a token and update
 * terminal data, then routes each decoded reply to the matching listener callback. Every public
 * task method first gathers device fields into parametrosComunes and saves some of them in the
 * "pushlib" preferences. It adds its task-specific fields and calls sendConnexion, which
 * configures the shared Connexion. When encriptacion is on, sendConnexion joins the fields,
 * encrypts them with AES/CBC/PKCS5Padding and sends them Base64-encoded as one "data" field. The
 * listener set up in the constructor decodes the reply with getReceivedData and dispatches it by
 * the task name. setContext must be called before any task method.
 */
package com.dorrovio.push.utilpush;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class RequestData{
	
	public static class RequestDataListener implements RequestDataListenerOrig {


		@Override
		public void terminadoPushlibRegistrarToken(String respuesta) {
		}

		@Override
		public void terminadoPushlibCambioToken(String respuesta) {
		}

		@Override
		public void terminadoPushlibActualizarDatosTerminal(String respuesta) {
		}

		@Override
		public void onError(String Error) {
		}
	}

	/**
	 * One Connexion is shared by all requests; its tag and URL are overwritten on each send, and
	 * every started task keeps its own copies.
	 */
	private Connexion conexiones=new Connexion();
	
	private Context contexto=null;
	private boolean dialogoProgreso=false;

	/**
	 * Read by both sendConnexion and getReceivedData, so requests and replies are always handled
	 * the same way.
	 */
	private static boolean encriptacion = true;
	/**
	 * Turned into bytes with the platform default charset; AES accepts only 16-, 24- or 32-byte
	 * keys, and any other length causes InvalidKeyException.
	 */
	private static String claveAES="AES_KEY_PLACEHOLDER_32_BYTES_xxx"; 

	
	/**
	 * Used when the caller passes no URL and the pushlib.api.url system property is not set.
	 */
	private static String  urlApiSps="http://push.example/apis/api_movil_v3.php";


	private RequestDataListener rdListener;


	public void setRequestDataListener(RequestDataListener listener) {
		rdListener = listener;
	}

	private interface RequestDataListenerOrig {

		public void terminadoPushlibRegistrarToken(String respuesta);	


		public void terminadoPushlibCambioToken(String respuesta);


		public void terminadoPushlibActualizarDatosTerminal(String respuesta);


		public void onError(String Error);

	}


	/**
	 * Rebuilt on every task call, so it always holds the device data from the latest request.
	 */
	private List<NameValuePair> parametrosComunes;




	public void setContext(Context cont){
		contexto=cont;
	}
	
	public void setProgressDialog(boolean dialog){
		dialogoProgreso=dialog;
	}	
	
	public void cancel(){
		conexiones.cancel();
		
	}
	
	private void crearCamposComunes(){
		
		
		// app_id and pushlibVersion come from these preferences and default to "" if they are
		// absent; the same store receives the values written at the end.
		SharedPreferences settings =	contexto.getSharedPreferences("pushlib",Context.MODE_PRIVATE);
		
		String app_id=settings.getString("app_id","");		
		String pushlibVersion=settings.getString("pushlibVersion","");		
		
		String idterminal=Settings.Secure.getString(contexto.getContentResolver(), Settings.Secure.ANDROID_ID);
		// Concatenating with "" turns a null ANDROID_ID into the text "null" and never leaves a
		// null.
		String androidId=""+idterminal;
				
		if (!settings.getString("adInfoDeviceId","").equals("")){
			idterminal=settings.getString("adInfoDeviceId","");
		}else{			
			// The int hash fills both 64-bit halves by sign extension. For example, a hash of 1
			// gives 00000000-0000-0001-0000-000000000001, so the same ANDROID_ID always yields the
			// same id.
			UUID deviceUuid = new UUID(androidId.hashCode(), androidId.hashCode());	
			idterminal=deviceUuid.toString();				
		}
		
		String versionAplicacion = ""; 
	    try { 
	        PackageManager manager=  contexto.getPackageManager(); 
	        assert manager!= null; 
	        // If the lookup fails, versionAplicacion stays "" and onError is called, but the
	        // request is still built and sent.
	        PackageInfo info = manager.getPackageInfo(contexto.getPackageName(), 0); 
	        versionAplicacion = info.versionName; 
	    } catch (Exception e) { 
	    	if (rdListener!=null){
	    		rdListener.onError("Error getting aplication version");
	    	}
	    }
		
		String idioma="";

			
		// idioma is sent as "" when no locale is set.
		if (contexto.getResources().getConfiguration().locale!=null){
			idioma=contexto.getResources().getConfiguration().locale.getLanguage();
		}
		
		parametrosComunes = new ArrayList<NameValuePair>();
		parametrosComunes.add(new BasicNameValuePair("usr_procedencia",app_id));
		parametrosComunes.add(new BasicNameValuePair("tipoTerminal","android"));
		parametrosComunes.add(new BasicNameValuePair("versionTerminal", android.os.Build.VERSION.RELEASE));		
		parametrosComunes.add(new BasicNameValuePair("idioma",idioma));
		parametrosComunes.add(new BasicNameValuePair("zona",contexto.getResources().getConfiguration().locale.getCountry()));
		parametrosComunes.add(new BasicNameValuePair("idterminal",idterminal));
		parametrosComunes.add(new BasicNameValuePair("versionAplicacion", versionAplicacion));
		parametrosComunes.add(new BasicNameValuePair("pushlibVersion", pushlibVersion));
		parametrosComunes.add(new BasicNameValuePair("bundleID", contexto.getPackageName()));
		parametrosComunes.add(new BasicNameValuePair("androidID", androidId));
		
		
		// commit writes synchronously, so the stored values match this request's fields before it
		// is sent.
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("idterminal", idterminal);
		editor.putString("versionAplicacion", versionAplicacion);
		editor.putString("tipoTerminal", "android");
		editor.putString("versionTerminal", android.os.Build.VERSION.RELEASE);
		editor.putString("idioma", idioma);
		editor.putString("zona", contexto.getResources().getConfiguration().locale.getCountry());
		editor.commit();
				
	}

	public void registrarToken(String registrationId) {


		// Needs contexto, which must already be set through setContext.
		crearCamposComunes();		

		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
	
		parametros.add(new BasicNameValuePair("tarea","pushlibRegistrarToken"));
		parametros.add(new BasicNameValuePair("token",registrationId));	
		// Task fields come first, then the common fields; in the encrypted path this order fixes
		// the order inside the joined string.
		parametros.addAll(parametrosComunes);

		// The tag must equal a name checked in the constructor's dispatcher; a null URL selects
		// the default endpoint.
		sendConnexion("pushlibRegistrarToken",parametros, null);
	}





	public void cambioDeToken(String registrationId,String tokenAntiguo) {

		
		crearCamposComunes();

		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("tarea","pushlibCambioToken"));
		
		parametros.add(new BasicNameValuePair("tokenAntiguo",tokenAntiguo));		
		parametros.add(new BasicNameValuePair("tokenNuevo",registrationId));
		parametros.addAll(parametrosComunes);

		sendConnexion("pushlibCambioToken",parametros, null);
	}	
	
	public void actualizarDatosTerminal(String registrationId) {
		


		crearCamposComunes();


		List<NameValuePair> parametros = new ArrayList<NameValuePair>();
		parametros.add(new BasicNameValuePair("tarea","pushlibActualizarDatosTerminal"));
		parametros.add(new BasicNameValuePair("token",registrationId));	
		// The same registration id is sent under both token and tokenNuevo.
		parametros.add(new BasicNameValuePair("tokenNuevo",registrationId));
		
		
		parametros.addAll(parametrosComunes);

	

		
		
		sendConnexion("pushlibActualizarDatosTerminal",parametros, null);
		
		
	}


//-----------------------------------------------------------------------------------------------------------------	

	public RequestData(){


		//------------------------------- Inicio conexiones--------------------------------------------------------
		conexiones.setConnexionListener(new Connexion.ConnexionListener(){


			@Override
			public void descargaTerminada(String valorConexion,String respuestaConexion){
				// "error" is the transport failure marker from Connexion; onError is raised only
				// when a listener and a context are both set.
				if (respuestaConexion.equals("error")){
					if (rdListener!=null){
						if (contexto!=null){
							rdListener.onError("Error --> Server "+ "Error");
						}
					}
				}else{

					// Returns "error" when decoding fails, which the branches below turn into "0".
					respuestaConexion=getReceivedData(respuestaConexion);


//-----------------------------------------------------------------------------------------------------------------------------------------------------------

					if (valorConexion.equals("pushlibRegistrarToken")){					

						// "0" is reported when decoding failed; otherwise the decoded text is
						// trimmed, so " 1\n" becomes "1".
						String respuesta="0";

						if (!respuestaConexion.equals("error")){
							respuesta=respuestaConexion.trim();
							
						}
						if (rdListener!=null){
							rdListener.terminadoPushlibRegistrarToken(respuesta);
						}

					}
					
//-----------------------------------------------------------------------------------------------------------------------------------------------------------

					if (valorConexion.equals("pushlibCambioToken")){					

						String respuesta="0";

						if (!respuestaConexion.equals("error")){
							respuesta=respuestaConexion.trim();
							
						}
						if (rdListener!=null){
							rdListener.terminadoPushlibCambioToken(respuesta);
						}

					}
					
//-----------------------------------------------------------------------------------------------------------------------------------------------------------

					if (valorConexion.equals("pushlibActualizarDatosTerminal")){					

						String respuesta="0";

						if (!respuestaConexion.equals("error")){
							respuesta=respuestaConexion.trim();
							
						}
						if (rdListener!=null){
							rdListener.terminadoPushlibActualizarDatosTerminal(respuesta);
						}

					}


				}
			}
		});


		//------------------------------- Fin conexiones--------------------------------------------------------
	}

	/**
	 * Configures the shared Connexion with the tag, context, dialog flag and URL, then sends the
	 * parameters, encrypted into one field when encriptacion is set. The dialog flag is passed
	 * only when it is true. The result arrives asynchronously through the constructor's listener.
	 */
	public void sendConnexion(String tarea,List<NameValuePair> parametros,String url){

		conexiones.setValorConexion(tarea);	

		if (contexto!=null){
			conexiones.setContext(contexto);
			if (dialogoProgreso){
				conexiones.setProgressDialog(true);
			}
		}
		if (url!=null){
			conexiones.setConnexionUrl(url);			
		}else{
			// A JVM system property can override the default endpoint without any change to the
			// code.
			conexiones.setConnexionUrl(System.getProperty("pushlib.api.url", urlApiSps));
		}

		if (encriptacion){

			String envio="";

			int i=0;
			// Names and values are joined as is, without URL encoding. For example, tarea=A and
			// token=B become "tarea=A&token=B", and a null value becomes the text "null".
			for (NameValuePair nvp : parametros)
			{
				String anadirAmp="";

				if (i!=0){
					anadirAmp="&";			
				}

				envio+=anadirAmp+nvp.getName()+"="+nvp.getValue();

				i++;
			}

			try {
				byte[] secret = claveAES.getBytes();

				SecretKeySpec secretKey = new SecretKeySpec(secret, "AES");
				Cipher eCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// Create initialization vector for AES
				byte[] iv = new byte[16];
				// getReceivedData builds the same 16-byte IV, and the server must use this key and
				// IV for the two sides to agree.
				IvParameterSpec ivParameterSpec = new IvParameterSpec(iv);

				eCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivParameterSpec);
				byte[] encrypted;

				// Before API 9, the string is encoded with the platform default charset; from API
				// 9 on it is always UTF-8.
				if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.GINGERBREAD){
					encrypted = eCipher.doFinal(envio.getBytes());
				}else{
					encrypted = eCipher.doFinal(envio.getBytes(java.nio.charset.Charset.forName("UTF-8")));
				}

				// Base64.DEFAULT inserts line breaks into long output; UrlEncodedFormEntity then
				// escapes them inside the single "data" field.
				String result=Base64.encodeToString(encrypted, android.util.Base64.DEFAULT);				


				List<NameValuePair> parametroData = new ArrayList<NameValuePair>();
				parametroData.add(new BasicNameValuePair("data",result));

				conexiones.realizarConexion(parametroData);

			} catch (NoSuchAlgorithmException e) {				
				// On any of these failures the stack trace is printed, but no request is sent and
				// no listener callback fires.
				e.printStackTrace();
			} catch (NoSuchPaddingException e) {				
				e.printStackTrace();
			} catch (InvalidKeyException e) {				
				e.printStackTrace();
			} catch (BadPaddingException e) {				
				e.printStackTrace();
			} catch (IllegalBlockSizeException e) {				
				e.printStackTrace();
			} catch (InvalidAlgorithmParameterException e) {				
				e.printStackTrace();
			}          

		}else{
			conexiones.realizarConexion(parametros);
		}	
	}

	/**
	 * Reverses sendConnexion's encoding: Base64-decodes, decrypts with the same key and IV, and
	 * reads UTF-8. Any failure returns "error", which the dispatcher treats like a failed
	 * download.
	 */
	public String getReceivedData(String respuestaConexion){

		String respuesta="error";
		if (encriptacion){
			try {
				byte[] secret = claveAES.getBytes();
				SecretKeySpec secretKey = new SecretKeySpec(secret, "AES");
				Cipher eCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
				// Create initialization vector for AES
				byte[] iv = new byte[16];
				IvParameterSpec ivParameterSpec = new IvParameterSpec(iv); 

				eCipher.init(Cipher.DECRYPT_MODE, secretKey, ivParameterSpec);

				// Invalid Base64 input throws IllegalArgumentException, which the catch below
				// turns into "error".
				byte[] bytes = Base64.decode(respuestaConexion, android.util.Base64.DEFAULT);			
				byte[] decrypted = eCipher.doFinal(bytes);	
				respuesta = new String(decrypted, "UTF-8");

			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();				
				respuesta="error";
			} catch (NoSuchPaddingException e) {
				e.printStackTrace();				
				respuesta="error";
			} catch (InvalidAlgorithmParameterException e) {
				e.printStackTrace();				
				respuesta="error";
			} catch (InvalidKeyException e) {
				e.printStackTrace();				
				respuesta="error";
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();				
				respuesta="error";
			} catch (BadPaddingException e) {
				e.printStackTrace();				
				respuesta="error";
			} catch (IllegalBlockSizeException e) {
				e.printStackTrace();				
				respuesta="error";
			}catch (NullPointerException e) {				
				respuesta="error";
				e.printStackTrace();
			}catch (IllegalArgumentException e) {				
				respuesta="error";
				e.printStackTrace();
			}
		}else{
			// With encryption off, the server text is passed through unchanged.
			respuesta=respuestaConexion;
		}
		return respuesta;
	}

}
