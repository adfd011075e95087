/*
 * A side-scrolling platformer in Processing: setup loads sounds, builds the Player, then the
 * Tilemap, and each draw frame runs Player.update for physics and collision before Tilemap.render
 * draws tiles, pickups, player, portal and scoreboard. Four level images are parsed into Map grids
 * up front, and Tilemap.loadMap swaps the active one and places the player at its spawn. The key
 * handlers write the shared keys array, which Player.update reads. Collecting every pickup opens
 * the portal; entering it moves to the next level, and going past the last level sets gameOver,
 * which replaces the game with an end screen.
 */
import ddf.minim.AudioPlayer;
import ddf.minim.AudioSample;
import ddf.minim.Minim;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PImage;

public class ConnectedWorlds extends PApplet {

  /**
   * 896/64 and 640/64 give a view 14 tiles wide and 10 tiles high.
   */
  int WIDTH = 896;
  int HEIGHT = 640;
  int tile_size = 64;

  Player player;
  Tilemap tilemap;

  Minim minim;//audio context
  AudioPlayer song;
  AudioSample jump;
  AudioSample pickup;
  AudioSample enter;

  PImage darkmatter;

  int score, deaths;

  boolean gameOver = false;

  public boolean[] keys;

  public void setup() {
    size(WIDTH, HEIGHT);
    minim = new Minim(this);
    song = minim.loadFile("Desert.mp3");
    jump = minim.loadSample("Jump.wav");
    jump.setGain(-11);
    pickup = minim.loadSample("Pickup.wav");
    enter = minim.loadSample("EnterPortal.wav");
    song.play();
    song.loop();
    // The Player must exist before the Tilemap, because the Tilemap constructor calls loadMap,
    // which writes player.x and player.y.
    player = new Player();
    //keys index 0-3 = down, left, right, up
    tilemap = new Tilemap(WIDTH, HEIGHT, tile_size);
    keys = new boolean[4];
    darkmatter = loadImage("DarkMatter.png");
    score = 0;
    deaths = 0;
  }

  public void draw() {
    // Once gameOver is set, update and render are no longer called, so all game state stops
    // changing.
    if (!gameOver) {
      update();
      render();
    } else {
      background(0);
      textSize(16);
      fill(255);
      text("Thank you for playing!", 364, 320);
    }
  }

  public void update() {
    player.update();
    // Prints the world position of the player's left and top edge each frame.
    println("X: "+parseInt(player.x + WIDTH/2 - player.player_size/2)+" Y: "+parseInt(player.y + HEIGHT/2 - player.player_size/2));
  }

  public void render() {
    tilemap.render();
  }

  /**
   * Each arrow sets its own flag, so several keys can be held together, such as left plus up to
   * jump while walking.
   */
  public void keyPressed() {
    if (keyCode == UP) {
      keys[3] = true;
    }
    if (keyCode == LEFT) {
      keys[1] = true;
    }
    if (keyCode == RIGHT) {
      keys[2] = true;
    }
    if (keyCode == DOWN) {
      keys[0] = true;
    }
  }

  public void keyReleased() {
    if (keyCode == UP) {
      keys[3] = false;
    }
    if (keyCode == LEFT) {
      keys[1] = false;
    }
    if (keyCode == RIGHT) {
      keys[2] = false;
    }
    if (keyCode == DOWN) {
      keys[0] = false;
    }
  }

  /**
   * Turns one level image into a tile grid indexed map[x][y], with pickups, a spawn tile and a
   * portal.
   */
  public class Map {
    int map_w, map_h, level;
    int[][] map;
    int spawnX, spawnY;
    int totalPoints;
    Portal portal;
    ArrayList <Pickup> pickups;
    int[] colors = {0xFF4CFF00, 0xFF7F3300, 0xFF267F00, 0xFF542709, 0xFF303030, 0xFFA0A0A0}; //level image colour for each tile index
    PImage levelImage;

