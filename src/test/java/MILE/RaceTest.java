/*
 * Races the first case through the shared game to check scrolling, steering, pickups, shots, the
 * bomb, pausing and the race's endings. The game is booted once. Before each test it goes back to
 * the main menu and starts case 0 after the countdown, with the random generator seeded with 7 so
 * the enemies act the same in every run. steer presses a key until the rider aims at the wanted
 * lane, and rideTo plays frames until the rider reaches a row. The row numbers used here are where
 * this seeded case places its pickups, ramp, obstacles and junction.
 */
package MILE;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

// the race of the first case, played through GameMenu, Level and Walker as the game joins them
public class RaceTest {

    static Walker player;

    @BeforeClass
    public static void start() {
        Host.toMainMenu();
    }

    @Before
    public void race() {
        GameMenu.setState(4);
        // A fixed seed makes enemy moves and shots repeat, so the row numbers below stay true.
        GameMenu.random = new Random(7);
        Host.startCase(0);
        player = GameMenu.player;
    }

    static void steer(int key, int lane) {
        // One press may not be enough to reach the lane, so the key is pressed again each frame,
        // for at most 20 frames.
        assertTrue(Host.until(() -> {
            if (player.aimDirection != lane) {
                Host.press(key);
            }
            return player.aimDirection == lane;
        }, 20));
    }

    static boolean rideTo(int row) {
        return Host.until(() -> player.rowIndex >= row, 1000);
    }

    @Test
    public void theTrackIsDrawnAroundTheRiderAndTheCameraFollows() {
        int scrollY = GameCanvas.scrollY;
        rideTo(3);
        assertTrue(Level.drawCount > 0);
        // The camera moves upward, to smaller y, by more than 160 pixels, which is most of a
        // screen.
        assertTrue(GameCanvas.scrollY < scrollY - 160);
        // posY keeps 8 fraction bits, so shifting by 8 gives pixels, and the rider must stay
        // inside the 208 pixel high screen.
        int screenY = (player.posY >> 8) - GameCanvas.scrollY;
        assertTrue(screenY > 0 && screenY < 208);
    }

    @Test
    public void aCaseRiddenToItsFinishShowsItsResultsAndOpensTheNext() {
        assertTrue(Host.until(() -> Level.hasBranch, 1000));
        Host.press(Host.RIGHT);
        // RIGHT at a junction is held as the pending turn, 1, until the rider can take the right
        // path, path 1.
        assertEquals(1, player.pendingAction);
        assertTrue(Host.until(() -> player.pathId == 1, 60));
        assertEquals(1, player.facing);
        // back to the middle lane, where the bonuses lie
        steer(Host.UP, 1);
        // the HUD warns when a third of the time is left, before the finish
        assertTrue(Host.until(() -> GameMenu.timeLimits[0] - player.elapsed <= GameMenu.timeLimits[0] / 3, 400));
        assertEquals(7, GameMenu.currentState);
        assertTrue(Host.untilState(14));
        assertEquals(3, GameMenu.subState);
        assertEquals(Menu.textTable[23][0], Menu.textTable[10][0]);
        assertEquals("", Menu.textTable[10][1]);

        Host.frames(2);
        Host.press(Host.FIRE);
        assertTrue(Host.until(() -> GameMenu.stateTicks == 4, 40));
        // Whole seconds left come from hundredths: for example 23 s left, 4 bonuses and 1 kill
        // give 2300 + 40 + 50 = 2390.
        int timeLeft = Math.max(0, (GameMenu.timeLimits[0] - player.elapsed) / 100);
        assertEquals(timeLeft * 100 + player.bonuses * 10 + player.kills * 50, GameMenu.LF_score);

        Host.press(Host.FIRE);
        assertEquals(19, GameMenu.currentState);
        // A finished case 0 opens case 1, and its results lead to the name entry.
        assertFalse(GameMenu.locked[1]);
        Host.press(Host.FIRE);
        assertEquals(16, GameMenu.currentState);
    }

    @Test
    public void aJumpOnTheRampCarriesOverTheObstacle() {
        rideTo(11);
        assertTrue(Host.until(() -> player.height > 0, 20));
        rideTo(12);
        // The jump carries the rider over the obstacle in row 12, so all 7 lives remain.
        assertEquals(7, player.lives);
    }

    @Test
    public void anObstacleTakesALifeAndSetsTheRiderBackTwoRows() {
        steer(Host.LEFT, 0);
        assertTrue(Host.until(() -> player.lives < 7, 1000));
        assertEquals(6, player.lives);
        // Row 15 is two rows back from the hit, and the speed starts again from 0. The hit sound
        // replaces the music as the current track.
        assertEquals(15, player.rowIndex);
        assertEquals(0, player.speed);
        assertSame(GameMenu.sounds[1], GameCanvas.currentTrack);
        // the obstacle is gone and the ride goes on past it
        rideTo(18);
        assertEquals(6, player.lives);
    }

