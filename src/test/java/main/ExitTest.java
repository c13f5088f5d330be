/*
 * Plays the exit path with the link turned off. The second main-menu item opens a picture dialog
 * that has only a close key. SOFT_RIGHT on the main menu and FIRE on a later item both ask the
 * same yes/no question. Answering no returns to the menu, and answering yes ends the MIDlet.
 */
package main;

import static main.Game.*;
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** With WAP-LINK: NO, "More games" shows the no-link picture; then Exit. */
public class ExitTest {
    @Test
    public void noLinkPictureThenExitAsksNoReturnsYesEnds() throws Exception {
        start("WAP-LINK: NO");
        press(DOWN);
        press(FIRE);
        assertEquals(150, Dialog.image.getWidth());
        assertEquals("only the close key", 0, Dialog.buttonMode);
        press(SOFT_LEFT);
        assertSame(get("mainMenu"), get("currentMenu"));
        press(SOFT_RIGHT);
        assertFalse(Dialog.listMode);
        assertEquals(Dialog.getString(8), new String((char[]) dialog("text")));
        assertEquals("yes and no", 1, Dialog.buttonMode);
        // SOFT_RIGHT answers no, and the highlight stays on item 1, so the three DOWNs that follow
        // reach index 4, where FIRE asks the exit question again.
        press(SOFT_RIGHT);
        assertSame(get("mainMenu"), get("currentMenu"));
        assertEquals(1, dialog("selected"));
        press(DOWN);
        press(DOWN);
        press(DOWN);
        press(FIRE);
        assertEquals(Dialog.getString(8), new String((char[]) dialog("text")));
        assertSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
        // SOFT_LEFT answers yes, after which the emulator no longer reports this MIDlet as the
        // current one.
        press(SOFT_LEFT);
        assertNotSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
