/*
 * Plays level 1 on one shared MIDlet. @Before chooses New game and level 1, and @After goes
 * through the pause menu back to the main menu. Tests use play() when they need the player to
 * stand still after a move, and press() when the game must keep running, as while a guard moves.
 * State is read through reflection on the canvas fields. The guard patrols between columns 15 and
 * 19 behind a door that is closed at first.
 */
package main;

import static main.Game.*;
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Playing level 1: each test starts it from the main menu and goes back there through the pause menu. */
public class PlayTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    @Before
    public void newGame() {
        startLevel(0);
    }

    @After
    public void mainMenu() {
        // While the level runs, SOFT_RIGHT opens the pause menu. Two DOWNs then reach its third
        // item, Main menu.
        if (!Dialog.showing) {
            press(SOFT_RIGHT);
        }
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertSame(get("mainMenu"), get("currentMenu"));
    }

    private static int lives() {
        return (Integer) get("lives");
    }

    private static boolean doorOpen() {
        return ((boolean[]) get("doorOpen"))[0];
    }

    /** Opens the door as the guard leaves its left marker: it stops on the next column, turns, and the player steps into its range. */
    private static void faceTheGuard() {
        // TO_DOOR ends at column 12, in front of the closed door. The RIGHT pressed as the guard
        // stands on column 15 facing right opens the door, and the last step takes the player to
        // column 13.
        play(TO_DOOR);
        assertTrue(waitForGuard(0, 15, true));
        press(RIGHT);
        assertTrue("turned to the player", waitForGuard(0, 16, false));
        play(RIGHT);
    }

    @Test
    public void newGameLoadsTheChosenLevelWithFiveLives() {
        press(SOFT_RIGHT);
        press(DOWN);
        press(DOWN);
        // Main menu, then FIRE on New game shows the level list, whose single entry the FIRE at
        // 423 loads.
        press(FIRE);
        press(FIRE);
        assertArrayEquals(new String[]{"Level 1"}, (String[]) get("levelMenu"));
        assertSame(get("levelMenu"), get("currentMenu"));
        press(FIRE);
        assertFalse(Dialog.showing);
        assertEquals(29, get("mapWidth"));
        assertEquals(12, get("mapHeight"));
        assertArrayEquals(new int[]{2, 8}, playerTile());
        assertEquals(5, lives());
        assertEquals(1, get("enemyCount"));
    }

    @Test
    public void leftAndRightTurnThenWalkAndTheViewFollows() {
        play(RIGHT);
        assertArrayEquals(new int[]{3, 8}, playerTile());
        assertEquals(60, get("cameraX"));
        // The first LEFT while facing right only turns the player; the second one walks.
        play(LEFT);
        assertArrayEquals("turned only", new int[]{3, 8}, playerTile());
        assertEquals(false, get("facingRight"));
        play(LEFT);
        assertArrayEquals(new int[]{2, 8}, playerTile());
    }

    @Test
    public void fallDamageDependsOnTheRowsFallen() throws Exception {
        play(TO_DOOR);
        assertArrayEquals(new int[]{12, 8}, playerTile());
        // The 3-row drop on the way to the door takes the starting 5 lives down to 3.
        assertEquals("3 rows cost 2 lives", 3, lives());
        Method setPlayerTile = GameCanvas.class.getDeclaredMethod("setPlayerTile", int.class);
        setPlayerTile.setAccessible(true);
        // Each pair holds the rows fallen and the lives expected. Each pass restarts the level
        // through the pause menu, so it starts from 5 lives: 2 rows leave 5, 4 leave 1, and 5
        // leave 0 or less.
        int[][] livesAfterRows = {{2, 5}, {4, 1}, {5, 0}};
        for (int[] drop : livesAfterRows) {
            press(SOFT_RIGHT);
            press(DOWN);
            press(FIRE);
            // the player put in the air above the start; turning ends a step and starts the fall
            setPlayerTile.invoke(canvas, (8 - drop[0]) * 29 + 3);
            press(LEFT);
            // Waits 100 ms per row plus 300 ms, for example 800 ms for 5 rows.
            sleep(drop[0] * 100 + 300);
            assertEquals(drop[0] + " rows", drop[1], Math.max(lives(), 0));
        }
        // The 5-row fall empties the lives, so the level ends as failed.
        assertEquals(true, get("levelFailed"));
    }

    @Test
    public void upJumpsOntoAStepAndClimbsAWall() {
        play(RIGHT, RIGHT, RIGHT, UP);
        assertArrayEquals(new int[]{6, 7}, playerTile());
        play(RIGHT, UP);
        assertArrayEquals(new int[]{8, 5}, playerTile());
    }

    @Test
    public void walkingIntoAClosedDoorOpensIt() {
        play(TO_DOOR);
        assertFalse(doorOpen());
        play(RIGHT);
        assertTrue(doorOpen());
        assertArrayEquals(new int[]{12, 8}, playerTile());
        play(RIGHT);
        assertArrayEquals(new int[]{13, 8}, playerTile());
    }

    @Test
    public void aClosedDoorStopsAShot() {
        play(TO_DOOR);
        assertTrue(waitForGuard(0, 15, true));
        press(FIRE);
        // The guard is behind the still-closed door, so its count stays at 2, the two hits needed
        // to kill it.
        assertEquals(2, ((byte[]) get("enemyLives"))[0]);
    }

    @Test
    public void twoHitsKillAGuardForFiveHundred() {
        play(TO_DOOR);
        // With the guard on column 16 facing left, the RIGHT opens the door in its line of fire,
        // and the shots follow.
        assertTrue(waitForGuard(0, 16, false));
        press(RIGHT);
        shootGuard(0);
        assertTrue(((boolean[]) get("enemyDead"))[0]);
        assertEquals(0, ((byte[]) get("enemyLives"))[0]);
        assertEquals(500, get("score"));
    }

    @Test
    public void aGuardPatrolsBetweenItsMarkersAndTurnsAtEach() {
        // behind the closed door the guard does not see the player
        assertTrue(waitForGuard(0, 19, false));
        assertTrue(waitForGuard(0, 15, true));
        assertTrue(waitForGuard(0, 19, false));
        // Fifty samples about 20 ms apart must all stay within the markers, columns 15 to 19.
        for (int i = 0; i < 50; i++) {
            int column = ((int[]) get("enemyTileX"))[0];
            assertTrue("column " + column, column >= 15 && column <= 19);
            sleep(20);
        }
    }

    @Test
    public void aGuardTurnsToThePlayerAndShootsTillTheLevelRestarts() {
        faceTheGuard();
        int lives = lives();
        // Polls for up to 1200 × 25 ms = 30 s. Between two samples at most one life may go.
        for (int wait = 0; wait < 1200 && !(Boolean) get("levelFailed"); wait++) {
            assertTrue("one life a hit", lives() >= lives - 1);
            lives = lives();
            sleep(25);
        }
        assertEquals(true, get("levelFailed"));
        // After about 2.5 s the failed level restarts with 5 lives and the player back on the
        // start tile.
        sleep(2500);
        assertEquals(false, get("levelFailed"));
        assertEquals(5, lives());
        assertArrayEquals(new int[]{2, 8}, playerTile());
    }

    @Test
    public void aDuckingPlayerIsNotShotUpStandsAgain() {
        faceTheGuard();
        // While ducking, 4 s pass without a lost life. After UP the player stands, and a hit must
        // come within 200 × 50 ms = 10 s.
        press(DOWN);
        assertEquals(true, get("ducking"));
        int lives = lives();
        sleep(4000);
        assertEquals(lives, lives());
        play(UP);
        assertEquals(false, get("ducking"));
        for (int wait = 0; wait < 200 && lives() == lives; wait++) {
            sleep(50);
        }
        assertTrue("standing, the player is shot", lives() < lives);
    }

    @Test
    public void walkingUnderAHintMakesTheArrowBlink() {
        // From column 2 the steps go 3, 4 and then 5, so the blink runs only while the player is
        // on column 4, and -1 means no blink.
        play(RIGHT);
        assertEquals(-1, get("blinkTicks"));
        play(RIGHT);
        assertTrue((Integer) get("blinkTicks") >= 0);
        play(RIGHT);
        assertEquals(-1, get("blinkTicks"));
    }

    @Test
    public void softRightOrHidingPausesContinueAndRestart() {
        play(RIGHT);
        press(SOFT_RIGHT);
        assertTrue(Dialog.showing);
        assertArrayEquals(new String[]{"Continue", "Restart", "Main menu"}, (String[]) get("currentMenu"));
        press(FIRE);
        assertFalse(Dialog.showing);
        // hideNotify pauses the game the same way SOFT_RIGHT does. Restart, the second item, puts
        // the player back on 2,8.
        canvas.hideNotify();
        assertSame(get("pauseMenu"), get("currentMenu"));
        press(DOWN);
        press(FIRE);
        assertFalse(Dialog.showing);
        assertArrayEquals(new int[]{2, 8}, playerTile());
    }

    @Test
    public void theHudShowsTheLivesBar() {
        assertEquals(18, livesBar());
        play(TO_DOOR);
        // With integer division, 3 lives give 3 × 18 / 5 = 54 / 5 = 10 red pixels.
        assertEquals(3 * 18 / 5, livesBar());
    }

    /** The red pixels of the lives bar in the HUD. */
    private static int livesBar() {
        // Reads the one-pixel column at x = 30, rows 0 to 23, of the HUD image. Only pure red
        // counts, and the alpha byte is masked off.
        int[] column = new int[24];
        ((Image) get("hudBuffer")).getRGB(column, 0, 1, 30, 0, 1, 24);
        int red = 0;
        for (int rgb : column) {
            red += (rgb & 0xffffff) == 0xff0000 ? 1 : 0;
        }
        return red;
    }
}
