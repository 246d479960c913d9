/*
 * Each post under /scoreuppost/ is routed by its last path segment to answer, with its urlencoded
 * body read to the end and decoded into a map. A null answer becomes an empty 404 and any other
 * text a 200 in UTF-8. answer is synchronized, so direct calls from tests and requests on the
 * server's threads don't interleave on the maps, which live only in memory.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the game's score server, in memory, on loopback. It answers the three form posts
 * that ScoreCanvas sends under /scoreuppost/: signup.aspx registers userName/userPass;
 * recvGS.aspx keeps the player's best userScore for the gameId and answers the player's rank;
 * chart.aspx answers the best `top` entries for the gameId as tokens "rank name score", each
 * followed by a space. Run: java -cp target/classes ScoreServer [port] (8080 by default).
 */
public class ScoreServer
{
  private final Map<String, String> passwords = new HashMap<String, String>();
  private final Map<String, Map<String, Integer>> best = new HashMap<String, Map<String, Integer>>();
  private final HttpServer server;

  public ScoreServer(int port) throws IOException
  {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/scoreuppost/", new HttpHandler() {
      public void handle(HttpExchange exchange) throws IOException
      {
        String path = exchange.getRequestURI().getPath();
        String reply = answer(path.substring(path.lastIndexOf('/') + 1), form(exchange.getRequestBody()));
        byte[] body = reply == null ? new byte[0] : reply.getBytes("UTF-8");
        exchange.sendResponseHeaders(reply == null ? 404 : 200, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
      }
    });
    server.start();
  }

  public int port()
  {
    return server.getAddress().getPort();
  }

  public void stop()
  {
    server.stop(0);
  }

  synchronized String answer(String page, Map<String, String> form)
  {
    String name = form.get("userName");
    String pass = form.get("userPass");
    if (page.equals("signup.aspx")) {
      if (!passwords.containsKey(name)) {
        passwords.put(name, pass);
      }
      return pass.equals(passwords.get(name)) ? "1" : "0";
    }
    List<Map.Entry<String, Integer>> chart = chart(form.get("gameId"));
    if (page.equals("recvGS.aspx")) {
      if (!pass.equals(passwords.get(name))) {
        return "0";
      }
      Integer score = Integer.valueOf(form.get("userScore"));
      Map<String, Integer> scores = best.get(form.get("gameId"));
      if (scores == null) {
        scores = new HashMap<String, Integer>();
        best.put(form.get("gameId"), scores);
      }
      if (!scores.containsKey(name) || scores.get(name) < score) {
        scores.put(name, score);
      }
      chart = chart(form.get("gameId"));
      for (int i = 0; i < chart.size(); i++) {
        if (chart.get(i).getKey().equals(name)) {
          return String.valueOf(i + 1);
        }
      }
    }
    if (page.equals("chart.aspx")) {
      StringBuilder reply = new StringBuilder();
      int top = Integer.parseInt(form.get("top"));
      for (int i = 0; i < chart.size() && i < top; i++) {
        reply.append(i + 1).append(' ').append(chart.get(i).getKey()).append(' ').append(chart.get(i).getValue()).append(' ');
      }
      return reply.toString();
    }
    return null;
  }

  private List<Map.Entry<String, Integer>> chart(String gameId)
  {
    List<Map.Entry<String, Integer>> chart = new ArrayList<Map.Entry<String, Integer>>();
    if (best.containsKey(gameId)) {
      chart.addAll(best.get(gameId).entrySet());
    }
    Collections.sort(chart, new Comparator<Map.Entry<String, Integer>>() {
      public int compare(Map.Entry<String, Integer> a, Map.Entry<String, Integer> b)
      {
        return b.getValue().compareTo(a.getValue());
      }
    });
    return chart;
  }

  private static Map<String, String> form(InputStream in) throws IOException
  {
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    byte[] buffer = new byte[1024];
    for (int n; (n = in.read(buffer)) > 0; ) {
      bytes.write(buffer, 0, n);
    }
    Map<String, String> form = new HashMap<String, String>();
    for (String pair : bytes.toString("UTF-8").split("&")) {
      int eq = pair.indexOf('=');
      if (eq > 0) {
        form.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
      }
    }
    return form;
  }

  public static void main(String[] args) throws IOException
  {
    ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
    System.out.println("score server stand-in on http://127.0.0.1:" + server.port());
  }
}