    @Test
    public void eachPickupChangesWhatTheHudShows() {
        // Lives start below the maximum so that the extra life picked up later can be seen.
        player.lives = 5;
        rideTo(6);
        assertEquals(6, player.ammo);
        assertEquals(4, player.bonuses);
        // The 10 floating texts form a ring of 4 ints each, and slot (floatingIndex + 9) % 10 is
        // the one written last: with floatingIndex 0 that is slot 9, and its y is at 9 * 4 + 1 =
        // 37.
        int floatingY = GameMenu.floatingTexts[(GameMenu.floatingIndex + 9) % 10 * 4 + 1];
        assertTrue(floatingY > -60 && floatingY < 208);
        rideTo(18);
        assertEquals(6, player.lives);
        rideTo(25);
        assertTrue(player.hasBomb);
        rideTo(37);
        assertTrue(player.clockTimer > 0);
        // While the clock runs, the race time must not advance over ten frames.
        int elapsed = player.elapsed;
        Host.frames(10);
        assertEquals(elapsed, player.elapsed);
    }

    @Test
    public void aShotWithAmmoHitsTheEnemyAhead() {
        Walker enemy = Level.units[0];
        assertTrue(Host.until(() -> enemy.visible, 1000));
        assertTrue(player.ammo > 0);
        // FIRE is pressed only while the enemy is on screen, for at most 30 frames, until a kill
        // is counted.
        assertTrue(Host.until(() -> {
            if (enemy.visible) {
                Host.press(Host.FIRE);
            }
            return player.kills > 0;
        }, 30));
        assertEquals(0, enemy.lives);
        assertTrue(enemy.stunTimer > 0);
    }

    @Test
    public void theBombHitsEveryVisibleEnemy() {
        Walker enemy = Level.units[0];
        assertTrue(Host.until(() -> enemy.visible && player.hasBomb, 1000));
        // '#' sets off the bomb, which counts as one kill here, while units[1] keeps its single
        // life.
        GameCanvas.instance.keyPressed('#');
        Host.frame();
        assertEquals(1, player.kills);
        assertFalse(player.hasBomb);
        assertEquals(0, enemy.lives);
        assertEquals(1, Level.units[1].lives);
    }

    @Test
    public void enemyShotsTakeLives() {
        // Seed 1 gives enemy shots that hit before row 40.
        GameMenu.random = new Random(1);
        rideTo(40);
        assertTrue(player.lives < 7);
    }

    @Test
    public void thePauseContinuesTheRaceOrQuitsToTheMainMenu() {
        rideTo(2);
        Host.press(Host.RIGHT_SOFT);
        assertEquals(13, GameMenu.currentState);
        int y = player.posY;
        Host.frames(5);
        assertEquals(y, player.posY);
        Host.press(Host.FIRE);
        assertEquals(7, GameMenu.currentState);
        assertTrue(player.posY < y);
        rideTo(3);
        // Hiding the canvas pauses the race just as the right soft key does. The second pause
        // entry then quits to the main menu.
        GameCanvas.instance.hideNotify();
        assertEquals(13, GameMenu.currentState);
        GameCanvas.instance.showNotify();
        Host.press(Host.DOWN);
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.currentState);
    }

    @Test
    public void allLivesLostEndInGameOverAndTheMainMenu() {
        player.lives = 1;
        steer(Host.LEFT, 0);
        assertTrue(Host.untilState(14));
        Host.frames(2);
        assertEquals(1, GameMenu.subState);
        assertEquals(Menu.textTable[28][0], Menu.textTable[10][0]);
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.currentState);
    }

    @Test
    public void aFinishAfterTheTimeRanOutIsTimeIsUp() {
        // Control mode 1 is used so the rider keeps running into the wall instead of turning,
        // which lets the time run out.
        GameMenu.inputMode = 1;
        // three runs into the junction's wall, each setting the rider back, before the turn
        for (int i = 0; i < 3; i++) {
            rideTo(40);
            assertTrue(Host.until(() -> player.rowIndex < 40, 100));
        }
        assertTrue(Host.until(() -> Level.hasBranch, 100));
        Host.press(Host.LEFT);
        assertTrue(Host.untilState(14));
        assertEquals(2, player.pathId);
        assertEquals(2, GameMenu.subState);
        assertEquals(Menu.textTable[49][0], Menu.textTable[10][0]);
        Host.frames(2);
        Host.press(Host.FIRE);
        assertEquals(4, GameMenu.currentState);
        GameMenu.inputMode = 0;
    }

    @Test
    public void aBendTurnsTheRiderByItselfAlsoFromASidewaysPath() {
        // Case 2 is opened by hand, and its bend turns the rider onto path 3 facing 0 without any
        // key press.
        GameMenu.locked[2] = false;
        GameMenu.setState(4);
        Host.startCase(2);
        player = GameMenu.player;
        assertTrue(Host.until(() -> Level.hasBranch, 1000));
        Host.press(Host.RIGHT);
        assertTrue(Host.until(() -> player.pathId == 3, 400));
        assertEquals(0, player.facing);
        assertTrue(Host.untilState(14));
        assertEquals(3, GameMenu.subState);
    }

    @Test
    public void noTurnAtTheJunctionRunsIntoItsWall() {
        // Without a turn the rider hits the junction's wall at row 41, goes back past it and loses
        // one life.
        rideTo(41);
        int lives = player.lives;
        assertTrue(Host.until(() -> player.rowIndex < 41, 40));
        assertEquals(lives - 1, player.lives);
    }
}
