/*
 * Checks Connexion's form POST. It checks that the body is form-encoded and that the answer
 * reaches descargaTerminada with the valorConexion set when that request was made. It also checks
 * that a progress dialog shows while waiting and closes afterwards. On failure, onError comes
 * first, then descargaTerminada with "error". The JDK HttpServer echoes each body back, so the
 * expected answer is the encoded request.
 */
package com.dorrovio.push.utilpush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import com.dorrovio.push.PushExample;
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ConnexionTest {

  /**
   * Records callbacks in order, as "value: answer" or "onError".
   */
  private final List<String> calls = Collections.synchronizedList(new ArrayList<>());
  private final Connexion connexion = new Connexion();

  @Before
  public void setUp() {
    connexion.setValorConexion("prueba");
    connexion.setConnexionListener(new Connexion.ConnexionListener() {
      @Override public void descargaTerminada(String valorConexion, String respuestaConexion) {
        calls.add(valorConexion + ": " + respuestaConexion);
      }
      @Override public void onError(String error) {
        calls.add("onError");
      }
    });
  }

  /** A server that answers each request with its body; the connexion is pointed at it. */
  private HttpServer echo() throws Exception {
    // Port 0 picks a free port on loopback.
    HttpServer echo = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    echo.createContext("/", exchange -> {
      byte[] body = exchange.getRequestBody().readAllBytes();
      // The content length equals the echoed body's length.
      exchange.sendResponseHeaders(200, body.length);
      exchange.getResponseBody().write(body);
      exchange.close();
    });
    echo.start();
    connexion.setConnexionUrl("http://127.0.0.1:" + echo.getAddress().getPort() + "/");
    return echo;
  }

  @Test
  public void postsTheFormAndHandsOnTheAnswerWhileAProgressDialogShows() throws Exception {
    HttpServer echo = echo();
    // The progress dialog needs an Activity context.
    connexion.setContext(Robolectric.setupActivity(Activity.class));
    connexion.setProgressDialog(true);

    connexion.realizarConexion(List.of(new BasicNameValuePair("tarea", "uno"), new BasicNameValuePair("valor", "a b")));
    // The dialog is already showing when realizarConexion returns, before any answer arrives.
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    PushExample.idleUntil(() -> !calls.isEmpty());
    echo.stop(0);

    // Form encoding turns the space in "a b" into +.
    assertEquals(List.of("prueba: tarea=uno&valor=a+b"), calls);
    assertFalse(dialog.isShowing());
  }

  @Test
  public void eachAnswerGoesWithTheValueOfItsOwnRequest() throws Exception {
    HttpServer echo = echo();
    connexion.realizarConexion(List.of(new BasicNameValuePair("tarea", "uno")));
    connexion.setValorConexion("otra");
    // The value changes between the two requests, yet each answer must keep its own value. A set
    // is compared because the requests may finish in either order.
    connexion.realizarConexion(List.of(new BasicNameValuePair("tarea", "dos")));
    PushExample.idleUntil(() -> calls.size() >= 2);
    echo.stop(0);
    assertEquals(Set.of("prueba: tarea=uno", "otra: tarea=dos"), Set.copyOf(calls));
  }

  @Test
  public void anUnreachableServerGivesAnErrorAndTheAnswerError() throws Exception {
    int port;
    // Binds a free port and closes it at once, so the request's connection is refused.
    try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = closed.getLocalPort();
    }
    connexion.setConnexionUrl("http://127.0.0.1:" + port + "/");
    connexion.realizarConexion(List.of(new BasicNameValuePair("tarea", "uno")));
    PushExample.idleUntil(() -> calls.size() >= 2);
    // The error is reported first, then descargaTerminada with "error".
    assertEquals(List.of("onError", "prueba: error"), calls);
  }
}