    public Map(int level) {
      this.level = level;
      levelImage = loadImage("levels/"+level+".png");
      this.map_w = levelImage.width;
      this.map_h = levelImage.height;
      map = new int[map_w][map_h];
      pickups = new ArrayList<Pickup>();

      for (int mx = 0; mx < map_w; mx++) {
        for (int my = 0; my < map_h; my++) {
          int pixel = levelImage.get(mx, my);
          boolean matched = false;
          // The first matching colour wins: after a match the flag skips later entries, so the
          // stored index stays. A pixel matching no colour ends as -1, which is empty space.
          for (int c = 0; c < colors.length; c++) {
            if (!matched) {
              if (pixel == colors[c]) {
                matched = true;
                map[mx][my] = c;
              } else {
                map[mx][my] = -1;
              }
            }
          }

          //black pixels mark dark matter pickups
          if (pixel == color(0)) {
            // Pickup subtracts one more tile, so a pickup at mx covers world x from (mx-1)*64, the
            // same one-tile shift used when tiles are drawn.
            pickups.add(new Pickup(mx * tile_size, my * tile_size));
          }
          //this is for spawning player in the room by finding red pixel in room template image
          if (pixel == color(255, 0, 0)) {
            // Spawn is kept in tile units, not pixels. If several red pixels exist, the last one
            // scanned (x outer, y inner) wins.
            this.spawnX = mx;
            this.spawnY = my;
          }
          if (pixel == color(0, 0, 255)) {
            portal = new Portal(mx * tile_size -tile_size, my * tile_size -tile_size);
          }
        }
      }
      // Counted once at load; pickups removed during play do not lower this total.
      this.totalPoints = pickups.size();
    }
  }

  public class Pickup {
    int x, y;

    public Pickup(int x, int y) {
      this.x=x-tile_size;
      this.y=y-tile_size;
    }

    //draws the pickup and reports whether the player has collected it
    public boolean update() {
      image(darkmatter, x - tilemap.camx + 8, y - tilemap.camy + 8);
      if (player.x + WIDTH/2 > x + 8 && player.x + WIDTH/2 < x + 56 &&
        player.y + HEIGHT/2> y + 8 && player.y + HEIGHT/2 < y+ 56) {
        return true;
      }
      return false;
    }
  }


  public class Player {
    /**
     * xv and yv are speeds in pixels per frame.
     */
    float x = 0, y = 0, xv = 0, yv = 0;
    int action, frame;
    int player_size = 60;
    PImage[] frames, frames2;
    int timer;
    boolean right = true;

    public Player() {
      PImage chicken = loadImage("Chicken.png");
      PImage chicken2 = loadImage("Chicken2.png");

      // Each sheet is cut into 64-pixel squares from left to right; frames2 is drawn when the
      // player faces left.
      frames = new PImage[chicken.width/player_size];
      frames2 = new PImage[chicken.width/player_size];
      for (int i = 0; i < frames.length; i++) {
        frames[i] = chicken.get(i*tile_size, 0, tile_size, tile_size);
      }
      for (int i = 0; i < frames2.length; i++) {
        frames2[i] = chicken2.get(i*tile_size, 0, tile_size, tile_size);
      }
    }

