/*
 * Exercises the peg-jumping applet through its mouse callbacks, with the parameters TestHost reads
 * from the shipped descriptor. Each test gets a fresh TestHost from setUp and builds an applet
 * with host.init. Board rows and columns are turned into pixel centres from the gamepos, gridwidth
 * and gridheight parameters, so drags land inside cells. Board state is read straight from
 * mainBoard, where 0 is a peg and -1 is an empty or unused cell. Sound plays, status lines and
 * opened documents are checked through the host's records, and tests that need the animator show
 * the applet in a frame, then stop it and dispose the frame.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Frame;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Drives PegOut the way its host does, with the shipped descriptor's settings. */
class PegOutTest {
  /**
   * Rebuilt before every test, so parameter edits and recorded plays don't carry over from one
   * test to the next.
   */
  TestHost host;

  @BeforeEach
  void setUp() throws Exception {
    host = new TestHost();
  }

  /**
   * Parses a parameter that holds two space-separated integers, such as gamepos or newpos, into x
   * and y.
   */
  int[] pos(String param) {
    String[] p = host.params.get(param).split(" ");
    return new int[] {Integer.parseInt(p[0]), Integer.parseInt(p[1])};
  }

  /**
   * Centre pixel of a column: with a gamepos x of 10 and a gridwidth of 40, column 2 gives 10 + 80
   * + 20 = 110.
   */
  int centreX(int col) {
    int w = Integer.parseInt(host.params.get("gridwidth"));
    return pos("gamepos")[0] + col * w + w / 2;
  }

  int centreY(int row) {
    int h = Integer.parseInt(host.params.get("gridheight"));
    return pos("gamepos")[1] + row * h + h / 2;
  }

  /**
   * Sends the move, down, drag and up events of a user's drag, from the centre of the start cell
   * to the centre of the target; the event is null, so only the coordinates reach the applet.
   */
  void drag(PegOut applet, int row, int col, int toRow, int toCol) {
    applet.mouseMove(null, centreX(col), centreY(row));
    applet.mouseDown(null, centreX(col), centreY(row));
    applet.mouseDrag(null, centreX(toCol), centreY(toRow));
    applet.mouseUp(null, centreX(toCol), centreY(toRow));
  }

  /**
   * Clicks at an offset of 25 and 10 pixels from newpos, which the tests treat as a point inside
   * the New button.
   */
  void pressNew(PegOut applet) {
    int[] p = pos("newpos");
    applet.mouseMove(null, p[0] + 25, p[1] + 10);
    applet.mouseDown(null, p[0] + 25, p[1] + 10);
    applet.mouseUp(null, p[0] + 25, p[1] + 10);
  }

  /**
   * Clones each row, so a later assertArrayEquals compares against a snapshot rather than the live
   * board.
   */
  static int[][] copy(int[][] board) {
    return java.util.Arrays.stream(board).map(int[]::clone).toArray(int[][]::new);
  }

  /**
   * Shows the applet in a frame, as the animator draws on the applet's own Graphics, starts it and
   * waits until its images are loaded.
   */
  static Frame showAndStart(PegOut applet) throws InterruptedException {
    Frame frame = new Frame();
    frame.add(applet);
    frame.pack();
    frame.setVisible(true);
    applet.start();
    // Polls at most 100 times at 100 ms, about ten seconds, and returns even if nextReady never
    // turns true.
    for (int i = 0; i < 100 && !applet.nextReady; i++) Thread.sleep(100);
    return frame;
  }

