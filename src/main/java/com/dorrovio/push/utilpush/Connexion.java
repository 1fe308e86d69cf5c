/*
 * Sends one HTTP POST of form parameters on an AsyncTask and hands the response text back to a
 * listener. The caller sets the context, the progress-dialog flag, the tag in valorConexion, the
 * URL and the listener, then calls realizarConexion. That method builds an AsyncHttpPost, which
 * takes the URL and the tag when it is created. The task posts the form-encoded body through a
 * client with 30-second timeouts and returns the body, or "error". onPostExecute then passes the
 * tag and that string to descargaTerminada, while each exception is also reported through onError.
 */
package com.dorrovio.push.utilpush;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class Connexion{

	/**
	 * Default endpoint. setConnexionUrl replaces it, and realizarConexion passes the current value
	 * into each new task.
	 */
	private String urlConexion = "http://push.example/apis/api_movil_v3.php"; //SE  PUEDE CAMBIAR  SI ES NECESARIO CON  EL METODO SETCONNEXIONURL


	/**
	 * Holds only the most recently started task, so cancel() reaches that one and not earlier
	 * tasks that are still running.
	 */
	private AsyncHttpPost procesoConexion = null;

	@SuppressLint("NewApi")
	private class AsyncHttpPost extends AsyncTask<String, Void, String> {

		/**
		 * The constructor always overwrites this value, so each request goes to the URL passed to
		 * it.
		 */
		private String urlConexion = "http://push.example/apis/api_movil.php";

		/**
		 * Copied from the outer field when the task is created, so a later setValorConexion call
		 * does not change the tag a running task reports.
		 */
		private String valorConexion = Connexion.this.valorConexion;

		private List<NameValuePair> parametros;
		/**
		 * Created only when a context was set and dialogoProgreso was true at construction, and
		 * null otherwise, which is why every use repeats that same check.
		 */
		private ProgressDialog dialog;

		public AsyncHttpPost(List<NameValuePair> parametrosConexion,String urlconexionAlt) {

			this.parametros = parametrosConexion;
			this.urlConexion=urlconexionAlt;
			if (contexto!=null&&dialogoProgreso){
				this.dialog = new ProgressDialog(contexto);
				this.dialog.setCancelable(true);
			}
		}


		@Override
		protected void onPreExecute() {
			if (contexto!=null&&dialogoProgreso){
				this.dialog.show();
			}
		}

		@Override
		protected String doInBackground(String... args) {

			try {

				// Runs on the AsyncTask worker thread, so the blocking execute call stays off the
				// UI thread.
				HttpClient httpclient=getNewHttpClient();	
				HttpPost httppost = new HttpPost(urlConexion);
				httppost.setEntity(new UrlEncodedFormEntity(this.parametros));
				HttpResponse response= httpclient.execute(httppost);

				// The body is decoded as UTF-8. A response with no entity returns the same "error"
				// string as a failure, so the listener cannot tell the two apart.
				if (response.getEntity() != null) {
					return EntityUtils.toString(response.getEntity(), "UTF-8");
				}	

				return "error";

			} catch (UnsupportedEncodingException e) {
				// UnsupportedEncodingException and ClientProtocolException are subclasses of
				// IOException, so they must stay above its catch. onError runs here on the worker
				// thread; afterwards the method returns "error", which onPostExecute also passes
				// to descargaTerminada.
				e.printStackTrace();
				if (conexionesListener!=null){
					conexionesListener.onError("AsyncHttpPost --> UnsupportedEncodingException --> IO Error");
				}

				Log.i("sps","AsyncHttpPost --> UnsupportedEncodingException --> IO Error");
			}catch (ClientProtocolException e) {
				e.printStackTrace();
				if (conexionesListener!=null){
					conexionesListener.onError("AsyncHttpPost --> ClientProtocolException --> IO Error"+ urlConexion);
				}

				Log.i("sps","AsyncHttpPost --> ClientProtocolException --> IO Error"+ urlConexion);
			} catch (IOException e) {
				e.printStackTrace();
				if (conexionesListener!=null){
					conexionesListener.onError("AsyncHttpPost --> IO Error --> ErrorServer " + urlConexion);
				}

				Log.i("sps","AsyncHttpPost --> IO Error --> " + urlConexion);
			}catch (Exception e) {
				e.printStackTrace();
				if (conexionesListener!=null){
					conexionesListener.onError("AsyncHttpPost --> Exception --> ErrorServer " + urlConexion);
				}

				Log.i("sps","AsyncHttpPost -->Exception --> ErrorServer " + urlConexion);
			}

			return "error";
		}

		@Override
		protected void onCancelled() {
			// After cancellation AsyncTask skips onPostExecute, so the dialog is closed here and
			// the listener gets no descargaTerminada call.
			if (contexto!=null&&dialogoProgreso && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}
		}

		@Override
		protected void onProgressUpdate(Void... values) {

		}

		@Override
		protected void onPostExecute(String result) {

			if (contexto!=null&&dialogoProgreso && this.dialog.isShowing()) {
				this.dialog.dismiss();
			}

			if (conexionesListener!=null){				
				// Runs on the UI thread; the tag tells a listener shared by several requests which
				// request this result belongs to.
				conexionesListener.descargaTerminada(valorConexion, result);
			}
		}

	    public HttpClient getNewHttpClient() {
	        try {
	            SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

	            HttpParams params = new BasicHttpParams();
	            HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
	            HttpProtocolParams.setContentCharset(params, "UTF-8");

	            // 30000 ms, or 30 seconds, used both for opening the connection and for each wait
	            // for data.
	            int tiempoTimeOut=30000;
	            
				// Set the timeout in milliseconds until a connection is established.
			    // The default value is zero, that means the timeout is not used.
			   HttpConnectionParams.setConnectionTimeout(params, tiempoTimeOut);
			   // Set the default socket timeout (SO_TIMEOUT) 
			   // in milliseconds which is the timeout for waiting for data.
			   HttpConnectionParams.setSoTimeout(params, tiempoTimeOut);	         
	            
	            
	            // Maps plain http to port 80 and https to port 443, so either kind of URL set
	            // through setConnexionUrl can be used.
	            SchemeRegistry registry = new SchemeRegistry();
	            registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
	            registry.register(new Scheme("https", sf, 443));

	            ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

	            return new DefaultHttpClient(ccm, params);
	        } catch (Exception e) {
	            // If setup throws, the default client is returned without the 30-second timeouts
	            // or the UTF-8 content charset.
	            return new DefaultHttpClient();
	        }
	    }
	    
	
	}

	private Context contexto = null;
	private boolean dialogoProgreso = false;

	/**
	 * cancel(true) may interrupt the worker thread; clearing the reference makes a second call do
	 * nothing.
	 */
	public void cancel() {
		if (procesoConexion!=null){
			procesoConexion.cancel(true);
			procesoConexion=null;
		}
	}


	public void setContext(Context conte){
		contexto=conte;
	}	


	/**
	 * No-op base class, so callers override only the callbacks they need.
	 */
	public static class ConnexionListener implements ConnexionListenerOrig {

		@Override
		public void descargaTerminada(String valorConexion,String respuestaConexion) {
		}
		@Override
		public void onError(String Error) {
		}
	}

	private ConnexionListener conexionesListener;

	public void setConnexionListener(ConnexionListener listener) {
		conexionesListener = listener;
	}

	private interface ConnexionListenerOrig {

		public void descargaTerminada(	String valorConexion,
				String respuestaConexion);


		public void onError(String Error);


	}

	/**
	 * Tag that the listener receives back; set it before realizarConexion, because each task reads
	 * it when it is created.
	 */
	private String valorConexion = "";

	public void setProgressDialog(boolean dProgreso) {
		dialogoProgreso=dProgreso;
	}

	/**
	 * 
	 *valor conexion es para diferenciar los  diferentes tipos de conexion  y devolver  el  resultado  a  quien  corresponda,
	 *debe ser un String con  un valor de tu elección que identifique a  la  conexión
	 * 
	 */
	public void setValorConexion(String vConexion) {
		valorConexion=vConexion;
	}

	public void setConnexionUrl(String urlconexionAlt) {
		urlConexion=urlconexionAlt;		
	}


	@SuppressLint("NewApi")
	public void realizarConexion(List<NameValuePair> parametros) {
		try{

			// The URL is passed in now, and the task copies the tag at creation, so later setters
			// affect only the next request.
			procesoConexion = new AsyncHttpPost(parametros,urlConexion);
			// From API 11, the thread-pool executor lets several requests run in parallel instead
			// of one at a time on the serial executor.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB){
				procesoConexion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				procesoConexion.execute();
			}	
		}catch(Exception e){
			// If the task cannot be created or started, the listener gets both an "error" result
			// for the current tag and an onError message.
			if (conexionesListener!=null){
				conexionesListener.descargaTerminada(valorConexion, "error");
				conexionesListener.onError("Error Antes de entrar en el AsyncTask");
			}						
		}	
	}

}
