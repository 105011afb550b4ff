/*
 * Loads each case's tile file and then its level file into Level's static tables. The tests then
 * check the layers, the paths, the path origins and the units that initLevel builds. They also
 * check how readRow fills the shared Walker's actionMap, the junction exits and the op slots.
 * Every test reloads before it reads, because an earlier test may have edited the loaded tables.
 */
package MILE;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

// the tracks and tiles of the cases, read by Level
public class TrackTest {

    /**
     * one Walker serves every test, so each test reads a row before it checks the actionMap
     */
    static Walker rider = new Walker();

    @BeforeClass
    public static void start() {
        Host.boot();
    }

    static void load(int index) throws IOException {
        // entry 1 of a case is its tile file and entry 0 its level file, and the tiles are loaded
        // first
        Level.loadTiles(GameData.caseFiles[index][1]);
        Level.loadLevel(GameData.caseFiles[index][0]);
    }

    @Test
    public void theFirstCaseGivesThePathsRowsAndPositionsItsFileHolds() throws IOException {
        load(0);
        assertEquals(3, Level.layerCount);
        assertEquals(null, Level.layers[0]);
        assertEquals(4, Level.layers[2][0]);
        assertEquals(-1, Level.layers[2][5]);
        assertEquals(3, Level.levelData.length);
        assertEquals(42, Level.levelData[0][2]);
        assertArrayEquals(new int[] { 0, 0 }, Level.pathOrigins[0]);
        // each path origin is a pair of coordinates
        assertArrayEquals(new int[] { 160, -6720 }, Level.pathOrigins[1]);
        assertArrayEquals(new int[] { 0, -6560 }, Level.pathOrigins[2]);

        // initLevel builds the units from the loaded level, so it has to come after load
        Level.initLevel();
        assertEquals(2, Level.units.length);
        assertEquals(36, Level.units[0].kind);
        assertEquals(80, Level.units[0].posX);
        assertEquals(-4912, Level.units[0].posY);
        assertEquals(37, Level.units[1].kind);
    }

    @Test
    public void theRowBeforeAJunctionOffersItsExitsAndTheJunctionLeadsToThem() throws IOException {
        load(0);
        Level.readRow(rider, 0, 40);
        assertTrue(Level.hasBranch);
        // one flag per side; sides 1 and 3 are open here
        assertArrayEquals(new boolean[] { false, true, false, true }, Level.exitOpen);
        Level.readRow(rider, 0, 41);
        assertEquals(-12, Level.currentOp);
        // sides 1 and 3 lead to paths 1 and 2, and -1 marks the closed sides
        assertArrayEquals(new short[] { -1, 1, -1, 2 }, Level.opSlots);
        assertEquals(4, rider.actionMap[2]);
    }

    @Test
    public void aTwoCellObstacleCoversTheCellToItsRightAndATakenPickupIsHidden() throws IOException {
        load(2);
        Level.readRow(rider, 0, 12);
        assertEquals(18, rider.actionMap[16]);
        assertEquals(18, rider.actionMap[17]);
        // the arguments are the path, the row and the cell; reading the row again hides cell 12
        // but leaves cell 13 as it was
        Level.markTaken(0, 5, 12);
        Level.readRow(rider, 0, 5);
        assertEquals(-1, rider.actionMap[12]);
        assertEquals(26, rider.actionMap[13]);
        // so is one taken in the block's first cell
        short[] path = Level.levelData[0];
        // path[3 + 5] is where row 5's data starts; writing 0 at offset 4 of it edits the loaded
        // table in place
        path[path[3 + 5] + 4] = 0;
        Level.markTaken(0, 5, 0);
        Level.readRow(rider, 0, 5);
        assertEquals(-1, rider.actionMap[0]);
    }

    @Test
    public void everyPathOfEveryCaseEndsInAFinishOrAJunctionThatLeadsOnInItsDirection() throws IOException {
        for (int index = 0; index < 4; index++) {
            load(index);
            for (int i = 0; i < Level.levelData.length; i++) {
                short[] path = Level.levelData[i];
                short[] bends = { 1, 2, 4, 8 };
                // path[2] is the row count and path[3...] hold each row's start, so this is where
                // the last row starts
                int last = path[3 + path[2] - 1];
                assertTrue(path[last] == -11 || path[last] == -12);
                if (path[last] == -12) {
                    // after the op and its side mask come the target paths, one for each set bit
                    // in side order; a mask of 10 (2 | 8) puts the paths for sides 1 and 3 at last
                    // + 2 and last + 3
                    int next = last + 2;
                    for (int side = 0; side < 4; side++) {
                        if ((path[last + 1] & bends[side]) != 0) {
                            assertEquals(side, Level.levelData[path[next++]][1]);
                        }
                    }
                }
                // since a path reached through side s must hold s here, no path may hold 2, so no
                // junction can lead on through side 2
                assertFalse(path[1] == 2);
            }
        }
    }
}