  @Test
  void initPutsAPegOnEveryOneOfThePatternFile() throws Exception {
    PegOut applet = host.init();
    // The pattern file is named by pegpattern inside the web folder; a '1' at row r, column c
    // marks a starting peg.
    List<String> lines = Files.readAllLines(new File(TestHost.WEB, host.params.get("pegpattern")).toPath());
    int pegs = 0;
    for (int r = 0; r < applet.rows; r++)
      for (int c = 0; c < applet.cols; c++) {
        boolean peg = lines.get(r).charAt(c) == '1';
        assertEquals(peg ? 0 : -1, applet.mainBoard[r][c], "cell " + r + "," + c);
        if (peg) pegs++;
      }
    // Both records begin at the starting peg count.
    assertEquals(pegs, applet.myRecord);
    assertEquals(pegs, applet.bestRecord);

    host.params.put("bgimage", "missing.png");  // a background that fails to load
    PegOut shown = host.init();
    Frame frame = showAndStart(shown);
    // Two paints must finish within five seconds even though the background image never loads.
    assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
      shown.paint(shown.getGraphics());
      shown.paint(shown.getGraphics());
    });
    shown.stop();
    frame.dispose();
  }

  @Test
  void aPegJumpsANeighbourOntoAnEmptyCellAndOtherDropsAreRefused() {
    PegOut applet = host.init();
    int pegs = applet.myRecord;
    drag(applet, 1, 3, 3, 3);  // straight, into the empty centre
    assertEquals(-1, applet.mainBoard[1][3]);
    assertEquals(-1, applet.mainBoard[2][3]);
    assertEquals(0, applet.mainBoard[3][3]);
    drag(applet, 3, 5, 1, 3);  // diagonal
    assertEquals(-1, applet.mainBoard[3][5]);
    assertEquals(-1, applet.mainBoard[2][4]);
    assertEquals(0, applet.mainBoard[1][3]);
    // Each accepted jump removes only the jumped peg and plays the move sound once.
    assertEquals(pegs - 2, applet.myRecord);
    assertEquals(2, host.plays("movefile"));

    int[][] before = copy(applet.mainBoard);
    // Each row holds from-row, from-col, to-row and to-col; every drop must leave the board
    // unchanged and add one play of the error sound.
    int[][] refused = {
      {4, 3, 4, 3},  // its own cell
      {3, 4, 3, 5},  // one away
      {3, 2, 3, 5},  // three away
      {4, 4, 2, 3},  // a knight's move
      {3, 1, 3, 3},  // onto a peg
      {2, 2, 2, 4},  // over a hole
    };
    for (int i = 0; i < refused.length; i++) {
      int[] d = refused[i];
      drag(applet, d[0], d[1], d[2], d[3]);
      assertArrayEquals(before, applet.mainBoard, "drop " + i);
      assertEquals(i + 1, host.plays("errorfile"), "drop " + i);
    }
    assertEquals(pegs - 2, applet.myRecord);
    assertEquals(2, host.plays("movefile"));

    host.params.remove("movefile");  // both sounds are optional
    host.params.remove("errorfile");
    applet = host.init();
    drag(applet, 1, 3, 3, 3);
    // With no sounds configured, a drop onto the peg's own cell is still refused, and a selectRow
    // of -1 shows the selection was cleared.
    drag(applet, 3, 3, 3, 3);
    assertEquals(pegs - 1, applet.myRecord);
    assertEquals(-1, applet.selectRow);
  }

  @Test
  void theLastJumpEndsTheGameAndTheLinkOpens(@TempDir Path dir) throws Exception {
    // (0,0) over (0,1), then over (1,1), leaves one peg; (0,1) over (1,1) first leaves two.
    Path pattern = dir.resolve("end.txt");
    // Seven rows of seven columns, with pegs only at (0,0), (0,1) and (1,1).
    Files.writeString(pattern, "1100000\n0100000\n" + "0000000\n".repeat(5));
    host.params.put("pegpattern", pattern.toUri().toString());
    // The link and its target frame are separated by '|'; with 'none' the end message is expected
    // to stay rather than open a page.
    host.params.put("overlink", "none|_blank");
    PegOut applet = host.init();
    // (0,0) jumps (0,1) to (0,2); two pegs remain, so the game goes on.
    drag(applet, 0, 0, 0, 2);
    assertEquals(0, applet.endState);
    // (0,2) jumps (1,1) diagonally to (2,0), leaving one peg.
    drag(applet, 0, 2, 2, 0);
    assertEquals(2, applet.endState);  // My Record equals Best Record
    pressNew(applet);
    // After New, (0,1) jumps (1,1) to (2,1), leaving two pegs, worse than the best record of one.
    drag(applet, 0, 1, 2, 1);
    assertEquals(1, applet.endState);  // a better record stands

    Frame frame = showAndStart(applet);
    // Gives the started animator time to act on the end state before it is checked.
    Thread.sleep(1500);
    assertEquals(1, applet.endState);  // with no link the end message stays
    applet.stop();
    frame.dispose();

    host.params.put("overlink", "done.html|_top");
    applet = host.init();
    drag(applet, 0, 0, 0, 2);
    drag(applet, 0, 2, 2, 0);
    frame = showAndStart(applet);
    // The link resolved against the document base, then a space and the target, the form
    // showDocument(url, target) records.
    String link = new URL(host.documentBase, "done.html") + " _top";
    for (int i = 0; i < 100 && !host.documents.contains(link); i++) Thread.sleep(100);
    applet.stop();
    frame.dispose();
    assertTrue(host.documents.contains(link), host.documents.toString());
    // Opening the link is expected to return the end state to 0.
    assertEquals(0, applet.endState);
  }

  @Test
  void newButtonReloadsThePatternAndKeepsTheBestRecord() {
    PegOut applet = host.init();
    int pegs = applet.myRecord;
    int[][] start = copy(applet.mainBoard);
    drag(applet, 1, 3, 3, 3);
    pressNew(applet);
    assertArrayEquals(start, applet.mainBoard);
    assertEquals(pegs, applet.myRecord);
    // The best record keeps the lowest count reached, one below the start after the single jump,
    // while the board and My Record go back to the start.
    assertEquals(pegs - 1, applet.bestRecord);
  }

  @Test
  void anUnregisteredCopyShowsTheCopyright() throws Exception {
    // With this base, a relative pattern name would resolve against it, so the pattern is given as
    // an absolute file URL.
    host.documentBase = new URL("http://localhost:8000/");
    host.params.put("pegpattern", new File(TestHost.WEB, "pattern.txt").toURI().toString());
    // empty, and a 20-character code of the right form that is wrong
    for (String code : new String[] {"", "PegOutPegOutPegOutPe"}) {
      host.params.put("regcode", code);
      PegOut applet = host.init();
      assertFalse(applet.registered, code);
      applet.mouseEnter(null, 1, 1);
      assertEquals("PegOut (C) puzzlehouse.example 2006", host.status.get(host.status.size() - 1));
    }
  }
}
