/*
 * Plays both levels to their exits in one MIDlet session. NAME_ASCENDING makes the level 1 test
 * run first, and the level 2 test continues from the level list it leaves behind. After each exit,
 * the progress record in store RAW is compared byte for byte. The second test then builds a new
 * canvas to check that the stored progress is read back.
 */
package main;

import static main.Game.*;
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Both levels played to their exits, in this order; the progress in the record store RAW. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ProgressTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start();
    }

    /**
     * Opens the store without creating it, so it must already exist, and returns its first
     * enumerated record.
     */
    private static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("RAW", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        return record;
    }

    @Test
    public void level1TeleportAndExitUnlockLevel2() throws Exception {
        startLevel(0);
        play(TO_DOOR);
        assertTrue(waitForGuard(0, 16, false));
        press(RIGHT);
        shootGuard(0);
        // With the guard dead, eleven RIGHTs stop at column 22 against a wall, and UP climbs it to
        // column 25.
        play(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        assertArrayEquals("the wall stops the walk", new int[]{22, 8}, playerTile());
        play(UP);
        assertArrayEquals(new int[]{25, 8}, playerTile());
        play(RIGHT, RIGHT);
        // UP at the exit starts the curtain. About 2.5 s later the level list shows with the new
        // Level 2 highlighted.
        press(UP);
        assertEquals("curtain", 7, get("actionState"));
        sleep(2500);
        assertArrayEquals(new String[]{"Level 1", "Level 2"}, (String[]) get("currentMenu"));
        assertEquals(1, dialog("selected"));
        assertArrayEquals(new byte[]{2, 1, 0}, record());
    }

    @Test
    public void level2TheLastReturnsToTheMainMenuAndTheProgressIsReadBackOnStart() throws Exception {
        // FIRE loads the highlighted Level 2, which is 22 columns wide.
        press(FIRE);
        assertEquals(22, get("mapWidth"));
        // guard 0 is the one on the upper row, first in reading order
        shootGuard(1);
        play(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, UP);
        assertArrayEquals(new int[]{10, 6}, playerTile());
        shootGuard(0);
        play(RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT, RIGHT);
        press(UP);
        sleep(2500);
        assertSame(get("mainMenu"), get("currentMenu"));
        assertEquals("no level past the last", (byte) 2, get("unlockedLevels"));
        assertArrayEquals(new byte[]{2, 3, 1}, record());
        // Replaces the shared canvas, so get() reads the new one. A score of 1500 is three guards
        // at 500 each: one in level 1 and two in level 2.
        canvas = new GameCanvas();
        assertEquals((byte) 2, get("unlockedLevels"));
        assertEquals(1500, get("score"));
        assertEquals(1, get("currentLevel"));
    }
}
