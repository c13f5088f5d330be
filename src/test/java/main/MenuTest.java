/*
 * Checks the splash screens, main-menu navigation and the scrolling text pages, using one MIDlet
 * started once for the whole class. Each test begins at the main menu with item 0 highlighted.
 * Each test must undo its own moves with SOFT_LEFT, SOFT_RIGHT or UP, because the highlight
 * carries over into the next test and JUnit does not fix their order.
 */
package main;

import static main.Game.*;
import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/** Start, menus, Help and About, with no WAP-LINK property: "More games" is not in the menu. */
public class MenuTest {
    @BeforeClass
    public static void startGame() throws Exception {
        start("MIDlet-Name: Game");
    }

    /**
     * Each test leaves the main menu showing as a list, so the next test can press keys from there
     * without any reset.
     */
    @After
    public void backToMainMenu() {
        assertTrue(Dialog.showing && Dialog.listMode);
        assertSame(get("mainMenu"), get("currentMenu"));
    }

    private static int selected() {
        return (Integer) dialog("selected");
    }

    /**
     * As these tests read it, index 0 holds the line count, 1 the first visible line and 2 the
     * number of lines that fit. Each line then has a start and a length pair beginning at index 3.
     */
    private static int[] lines() {
        return (int[]) dialog("lineSpans");
    }

    private static String page() {
        return new String((char[]) dialog("text"));
    }

    @Test
    public void startShowsThreeSplashScreensThenTheMainMenu() {
        // Two single-picture splash states come first, then state 1 with two pictures. The timing
        // bounds suppose about two seconds per screen, three screens in all.
        assertEquals(Arrays.asList("0:120x60 ", "0:100x80 ", "1:176x38 176x120 "), screens);
        assertTrue("about 2 s each: " + splashMillis, splashMillis >= 5900 && splashMillis < 10000);
        assertArrayEquals(new String[]{"New game", "Help", "About", "Exit"}, (String[]) get("mainMenu"));
    }

    @Test
    public void upAndDownMoveTheHighlightFireChoosesSoftRightGoesBack() {
        assertEquals(0, selected());
        press(DOWN);
        press(DOWN);
        assertEquals(2, selected());
        press(UP);
        assertEquals(1, selected());
        press(UP);
        press(UP);
        assertEquals("stays on the first item", 0, selected());
        // Five DOWNs from item 0 stop at index 3 because the menu has four items.
        for (int i = 0; i < 5; i++) {
            press(DOWN);
        }
        assertEquals("stays on the last item", 3, selected());
        press(UP);
        press(UP);
        press(UP);
        // Three UPs from index 3 return to New game, whose FIRE opens the level menu, and
        // SOFT_RIGHT then goes back.
        press(FIRE);
        assertSame(get("levelMenu"), get("currentMenu"));
        press(SOFT_RIGHT);
    }

    @Test
    public void helpIsAScrollingPageThatReturnsToHelp() {
        press(DOWN);
        press(FIRE);
        assertFalse(Dialog.listMode);
        assertEquals(Dialog.getString(10), page());
        assertTrue("longer than the screen", lines()[0] > lines()[2]);
        press(DOWN);
        assertEquals(1, lines()[1]);
        press(UP);
        assertEquals(0, lines()[1]);
        // SOFT_LEFT closes the page and keeps Help, at index 1, highlighted, so the UP restores
        // item 0.
        press(SOFT_LEFT);
        assertEquals(1, selected());
        press(UP);
    }

    @Test
    public void helpTextIsWrappedToTheScreenAndScrollsWithinItsLines() {
        press(DOWN);
        press(FIRE);
        int[] lines = lines();
        Font font = Font.getDefaultFont();
        assertEquals("Keys:", new String((char[]) dialog("text"), lines[3], lines[4]));
        int chars = 0;
        for (int line = 0; line < lines[0]; line++) {
            String text = page().substring(lines[3 + line * 2], lines[3 + line * 2] + lines[4 + line * 2]);
            assertTrue(text, font.stringWidth(text) <= canvas.getWidth() - 20);
            assertEquals(text, -1, text.indexOf('|'));
            chars += text.length() + 1;
        }
        // Each line adds its length plus one for the break taken out. For example, "ab|c" gives 3
        // + 2 = 5, which is its length 4 plus 1, because the last line has no break after it.
        assertEquals("every character but the breaks is on a line", page().length() + 1, chars);
        // One more move than there are lines pushes past either end, and the first visible line
        // must clamp at count minus visible, or at 0.
        for (int i = 0; i <= lines[0]; i++) {
            Dialog.moveDown();
        }
        assertEquals("the last line stays at the bottom", lines[0] - lines[2], lines[1]);
        for (int i = 0; i <= lines[0]; i++) {
            Dialog.moveUp();
        }
        assertEquals(0, lines[1]);
        press(SOFT_LEFT);
        press(UP);
    }

    @Test
    public void aShorterMenuAfterAScrolledLongOneStartsFromItsTop() {
        String[] main = (String[]) get("mainMenu");
        String[] longer = new String[30];
        Arrays.fill(longer, "Level");
        // Painting into an off-screen image makes the dialog work out its scroll offset without
        // drawing on the display.
        Graphics g = Image.createImage(canvas.getWidth(), canvas.getHeight()).getGraphics();
        // Highlighting item 29 of 30 forces the list to scroll.
        Dialog.showMenu(longer, 29);
        Dialog.paint(g);
        assertTrue("scrolled", (Integer) dialog("firstVisible") > 0);
        Dialog.showMenu(main, main.length - 1);
        Dialog.paint(g);
        assertEquals(0, dialog("firstVisible"));
        // Puts the highlight back on item 0 for the next test.
        Dialog.showMenu(main, 0);
    }

    @Test
    public void aboutShowsTheVersion() {
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals("Version 01.00.02", page());
        press(SOFT_LEFT);
        assertEquals(2, selected());
        press(UP);
        press(UP);
    }
}
