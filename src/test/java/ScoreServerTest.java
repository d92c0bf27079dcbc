import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The score board's sending and updating, against the server stand-in on this machine, reached
 * through the JVM's proxy setting as the start command does.
 */
public class ScoreServerTest {
  HttpServer server;

  @Before
  public void start() throws Exception {
    Phone.launch();
    server = ScoreServer.start(0);
    System.setProperty("http.proxyHost", "127.0.0.1");
    System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
  }

  @After
  public void stop() {
    server.stop(0);
  }

  @Test
  public void sentScoresComeBackToAnotherBoardOnUpdate() throws Exception {
    ScoreCanvas first = send(30, "2", "1", ScoreCanvas.STATE_LIST);
    assertTrue(first.sent[0][first.selectedRow]); // "Обнов." in place of "Послать"
    Phone.clearSavedData();
    send(60, "3", "2", ScoreCanvas.STATE_LIST);
    first.keyPressed(-7);
    Phone.waitFor(() -> first.getState() == ScoreCanvas.STATE_LIST);
    assertTrue(Arrays.asList(first.names[0]).contains("D"));
  }

  @Test
  public void aWrongPasswordForAKnownNickIsRefused() throws Exception {
    send(30, "2", "1", ScoreCanvas.STATE_LIST);
    Phone.clearSavedData();
    ScoreCanvas board = send(20, "2", "9", ScoreCanvas.STATE_WRONG_PASSWORD);
    board.keyPressed(-6);
    assertEquals(ScoreCanvas.STATE_LIST, board.getState());
    assertTrue(!board.sent[0][board.selectedRow]);
  }

  /**
   * A position reply that is too short, or holds a token that is no number, still ends the update.
   */
  @Test
  public void aBadPositionReplyStillEndsTheUpdate() throws Exception {
    ScoreCanvas board = send(5, "2", "1", ScoreCanvas.STATE_LIST);
    String[] replies = {"ss:", "ss:OKx"};
    for (int i = 0; i < replies.length; i++) {
      String reply = replies[i];
      server.removeContext("/scoreservice.php");
      server.createContext("/scoreservice.php", exchange -> {
        String query = exchange.getRequestURI().getRawQuery();
        String request = ScoreServer.decode(query.substring(query.indexOf("a=") + 2));
        byte[] body = (request.startsWith("getpos,") ? reply : "ss:OK9,A,95").getBytes();
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
      });
      board.keyPressed(-7);
      Phone.waitFor(() -> board.getState() == ScoreCanvas.STATE_LIST);
      assertEquals("A", board.names[0][0]);
    }
  }

  @Test
  public void withoutTheServerTheBoardSaysNoConnectionAndReturns() throws Exception {
    server.stop(0);
    ScoreCanvas board = send(30, "2", "1", ScoreCanvas.STATE_NO_CONNECTION);
    board.keyPressed(-6);
    assertEquals(ScoreCanvas.STATE_LIST, board.getState());
  }

  /**
   * Enters a score on the board under the nick and password keys, sends it and waits for the
   * state.
   */
  static ScoreCanvas send(int score, String nick, String password, int state) throws Exception {
    PipexMidlet.showScore(score, 1);
    ScoreCanvas board = ScoreTest.board();
    ScoreTest.type(board, nick);
    board.keyPressed(-6);
    board.keyPressed(-7); // "Послать" asks for the password first
    board.keyPressed(-6);
    assertEquals(ScoreCanvas.STATE_PASSWORD_INPUT, board.getState());
    ScoreTest.type(board, password);
    board.keyPressed(-6);
    Phone.waitFor(() -> board.getState() == state);
    return board;
  }
}