    public void update() {
      float prevX = x;
      float prevY = y;
      // Holding a direction adds 0.52 each frame, then the division by 1.1 damps it, so speed
      // settles where v = (v+0.52)/1.1, at 5.2 px per frame.
      if (keys[1]) {//left
        xv -= 0.52f;
      }
      if (keys[2]) {//right
        xv += 0.52f;
      }
      // Jumping needs yv exactly 0, which only the landing branch below sets. A 12 px/frame jump
      // against 0.4 gravity rises about 180 px, nearly three tiles.
      if (keys[3] && yv == 0) {//up
        yv -= 12;
        jump.trigger();
      }
      if (xv > 0) {
        right = true;
      }
      if (xv < 0) {
        right = false;
      }
      xv /= 1.1f;

      yv += 0.4f;
      y += yv;

      //collision check in y-axis
      boolean hitVertical = false;
      // Tests the four corners of a 60-pixel box around the centre point. The +1 matches the
      // render shift, where tile t spans world x from (t-1)*64 to t*64.
      for (int ox = 0; ox < 2; ox++) {
        for (int oy = 0; oy < 2; oy++) {
          int tileX = floor((x + WIDTH/2 - player_size/2 + player_size*ox) / tile_size) + 1;
          int tileY = floor((y + HEIGHT/2 - player_size/2 + player_size*oy) / tile_size) + 1;
          if (tileX < tilemap.map.map_w && tileX >= 0 && tileY < tilemap.map.map_h && tileY >= 0) {
            // Empty cells (-1) and tile indices 2 and 3 can be passed through; every other tile
            // index is solid. Corners outside the grid count as free.
            if (tilemap.map.map[tileX][tileY] != -1 && tilemap.map.map[tileX][tileY] != 2 && tilemap.map.map[tileX][tileY] != 3) {
              hitVertical = true;
            }
          }
        }
      }
      if (hitVertical) {
        // The whole step is undone rather than snapped to the surface, so the player can stop up
        // to one step short of a floor or ceiling.
        y = prevY;
        if (yv < 0) {
          yv = 0.01f;//hit a ceiling: keep a small downward speed so another jump can't start mid-air
        } else {
          yv = 0;
        }
      }

      // X moves only after Y is resolved, so a blocked fall does not also cancel horizontal
      // motion.
      x += xv;


      //collision check in x-axis
      boolean hitHorizontal = false;
      for (int ox = 0; ox < 2; ox++) {
        for (int oy = 0; oy < 2; oy++) {
          int tileX = floor((x + WIDTH/2 - player_size/2 + player_size*ox) / tile_size) + 1;
          int tileY = floor((y + HEIGHT/2 - player_size/2 + player_size*oy) / tile_size) + 1;
          if (tileX < tilemap.map.map_w && tileX >= 0 && tileY < tilemap.map.map_h && tileY >= 0) {
            if (tilemap.map.map[tileX][tileY] != -1 && tilemap.map.map[tileX][tileY] != 2 && tilemap.map.map[tileX][tileY] != 3) {
              hitHorizontal = true;
            }
          }
        }
      }
      if (hitHorizontal) {
        x = prevX;
        xv = 0;
      }

      //snap tiny remaining speeds to 0
      if (xv < 0.1f && xv > -0.1f) {
        xv = 0;
      }

      //animation drawing of chicken
      if (xv == 0) {
        frame = 0;
      }
      if (xv != 0) {
        // Walking cycles frames 0→1→2→0 every 125 ms; the airborne frame 3 returns to 0.
        if (millis() - timer >= 125) {
          if (frame == 2) {
            frame = 0;
          } else if (frame == 1) {
            frame = 2;
          } else if (frame == 0) {
            frame = 1;
          } else if (frame == 3) {
            frame = 0;
          }
          timer = millis();
        }
      }

      //use the airborne frame while moving vertically
      if (prevY != y) {
        frame = 3;
      }

      // Falling below the map's pixel height counts as a death.
      if (y > tilemap.map.map_h * tile_size) {
        death();
      }
    }

    public void death() {
      deaths++;
      // The same Map object is reused, so pickups already taken stay gone and score is kept; only
      // position and speed are reset.
      tilemap.loadMap(tilemap.current_level);
    }
  }

  public class Portal {
    int x, y;
    boolean open;
    PImage portalopen, portalclosed;

    public Portal(int x, int y) {
      this.x=x;
      this.y=y;
      portalopen=loadImage("PortalOpen.png");
      portalclosed=loadImage("PortalClosed.png");
      open = false;
    }

    public boolean update() {
      // Once open stays true. A level with no pickups opens at once because 0 >= 0.
      if (score>= tilemap.map.totalPoints) {
        open = true;
      }
      if (open) {
        image(portalopen, x -tilemap.camx, y-tilemap.camy);
        // Returns true on every frame the player's centre is inside the open portal's 64x64
        // square.
        if (player.x + WIDTH/2 > x && player.x + WIDTH/2 < x + tile_size &&
        player.y + HEIGHT/2 > y && player.y + HEIGHT/2 < y+ tile_size) {
          return true;
        }
      } else {
        image(portalclosed, x -tilemap.camx, y-tilemap.camy);
      }
      return false;
    }
  }

  public class Tilemap {
    int WIDTH, HEIGHT;
    int tile_size;
    int map_display_w, map_display_h;
    int map_display_buffer;
    int current_level;
    float camx, camy;
    PImage[] tiles;
    PImage background;

    Map[] levels;
    Map map;

