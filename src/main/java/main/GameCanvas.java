/*
 * Runs a tile-based side-scrolling shooter on a MIDP Canvas. The constructor reads the level
 * count, the WAP-LINK property and saved progress, then builds the menus through Dialog. run()
 * shows three timed splash screens and loads the images. It then prepares an off-screen world
 * buffer and a HUD buffer, and enters a 100 ms frame loop. The loop reads key flags, advances the
 * player's and enemies' step counters, routes keys to Dialog while a menu or page is showing, and
 * requests repaints. paint() only composes the buffers and sprites from this shared state.
 * keyPressed and keyReleased set flag pairs that the loop consumes on its own thread.
 */
package main;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Each direction or action key has a pressed flag, set by keyPressed, and a released flag, set
     * by keyReleased. The loop acts on the pressed flag and clears it once the released flag is
     * set, so a held key repeats its action every idle frame. Some branches clear the pressed flag
     * themselves so that the action fires once per press.
     */
    private boolean moveLeft;
    private boolean leftReleased;
    private boolean moveRight;
    private boolean rightReleased;
    private boolean actionPressed;
    private boolean actionReleased;
    private boolean downPressed;
    private boolean downReleased;
    private boolean firePressed;
    private boolean fireReleased;
    /**
     * Map size in tiles, as read from the first two bytes of the level file; every tile is a
     * 24-pixel square.
     */
    private int mapWidth;
    private int mapHeight;
    private int enemyCount;
    private int boxCount;
    private int doorCount;
    /**
     * Box positions in world pixels; at most five are stored per level.
     */
    private int[] boxX;
    private int[] boxY;
    private int[] doorX;
    /**
     * Door top edge in world pixels, stored as row*24-12 for the lower door cell; the door-opening
     * code matches doors by these exact values.
     */
    private int[] doorY;
    private boolean[] doorOpen;
    /**
     * Frames left to show the player's red shot line; set to 2 by a shot and counted down each
     * frame.
     */
    private int aimTicks;
    /**
     * Shot line ends in screen pixels, fixed at the moment of firing rather than recomputed from
     * the camera.
     */
    private int aimStartX;
    private int aimEndX;
    /**
     * Player position in world pixels, kept at column*24+18 and row*24+12 when idle, so dividing
     * by 24 gives back the tile.
     */
    private int playerX;
    private int playerY;
    /**
     * Top-left of the visible view in world pixels, clamped to 0..maxCameraX and 0..maxCameraY.
     */
    private int cameraX;
    private int cameraY;
    private int playerTileX;
    private int playerTileY;
    /**
     * Remaining frames of the current player action; 0 or less means the player is idle and can
     * take new input.
     */
    private int stepTicks;
    /**
     * Frames left for the blinking arrow above the player; -1 hides it, and drawPlayer counts it
     * down per paint.
     */
    private int blinkTicks;
    /**
     * Tile codes, row-major. Negative or zero means passable, positive means solid, 90 or more
     * marks a closed door, and -50..-64 marks the exit or a teleporter. A value of -65 or less
     * marks a cell that makes the arrow blink.
     */
    private byte[] tiles;
    /**
     * Tiles drawn per screen; a partial tile is counted at each edge, and the count is capped at
     * the map size.
     */
    private int viewRows;
    private int viewCols;
    private int maxCameraX;
    private int maxCameraY;
    /**
     * Pixel size of the play area; the bottom 24 pixels of the screen are taken by the HUD strip.
     */
    private int viewWidth;
    private int viewHeight;
    private Image doorImage;
    private Image platformImage;
    private Image winImage;
    private Image arrowImage;
    private Image[] tileImages;
    private Image boxImage;
    private Image hudImage;
    private Image hudLeftImage;
    private Image[] playerImages;
    private Image[] enemyImages;
    private Image[] enemyAltImages;
    /**
     * Per-frame pixel offsets for enemy sprites: X for right-facing, X-alt for left-facing, and
     * one shared Y table.
     */
    private int[] enemyDrawX;
    private int[] enemyDrawXAlt;
    private int[] enemyDrawY;
    /**
     * Per-frame pixel offsets for the ten player animation frames; the alt X table is used when
     * facing left.
     */
    private int[] playerDrawX;
    private int[] playerDrawXAlt;
    private int[] playerDrawY;
    private Image logoImage;
    private Image subImage;
    /**
     * Off-screen image of the tile layer, redrawn only when the camera moves or needsRedraw is
     * set.
     */
    private Image worldBuffer;
    /**
     * Off-screen 24-pixel HUD strip holding the lives bar and score; it is blitted below the play
     * area.
     */
    private Image hudBuffer;
    private Graphics hudGraphics;
    private Graphics worldGraphics;
    /**
     * The player is crouched: shots from enemies miss, the player cannot fire, and pressing up
     * stands them back up.
     */
    private boolean ducking;
    private boolean[] enemyDucking;
    private boolean[] enemyFacingRight;
    /**
     * Columns on the enemy's row that bound where it reacts to the player. The left value is the
     * last wall or door left of the patrol start, or 0. The right value is the first one at or
     * after the patrol end, or the last column.
     */
    private int[] enemyWallLeft;
    private int[] enemyWallRight;
    /**
     * True when the enemy's row is within one of the player's row; only such enemies turn, shoot,
     * or can be shot.
     */
    private boolean[] enemyNearRow;
    /**
     * Hits an enemy can take; set to 2 per level, and the enemy starts dying when it reaches 0.
     */
    private byte[] enemyLives;
    private boolean[] enemyDead;
    private String helpText;
    private String versionText;
    private String exitText;
    private String[] mainMenu;
    private String[] levelMenu;
    private String[] pauseMenu;
    /**
     * Grid offsets for 24-pixel cells four to a row and 36-pixel cells three to a row; for
     * example, index 6 gives (48, 24) and (0, 72).
     */
    private int[] tileOffsetX;
    private int[] tileOffsetY;
    private int[] enemyOffsetX;
    private int[] enemyOffsetY;
    /**
     * HUD layout: hudPaddingX is the left inset of the left cap image, hudCapWidth is that image's
     * width, and hudY is its top.
     */
    private int hudPaddingX;
    private int hudCapWidth;
    private int hudY;
    /**
     * Number of levels read from /levels.txt; used to stop unlocking and to leave for the main
     * menu after the last level.
     */
    private int levelCount;
    /**
     * Player action. -1 is idle, 0 and 1 walk left and right, 2 falls one row, 3 climbs, 4 steps
     * up and across, 5 is dying, 6 is teleporting, and 7 is the level-complete curtain.
     */
    private int actionState;
    private boolean facingRight;
    /**
     * Enemy position in world pixels, using the same +18 and +12 convention as the player.
     */
    private int[] enemyPixelX;
    private int[] enemyPixelY;
    /**
     * Frames left in the enemy's current move or hold; new moves are chosen only when this reaches
     * 0.
     */
    private int[] enemyMoveTicks;
    /**
     * Enemy action. -1 is initial, 0 and 1 walk left and right by 6 pixels a frame, 5 is dying,
     * and 8 holds in place.
     */
    private int[] enemyState;
    private int[] enemyTileX;
    private int[] enemyTileY;
    /**
     * Patrol end columns read from the level's 22 and 23 markers.
     */
    private int[] enemyPatrolLeft;
    private int[] enemyPatrolRight;
    /**
     * Frames the enemy's shot line stays visible; enemyAttackX is its end in world pixels, snapped
     * to a tile edge.
     */
    private int[] enemyAttackTicks;
    private int[] enemyAttackX;
    private String wapUrl;
    private boolean wapEnabled;
    private boolean wapAvailable;
    /**
     * Running estimate of image memory at two bytes per pixel.
     */
    private int loadedBytes;
    private Image hudArrowImage;
    /**
     * The menu array or text page Dialog currently shows; handlers compare these by reference to
     * decide what a key does.
     */
    private String[] currentMenu;
    private boolean inMenu;
    private String currentPage;
    /**
     * Selection saved from the last closed Dialog, used to restore the main menu cursor.
     */
    private int menuSelection;
    /**
     * Level last started, used by startLevel to decide whether the score carries over and saved as
     * the third record byte. selectedLevel is the level picked from the level menu, used for
     * restart and unlocking.
     */
    private int currentLevel;
    /**
     * A level waiting to start on the next select key in handleSoftKey; -1 means none.
     */
    private int pendingLevel;
    /**
     * Soft keys are set only by keyPressed and cleared every frame, so each press is seen at most
     * once.
     */
    private boolean softLeftPressed;
    private boolean softRightPressed;
    /**
     * Camera at the last world-buffer redraw; -1 forces paint to redraw.
     */
    private int lastCameraX;
    private int lastCameraY;
    private boolean needsRedraw;
    /**
     * Levels offered in the level menu, at least 1; the first byte of the saved record.
     */
    private byte unlockedLevels;
    private byte selectedLevel;
    private RecordStore saveStore;
    /**
     * The player has died; the loop counts failTicks and restarts the selected level after 20
     * frames, about 2 seconds.
     */
    private boolean levelFailed;
    /**
     * A down press that arrived mid-step; the crouch is applied when the step ends.
     */
    private boolean duckQueued;
    private int lives;
    private int score;
    private Font hudFont;
    /**
     * Asks the loop to repaint the HUD strip this frame.
     */
    private boolean hudDirty;
    private Random random;
    private int failTicks;
    /**
     * Player tile before the last completed step, used to detect column changes and landings.
     */
    private int prevTileY;
    private int prevTileX;
    /**
     * Rows fallen in the current fall; turned into damage on landing.
     */
    private int fallCount;
    /**
     * Which screen paint draws: the logo, splash and game states are compared with screenState.
     */
    private int screenState;
    private int logoScreenState;
    private int splashScreenState;
    private int gameScreenState;

    public GameCanvas() {
        // The left HUD image is drawn 2 pixels from the strip's top, and the lives bar is placed
        // relative to it.
        this.hudY = 2;
        this.logoScreenState = 0;
        this.splashScreenState = 1;
        this.gameScreenState = 2;
        this.wapAvailable = true;
        this.loadedBytes = 0;
        this.hudArrowImage = null;
        this.inMenu = false;
        this.menuSelection = 0;
        this.currentLevel = 0;
        this.pendingLevel = -1;
        this.lastCameraX = -1;
        this.lastCameraY = -1;
        this.needsRedraw = false;
        this.unlockedLevels = 1;
        this.levelFailed = false;
        this.duckQueued = false;
        // Lives per level; loadLevel resets this to 5 each time.
        this.lives = 5;
        this.hudFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.hudDirty = false;
        this.random = new Random();
        this.failTicks = 0;
        this.prevTileY = -1;
        this.prevTileX = -1;
        this.fallCount = 0;
        // Fixed capacity: a level can hold up to 5 boxes and 10 doors, and extra ones are skipped
        // when loading.
        this.boxX = new int[5];
        this.boxY = new int[5];
        this.doorX = new int[10];
        this.doorY = new int[10];
        this.doorOpen = new boolean[10];
        this.enemyDrawX = new int[]{6, 9, 6, 9, 5, 2, 4, 0};
        this.enemyDrawXAlt = new int[]{3, 3, 4, 3, 2, 2, 3, 0};
        this.enemyDrawY = new int[]{3, 2, 3, 2, 4, 8, 4, 29};
        this.playerDrawX = new int[]{6, 7, 4, 5, 6, 5, 5, 0, 7, 15};
        this.playerDrawXAlt = new int[]{2, 2, 1, 1, 0, 0, 0, 0, 2, 2};
        this.playerDrawY = new int[]{2, 1, 2, 1, 1, 10, 4, 24, 0, 2};
        // Twenty player images: indices 0-9 are right-facing frames and 10-19 are left-facing
        // frames in reverse order.
        this.tileImages = new Image[20];
        this.playerImages = new Image[20];
        this.enemyImages = new Image[8];
        this.enemyAltImages = new Image[8];
        this.tileOffsetX = new int[20];
        this.tileOffsetY = new int[20];
        this.enemyOffsetX = new int[8];
        this.enemyOffsetY = new int[8];
        // Set before run() reads getWidth and getHeight, so the view covers the whole screen.
        this.setFullScreenMode(true);
        final InputStream in = this.getClass().getResourceAsStream("/levels.txt");
        this.levelCount = 0;
        try {
            // level count is stored as one or two ASCII digits
            this.levelCount = in.read() - '0';
            // The second digit is optional: read returns -1 at end of stream. So "7" gives 7 and
            // "12" gives 1*10+2 = 12.
            final int read = in.read();
            if (read >= 0) {
                levelCount = levelCount * 10 + read - '0';
            }
        } catch (Exception ex) {
        }
        // Without the property there is no WAP menu entry. The value "NO" keeps the entry but
        // shows the no-link image instead of opening a browser.
        this.wapUrl = Midlet.instance.getAppProperty("WAP-LINK");
        this.wapEnabled = this.wapUrl != null;
        if (this.wapEnabled && !this.wapUrl.equals("NO")) {
            this.wapUrl = "http://" + this.wapUrl;
        } else {
            this.wapAvailable = false;
        }
        try {
            // The save is a single 3-byte record: unlocked levels, score divided by 500, and
            // current level. Any failure leaves the defaults.
            this.saveStore = RecordStore.openRecordStore("RAW", true);
            final RecordEnumeration records = this.saveStore.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                final byte[] record = records.nextRecord();
                this.unlockedLevels = record[0];
                // The score is restored as 500 times the stored byte, matching the 500 points per
                // kill that saveProgress divides out.
                this.score = 500 * record[1];
                this.currentLevel = record[2];
            }
        } catch (Exception ex) {
        } finally {
            try {
                // If opening failed, saveStore is still null; the resulting exception is swallowed
                // by the catch below.
                this.saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
        // Forces at least one playable level, covering zero or negative stored bytes.
        if (this.unlockedLevels <= 0) {
            this.unlockedLevels = 1;
        }
        // Enemy tables hold 12 slots; the number of 22/23 marker pairs in a level has to stay
        // within that.
        this.enemyMoveTicks = new int[12];
        this.enemyDucking = new boolean[12];
        this.enemyNearRow = new boolean[12];
        this.enemyDead = new boolean[12];
        this.enemyLives = new byte[12];
        this.enemyPixelX = new int[12];
        this.enemyPixelY = new int[12];
        this.enemyTileX = new int[12];
        this.enemyWallLeft = new int[12];
        this.enemyWallRight = new int[12];
        this.enemyTileY = new int[12];
        this.enemyPatrolLeft = new int[12];
        this.enemyPatrolRight = new int[12];
        this.enemyAttackTicks = new int[12];
        this.enemyState = new int[12];
        this.enemyAttackX = new int[12];
        this.enemyFacingRight = new boolean[12];
        // Dialog needs the canvas and font before loadStrings; every menu label below comes from
        // its string table by index.
        Dialog.init(Font.getDefaultFont(), this);
        Dialog.loadStrings("/texts.dat");
        this.helpText = Dialog.getString(10);
        this.versionText = Dialog.getString(11) + " 01.00.02";
        this.exitText = Dialog.getString(8);
        if (this.wapEnabled) {
            // The main menu has five entries when WAP-LINK is present and four otherwise;
            // handleMenuSelect matches entries by string rather than by position.
            this.mainMenu = new String[]{Dialog.getString(0), Dialog.getString(3), Dialog.getString(2), Dialog.getString(1), Dialog.getString(4)};
        } else {
            this.mainMenu = new String[]{Dialog.getString(0), Dialog.getString(2), Dialog.getString(1), Dialog.getString(4) };
        }
        this.pauseMenu = new String[]{Dialog.getString(5), Dialog.getString(6), Dialog.getString(7) };
        this.buildLevelMenu();
    }

    /**
     * Loads an image resource and adds width*height*2 to loadedBytes; for example, a 24x24 tile
     * adds 1152.
     */
    private Image loadImage(final String path) throws IOException {
        final Image image = Image.createImage(path);
        this.loadedBytes += image.getWidth() * image.getHeight() << 1;
        return image;
    }

    /**
     * Clamps the cursor into range before showing; for example, currentLevel 3 with a two-entry
     * level menu opens on entry 1. It clears currentPage so key handling treats the dialog as a
     * menu.
     */
    private void showMenu(String[] menu, int selected) {
        if (selected < 0) {
            selected = 0;
        }
        selected = ((selected >= menu.length) ? (menu.length - 1) : selected);
        this.currentPage = null;
        this.currentMenu = menu;
        Dialog.showMenu(menu, selected);
    }

    /**
     * Recomputes the reaction range for one enemy from its row. It must run after doors open,
     * because an opened door cell drops below 90 and stops being a wall.
     */
    private void updateEnemyBounds(final int enemy) {
        final int row = this.enemyTileY[enemy];
        final int patrolLeft = this.enemyPatrolLeft[enemy];
        this.enemyWallLeft[enemy] = 0;
        // Keeps the last wall found, so the bound is the nearest wall left of the patrol start.
        for (int i = 0; i < patrolLeft; ++i) {
            final byte b = this.tiles[row * this.mapWidth + i];
            if (b == 13 || b >= 90) {
                this.enemyWallLeft[enemy] = i;
            }
        }
        final int patrolRight = this.enemyPatrolRight[enemy];
        this.enemyWallRight[enemy] = patrolRight;
        // Stops at the first wall at or after the patrol end; if none is found, the bound stays at
        // mapWidth-1.
        for (int j = patrolRight; j < this.mapWidth; ++j) {
            final byte b = this.tiles[row * this.mapWidth + j];
            this.enemyWallRight[enemy] = j;
            if (b == 13 || b >= 90) {
                break;
            }
        }
    }

    /**
     * Loads a level resource into tiles and the object tables, then resets player, camera, enemy
     * and input state. It draws the world and HUD buffers, so it must only run after run() has
     * created them.
     */
    private void loadLevel(final String path) throws IOException {
        final InputStream in = this.getClass().getResourceAsStream(path);
        final DataInputStream dataIn = new DataInputStream(in);
        // The header is two signed bytes, so a map side can be at most 127 tiles.
        final byte mapWidth = dataIn.readByte();
        final byte mapHeight = dataIn.readByte();
        this.mapWidth = mapWidth;
        this.mapHeight = mapHeight;
        this.tiles = null;
        this.tiles = new byte[mapWidth * mapHeight];
        // For example, a 176-pixel-wide view gives (176+24)/24+1 = 9 columns.
        this.viewCols = (this.viewWidth + 24) / 24 + 1;
        this.viewRows = (this.viewHeight + 24) / 24 + 1;
        if (this.viewCols > this.mapWidth) {
            this.viewCols = this.mapWidth;
        }
        if (this.viewRows > this.mapHeight) {
            this.viewRows = this.mapHeight;
        }
        // The first layer is the terrain. Codes 0-6, 10-12, 14 and 16-18 are stored negated so
        // that tileAt treats them as passable (0 or less).
        for (int i = 0; i < mapWidth * mapHeight; ++i) {
            final byte tile = dataIn.readByte();
            this.tiles[i] = tile;
            // passable tiles are stored negated
            if ((tile >= 0 && tile <= 6) || (tile >= 10 && tile <= 12) || (tile >= 16 && tile <= 18) || tile == 14) {
                this.tiles[i] = (byte) (-this.tiles[i]);
            }
        }
        this.enemyCount = 0;
        this.boxCount = 0;
        this.doorCount = 0;
        int done = 0;
        // object layers are read until the end of the stream
        while (done == 0) {
            // Each further layer is a full map of object codes. Reading goes on layer by layer
            // until readByte throws at end of stream, which sets done.
            for (int i = 0; i < mapWidth * mapHeight; ++i) {
                try {
                    final byte code = dataIn.readByte();
                    // Code 38 marks a cell by adding 65 to its magnitude and keeping it negative;
                    // for example, terrain 3 becomes -68, which triggers the blinking arrow.
                    if (code == 38) {
                        this.tiles[i] = (byte) (Math.abs(this.tiles[i]) + 65);
                        this.tiles[i] = (byte) (-this.tiles[i]);
                    }
                    if (code == 20) {
                        this.setPlayerTile(i);
                    }
                    // Code 22 places an enemy and its patrol start. The enemy is only counted when
                    // the matching 23 marker sets the patrol end, so the two must come in pairs in
                    // cell order.
                    if (code == 22) {
                        this.enemyPatrolLeft[this.enemyCount] = i % this.mapWidth;
                        this.setEnemy(this.enemyCount, i);
                        this.enemyDead[this.enemyCount] = false;
                        this.enemyLives[this.enemyCount] = 2;
                        this.enemyFacingRight[this.enemyCount] = true;
                        this.enemyMoveTicks[this.enemyCount] = 0;
                        this.enemyState[this.enemyCount] = -1;
                        this.enemyNearRow[this.enemyCount] = false;
                        this.enemyAttackTicks[this.enemyCount] = 0;
                        this.enemyDucking[this.enemyCount] = false;
                        // Starts the enemy with one step to the right: moveTicks is still 0 here,
                        // so faceEnemyRight takes effect.
                        this.faceEnemyRight(this.enemyCount);
                    }
                    if (code == 23) {
                        this.enemyPatrolRight[this.enemyCount] = i % this.mapWidth;
                        ++this.enemyCount;
                    }
                    // Code 21 becomes the exit, -50. Codes 24-35 become teleporters -53..-64, so
                    // two cells sharing a code form a teleport pair.
                    if (code == 21 || (code >= 24 && code <= 35)) {
                        this.tiles[i] = (byte) (-(code - 21 + 50));
                    }
                    if (code == 36 && this.boxCount < this.boxX.length) {
                        this.boxX[this.boxCount] = i % this.mapWidth * 24;
                        this.boxY[this.boxCount] = i / this.mapWidth * 24;
                        ++this.boxCount;
                    }
                    // A door takes its cell and the cell above. Both get their magnitude plus 90,
                    // so they block walking, enemy ranges and shots until opened.
                    if (code == 37) {
                        if (this.doorCount < this.doorX.length) {
                            this.doorX[this.doorCount] = i % this.mapWidth * 24;
                            this.doorY[this.doorCount] = i / this.mapWidth * 24 - 12;
                            this.doorOpen[this.doorCount] = false;
                            ++this.doorCount;
                        }
                        this.tiles[i] = (byte) (Math.abs(this.tiles[i]) + 90);
                        this.tiles[i - this.mapWidth] = (byte) (Math.abs(this.tiles[i - this.mapWidth]) + 90);
                    }
                } catch (Exception ex) {
                    done = 1;
                }
            }
        }
        try {
            dataIn.close();
            in.close();
        } catch (Exception ex) {
        }
        this.cameraX = 0;
        this.cameraY = 0;
        // Setting these to -1 makes the next paint redraw the world buffer even if the camera
        // stays at 0,0.
        this.lastCameraY = -1;
        this.lastCameraX = -1;
        this.prevTileX = -1;
        this.prevTileY = -1;
        this.facingRight = true;
        // For example, 40 columns in a 176-pixel view gives 960-176 = 784. A map narrower than the
        // view gets 0, so the camera never scrolls.
        this.maxCameraX = this.mapWidth * 24 - this.viewWidth;
        if (this.mapWidth * 24 < this.viewWidth) {
            this.maxCameraX = 0;
        }
        this.maxCameraY = this.mapHeight * 24 - this.viewHeight;
        if (this.mapHeight * 24 < this.viewHeight) {
            this.maxCameraY = 0;
        }
        this.blinkTicks = -1;
        this.failTicks = 0;
        this.stepTicks = 1;
        this.actionState = -1;
        // Needs the player's tile from the level data, so it runs after the object layers are
        // read.
        this.updateEnemyRows();
        this.lives = 5;
        this.inMenu = false;
        this.levelFailed = false;
        this.ducking = false;
        this.moveRight = false;
        this.moveLeft = false;
        this.downPressed = false;
        this.actionPressed = false;
        this.firePressed = false;
        for (int e = 0; e < this.enemyCount; ++e) {
            this.updateEnemyBounds(e);
        }
        this.drawWorld(this.worldGraphics);
        this.drawLivesBar();
        this.drawScore();
        this.needsRedraw = true;
    }

    /**
     * Shows the pause menu and sets inMenu, which stops the game update in the loop until
     * closeMenu.
     */
    private void openPauseMenu() {
        this.showMenu(this.pauseMenu, 0);
        this.inMenu = true;
    }

    /**
     * Clears every held input so keys pressed while the menu was open do not move the player after
     * resuming. It also marks the HUD for repaint.
     */
    private void closeMenu() {
        this.inMenu = false;
        this.moveLeft = false;
        this.moveRight = false;
        this.actionPressed = false;
        this.downPressed = false;
        this.softLeftPressed = false;
        this.softRightPressed = false;
        this.hudDirty = true;
    }

    /**
     * Pauses when the canvas is hidden, unless a dialog is already up.
     */
    public final void hideNotify() {
        if (Dialog.showing) {
            return;
        }
        this.openPauseMenu();
    }

    /**
     * Shows a text page and records it in currentPage so soft keys can tell which page is open.
     * buttonMode 1 is used for the exit confirmation.
     */
    private void showPage(final String page, final int buttonMode) {
        this.currentMenu = null;
        this.currentPage = page;
        Dialog.buttonMode = buttonMode;
        this.menuSelection = Dialog.close();
        Dialog.showText(page);
    }

    /**
     * Handles soft keys on text and image pages: 0 is select or fire, and 1 is the right soft key.
     * The exit page is recognised by reference to exitText; its button 1 returns to the menu, and
     * any other button quits.
     */
    private void handleSoftKey(final int button) {
        if (this.pendingLevel >= 0) {
            if (button == 0) {
                this.startLevel(this.pendingLevel);
                this.pendingLevel = -1;
                Dialog.close();
            }
            return;
        }
        if (this.currentPage == this.exitText) {
            if (button == 1) {
                this.showMenu(this.mainMenu, this.menuSelection);
                return;
            }
            Midlet.instance.notifyDestroyed();
            return;
        } else {
            if (button == 0) {
                // Dialog.image is null on plain text pages such as help and version, so select
                // returns to the menu.
                if (Dialog.image == null) {
                    this.showMenu(this.mainMenu, this.menuSelection);
                    return;
                }
                if (!this.wapAvailable) {
                    this.showMenu(this.mainMenu, this.menuSelection);
                    return;
                }
                System.out.println("WAP");
                try {
                    // Opens the WAP link in the platform browser and ends the MIDlet. If the
                    // request throws, the user is returned to the main menu.
                    Midlet.instance.platformRequest(this.wapUrl);
                    Midlet.instance.notifyDestroyed();
                } catch (Exception ex) {
                    this.menuSelection = Dialog.close();
                    this.showMenu(this.mainMenu, this.menuSelection);
                }
            } else if (button == 1 && this.wapAvailable && Dialog.image != null) {
                this.showMenu(this.mainMenu, this.menuSelection);
            }
            return;
        }
    }

    /**
     * The score carries over only when the new level directly follows currentLevel. For example,
     * going from 2 to 3 keeps the score, while 3 to 1 or any start of level 0 resets and saves it.
     */
    private void startLevel(final int level) {
        if (level == 0) {
            this.score = 0;
            this.saveProgress();
        } else if (level != this.currentLevel + 1) {
            this.score = 0;
            this.saveProgress();
        }
        this.currentLevel = level;
        try {
            // Level numbers are 0-based, while the files are 1-based: level 0 loads /level1.map.
            this.loadLevel("/level" + (level + 1) + ".map");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Dispatches menu keys. Button 0 (select) acts on the chosen entry of whichever menu
     * currentMenu refers to. Button 1 (the right soft key) backs out: it closes the pause menu,
     * returns from the level menu, or opens the exit confirmation.
     */
    private void handleMenuSelect(final int button) {
        if (button == 0) {
            final int chosen = Dialog.close();
            if (this.currentMenu == this.mainMenu) {
                final String item = this.currentMenu[chosen];
                // Entries are compared by reference with the same Dialog.getString calls used to
                // build mainMenu.
                if (item == Dialog.getString(0)) {
                    // The level menu opens on the current level, clamped by showMenu to the
                    // unlocked range.
                    this.showMenu(this.levelMenu, this.currentLevel);
                }
                if (item == Dialog.getString(2)) {
                    this.showPage(this.helpText, 0);
                }
                if (item == Dialog.getString(1)) {
                    this.showPage(this.versionText, 0);
                }
                if (item == Dialog.getString(3)) {
                    this.menuSelection = Dialog.close();
                    if (this.wapAvailable) {
                        Dialog.showImage("/WapLink1.png", 1);
                    } else {
                        Dialog.showImage("/NoWapLink1.png", 0);
                    }
                }
                if (item == Dialog.getString(4)) {
                    this.menuSelection = Dialog.close();
                    this.showPage(this.exitText, 1);
                }
            } else if (this.currentMenu == this.levelMenu) {
                this.selectedLevel = (byte)Dialog.close();
                this.startLevel(this.selectedLevel);
            } else if (this.currentMenu == this.pauseMenu) {
                // Pause menu entries: 0 resumes, 1 restarts the selected level, and anything else
                // returns to the main menu.
                if (chosen == 0) {
                    this.closeMenu();
                } else if (chosen == 1) {
                    this.startLevel(this.selectedLevel);
                } else {
                    this.showMenu(this.mainMenu, 0);
                }
            }
        }
        if (button == 1) {
            if (this.currentMenu == this.pauseMenu) {
                Dialog.close();
                this.closeMenu();
            } else if (this.currentMenu == this.levelMenu) {
                this.showMenu(this.mainMenu, 0);
            } else {
                this.menuSelection = Dialog.close();
                this.showPage(this.exitText, 1);
            }
        }
    }

    /**
     * Ignores keys until the game screen is reached. Key codes -6 and -7 are treated as the left
     * and right soft keys and skip getGameAction. Only the first matching key is handled, and its
     * released flag is reset so the press is not cancelled at once.
     */
    protected final void keyPressed(final int keyCode) {
        if (this.screenState != this.gameScreenState) {
            return;
        }
        // Reassigned on every press, so pressing another key before the loop runs drops a pending
        // soft-key press.
        this.softRightPressed = (keyCode == -7);
        this.softLeftPressed = (keyCode == -6);
        int gameAction = 0;
        if (!this.softRightPressed && !this.softLeftPressed) {
            gameAction = this.getGameAction(keyCode);
        }
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            this.moveLeft = true;
            this.leftReleased = false;
            return;
        }
        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            this.moveRight = true;
            this.rightReleased = false;
            return;
        }
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            this.actionPressed = true;
            this.actionReleased = false;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            this.downPressed = true;
            this.downReleased = false;
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            this.firePressed = true;
            this.fireReleased = false;
        }
    }

    /**
     * Sets only the released flag, so the loop still sees a press that was released within the
     * same frame. Soft keys need no release because the loop clears them each frame.
     */
    protected final void keyReleased(final int keyCode) {
        if (keyCode == -6 || keyCode == -7) {
            return;
        }
        final int gameAction = this.getGameAction(keyCode);
        if (keyCode == Canvas.KEY_NUM4 || gameAction == Canvas.LEFT) {
            this.leftReleased = true;
            return;
        }
        if (keyCode == Canvas.KEY_NUM6 || gameAction == Canvas.RIGHT) {
            this.rightReleased = true;
            return;
        }
        if (keyCode == Canvas.KEY_NUM2 || gameAction == Canvas.UP) {
            this.actionReleased = true;
            return;
        }
        if (keyCode == Canvas.KEY_NUM8 || gameAction == Canvas.DOWN) {
            this.downReleased = true;
            return;
        }
        if (keyCode == Canvas.KEY_NUM5 || gameAction == Canvas.FIRE) {
            this.fireReleased = true;
        }
    }

    /**
     * Draws the logo (white background, centred) or the splash (black background, logo at top and
     * sub image 38 pixels down). In game, it draws either Dialog or the world. The world is the
     * cached tile buffer, then doors, player, enemies and boxes, followed by the HUD strip and the
     * level-complete curtain.
     */
    protected final void paint(final Graphics graphics) {
        if (this.screenState == this.logoScreenState || this.screenState == this.splashScreenState) {
            graphics.setColor((this.screenState == this.logoScreenState) ? 0xffffff : 0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            if (this.logoImage != null) {
                if (this.screenState == this.logoScreenState) {
                    graphics.drawImage(this.logoImage, this.getWidth() / 2, this.getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
                    return;
                }
                graphics.drawImage(this.logoImage, this.getWidth() / 2, 0, Graphics.TOP | Graphics.HCENTER);
                if (this.subImage != null) {
                    graphics.drawImage(this.subImage, this.getWidth() / 2, 38, Graphics.TOP | Graphics.HCENTER);
                }
            }
            return;
        }
        if (Dialog.showing) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
            Dialog.paint(graphics);
        } else {
            // Redraws the tile buffer only when the camera moved since the last redraw or a level
            // load or door change asked for it.
            if (this.needsRedraw || this.cameraX != this.lastCameraX || this.cameraY != this.lastCameraY) {
                this.needsRedraw = false;
                this.lastCameraX = this.cameraX;
                this.lastCameraY = this.cameraY;
                this.drawWorld(this.worldGraphics);
            }
            graphics.drawImage(this.worldBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = this.doorCount - 1; i >= 0; --i) {
                final int doorScreenX = this.doorX[i] - this.cameraX;
                final int doorScreenY = this.doorY[i] - this.cameraY;
                // Doors are culled against the view and clipped to one 24x48 frame. When open, the
                // image is shifted 26 pixels left so the clip shows its second frame.
                if (doorScreenX > -24 && doorScreenY > -36 && doorScreenX < this.viewWidth && doorScreenY < this.viewHeight) {
                    graphics.setClip(doorScreenX, doorScreenY, 24, 48);
                    graphics.drawImage(this.doorImage, doorScreenX - (this.doorOpen[i] ? 26 : 0), doorScreenY, Graphics.TOP | Graphics.LEFT);
                }
            }
            this.drawPlayer(graphics);
            for (int j = this.enemyCount - 1; j >= 0; --j) {
                this.drawEnemy(graphics, j);
            }
            for (int k = this.boxCount - 1; k >= 0; --k) {
                graphics.drawImage(this.boxImage, this.boxX[k] - this.cameraX, this.boxY[k] - this.cameraY, Graphics.TOP | Graphics.LEFT);
            }
        }
        // Restricts drawing to the HUD strip below the play area; while a dialog shows, the strip
        // is left as Dialog painted it.
        graphics.setClip(0, this.viewHeight, this.viewWidth, 24);
        if (!Dialog.showing) {
            graphics.drawImage(this.hudBuffer, 0, this.viewHeight, Graphics.TOP | Graphics.LEFT);
        }
        if (this.actionState == 7) {
            // level-complete curtain
            graphics.setColor(0);
            graphics.setClip(0, 0, this.viewWidth, this.getHeight());
            // completeLevel starts stepTicks at 20. With a 208-pixel screen, step is 20, so at
            // stepTicks 15 the top 100 pixels are black. From stepTicks 10 down, the whole screen
            // is covered.
            final int step = this.getHeight() / 10;
            graphics.fillRect(0, 0, this.viewWidth, (20 - this.stepTicks) * step);
        }
    }

    /**
     * Replaces the store with one fresh 3-byte record of unlocked levels, score/500 and current
     * level. The constructor reads this record back.
     */
    private void saveProgress() {
        try {
            RecordStore.deleteRecordStore("RAW");
        } catch (Exception ex) {
        }
        try {
            this.saveStore = RecordStore.openRecordStore("RAW", true);
            this.saveStore.addRecord(new byte[]{this.unlockedLevels, (byte)(this.score / 500), (byte)this.currentLevel}, 0, 3);
            this.saveStore.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            try {
                this.saveStore.closeRecordStore();
            } catch (Exception ex) {
            }
        }
    }

    /**
     * playerX is column*24+18, so screenX is column*24-5 minus the camera. playerY is row*24+12,
     * so the 36-pixel sprite's bottom meets the bottom of the player's row.
     */
    private void drawPlayer(final Graphics graphics) {
        final int screenX = this.playerX - this.cameraX - 18 - 5;
        final int screenY = this.playerY - this.cameraY - 36 + 12;
        graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
        if (this.blinkTicks >= 0) {
            // blinkTicks/2 even shows the arrow: 9, 8, 5 and 4 show it, while 10, 7 and 6 hide it,
            // giving a two-on, two-off flicker driven by paint calls.
            if (this.blinkTicks / 2 % 2 == 0) {
                graphics.drawImage(this.arrowImage, screenX + 14, screenY - 10, Graphics.TOP | Graphics.LEFT);
            }
            --this.blinkTicks;
        }
        if (this.aimTicks > 0) {
            graphics.setColor(0xff0000);
            final int lineY = screenY + 8;
            graphics.drawLine(this.aimStartX, lineY, this.aimEndX, lineY);
        }
        // stepTicks is already decremented when painting, so walking right gives frames 3-3..3-0 =
        // 0..3 and walking left gives 3..0. Falling and climbing use 8, the step-up uses 9,
        // standing uses 4, and crouching uses 5.
        int frame = this.stepTicks;
        switch (this.actionState) {
            case 7:
                this.hudDirty = true;
                // fall through
            case -1:
            case 6:
                frame = this.ducking ? 5 : 4;
                break;
            case 1:
                frame = 3 - frame;
                break;
            case 2:
            case 3:
                frame = 8;
                break;
            case 4:
                frame = 9;
                break;
            case 5:
                frame = 7 - frame;
                break;
            default:
                break;
        }
        if (this.levelFailed) {
            frame = 7;
        }
        // left-facing frames follow the right-facing ones in reverse order
        final int imageSet = this.facingRight ? 0 : 10;
        final int offsetY = this.playerDrawY[frame];
        final int offsetX;
        if (!this.facingRight) {
            offsetX = this.playerDrawXAlt[frame];
            // Left-facing sprites are mirrored in order, so frame 4 facing left draws
            // playerImages[10+5] = player16.png. The Y offset uses the unmirrored frame.
            frame = 10 - frame - 1;
        } else {
            offsetX = this.playerDrawX[frame];
        }
        graphics.drawImage(this.playerImages[frame + imageSet], screenX + offsetX, screenY + offsetY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Uses the same position convention as drawPlayer. The shot line is drawn before culling, so a
     * shot from an enemy just off screen still shows.
     */
    private void drawEnemy(final Graphics graphics, final int enemy) {
        final int screenX = this.enemyPixelX[enemy] - this.cameraX - 18 - 5;
        final int screenY = this.enemyPixelY[enemy] - this.cameraY - 36 + 12;
        if (this.enemyAttackTicks[enemy] > 0) {
            graphics.setClip(0, 0, this.viewWidth, this.viewHeight);
            graphics.setColor(0xff0000);
            final int lineY = screenY + 11;
            graphics.drawLine(this.enemyPixelX[enemy] - this.cameraX, lineY, this.enemyAttackX[enemy] - this.cameraX, lineY);
        }
        if (screenX < -36 || screenY < -36 || screenX >= this.viewWidth || screenY >= this.viewHeight) {
            return;
        }
        // The loop decrements moveTicks before painting. Walking right gives 4-3..4-0 = 1..4,
        // walking left gives 3..0, and dying after damageEnemy's 3 ticks gives 5, 6, 7; dead
        // enemies stay on frame 7.
        int frame = this.enemyMoveTicks[enemy];
        if (this.enemyDead[enemy]) {
            frame = 7;
        } else {
            switch (this.enemyState[enemy]) {
                case -1:
                case 8: {
                    frame = (this.enemyDucking[enemy] ? 5 : 4);
                    break;
                }
                case 1: {
                    frame = 4 - frame;
                    break;
                }
                case 5: {
                    frame = 7 - frame;
                    break;
                }
                default:
                    break;
            }
        }
        final boolean facingRight = this.enemyFacingRight[enemy];
        final int offsetX = facingRight ? this.enemyDrawX[frame] : this.enemyDrawXAlt[frame];
        graphics.drawImage(facingRight ? this.enemyImages[frame] : this.enemyAltImages[frame], screenX + offsetX, screenY + this.enemyDrawY[frame], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Fills the world buffer with the visible tiles. It decodes markers (+90 doors, +65 arrow
     * cells, negative passable) back to a base tile; exit and teleport codes (50 and above) draw
     * as tile 5. Tiles 10-14, 18 and 19 are solid colour fills, and 18 and 19 also get an overlay
     * image. Other tiles draw from tileImages.
     */
    private void drawWorld(final Graphics graphics) {
        final int startCol = this.cameraX / 24;
        final int startRow = this.cameraY / 24;
        int endCol = startCol + this.viewCols;
        int endRow = startRow + this.viewRows;
        int cols = this.viewCols;
        if (endCol >= this.mapWidth) {
            endCol = this.mapWidth;
            cols = endCol - startCol;
        }
        if (endRow >= this.mapHeight) {
            endRow = this.mapHeight;
        }
        // drawn from the bottom-right corner backwards
        int x = (endCol - 1) * 24 - this.cameraX;
        int y = (endRow - 1) * 24 - this.cameraY;
        int i = (endRow - 1) * this.mapWidth + (endCol - 1);
        final int rowWidth = cols * 24;
        for (int row = endRow - 1; row >= startRow; --row) {
            for (int col = endCol - 1; col >= startCol; --col) {
                if (i < this.tiles.length) {
                    // For example, -68 becomes 68, then 3 after removing 65; a closed door of 100
                    // becomes 10; a teleporter of -53 becomes 53 and then tile 5.
                    int tile = this.tiles[i];
                    if (tile >= 90) {
                        tile -= 90;
                    }
                    if (tile >= 65) {
                        tile -= 65;
                    }
                    if (tile < 0) {
                        tile = -tile;
                        if (tile >= 65) {
                            tile -= 65;
                        }
                        if (tile >= 50) {
                            tile = 5;
                        }
                    }
                    int rgb = 0;
                    switch (tile) {
                        case 10:
                        case 11:
                        case 12:
                        case 19: {
                            rgb = 0x94b3c5;
                            break;
                        }
                        case 18:
                        case 14: {
                            rgb = 0xf1edde;
                            break;
                        }
                        case 13: {
                            rgb = 0x16100c;
                            break;
                        }
                        default:
                            break;
                    }
                    if (rgb != 0) {
                        graphics.setColor(rgb);
                        graphics.fillRect(x, y, 24, 24);
                        if (tile == 19) {
                            graphics.drawImage(this.platformImage, x, y, Graphics.TOP | Graphics.LEFT);
                        } else if (tile == 18) {
                            graphics.drawImage(this.winImage, x + 6, y, Graphics.TOP | Graphics.LEFT);
                        }
                    } else {
                        graphics.drawImage(this.tileImages[tile], x, y, Graphics.TOP | Graphics.LEFT);
                    }
                    --i;
                    x -= 24;
                }
            }
            y -= 24;
            x += rowWidth;
            i = i - this.mapWidth + cols;
        }
        graphics.setColor(0);
    }

    /**
     * Places an enemy centred on a map cell index, using the same +18 and +12 pixel convention as
     * the player.
     */
    private void setEnemy(final int enemy, final int cell) {
        final int tileX = cell % this.mapWidth;
        final int tileY = cell / this.mapWidth;
        this.enemyTileX[enemy] = tileX;
        this.enemyTileY[enemy] = tileY;
        this.enemyPixelX[enemy] = tileX * 24 + 18;
        this.enemyPixelY[enemy] = tileY * 24 + 12;
    }

    /**
     * Starts a two-row climb only if the two cells above the player and the cell two rows up on
     * the facing side are free. State 3 raises the player 12 pixels for 2 frames, then the loop
     * chains into state 4, which moves them 24 up and 24 across.
     */
    private void climb() {
        if (this.tileAt(0, -24) > 0 || this.tileAt(0, -48) > 0) {
            return;
        }
        if (!this.facingRight && this.tileAt(-24, -48) > 0) {
            return;
        }
        if (this.facingRight && this.tileAt(12, -48) > 0) {
            return;
        }
        this.stepTicks = 2;
        this.actionState = 3;
    }

    /**
     * Reads the tile at a pixel offset from the player. With playerX at column*24+18, dx 12
     * reaches the next column and dx -24 the previous one. dy -24 and -48 reach the rows above,
     * and dy 12 the row below.
     */
    private int tileAt(final int dx, final int dy) {
        return this.tiles[(this.playerY + dy) / 24 * this.mapWidth + (this.playerX + dx) / 24];
    }

    /**
     * Moves the player to the cell with that index and recomputes the pixel position; for example,
     * cell 45 in a 20-wide map gives tile (5, 2) and pixels (138, 60).
     */
    private void setPlayerTile(final int cell) {
        this.playerTileX = cell % this.mapWidth;
        this.playerTileY = cell / this.mapWidth;
        this.playerX = this.playerTileX * 24 + 18;
        this.playerY = this.playerTileY * 24 + 12;
    }

    /**
     * Labels entries "<string 9> 1".."<string 9> n" for the unlocked count, so the menu index
     * equals the 0-based level number.
     */
    private void buildLevelMenu() {
        this.levelMenu = new String[this.unlockedLevels];
        for (int i = 0; i < this.unlockedLevels; ++i) {
            this.levelMenu[i] = Dialog.getString(9) + " " + (i + 1);
        }
    }

    /**
     * Unlocks one more level only when the finished level is the highest unlocked and not the
     * last. For example, with 3 unlocked, level 2 finished, and 5 levels, the count becomes 4. It
     * then saves and starts the 20-frame curtain.
     */
    private void completeLevel() {
        if (this.selectedLevel >= this.unlockedLevels - 1 && this.selectedLevel < this.levelCount - 1) {
            ++this.unlockedLevels;
            this.buildLevelMenu();
        }
        this.saveProgress();
        this.stepTicks = 20;
        this.actionState = 7;
    }

    /**
     * Removes one hit. At exactly 0, it scores 500 and starts the dying animation; the loop marks
     * the enemy dead once those 3 move ticks run out.
     */
    private void damageEnemy(final int enemy) {
        final byte remaining = (byte)(this.enemyLives[enemy] - 1);
        if (remaining == 0) {
            this.score += 500;
            this.drawScore();
            this.enemyState[enemy] = 5;
            this.enemyMoveTicks[enemy] = 3;
            this.enemyDucking[enemy] = true;
        }
        this.enemyLives[enemy] = remaining;
    }

    /**
     * Redraws the 2x18-pixel lives bar beside the left HUD image: black on top, red below. For
     * example, 3 lives gives 3*18/5 = 10 red pixels and 8 black ones.
     */
    private void drawLivesBar() {
        if (this.hudBuffer == null) {
            return;
        }
        final int filled = this.lives * 18 / 5;
        final int empty = 18 - filled;
        this.hudGraphics.setColor(0);
        this.hudGraphics.fillRect(this.hudPaddingX + 25, this.hudY + 2, 2, empty);
        this.hudGraphics.setColor(0xff0000);
        this.hudGraphics.fillRect(this.hudPaddingX + 25, this.hudY + 2 + empty, 2, filled);
        this.hudDirty = true;
    }

    /**
     * Clears the score area by tiling the HUD background between the left cap and 30 pixels from
     * the right edge. It then draws the score right-aligned, with its baseline at pixel 22, and
     * restores the full clip.
     */
    private void drawScore() {
        this.hudDirty = true;
        this.hudGraphics.setFont(this.hudFont);
        this.hudGraphics.setColor(0);
        final int left = this.hudCapWidth + this.hudPaddingX;
        final int right = this.viewWidth - 30;
        this.hudGraphics.setClip(left, 0, right - left, 24);
        for (int i = 0; i < 10; ++i) {
            this.hudGraphics.drawImage(this.hudImage, left + i * 24, 0, Graphics.TOP | Graphics.LEFT);
        }
        this.hudGraphics.setColor(0xffffff);
        this.hudGraphics.drawString("" + this.score, right, 22, Graphics.BOTTOM | Graphics.RIGHT);
        this.hudGraphics.setClip(0, 0, this.hudBuffer.getWidth(), this.hudBuffer.getHeight());
    }

    /**
     * Takes one life and redraws the bar. Reaching 0 or below starts the 2-frame dying action,
     * after which the loop sets levelFailed.
     */
    private void loseLife() {
        --this.lives;
        this.drawLivesBar();
        if (this.lives <= 0) {
            this.actionState = 5;
            this.stepTicks = 2;
        }
    }

    /**
     * Passability rule for enemy shots: doors, tile 13, 7-9, 15 and 19 block, and every negative
     * value passes.
     */
    private static boolean isWalkable(final int tile) {
        return tile < 90 && tile != 13 && (tile < 7 || tile > 9) && tile != 15 && tile != 19;
    }

    /**
     * Does nothing while the enemy is still moving. Otherwise it faces right and starts a 4-frame
     * step of 6 pixels each, exactly one tile.
     */
    private void faceEnemyRight(final int enemy) {
        if (this.enemyMoveTicks[enemy] > 0) {
            return;
        }
        if (!this.enemyFacingRight[enemy]) {
            this.enemyFacingRight[enemy] = true;
        }
        this.enemyMoveTicks[enemy] = 4;
        this.enemyState[enemy] = 1;
    }

    private void faceEnemyLeft(final int enemy) {
        if (this.enemyMoveTicks[enemy] > 0) {
            return;
        }
        if (this.enemyFacingRight[enemy]) {
            this.enemyFacingRight[enemy] = false;
        }
        this.enemyMoveTicks[enemy] = 4;
        this.enemyState[enemy] = 0;
    }

    /**
     * Marks enemies whose row is the player's or one row above or below. It runs after loading, a
     * teleport, or a landing on a new row, not on every step.
     */
    private void updateEnemyRows() {
        for (int i = 0; i < this.enemyCount; ++i) {
            this.enemyNearRow[i] = (this.enemyTileY[i] == this.playerTileY || this.enemyTileY[i] == this.playerTileY - 1 || this.enemyTileY[i] == this.playerTileY + 1);
        }
    }

    /**
     * Fires along the enemy's row through up to three cells in its facing direction. The shot
     * stops at the first cell that blocks it, hits the player's cell if reached, and costs one
     * life. A dead or crouched enemy does not shoot.
     */
    private void enemyShoot(final int enemy) {
        if (this.enemyDead[enemy] || this.enemyDucking[enemy]) {
            return;
        }
        // enemyPixelX is column*24+18, so +7 puts the shot end just inside the next column, and
        // each free cell adds or removes 24.
        int shotEndX = this.enemyPixelX[enemy] + 7;
        final int from = this.enemyTileY[enemy] * this.mapWidth + this.enemyTileX[enemy] + (this.enemyFacingRight[enemy] ? 1 : -1);
        final int to = from + 3 * (this.enemyFacingRight[enemy] ? 1 : -1);
        final int playerCol = this.playerX / 24;
        int playerCell = this.playerTileY * this.mapWidth + playerCol;
        // a ducking or climbing player cannot be hit
        if (this.ducking || this.actionState == 3) {
            playerCell = -100;
        }
        if (this.enemyTileX[enemy] != this.playerTileX) {
            if (this.enemyFacingRight[enemy]) {
                for (int cell = from; cell < to && isWalkable(this.tiles[cell]); ++cell) {
                    if (cell == playerCell) {
                        shotEndX = this.playerX;
                        this.loseLife();
                        break;
                    }
                    shotEndX += 24;
                }
            } else {
                for (int cell = from; cell >= to; --cell) {
                    final byte tile = this.tiles[cell];
                    shotEndX -= 24;
                    if (!isWalkable(tile)) {
                        break;
                    }
                    if (cell == playerCell) {
                        shotEndX = this.playerX;
                        this.loseLife();
                        break;
                    }
                }
            }
        } else if (!this.ducking && this.actionState != 3) {
            shotEndX = this.playerX;
            this.loseLife();
        }
        if (this.playerTileX == this.enemyTileX[enemy]) {
            this.enemyAttackX[enemy] = 0;
            this.enemyAttackTicks[enemy] = 0;
        } else {
            // Snaps the line end to a tile edge; for example, 283 becomes 264.
            this.enemyAttackX[enemy] = shotEndX / 24 * 24;
            this.enemyAttackTicks[enemy] = 2;
        }
    }

    /**
     * Runs the whole game on the MIDlet's thread. It shows three 2-second screens and frees each
     * image with gc before loading the next. It then loads sprites, builds the buffers, opens the
     * main menu, and loops forever at about 100 ms a frame.
     */
    public final void run() {
        try {
            this.logoImage = Image.createImage("/logo.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.screenState = this.logoScreenState;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(2000L);
        } catch (Exception ex) {
        }
        this.logoImage = null;
        System.gc();
        try {
            this.logoImage = Image.createImage("/logo2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.screenState = this.logoScreenState;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(2000L);
        } catch (Exception ex) {
        }
        this.logoImage = null;
        System.gc();
        try {
            this.logoImage = Image.createImage("/splash.png");
            this.subImage = Image.createImage("/sub.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        this.screenState = this.splashScreenState;
        this.repaint();
        this.serviceRepaints();
        try {
            Thread.sleep(2000L);
        } catch (Exception ex) {
        }
        this.logoImage = null;
        this.subImage = null;
        System.gc();
        this.screenState = this.gameScreenState;
        try {
            Dialog.image = null;
            System.gc();
            try {
                for (int i = 0; i < 20; ++i) {
                    this.playerImages[i] = this.loadImage("/player" + (i + 1) + ".png");
                }
                for (int j = 0; j < 8; ++j) {
                    this.enemyImages[j] = this.loadImage("/ter_" + (j + 1) + ".png");
                }
                for (int k = 0; k < 8; ++k) {
                    this.enemyAltImages[k] = this.loadImage("/ter2_" + (k + 1) + ".png");
                }
                for (int l = 0; l < 20; ++l) {
                    // Tiles 11-15, 19 and 20 (indices 10-14, 18, 19) get no image because
                    // drawWorld fills those tiles with colours.
                    if (l != 10 && l != 11 && l != 12 && l != 13 && l != 14 && l != 19 && l != 18) {
                        this.tileImages[l] = this.loadImage("/tile_" + (l + 1) + ".png");
                    }
                }
                this.doorImage = this.loadImage("/door.png");
                this.winImage = this.loadImage("/win.png");
                this.platformImage = this.loadImage("/platform.png");
                this.boxImage = this.loadImage("/box.png");
                this.hudImage = this.loadImage("/hud1.png");
                this.arrowImage = this.loadImage("/arrow.png");
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            this.hudLeftImage = Image.createImage("/hud2.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        for (int i = 0; i < 20; ++i) {
            this.tileOffsetX[i] = i % 4 * 24;
            this.tileOffsetY[i] = i / 4 * 24;
        }
        for (int i = 0; i < 8; ++i) {
            this.enemyOffsetX[i] = i % 3 * 36;
            this.enemyOffsetY[i] = i / 3 * 36;
        }
        this.viewWidth = this.getWidth();
        // The bottom 24 pixels are reserved for the HUD strip.
        this.viewHeight = this.getHeight() - 24;
        this.viewCols = (this.viewWidth + 24) / 24 + 1;
        this.viewRows = (this.viewHeight + 24) / 24 + 1;
        this.hudBuffer = Image.createImage(this.viewWidth, 24);
        this.hudGraphics = this.hudBuffer.getGraphics();
        try {
            this.hudArrowImage = Image.createImage("/sipka.png");
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Builds the HUD background once: tiled background, an arrow at the bottom right, and the
        // left cap. The cap and arrow images are released after being drawn into the buffer.
        for (int i = 0; i < this.viewCols; ++i) {
            this.hudGraphics.drawImage(this.hudImage, i * 24, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (this.hudArrowImage != null) {
            this.hudGraphics.drawImage(this.hudArrowImage, this.viewWidth - 3, 24, Graphics.BOTTOM | Graphics.RIGHT);
        }
        this.hudArrowImage = null;
        this.hudPaddingX = 5;
        this.hudCapWidth = this.hudLeftImage.getWidth();
        this.hudGraphics.drawImage(this.hudLeftImage, this.hudPaddingX, this.hudY, Graphics.TOP | Graphics.LEFT);
        this.hudLeftImage = null;
        this.showMenu(this.mainMenu, 0);
        // The world buffer starts black; the first loadLevel draws the tiles into it.
        this.worldBuffer = Image.createImage(this.viewWidth, this.viewHeight);
        this.worldGraphics = this.worldBuffer.getGraphics();
        this.worldGraphics.setColor(0);
        this.worldGraphics.fillRect(0, 0, this.viewWidth, this.viewHeight);
        this.drawLivesBar();
        Dialog.init(Font.getDefaultFont(), this);
        while (true) {
            final long frameStart = System.currentTimeMillis();
            // Game logic is frozen while the pause menu or any dialog is open.
            if (!this.inMenu && !Dialog.showing) {
                if (this.levelFailed) {
                    ++this.failTicks;
                    // At 100 ms per frame, the failed level restarts after about 2 seconds;
                    // loadLevel resets failTicks and levelFailed.
                    if (this.failTicks == 20) {
                        this.startLevel(this.selectedLevel);
                    }
                } else {
                    if (this.moveLeft) {
                        // While crouched, left only turns the player, and they stay crouched. The
                        // pressed flag is cleared so each turn needs a new press.
                        if (this.ducking) {
                            this.facingRight = false;
                            this.stepTicks = 1;
                            this.actionState = -1;
                            this.moveLeft = false;
                        } else if (this.stepTicks <= 0) {
                            // The first left press while facing right only turns; walking starts
                            // on a later frame once facing left.
                            if (this.facingRight) {
                                this.facingRight = false;
                                this.stepTicks = 1;
                                this.actionState = -1;
                                this.moveLeft = false;
                            } else {
                                final int tile = this.tileAt(-24, 0);
                                // A passable cell starts a 4-frame walk of 6 pixels each, one
                                // tile. Column 0 is excluded so the player cannot leave the map.
                                if (tile <= 0 && this.playerTileX != 0) {
                                    this.stepTicks = 4;
                                    this.actionState = 0;
                                } else if (tile >= 90) {
                                    // open the door next to the player
                                    final int cell = this.playerTileY * this.mapWidth + this.playerTileX - 1;
                                    // Opening removes the 90 from the cell above. The door cell
                                    // itself is made negative and passable, and the matching door
                                    // entry is flagged so paint shows the open frame.
                                    final byte above = this.tiles[cell - this.mapWidth];
                                    this.tiles[cell - this.mapWidth] = (byte)(above - 90);
                                    this.tiles[cell] = (byte)(-(tile - 90));
                                    for (int d = 0; d < this.doorCount; ++d) {
                                        if (this.doorX[d] == (this.playerTileX - 1) * 24 && this.doorY[d] == this.playerTileY * 24 - 12) {
                                            this.doorOpen[d] = true;
                                        }
                                    }
                                    // Enemy ranges depend on door cells, so they are rebuilt after
                                    // a door opens.
                                    for (int e = 0; e < this.enemyCount; ++e) {
                                        this.updateEnemyBounds(e);
                                    }
                                }
                            }
                        }
                    } else if (this.moveRight) {
                        if (this.ducking) {
                            this.facingRight = true;
                            this.stepTicks = 1;
                            this.actionState = -1;
                            this.moveRight = false;
                        } else if (this.stepTicks <= 0) {
                            if (!this.facingRight) {
                                this.facingRight = true;
                                this.stepTicks = 1;
                                this.actionState = -1;
                                this.moveRight = false;
                            } else {
                                // Mirrors the left branch for the next column. The last column is
                                // excluded, and doors to the right are opened the same way.
                                final int tile = this.tileAt(12, 0);
                                if (tile <= 0 && this.playerTileX != this.mapWidth - 1) {
                                    this.stepTicks = 4;
                                    this.actionState = 1;
                                } else if (tile >= 90) {
                                    final int cell = this.playerTileY * this.mapWidth + this.playerTileX + 1;
                                    final byte above = this.tiles[cell - this.mapWidth];
                                    this.tiles[cell - this.mapWidth] = (byte)(above - 90);
                                    this.tiles[cell] = (byte)(-(tile - 90));
                                    for (int d = 0; d < this.doorCount; ++d) {
                                        if (this.doorX[d] == (this.playerTileX + 1) * 24 && this.doorY[d] == this.playerTileY * 24 - 12) {
                                            this.doorOpen[d] = true;
                                        }
                                    }
                                    for (int e = 0; e < this.enemyCount; ++e) {
                                        this.updateEnemyBounds(e);
                                    }
                                }
                            }
                        }
                    } else if (this.actionPressed) {
                        this.actionPressed = false;
                        // The action key is used once per press and reads the cell the player
                        // stands in.
                        final byte here = this.tiles[this.playerTileY * this.mapWidth + this.playerTileX];
                        if (this.stepTicks <= 0) {
                            if (this.ducking) {
                                this.ducking = false;
                            } else if (here <= -50) {
                                if (here != -50) {
                                    // teleport to the other tile with the same code
                                    final int cell = this.playerTileY * this.mapWidth + this.playerTileX;
                                    final byte code = this.tiles[cell];
                                    // Linear scan for the first other cell holding the same code;
                                    // this is the partner of the teleport pair.
                                    int target = 0;
                                    while (true) {
                                        if (target >= this.tiles.length) {
                                            target = -1;
                                            break;
                                        }
                                        if (this.tiles[target] == code && target != cell) {
                                            break;
                                        }
                                        ++target;
                                    }
                                    this.actionPressed = false;
                                    // The 1-frame teleport state lets the end-of-step code
                                    // recompute the tile, the camera and the enemy rows.
                                    this.setPlayerTile(target);
                                    this.stepTicks = 1;
                                    this.actionState = 6;
                                } else {
                                    this.completeLevel();
                                }
                            } else if (here == 127) {
                                this.completeLevel();
                            } else if ((this.facingRight && this.tileAt(12, 0) > 0) || (!this.facingRight && this.tileAt(-24, 0) > 0)) {
                                // When a solid cell is directly ahead, a second solid cell above
                                // it (or a blocked head cell) means a two-row climb. Otherwise the
                                // 3-frame step-up (state 4) moves the player onto the one-tile
                                // obstacle.
                                if (!this.facingRight) {
                                    if (this.tileAt(-24, -24) > 0 || this.tileAt(0, -24) > 0) {
                                        this.climb();
                                    } else {
                                        this.stepTicks = 3;
                                        this.actionState = 4;
                                    }
                                } else if (this.tileAt(12, -24) > 0 || this.tileAt(0, -24) > 0) {
                                    this.climb();
                                } else {
                                    this.stepTicks = 3;
                                    this.actionState = 4;
                                }
                            } else if ((this.facingRight && this.tileAt(12, -24) > 0) || (!this.facingRight && this.tileAt(-24, -24) > 0)) {
                                // No wall at foot level but a ledge one row up ahead also triggers
                                // a climb attempt.
                                this.climb();
                            }
                        }
                    } else if (this.downPressed) {
                        // Crouching is deferred while a step is running. downPressed is left set,
                        // so a held key keeps re-applying it.
                        if (this.stepTicks > 0) {
                            this.duckQueued = true;
                        } else {
                            this.ducking = true;
                        }
                    } else if (this.firePressed) {
                        // Firing needs the player standing and idle. The shot runs along the row
                        // above the player's cell, over up to three cells, starting in the next
                        // column when facing right and in the player's own column when facing
                        // left.
                        if (!this.ducking && this.stepTicks <= 0) {
                            this.aimTicks = 2;
                            this.aimStartX = this.playerX - this.cameraX + (this.facingRight ? 7 : -7);
                            this.aimEndX = this.aimStartX;
                            int from = (this.playerTileY - 1) * this.mapWidth + this.playerTileX + (this.facingRight ? 1 : 0);
                            int to = from + 3 * (this.facingRight ? 1 : -1);
                            // Clamps the scan range into the tile array, for rows near the top or
                            // bottom of the map.
                            if (from < 0) {
                                from = 0;
                            }
                            if (to < 0) {
                                to = 0;
                            }
                            if (from >= this.tiles.length) {
                                from = this.tiles.length - 1;
                            }
                            if (to >= this.tiles.length) {
                                to = this.tiles.length - 1;
                            }
                            // hitX 0 means no enemy was targeted. When several enemies qualify,
                            // the last one in the loop becomes the target.
                            int hitX = 0;
                            int target = 0;
                            for (int e = 0; e < this.enemyCount; ++e) {
                                final boolean notBelow = this.enemyTileY[e] <= this.playerTileY;
                                // Only live enemies in a near row, not below the player, can be
                                // shot. A crouched one can only be shot when it is on a higher
                                // row.
                                if (!this.enemyDead[e] && this.enemyNearRow[e] && notBelow && (!this.enemyDucking[e] || this.enemyTileY[e] < this.playerTileY)) {
                                    final int enemyCell = (this.playerTileY - 1) * this.mapWidth + this.enemyTileX[e];
                                    if ((this.playerTileX == this.enemyTileX[e] || (this.facingRight && enemyCell >= from && enemyCell <= to) || (!this.facingRight && enemyCell >= to && enemyCell <= from)) && Math.abs(this.enemyTileX[e] - this.playerTileX) <= 3) {
                                        // An enemy in the player's own column is damaged at once,
                                        // before the wall scan.
                                        if (this.playerTileX == this.enemyTileX[e]) {
                                            this.damageEnemy(e);
                                        }
                                        target = e;
                                        // Shortens the scan so it ends at the target's cell; if no
                                        // wall stops it first, the target takes a hit.
                                        to = enemyCell + (this.enemyFacingRight[e] ? 1 : 0);
                                        hitX = this.enemyPixelX[e] - this.cameraX - 10;
                                    }
                                }
                            }
                            if (!this.facingRight) {
                                // Moves the line start to the left-hand ray origin, then moves it
                                // one tile per free cell. A blocking cell (door, 13 or 9) undoes
                                // its last step and stops the scan.
                                this.aimEndX += 12;
                                int cell;
                                for (cell = from; cell >= to; --cell) {
                                    final byte tile = this.tiles[cell];
                                    this.aimEndX -= 24;
                                    if (tile >= 90 || tile == 13 || tile == 9) {
                                        this.aimEndX += 24;
                                        break;
                                    }
                                }
                                // The scan only reaches to-1 when no wall intervened, so walls
                                // protect enemies.
                                if (cell == to - 1 && hitX != 0) {
                                    this.damageEnemy(target);
                                    this.aimEndX = hitX;
                                }
                            } else {
                                int cell;
                                byte tile;
                                // Walks right one tile per free cell while tiles are below 90 and
                                // not 13 or 9; reaching to means a clear path to the target.
                                for (cell = from; cell < to && (tile = this.tiles[cell]) < 90 && tile != 13 && tile != 9; ++cell) {
                                    this.aimEndX += 24;
                                }
                                if (cell == to && hitX != 0) {
                                    this.damageEnemy(target);
                                    this.aimEndX = hitX;
                                }
                            }
                        }
                        this.firePressed = false;
                    }
                    // Releases clear the pressed flags only after this frame has acted on them, so
                    // quick taps are not lost.
                    this.moveLeft &= !this.leftReleased;
                    this.moveRight &= !this.rightReleased;
                    this.downPressed &= !this.downReleased;
                    this.actionPressed &= !this.actionReleased;
                    this.firePressed &= !this.fireReleased;
                    if (!this.levelFailed) {
                        if (this.aimTicks > 0) {
                            --this.aimTicks;
                        }
                        // An idle player returns to state -1, and any queued crouch is applied
                        // here.
                        if (this.stepTicks <= 0) {
                            this.actionState = -1;
                            if (this.duckQueued) {
                                this.ducking = true;
                                this.duckQueued = false;
                            }
                        } else {
                            // Any step cancels the blinking arrow. Walking moves 6 pixels a frame,
                            // climbing 12 up, and falling 24 down. The step-up moves 24 across and
                            // 24 up only on its final frame.
                            this.blinkTicks = -1;
                            --this.stepTicks;
                            if (this.actionState == 1) {
                                this.playerX += 6;
                            }
                            if (this.actionState == 0) {
                                this.playerX -= 6;
                            }
                            if (this.actionState == 4 && this.stepTicks == 0) {
                                this.playerX += (this.facingRight ? 24 : -24);
                                this.playerY -= 24;
                            }
                            if (this.actionState == 3) {
                                this.playerY -= 12;
                            }
                            if (this.actionState == 2) {
                                this.playerY += 24;
                            }
                            // The end of a step decides what comes next: a climb chains into a
                            // 3-frame step-up, and the curtain opens the next menu. Every other
                            // action recomputes the tile, camera and gravity.
                            if (this.stepTicks == 0) {
                                if (this.actionState == 3) {
                                    this.actionState = 4;
                                    this.stepTicks = 3;
                                } else if (this.actionState == 7) {
                                    // After the last level, play returns to the main menu;
                                    // otherwise the level menu opens on the next level, which
                                    // completeLevel may just have unlocked.
                                    if (this.selectedLevel == this.levelCount - 1) {
                                        this.showMenu(this.mainMenu, 0);
                                    } else {
                                        this.showMenu(this.levelMenu, this.currentLevel + 1);
                                    }
                                    this.actionState = -1;
                                    this.inMenu = true;
                                } else {
                                    // The dying animation is over: freeze the player in the
                                    // crouched, failed pose until the restart countdown.
                                    if (this.actionState == 5) {
                                        this.levelFailed = true;
                                        this.ducking = true;
                                    }
                                    if (this.actionState == 6) {
                                        this.updateEnemyRows();
                                    }
                                    this.prevTileY = this.playerTileY;
                                    this.prevTileX = this.playerTileX;
                                    this.playerTileX = this.playerX / 24;
                                    this.playerTileY = this.playerY / 24;
                                    // Entering a new column under a cell of -65 or less (a code 38
                                    // marker) starts a 10-frame arrow blink.
                                    if (this.playerTileY >= 1 && this.playerTileX != this.prevTileX && this.tiles[(this.playerTileY - 1) * this.mapWidth + this.playerTileX] <= -65) {
                                        this.blinkTicks = 10;
                                    }
                                    this.lastCameraX = this.cameraX;
                                    this.lastCameraY = this.cameraY;
                                    // The camera is tile-aligned with room ahead of the player.
                                    // For example, facing right at column 10 gives cameraX 228, so
                                    // the player is 30 pixels in. Facing left with a 176-pixel
                                    // view gives (258-176)/24*24+36 = 108, so the player is 150
                                    // pixels in. Vertically, the player's row is centred.
                                    if (this.facingRight) {
                                        this.cameraX = this.playerTileX * 24 - 12;
                                        this.cameraY = this.playerTileY * 24 - (this.viewHeight >> 1);
                                    } else {
                                        this.cameraX = (this.playerX - this.viewWidth) / 24 * 24 + 36;
                                        this.cameraY = this.playerTileY * 24 - (this.viewHeight >> 1);
                                    }
                                    if (this.cameraX < 0) {
                                        this.cameraX = 0;
                                    }
                                    if (this.cameraY < 0) {
                                        this.cameraY = 0;
                                    }
                                    if (this.cameraX > this.maxCameraX) {
                                        this.cameraX = this.maxCameraX;
                                    }
                                    if (this.cameraY > this.maxCameraY) {
                                        this.cameraY = this.maxCameraY;
                                    }
                                    // No floor below means a 1-frame fall of one row, repeated
                                    // each frame until the player lands; fallCount counts the
                                    // rows.
                                    if (this.tileAt(0, 12) <= 0) {
                                        this.stepTicks = 1;
                                        this.actionState = 2;
                                        ++this.fallCount;
                                    } else if (this.playerTileY != this.prevTileY) {
                                        // landing: damage depends on how many rows were fallen
                                        if (this.fallCount == 3) {
                                            // Fall damage is applied on top of loseLife's own
                                            // single life. Three rows costs 2 lives, four rows
                                            // costs 4, and more than four sets lives to 0 and then
                                            // -1, which always kills.
                                            --this.lives;
                                            this.loseLife();
                                        }
                                        if (this.fallCount == 4) {
                                            this.lives -= 3;
                                            this.loseLife();
                                        }
                                        if (this.fallCount > 4) {
                                            this.lives = 0;
                                            this.loseLife();
                                        }
                                        // Any row change, including a climb with fallCount 0,
                                        // refreshes which enemies are in range.
                                        this.updateEnemyRows();
                                        this.fallCount = 0;
                                    }
                                }
                            }
                        }
                    }
                }
                // Enemies only choose a new action when their move ticks run out. Dying enemies
                // finish their animation here and are marked dead.
                for (int enemy = this.enemyCount - 1; enemy >= 0; --enemy) {
                    if (!this.enemyDead[enemy]) {
                        if (this.enemyAttackTicks[enemy] > 0) {
                            --this.enemyAttackTicks[enemy];
                        }
                        if (this.enemyMoveTicks[enemy] > 0) {
                            --this.enemyMoveTicks[enemy];
                            switch (this.enemyState[enemy]) {
                                case 0: {
                                    this.enemyPixelX[enemy] -= 6;
                                    break;
                                }
                                case 1: {
                                    this.enemyPixelX[enemy] += 6;
                                    break;
                                }
                                default:
                                    break;
                            }
                            if (this.enemyMoveTicks[enemy] == 0) {
                                if (this.enemyLives[enemy] <= 0) {
                                    this.enemyDead[enemy] = true;
                                    this.enemyAttackTicks[enemy] = 0;
                                    this.enemyDucking[enemy] = true;
                                }
                                // Recomputes the enemy's tile from its pixel position after each
                                // completed step or hold.
                                this.enemyTileX[enemy] = this.enemyPixelX[enemy] / 24;
                                this.enemyTileY[enemy] = this.enemyPixelY[enemy] / 24;
                                final boolean wasFacingRight = this.enemyFacingRight[enemy];
                                // An enemy reacts only when the player is in a near row and
                                // between its wall bounds; otherwise it keeps patrolling.
                                if (this.enemyNearRow[enemy] && this.playerTileX >= this.enemyWallLeft[enemy] && this.playerTileX <= this.enemyWallRight[enemy]) {
                                    final int enemyCol = this.enemyTileX[enemy];
                                    final int distance = Math.abs(enemyCol - this.playerTileX);
                                    // Facing the player, or in the same column, the enemy rolls an
                                    // action.
                                    if ((this.playerTileX <= enemyCol && !this.enemyFacingRight[enemy]) || (this.playerTileX >= enemyCol && this.enemyFacingRight[enemy])) {
                                        // nextInt() can be negative, so the roll is one of -2..2.
                                        // Only 0 (shoot if within 3 tiles, and stand up if
                                        // crouched) and 1 (toggle crouch) act; every roll then
                                        // holds for 4 frames.
                                        final int roll = this.random.nextInt() % 3;
                                        if (roll == 0) {
                                            if (distance <= 3) {
                                                this.enemyShoot(enemy);
                                                if (this.enemyDucking[enemy]) {
                                                    this.enemyDucking[enemy] = !this.enemyDucking[enemy];
                                                }
                                            }
                                        } else if (roll == 1) {
                                            this.enemyDucking[enemy] = !this.enemyDucking[enemy];
                                        }
                                        this.enemyState[enemy] = 8;
                                        this.enemyMoveTicks[enemy] = 4;
                                    } else {
                                        // turn towards the player
                                        if (this.enemyFacingRight[enemy]) {
                                            this.faceEnemyLeft(enemy);
                                        } else {
                                            this.faceEnemyRight(enemy);
                                        }
                                        // The face call has just set a walking state and 4 ticks,
                                        // since moveTicks was 0. Overwriting it with hold state 8
                                        // makes the enemy turn in place instead of stepping.
                                        this.enemyState[enemy] = 8;
                                        this.enemyMoveTicks[enemy] = 4;
                                    }
                                } else if ((wasFacingRight && this.enemyTileX[enemy] < this.enemyPatrolRight[enemy]) || this.enemyTileX[enemy] == this.enemyPatrolLeft[enemy]) {
                                    this.faceEnemyRight(enemy);
                                } else if ((!wasFacingRight && this.enemyTileX[enemy] > this.enemyPatrolLeft[enemy]) || this.enemyTileX[enemy] == this.enemyPatrolRight[enemy]) {
                                    this.faceEnemyLeft(enemy);
                                }
                            }
                        }
                    }
                }
            }
            // While a dialog shows, the right soft key backs out, up and down move the cursor, and
            // fire or the left soft key selects. List dialogs go to handleMenuSelect and pages go
            // to handleSoftKey.
            if (Dialog.showing) {
                if (this.softRightPressed) {
                    this.softRightPressed = false;
                    if (Dialog.listMode) {
                        this.handleMenuSelect(1);
                    } else {
                        this.handleSoftKey(1);
                    }
                }
                if (this.actionPressed) {
                    this.actionPressed = false;
                    Dialog.moveUp();
                }
                if (this.downPressed) {
                    this.downPressed = false;
                    Dialog.moveDown();
                }
                if (this.firePressed || this.softLeftPressed) {
                    this.firePressed = false;
                    this.softLeftPressed = false;
                    if (Dialog.listMode) {
                        this.handleMenuSelect(0);
                    } else {
                        this.handleSoftKey(0);
                    }
                }
            } else if (this.softRightPressed) {
                this.softRightPressed = false;
                if (!Dialog.showing) {
                    this.openPauseMenu();
                }
            }
            // Soft-key presses not handled this frame are dropped, so they never act twice.
            this.softLeftPressed = false;
            this.softRightPressed = false;
            // The play area is repainted every frame, but the HUD strip only when something marked
            // it dirty or a dialog is drawing over it.
            this.repaint(0, 0, this.viewWidth, this.viewHeight);
            if (this.hudDirty || Dialog.showing) {
                this.repaint(0, this.viewHeight, this.viewWidth, 24);
                this.hudDirty = false;
            }
            this.serviceRepaints();
            // Holds the frame to about 100 ms; for example, 30 ms of work leaves a 70 ms sleep,
            // and work over 100 ms skips the sleep.
            final int sleep = 100 - (int)(System.currentTimeMillis() - frameStart);
            try {
                if (sleep > 0) {
                    Thread.sleep(sleep);
                }
            } catch (Exception ex) {
            }
            Thread.yield();
        }
    }
}
