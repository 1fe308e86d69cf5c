// Stands in for the push API (http://push.example/apis/api_movil_v3.php), which can't be had here:
// a small HTTP server on 127.0.0.1 that decrypts the form field "data" with the key and cipher that
// RequestData uses, keeps the terminals that it is told of, and answers each task, encrypted the same way.
package com.dorrovio.push.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class PushApiServer {

  private static final String PATH = "/apis/api_movil_v3.php";
  // The key that the push API shares with the library (RequestData.claveAES).
  private static final byte[] KEY = "AES_KEY_PLACEHOLDER_32_BYTES_xxx".getBytes(StandardCharsets.UTF_8);

  private final HttpServer server;
  private final Map<String, Map<String, String>> terminals = new HashMap<>(); // by idterminal

  public PushApiServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext(PATH, this::handle);
    server.start();
  }

  public String url() {
    return "http://127.0.0.1:" + server.getAddress().getPort() + PATH;
  }

  public void stop() {
    server.stop(0);
  }

  /** What the server holds of a terminal, or null. */
  public synchronized Map<String, String> terminal(String idterminal) {
    Map<String, String> terminal = terminals.get(idterminal);
    return terminal == null ? null : new HashMap<>(terminal);
  }

  private void handle(HttpExchange exchange) throws IOException {
    String answer;
    try {
      String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      String data = null;
      for (String field : form.split("&")) {
        if (field.startsWith("data=")) {
          data = URLDecoder.decode(field.substring(5), StandardCharsets.UTF_8);
        }
      }
      Map<String, String> request = new HashMap<>();
      for (String pair : new String(cipher(Cipher.DECRYPT_MODE, Base64.getMimeDecoder().decode(data)),
          StandardCharsets.UTF_8).split("&")) {
        int equals = pair.indexOf('=');
        request.put(pair.substring(0, equals), pair.substring(equals + 1));
      }
      answer = Base64.getEncoder().encodeToString(
          cipher(Cipher.ENCRYPT_MODE, answer(request).getBytes(StandardCharsets.UTF_8)));
    } catch (Exception e) {
      answer = "error";
    }
    byte[] body = answer.getBytes(StandardCharsets.UTF_8);
    exchange.sendResponseHeaders(200, body.length);
    try (OutputStream out = exchange.getResponseBody()) {
      out.write(body);
    }
  }

  private synchronized String answer(Map<String, String> request) {
    switch (request.get("tarea")) {
      case "pushlibRegistrarToken":
        boolean held = terminals.containsKey(request.get("idterminal"));
        store(new HashMap<>(), request);
        return held ? "UPDATED" : "REGISTERED";
      case "pushlibCambioToken":
        return update(request.get("tokenAntiguo"), request);
      case "pushlibActualizarDatosTerminal":
        return update(request.get("token"), request);
      default:
        return "UNKNOWN_TASK";
    }
  }

  private String update(String token, Map<String, String> request) {
    for (Map<String, String> terminal : terminals.values()) {
      if (terminal.get("token").equals(token)) {
        terminals.remove(terminal.get("idterminal"));
        store(terminal, request);
        return "OK";
      }
    }
    return "NOT_REGISTERED";
  }

  private void store(Map<String, String> terminal, Map<String, String> request) {
    terminal.putAll(request);
    if (request.containsKey("tokenNuevo")) {
      terminal.put("token", request.get("tokenNuevo"));
    }
    terminal.remove("tarea");
    terminals.put(terminal.get("idterminal"), terminal);
  }

  private static byte[] cipher(int mode, byte[] input) throws Exception {
    Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
    cipher.init(mode, new SecretKeySpec(KEY, "AES"), new IvParameterSpec(new byte[16]));
    return cipher.doFinal(input);
  }
}
