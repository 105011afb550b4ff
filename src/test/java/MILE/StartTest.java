/*
 * Starts the real MIDlet in the emulator, with its own game thread, instead of driving frames by
 * hand. The test then presses keys through the canvas and waits for each menu state. It ends by
 * choosing Yes on the exit question, and it passes once the emulator has dropped the MIDlet's
 * context.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// the game started as MicroEmulator starts it, with its own thread, and ended from its menu
public class StartTest {

    static void waitFor(int state) throws InterruptedException {
        // Polls every 50 ms for up to 10 s, then asserts, so a state that is never reached fails
        // with both values shown.
        for (int i = 0; i < 200 && GameMenu.currentState != state; i++) {
            Thread.sleep(50);
        }
        assertEquals(state, GameMenu.currentState);
    }

    static void key(int keyCode) throws InterruptedException {
        GameCanvas.instance.keyPressed(keyCode);
        // Each key is held and released for 300 ms so the game thread sees both.
        Thread.sleep(300);
        GameCanvas.instance.keyReleased(keyCode);
        Thread.sleep(300);
    }

    @Test
    public void theMidletReachesTheMainMenuAndEndsFromIt() throws InterruptedException {
        Headless.main(new String[] { "--usesystemclassloader", "MILE.MILEENTRY" });
        waitFor(0);
        // the canvas is shown and painted by the game's own thread
        for (int i = 0; i < 40 && GameMenu.frameCounter == 0; i++) {
            Thread.sleep(50);
        }
        assertTrue(GameMenu.frameCounter > 0);
        key(Host.FIRE);
        waitFor(1);
        waitFor(3);
        key(Host.FIRE);
        waitFor(4);
        key(Host.RIGHT_SOFT);
        waitFor(9);
        key(Host.DOWN);
        key(Host.FIRE);
        assertTrue(GameCanvas.quit);
        // notifyDestroyed is expected to remove the context; the test waits up to 2 s for that.
        for (int i = 0; i < 40 && MIDletBridge.getMIDletContext(MILEENTRY.midlet) != null; i++) {
            Thread.sleep(50);
        }
        assertNull(MIDletBridge.getMIDletContext(MILEENTRY.midlet));
    }
}
