/*
 * Checks the first-start language grid and that the chosen language and the settings are still in
 * force after a restart. Choosing the second flag switches the texts to German.
 */
package MILE;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

// the language grid of the first start, and what the next start keeps
public class LanguageTest {

    @Test
    public void theChosenLanguageAndSettingsAreKeptForTheNextStart() {
        Host.boot();
        assertEquals(0, GameMenu.currentState);
        assertEquals(2, GameMenu.pageCount);
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals(1, Menu.selection);
        assertEquals("SPIELEN", Menu.textTable[9][0]);
        Host.untilState(3);
        Host.press(Host.FIRE);
        // Jumps straight to the settings screen to change the control mode, which the restart
        // below must keep.
        GameMenu.setState(11);
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(1, GameMenu.inputMode);

        // the next start
        Menu.selection = 0;
        // With the language and texts cleared, only what init reads back can restore them.
        Menu.textTable = null;
        GameMenu.init();
        assertEquals(1, GameMenu.inputMode);
        // The saved language is already under the cursor, so FIRE alone chooses it again.
        assertEquals(1, GameMenu.cursor);
        Host.press(Host.FIRE);
        assertEquals("SPIELEN", Menu.textTable[9][0]);
    }
}
