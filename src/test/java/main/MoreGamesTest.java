/*
 * Runs "More games" with the shipped manifest, whose link gives a 140-wide picture and a yes/no
 * choice. Answering no returns to the list. Choosing the item again and answering yes makes the
 * MIDlet hand the link to the device, which the emulator reports as a message, and then end.
 */
package main;

import static main.Game.*;
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/** "More games" with the shipped manifest's WAP-LINK. */
public class MoreGamesTest {
    @Test
    public void noReturnsYesOpensTheLinkAndEndsTheGame() throws Exception {
        final List<String> messages = new ArrayList<String>();
        // The listener is added before start so that the emulator's platform-request message from
        // this session is captured in messages.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        start();
        press(DOWN);
        press(FIRE);
        assertEquals(140, Dialog.image.getWidth());
        assertEquals("yes and no", 1, Dialog.buttonMode);
        press(SOFT_RIGHT);
        assertTrue(Dialog.listMode);
        assertEquals(1, dialog("selected"));
        // FIRE on the still-highlighted item 1 asks again, and SOFT_LEFT answers yes.
        press(FIRE);
        press(SOFT_LEFT);
        assertTrue(messages.toString(), messages.contains("MIDlet requests that the device handle the following URL: http://localhost/games"));
        assertNotSame(Midlet.instance, MIDletBridge.getCurrentMIDlet());
    }
}
