/*
 * Plays the menu screens through one shared game that is booted once to the main menu. Before each
 * test the game is put back in state 4, the main menu, and choose moves down a number of entries
 * and presses FIRE. The state numbers and text sections asserted here are the ones GameMenu uses:
 * 5 help, 6 about, 11 settings, 15 high scores, 16 name entry, 17 reset, 18 case intro, 9 exit
 * question. Tests change shared statics such as scores, locks and the quit flag, and they reset
 * only some of them.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;

// the menu screens, played through GameMenu as the game joins them
public class MenusTest {

    /**
     * One boot serves every test, so the order of the tests must not matter.
     */
    @BeforeClass
    public static void start() {
        Host.toMainMenu();
    }

    @Before
    public void mainMenu() {
        // One frame after the jump lets the main menu set itself up before the first key.
        GameMenu.setState(4);
        Host.frame();
    }

    static void choose(int entry) {
        for (int i = 0; i < entry; i++) {
            Host.press(Host.DOWN);
        }
        Host.press(Host.FIRE);
    }

    @Test
    public void theMusicPlaysInTheMenusAndStopsInTheRace() {
        // PLAY, then two more FIREs take the case intro and the first case to the race, state 7,
        // where no track is playing.
        choose(0);
        Host.press(Host.FIRE);
        Host.press(Host.FIRE);
        assertEquals(7, GameMenu.currentState);
        assertNull(GameCanvas.currentTrack);
        Host.press(Host.RIGHT_SOFT);
        choose(1);
        assertEquals(4, GameMenu.currentState);
        assertTrue(GameMenu.soundStarted);
        // Leaving the race with the right soft key and choosing its second entry returns to the
        // menus, where the music track is started again.
        assertSame(GameMenu.sounds[0], GameCanvas.currentTrack);
    }

    @Test
    public void helpIsPagedWithLeftAndRight() {
        choose(2);
        assertEquals(5, GameMenu.currentState);
        assertTrue(GameMenu.pageCount >= 1);
        // The first help line is left out, and each page takes 11 lines: for example 23 lines give
        // (23 - 1) / 11 = 2 pages.
        assertEquals(GameMenu.pageCount, (Menu.textTable[10].length - 1) / 11);
        Host.press(Host.RIGHT);
        assertEquals(1, GameMenu.cursor);
        // Ten more presses go past the end, and the cursor stays on the last page instead of
        // wrapping.
        for (int i = 0; i < 10; i++) {
            Host.press(Host.RIGHT);
        }
        assertEquals(GameMenu.pageCount, GameMenu.cursor);
        for (int i = 0; i < 10; i++) {
            Host.press(Host.LEFT);
        }
        assertEquals(0, GameMenu.cursor);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, GameMenu.currentState);
    }

    @Test
    public void aboutShowsItsTitleWithTheVersion() {
        choose(3);
        // Settings, then its fourth entry, opens About, whose first text line holds the name and
        // version.
        choose(3);
        assertEquals(6, GameMenu.currentState);
        assertEquals("MILE 1.0.2", Menu.textTable[10][0]);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(11, GameMenu.currentState);
    }

    @Test
    public void settingsToggleTheSoundAndTheControlMode() {
        choose(3);
        assertEquals(11, GameMenu.currentState);
        Host.press(Host.FIRE);
        assertFalse(GameCanvas.soundEnabled);
        assertNull(GameCanvas.currentTrack);
        Host.press(Host.FIRE);
        assertTrue(GameCanvas.soundEnabled);
        assertSame(GameMenu.sounds[0], GameCanvas.currentTrack);
        choose(1);
        assertEquals(1, GameMenu.inputMode);
        assertEquals(1, GameMenu.cursor);
        Host.press(Host.FIRE);
        assertEquals(0, GameMenu.inputMode);
    }

    @Test
    public void aRecordStoreThatCannotBeOpenedLetsTheSettingsGoBackToTheMainMenu() {
        // The emulator's record store manager is swapped for one that fails every open, as on a
        // phone with full storage. The old one is put back in finally so later tests can still
        // save.
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager records = phone.getRecordStoreManager();
        // a phone whose storage is full
        phone.setRecordStoreManager(new FileRecordStoreManager() {
            public RecordStore openRecordStore(String name, boolean create) throws RecordStoreException {
                throw new RecordStoreFullException();
            }
        });
        try {
            choose(3);
            // Leaving settings tries to save them; even though the save fails, the menu must still
            // go back to state 4.
            Host.press(Host.RIGHT_SOFT);
            assertEquals(4, GameMenu.currentState);
        } finally {
            phone.setRecordStoreManager(records);
        }
    }

    @Test
    public void resetKeepsTheRecordsOnNoAndResetsThemOnYes() {
        // A changed score and an opened case show whether reset kept or cleared the records.
        GameMenu.scores[0][0] = 3000;
        GameMenu.locked[1] = false;
        choose(3);
        choose(2);
        assertEquals(17, GameMenu.currentState);
        // The question shown is the section 39 text, compared on its first five characters only.
        assertEquals(Menu.textTable[39][0].substring(0, 5), Menu.textTable[10][0].substring(0, 5));
        // FIRE on the first entry answers No and keeps the score of 3000.
        Host.press(Host.FIRE);
        assertEquals(11, GameMenu.currentState);
        assertEquals(3000, GameMenu.scores[0][0]);
        choose(2);
        // The second entry answers Yes: the scores return to the defaults and case 1 is locked
        // again.
        choose(1);
        assertEquals(11, GameMenu.currentState);
        assertArrayEquals(GameMenu.defaultScores[0], GameMenu.scores[0]);
        assertTrue(GameMenu.locked[1]);
    }

    @Test
    public void highScoresShowOneTablePerCase() {
        choose(1);
        assertEquals(15, GameMenu.currentState);
        assertEquals(0, GameMenu.cursor);
        Host.press(Host.RIGHT);
        assertEquals(1, GameMenu.cursor);
        // From case 0, LEFT wraps round to the last of the four cases, 3.
        Host.press(Host.LEFT);
        Host.press(Host.LEFT);
        assertEquals(3, GameMenu.cursor);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(4, GameMenu.currentState);
    }

    @Test
    public void aLockedCaseCannotBeChosen() {
        choose(0);
        assertEquals(18, GameMenu.currentState);
        assertTrue(Menu.textTable[10].length > 0);
        // The intro screen shows a case title taken from section 19, compared on its first three
        // characters.
        assertEquals(Menu.textTable[19][7].substring(0, 3), Menu.textTable[12][0].substring(0, 3));
        Host.press(Host.FIRE);
        assertEquals(12, GameMenu.currentState);
        // Case 1 is locked, so FIRE on it leaves the screen and only the cursor moves.
        Host.press(Host.RIGHT);
        Host.press(Host.FIRE);
        assertEquals(12, GameMenu.currentState);
        assertEquals(1, GameMenu.cursor);
        Host.press(Host.LEFT);
        Host.press(Host.FIRE);
        assertEquals(7, GameMenu.currentState);
        assertEquals(0, GameMenu.selectedLevel);
    }

    @Test
    public void theNameEntryTakesMultiTapLettersAndKeepsTheScore() {
        GameMenu.selectedLevel = 2;
        GameMenu.LF_score = 1150;
        // Name entry for case 2 with a score of 1150, which is meant to land at rank 1 of that
        // table.
        GameMenu.setState(16);
        assertEquals(1, GameMenu.LF_editIndex);
        // Keys are sent as their digit characters. Two taps of 2 give B, then 3 gives D and 4
        // gives G, because a different key ends the letter before it.
        for (char key : "2234".toCharArray()) {
            GameCanvas.instance.keyPressed(key);
            Host.frame();
            GameCanvas.instance.keyReleased(key);
            Host.frame();
        }
        assertEquals("BDG", GameMenu.LF_textBuffer.toString());
        // The right soft key deletes the last letter, and the left soft key confirms, which opens
        // case 2's high score table.
        Host.press(Host.RIGHT_SOFT);
        assertEquals("BD", GameMenu.LF_textBuffer.toString());
        Host.press(Host.LEFT_SOFT);
        assertEquals(15, GameMenu.currentState);
        assertEquals(2, GameMenu.cursor);
        assertEquals("BD", GameMenu.names[2][1]);
        assertEquals(1150, GameMenu.scores[2][1]);
        // The old 1000 is still in the table, at the next rank.
        assertEquals(1000, GameMenu.scores[2][2]);

        // Clearing the data and reading the record store back shows that the new entry was saved.
        GameMenu.resetData();
        GameCanvas.loadState("tmntff");
        assertEquals("BD", GameMenu.names[2][1]);
        assertEquals(1150, GameMenu.scores[2][1]);
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.currentState);
    }

    @Test
    public void theLastCaseOpensTheBonus() {
        GameMenu.selectedLevel = 3;
        GameMenu.LF_score = 0;
        // Finishing the last case, 3, opens the bonus and shows the section 48 text.
        GameMenu.setState(19);
        assertTrue(GameMenu.bonusUnlocked);
        assertEquals(Menu.textTable[48][0].substring(0, 5), Menu.textTable[10][0].substring(0, 5));
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.currentState);
    }

    @Test
    public void theExitQuestionGoesBackOnNoAndQuitsOnYes() {
        choose(4);
        assertEquals(9, GameMenu.currentState);
        assertEquals(Menu.textTable[42][0].substring(0, 5), Menu.textTable[10][0].substring(0, 5));
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.currentState);
        choose(4);
        choose(1);
        assertTrue(GameCanvas.quit);
        // The flag is cleared so the shared game does not quit for the tests that follow.
        GameCanvas.quit = false;
    }
}
