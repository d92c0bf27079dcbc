/*
 * A plain stand-in for the game's online score server, which can't be had here. It keeps nicks,
 * passwords and scores in memory and answers the score board (ScoreCanvas) on 127.0.0.1.
 * Start: java stubs/ScoreServer.java PORT
 */
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScoreServer {
  static class Row {
    int id;
    String table;
    String nick;
    int score;
  }

  private final Map<String, String> passwords = new HashMap<>();
  private final List<Row> rows = new ArrayList<>();

  public static void main(String[] args) throws Exception {
    start(Integer.parseInt(args[0]));
    System.out.println("score server stand-in on 127.0.0.1:" + args[0]);
  }

  public static HttpServer start(int port) throws Exception {
    ScoreServer scores = new ScoreServer();
    HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    server.createContext("/scoreservice.php", exchange -> {
      String query = exchange.getRequestURI().getRawQuery();
      byte[] body = scores.answer(decode(query.substring(query.indexOf("a=") + 2))).getBytes("UTF-8");
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        out.write(body);
      }
    });
    server.start();
    return server;
  }

  /**
   * Reads back ScoreCanvas.toHex(ScoreCanvas.xorChain(chars)): "0x", then two hex digits a char,
   * each char XORed with the char before it, the first with the count of chars.
   */
  static String decode(String hex) {
    int count = (hex.length() - 2) / 2;
    char[] chars = new char[count];
    char prev = (char) count;
    for (int i = 0; i < count; i++) {
      chars[i] = (char) (Integer.parseInt(hex.substring(2 + i * 2, 4 + i * 2), 16) ^ (prev & 0xFF));
      prev = chars[i];
    }
    return new String(chars);
  }

  synchronized String answer(String request) {
    String[] parts = request.split(",", -1);
    switch (parts[0]) {
      case "valid":
        return passwordFits(parts[1], parts[2]) ? "ss:OK" : "ss:NO";
      case "add":
        if (!passwordFits(parts[1], parts[2])) {
          return "ss:NO";
        }
        passwords.put(parts[1], parts[2]);
        Row row = new Row();
        row.id = rows.size() + 1;
        row.nick = parts[1];
        row.table = parts[3];
        row.score = Integer.parseInt(parts[4]);
        rows.add(row);
        return "ss:OK" + row.id;
      case "synchronize":
        StringBuilder list = new StringBuilder();
        for (Row each : ranked(parts[3])) {
          list.append(list.length() == 0 ? "" : "|").append(each.id).append(',').append(each.nick)
              .append(',').append(each.score);
        }
        return "ss:OK" + list;
      case "getpos":
        StringBuilder positions = new StringBuilder();
        for (int i = 1; i < parts.length; i++) {
          int id = Integer.parseInt(parts[i]);
          // an id this run of the server never gave has no rank: 0
          Row asked = id >= 1 && id <= rows.size() ? rows.get(id - 1) : null;
          positions.append(i == 1 ? "" : ",").append(asked == null ? 0 : ranked(asked.table).indexOf(asked) + 1);
        }
        return "ss:OK" + positions;
      default:
        return "ss:ER";
    }
  }

  private boolean passwordFits(String nick, String password) {
    return !passwords.containsKey(nick) || passwords.get(nick).equals(password);
  }

  /**
   * The rows of one table, best first.
   */
  private List<Row> ranked(String table) {
    List<Row> list = new ArrayList<>();
    for (Row each : rows) {
      if (each.table.equals(table)) {
        list.add(each);
      }
    }
    list.sort((a, b) -> b.score - a.score);
    return list;
  }
}
