/*
 * Tests one shared ConnectedWorlds sketch: start launches the window once and waits for frames,
 * and reset swaps in a new Tilemap and clears input, score, deaths and game over before each test.
 * Helpers then move the chicken, fake key events and call draw() directly, so each step is one
 * deterministic frame. Tests rely on level 0's layout, with 64-pixel tiles and an 896 by 640
 * window.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import processing.core.PApplet;

// Starts the sketch as main does, then stops its loop and steps it frame by frame with draw().
public class ConnectedWorldsTest {
  /**
   * Static and shared, so anything reset does not replace, such as player position or velocity,
   * carries over from the previous test.
   */
  static ConnectedWorlds game;

  @BeforeClass
  public static void start() throws Exception {
    game = new ConnectedWorlds();
    PApplet.runSketch(new String[] {"ConnectedWorlds"}, game);
    // Polls up to 200 times at 50 ms (about 10 seconds) until two frames exist; the assert then
    // fails setup if the window never started.
    for (int i = 0; i < 200 && game.frameCount < 2; i++) {
      Thread.sleep(50);
    }
    assertTrue("no frame drawn", game.frameCount >= 2);
    game.noLoop();
    // Lets a frame already under way on the animation thread finish, so it cannot overlap the
    // test's own draw() calls.
    Thread.sleep(200);
  }

  @Before
  public void reset() {
    // A fresh Tilemap gives each test unchanged levels, with pickups and a closed portal restored
    // after earlier tests collected or opened them.
    game.tilemap = game.new Tilemap(game.WIDTH, game.HEIGHT, game.tile_size);
    game.keys = new boolean[4];
    game.score = 0;
    game.deaths = 0;
    game.gameOver = false;
  }

  // puts the chicken's centre at a world point
  void place(float x, float y) {
    // The player's position is stored offset by half the window (448, 320), so place(700, y) gives
    // player.x = 252 and centreX adds the 448 back.
    game.player.x = x - game.WIDTH/2;
    game.player.y = y - game.HEIGHT/2;
    game.player.xv = 0;
    game.player.yv = 0;
  }

  float centreX() {
    return game.player.x + game.WIDTH/2;
  }

  void frames(int n) {
    for (int i = 0; i < n; i++) {
      game.draw();
    }
  }

  void key(int code, boolean down) {
    game.keyCode = code;
    if (down) {
      game.keyPressed();
    } else {
      game.keyReleased();
    }
  }

  // lands the chicken on the floor under the point (level 0's floor is row 10)
  void stand(float x) {
    place(x, 9 * 64 - 31);
    // Runs at least two frames, then stops once vertical speed is zero, capped at 20 frames, so
    // the chicken has settled on the floor.
    for (int i = 0; i < 20 && (i < 2 || game.player.yv != 0); i++) {
      game.draw();
    }
  }

  void collectAll() {
    // Iterates over a copy because collecting a pickup during draw() removes it from map.pickups.
    for (ConnectedWorlds.Pickup p : new ArrayList<ConnectedWorlds.Pickup>(game.tilemap.map.pickups)) {
      place(p.x + 24, p.y + 24);
      game.draw();
    }
  }

  @Test
  public void startOpensTheWindowOnLevelZeroAtItsSpawn() {
    assertEquals(896, game.width);
    assertEquals(640, game.height);
    assertTrue(game.song.isLooping());
    assertSame(game.tilemap.levels[0], game.tilemap.map);
    // Spawn column 2: 2*64 - 32 - 448 = -352.
    assertEquals(2 * 64 - 32 - 448, game.player.x, 0);
    assertEquals(8 * 64 - 32 - 320, game.player.y, 0);
    assertEquals(0, game.score);
    // a floor right under the red pixel: the chicken stands on it and walks off
    game.tilemap.map.map[2][9] = 0;
    game.tilemap.loadMap(0);
    key(PApplet.RIGHT, true);
    frames(20);
    assertTrue(centreX() > 2 * 64);
  }

  @Test
  public void levelImageGivesTilesPickupsSpawnAndPortal() {
    ConnectedWorlds.Map m = game.tilemap.levels[0];
    assertEquals(32, m.map_w);
    assertEquals(12, m.map_h);
    // Each triple is column, row and expected tile id, where -1 means no tile.
    int[][] cells = {{1, 10, 0}, {1, 11, 1}, {13, 5, 2}, {13, 7, 3}, {1, 1, 4}, {9, 9, 5}, {0, 0, -1}, {7, 9, -1}, {30, 9, -1}};
    for (int[] c : cells) {
      assertEquals(c[2], m.map[c[0]][c[1]]);
    }
    for (int t = 0; t < 6; t++) {
      assertEquals(m.colors[t], game.tilemap.tiles[t].get(0, 0));
    }
    assertEquals(2, m.totalPoints);
    assertEquals(6 * 64, m.pickups.get(0).x);
    assertEquals(8 * 64, m.pickups.get(0).y);
    assertEquals(2, m.spawnX);
    assertEquals(8, m.spawnY);
    assertEquals(29 * 64, m.portal.x);
    assertEquals(8 * 64, m.portal.y);
  }

  @Test
  public void walkThroughTheTreeUntilTheWallFacingAndAnimating() throws Exception {
    stand(672);
    key(PApplet.RIGHT, true);
    frames(45);
    assertEquals(5.2, game.player.xv, 0.1);
    assertTrue(game.player.right);
    // Waiting 130 ms between draws advances the walk animation by exactly one of its three frames.
    Thread.sleep(130);
    game.draw();
    int frame = game.player.frame;
    Thread.sleep(130);
    game.draw();
    assertEquals((frame + 1) % 3, game.player.frame);
    frames(100);
    // through the trunk (tile 3) at column 13, stopped by the stone (tile 4) at column 16
    assertEquals(0, game.player.xv, 0);
    // The centre passed the trunk but stays at or before 15*64 - 30 = 930.
    assertTrue(centreX() > 13 * 64 && centreX() <= 15 * 64 - 30);
    key(PApplet.RIGHT, false);
    key(PApplet.LEFT, true);
    frames(5);
    key(PApplet.LEFT, false);
    frames(60);
    assertFalse(game.player.right);
    assertEquals(0, game.player.xv, 0);
    assertEquals(0, game.player.frame);
    // Subtracting the camera offset turns the chicken's world position into a screen pixel.
    assertEquals(0xFFFFC040, game.get((int) (centreX() - game.tilemap.camx), (int) (game.player.y + 320 - game.tilemap.camy)));
  }

  @Test
  public void jumpRisesFromTheFloorOnly() {
    stand(700);
    float floor = game.player.y;
    key(PApplet.UP, true);
    float top = floor;
    for (int i = 0; i < 40; i++) {
      game.draw();
      top = Math.min(top, game.player.y);
    }
    assertEquals(174, floor - top, 1);
    key(PApplet.UP, false);
    // At y = 200 the chicken is in mid-air, so pressing up there must leave it falling.
    place(700, 200);
    game.draw();
    key(PApplet.UP, true);
    game.draw();
    assertTrue(game.player.yv > 0);
  }

  @Test
  public void ceilingEndsTheRise() {
    stand(25 * 64);
    float floor = game.player.y;
    key(PApplet.UP, true);
    frames(7);
    // After 7 frames under column 25's low ceiling, vertical speed is exactly 0.01, so the rise
    // has ended.
    assertEquals(0.01f, game.player.yv, 0);
    assertTrue(floor - game.player.y < 68);
  }

  @Test
  public void walkingOverDarkMatterCollectsIt() {
    key(PApplet.RIGHT, true);
    frames(100);
    assertEquals(1, game.score);
    assertEquals(1, game.tilemap.map.pickups.size());
  }

  @Test
  public void openPortalLeadsToTheNextLevelAtItsSpawn() {
    ConnectedWorlds.Portal portal = game.tilemap.map.portal;
    collectAll();
    assertTrue(portal.open);
    place(portal.x + 32, portal.y + 32);
    game.draw();
    assertEquals(1, game.tilemap.current_level);
    assertSame(game.tilemap.levels[1], game.tilemap.map);
    // Score starts again at zero on the new level.
    assertEquals(0, game.score);
    assertEquals(game.tilemap.map.spawnX * 64 - 32 - 448, game.player.x, 0);
  }

  @Test
  public void closedPortalDoesNothing() {
    ConnectedWorlds.Portal portal = game.tilemap.map.portal;
    place(portal.x + 32, portal.y + 32);
    game.draw();
    assertFalse(portal.open);
    assertEquals(0, game.tilemap.current_level);
  }

  @Test
  public void fallingIntoThePitCountsADeathAndRespawns() {
    ConnectedWorlds.Pickup first = game.tilemap.map.pickups.get(0);
    place(first.x + 24, first.y + 24);
    game.draw();
    // Column 20 is over the pit, so the chicken falls until a death is counted.
    place(20 * 64, 9 * 64 - 31);
    for (int i = 0; i < 200 && game.deaths == 0; i++) {
      game.draw();
    }
    assertEquals(1, game.deaths);
    assertEquals(2 * 64 - 32 - 448, game.player.x, 0);
    assertEquals(8 * 64 - 32 - 320, game.player.y, 0);
    // Dying keeps the score and the pickups already collected.
    assertEquals(1, game.score);
    assertEquals(1, game.tilemap.map.pickups.size());
  }

  @Test
  public void lastPortalEndsTheGame() {
    // Sets both fields so the level is loaded as level 3 and its portal is treated as the last.
    game.tilemap.current_level = 3;
    game.tilemap.loadMap(3);
    collectAll();
    ConnectedWorlds.Portal portal = game.tilemap.map.portal;
    place(portal.x + 32, portal.y + 32);
    game.draw();
    assertTrue(game.gameOver);
    float x = game.player.x, y = game.player.y;
    key(PApplet.LEFT, true);
    frames(10);
    assertEquals(x, game.player.x, 0);
    assertEquals(y, game.player.y, 0);
  }

  @Test
  public void everyFramePrintsThePosition() {
    stand(700);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Output is redirected for a single frame, and restored in finally even if draw() throws.
    System.setOut(new PrintStream(printed, true));
    try {
      game.draw();
    } finally {
      System.setOut(out);
    }
    // X prints 700 - 30 = 670, and Y likewise prints the centre minus 30.
    assertEquals("X: 670 Y: " + (int) (game.player.y + 320 - 30), printed.toString().trim());
  }

  @Test
  public void cameraFollowsInsideTheMapEdges() {
    stand(700);
    // The camera keeps the centre mid-window: 700 - 448 = 252.
    assertEquals(700 - 448, game.tilemap.camx, 0);
    assertEquals(64, game.tilemap.camy, 0);
    stand(100);
    // Clamped at the left edge rather than going negative.
    assertEquals(0, game.tilemap.camx, 0);
    stand(1800);
    // Clamped at the right: 31*64 - 896 = 1088.
    assertEquals(31 * 64 - 896, game.tilemap.camx, 0);
  }
}