    public Tilemap(int width, int height, int tile_size) {
      this.WIDTH = width;
      this.HEIGHT = height;
      this.tile_size = tile_size;
      // 14 by 10 tiles; the extra two rows and columns cover the partly visible tiles at the edges
      // and the one-tile draw shift.
      this.map_display_w = width/ this.tile_size;
      this.map_display_h = height/ this.tile_size;
      map_display_buffer = 2;
      current_level = 0;
      background = loadImage("background.png");

      PImage image= loadImage("Tiles.png");
      tiles = new PImage[image.width/this.tile_size];
      for (int i =0; i < tiles.length; i++) {
        tiles[i] = image.get(i * this.tile_size, 0, this.tile_size, this.tile_size);
      }

      // All four levels (levels/0.png to levels/3.png) are parsed here, once.
      levels = new Map[4];
      for (int i = 0; i < levels.length; i++) {
        levels[i] = new Map(i);
      }
      loadMap(current_level);
    }

    public void render() {
      image(background, 0, 0);
      // Keeps the view inside the map. For a 30-tile-wide map, camx ranges from 0 to 29*64 - 896 =
      // 960.
      camx = constrain(player.x, 0, (map.map_w-1)*tile_size - WIDTH);
      camy = constrain(player.y, 0, (map.map_h-1)*tile_size - HEIGHT);
      int offsetX = parseInt(camx)%tile_size;
      int offsetY = parseInt(camy)%tile_size;
      int startCol = floor(camx/tile_size);
      int startRow = floor(camy/tile_size);

      for (int row = 0; row < map_display_h + map_display_buffer; row++) {
        for (int col = 0; col < map_display_w + map_display_buffer; col++) {
          if (col + startCol >= 0 && col + startCol < map.map_w && row + startRow >= 0 && row + startRow < map.map_h) {
            if (map.map[col + startCol][row + startRow] != -1) {
              // For camx 100, startCol is 1 and offsetX is 36, so column 0 draws tile 1 at -64 -
              // 36 = -100 on screen, which is world x 0 minus the camera.
              image(tiles[map.map[col + startCol][row + startRow]], (col-1)*tile_size - offsetX, (row-1)*tile_size- offsetY);
            }
          }
        }
      }

      // Walking backwards keeps the indices still to visit valid after remove.
      for (int p = map.pickups.size()-1; p >= 0; p--) {
        if (map.pickups.get(p).update()) {
          map.pickups.remove(p);
          pickup.trigger();
          score++;
        }
      }

      //draw the player relative to the camera
      if (player.right) {
        image(player.frames[player.frame], player.x -camx + WIDTH/2 - tile_size/2, player.y -camy + HEIGHT/2 - tile_size/2);
      } else {
        image(player.frames2[player.frame], player.x -camx + WIDTH/2 - tile_size/2, player.y -camy + HEIGHT/2 - tile_size/2);
      }

      // Drawn after the player, so the portal appears on top of it.
      if (map.portal.update()) {
        enter.trigger();
        score=0;
        current_level++;
        // Past the last level this only sets gameOver and keeps the old map.
        loadMap(current_level);
      }

      //scoreboard and instructions
      textSize(20);
      fill(0);
      text("Dark Matter: " + score + "/" + map.totalPoints, 5, 20);
      text("Deaths: " + deaths, WIDTH-110, 20);
      textSize(40);
      // millis counts from program start, so the hint shows only during the first five seconds.
      if (millis() < 5000) {
        text("Find all the dark matter to open the portal", 28, HEIGHT - 40);
      }
    }
    public void loadMap(int index) {
      //have to check level here first in order to get out to gameOver screen
      if (index >= levels.length) {
        gameOver = true;
      } else {
        this.map = levels[index];
        // player.x/y are offset so the world point under the screen centre is player.x + WIDTH/2.
        // Example: spawnX 3 gives 192 - 32 - 448 = -288, the centre of the spawn tile (drawn shifted).
        player.x = map.spawnX * tile_size - tile_size/2 - WIDTH/2;
        player.y = map.spawnY * tile_size - tile_size/2 - HEIGHT/2;
        player.xv =0;
        player.yv=0;
      }
    }
  }



  /**
   * Starts the sketch by class name and passes along any command-line arguments.
   */
  static public void main(String[] args) {
    String[] applet = {"ConnectedWorlds" };
    if (args != null) {
      PApplet.main(concat(applet, args));
    } else {
      PApplet.main(applet);
    }
  }
}
