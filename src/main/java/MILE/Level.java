/*
 * Holds one loaded level as a set of straight paths, and uses it to place, move, spawn and draw
 * things. loadLevel fills levelData and calls initPathOrigins, which places each path that
 * junction rows link to path 0, one after another. spawnUnits, readRow and turnUnit then find each
 * 160-unit row block through stepPosition from those origins. All state is static and shared:
 * readRow publishes currentOp, opSlots, opFlags, exitOpen and hasBranch for callers such as
 * turnUnit, and drawSprite fills spriteQueue for drawSprites to flush. loadTiles must run before
 * readRow or drawBackground read tiles and layers, and path origins must exist before units are
 * spawned.
 */
package MILE;

import java.io.DataInputStream;
import java.io.IOException;

public final class Level {

    /**
     * World origin of each path, indexed [path][0 for x, 1 for y]; stepPosition offsets a path's
     * rows from it.
     */
    static int[][] pathOrigins;
    /**
     * A path array holds -10, its direction 0 to 3, its row count, then the offset of each row. A
     * row is an optional -12 with exit flags and one target path per set bit, or a -11, followed
     * by a layer id, an entry count and that many cell and type pairs. The default path heads in
     * direction 0 with three rows at offsets 6, 8 and 10, none of them holding entries.
     */
    static short[][] levelData = { { -10, 0, 3, 6, 8, 10, 0, 0, 0, 0, -11, 10, 0 } };
    static int layerCount = 0;
    /**
     * Tile indices of every layer, laid end to end; drawBackground reads 25 per layer.
     */
    static byte[] tiles = null;
    /**
     * Optional byte grid per layer: bit 0 of a cell flips that tile, and readRow copies the grid
     * as a unit's starting action map.
     */
    static byte[][] layers = null;
    static Walker[] units = null;
    static int unitCount = 0;
    static int drawCount = 0;
    static int frameCount = 0;
    /**
     * Output of stepPosition, read right after each call.
     */
    static int curX = -1;
    static int curY = -1;
    static boolean hasBranch = false;
    /**
     * Exits of the junction ahead, other than the one matching the unit's facing, as set by
     * readRow.
     */
    static boolean[] exitOpen = { false, false, false, false };
    /**
     * Type of the row last read by readRow; turnUnit acts only when it is -12.
     */
    static int currentOp = -14;
    static int opFlags = 0;
    static int opCount = 0;
    /**
     * Target path for each exit direction of the last junction row read, or -1 where that exit is
     * absent.
     */
    static short[] opSlots = { -1, -1, -1, -1 };
    static int spriteCount = 0;
    /**
     * Parameters of type-23 sprites, held until drawSprites runs; the 16 slots and their arrays
     * are reused from frame to frame.
     */
    static short[][] spriteQueue = new short[16][];
    /**
     * Background scroll accumulators in 8.8 fixed point, advanced by updateScroll from velX and
     * velY.
     */
    static int panX = 0;
    static int panY = 0;
    static int offsetX = 0;
    static int offsetY = 0;
    static int velX = 0;
    static int velY = 0;
    /**
     * Only its first four entries are copied, to reset opSlots to -1.
     */
    static final short[] blankTiles = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };
    /**
     * Fills a unit's 25-cell action map with -1 when its layer has no flag grid.
     */
    static final byte[] blankFlags = { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1 };

    static final void initLevel() {
        // Path origins must be placed before initUnits, because spawnUnits positions each unit
        // through stepPosition, which reads pathOrigins.
        GameCanvas.setViewport(16384, 16384, 176, 208, 0, 0, 2, 256);
        initPathOrigins();
        initUnits();
        GameCanvas.pivotX = 12;
    }

    /**
     * Sizes units exactly by running spawnUnits twice; unitCount is the counter in the first pass
     * and the write index in the second.
     */
    static final void initUnits() {
        // first pass counts the units, second pass creates them
        unitCount = 0;
        spawnUnits(true);
        units = new Walker[unitCount];
        unitCount = 0;
        spawnUnits(false);
    }

    /**
     * Renders, fires and moves each unit in array order; the loop ends at the first null slot.
     */
    static final void updateUnits() {
        if (units == null) {
            return;
        }
        for (int i = 0; i < unitCount; i++) {
            if (units[i] == null) {
                return;
            }
            units[i].render();
            units[i].updateBullets(3, false);
            units[i].chase();
        }
    }

    /**
     * Scans each row of each path for entries of type 36, 37, 111 or 112 and, unless countOnly,
     * creates a Walker on that entry's cell. Rows starting with -12 produce no units.
     */
    static final void spawnUnits(boolean countOnly) {
        short[] lvl = null;
        for (int i = 0; i < levelData.length; i++) {
            lvl = levelData[i];
            for (int j = 0; j < lvl[2]; j++) {
                int idx = lvl[3 + j];
                switch (lvl[idx]) {
                    case -12:
                        break;
                    // The -11 case falls through, so idx passes both the marker and the layer id
                    // before the entry count is read; plain rows start at the layer id and skip
                    // only that.
                    case -11:
                        idx++;

                    default:
                        idx++;
                        short l = lvl[idx++];
                        for (int k = 0; k < l; k++) {
                            short opX = lvl[idx++];
                            switch (lvl[idx++]) {
                                case 36:
                                case 37:
                                case 111:
                                case 112:
                                    if (!countOnly) {
                                        Walker aW;
                                        units[unitCount] = (aW = new Walker());
                                        aW.kind = lvl[idx - 1];
                                        aW.pathId = i;
                                        aW.rowIndex = j;
                                        aW.tileIndex = opX;
                                        // Kinds 111 and 112 are the only spawn kinds of 75 or
                                        // more, so only they start with angle 1.
                                        if (aW.kind >= 75) {
                                            aW.angle = 1;
                                        }
                                        stepPosition(i, j);
                                        // Cells form a 5-by-5 grid of 32-unit squares, the block's
                                        // top edge is curY-160, and the +16 centres the unit. Cell
                                        // 7 is column 2, row 1, so the unit lands at curX+80,
                                        // curY-112.
                                        aW.posX = curX + ((opX % 5) * 32) + 16;
                                        aW.posY = curY - 160 + ((opX / 5) * 32) + 16;
                                        aW.active = true;
                                        aW.lives = 1;
                                        aW.hasTarget = false;
                                    }
                                    // Counted in both passes, so the total from the first pass
                                    // matches the writes in the second.
                                    unitCount++;
                                    break;
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Only path 0 is anchored at 0,0; any other path is moved only if a chain of junctions from
     * path 0 reaches it, and otherwise keeps the 0,0 the new array holds.
     */
    static final void initPathOrigins() {
        pathOrigins = new int[levelData.length][2];
        pathOrigins[0][0] = 0;
        pathOrigins[0][1] = 0;
        placePaths(0);
    }

    /**
     * Walks the rows of trackId; for each junction it places the target path of each exit next to
     * the junction's block and recurses into that path.
     */
    static final void placePaths(int trackId) {
        short[] path;
        if ((path = levelData[trackId]) == null || path.length < 2) {
            return;
        }
        short align = path[1];
        int posX = 0;
        int posY = 0;
        int bitCount = 0;
        for (int i = 0; i < path[2]; i++) {
            int idx = path[3 + i];
            switch (path[idx++]) {
                case -12:
                    // junction: the low four bits tell which exits follow
                    bitCount = 0;
                    if ((path[idx] & 1) != 0) {
                        bitCount++;
                    }
                    if ((path[idx] & 2) != 0) {
                        bitCount++;
                    }
                    if ((path[idx] & 4) != 0) {
                        bitCount++;
                    }
                    if ((path[idx] & 8) != 0) {
                        bitCount++;
                    }
                    idx++;
                    for (int j = 0; j < bitCount; j++) {
                        // A target of -14 marks an exit with no path behind it.
                        if (path[idx + j] == -14) {
                            continue;
                        }
                        // The target starts at the junction block's origin and is shifted only for
                        // the listed pairs of directions. For example, with own align 0 and a
                        // target of direction 1, it moves 160 right and 160 up.
                        stepPosition(trackId, i);
                        posX = curX;
                        posY = curY;
                        switch (levelData[path[idx + j]][1]) {
                            case 0:
                                if (align == 3) {
                                    posX -= 160;
                                    posY -= 160;
                                }
                                break;
                            case 1:
                                if (align == 0) {
                                    posX += 160;
                                    posY -= 160;
                                }
                                break;
                            case 2:
                                if (align == 1) {
                                    posX += 160;
                                }
                                break;
                            case 3:
                                break;
                        }
                        pathOrigins[path[idx + j]][0] = posX;
                        pathOrigins[path[idx + j]][1] = posY;
                        placePaths(path[idx + j]);
                    }
                    break;
            }
        }
    }

    static final void centerOnPlayer() {
        // Player positions are 8.8 fixed point, so shifting by 8 gives whole units.
        int camX = GameMenu.player.posX >> 8;
        int camY = GameMenu.player.posY >> 8;
        // The camera leads the player by 74 up, 73 sideways or 52 down, but only while the player
        // is neither aligning nor dying.
        if (!GameMenu.player.aligning && !GameMenu.player.dying) {
            switch (GameMenu.player.facing) {
                case 0:
                    camY -= 74;
                    break;
                case 1:
                    camX += 73;
                    break;
                case 2:
                    camY += 52;
                    break;
                case 3:
                    camX -= 73;
                    break;
            }
        }
        scrollCamera(camX, camY, 2);
        // Reset before drawPath, because drawBackground and drawSprite count up from here for this
        // frame.
        drawCount = 0;
        spriteCount = 0;
        drawPath(GameMenu.player.trail[0], -14);
        velY = 0;
        velX = 0;
        // 1024 is 4 units per call in 8.8, set against the facing so the background drifts
        // opposite to the player's heading.
        switch (GameMenu.player.facing) {
            case 0:
                velY = 1024;
                break;
            case 1:
                velX = -1024;
                break;
            case 2:
                velY = -1024;
                break;
            case 3:
                velX = 1024;
                break;
        }
        updateScroll();
    }

    /**
     * Moves GameCanvas.scrollX and scrollY toward the view that centres tx,ty after scaling both
     * by scale/256. Mode 1 snaps, mode 2 steps by fixed amounts, and any other mode halves the gap
     * on each call.
     */
    static final void scrollCamera(int tx, int ty, int mode) {
        int scrollX = 0;
        int scrollY = 0;
        tx = (tx * GameCanvas.scale) >> 8;
        ty = (ty * GameCanvas.scale) >> 8;
        scrollX = tx - (GameCanvas.viewWidth >> 1);
        switch (mode) {
            case 1:
                GameCanvas.scrollX = scrollX;
                break;
            case 2:
                // With pivotX at 12, as set in initLevel, a gap over 24 moves 24, over 12 moves
                // 12, and over 6 moves 6, while 6 or less is left. A gap of 30 therefore closes to
                // 6.
                if (GameCanvas.abs(scrollX - GameCanvas.scrollX) > (GameCanvas.pivotX << 1)) {
                    if (scrollX > GameCanvas.scrollX) {
                        GameCanvas.scrollX += (GameCanvas.pivotX << 1);
                    } else {
                        GameCanvas.scrollX -= (GameCanvas.pivotX << 1);
                    }
                    break;
                }
                if (GameCanvas.abs(scrollX - GameCanvas.scrollX) > GameCanvas.pivotX) {
                    if (scrollX > GameCanvas.scrollX) {
                        GameCanvas.scrollX += GameCanvas.pivotX;
                    } else {
                        GameCanvas.scrollX -= GameCanvas.pivotX;
                    }
                    break;
                }
                if (GameCanvas.abs(scrollX - GameCanvas.scrollX) > (GameCanvas.pivotX >> 1)) {
                    if (scrollX > GameCanvas.scrollX) {
                        GameCanvas.scrollX += (GameCanvas.pivotX >> 1);
                    } else {
                        GameCanvas.scrollX -= (GameCanvas.pivotX >> 1);
                    }
                    break;
                }
                break;
            default:
                GameCanvas.scrollX = (GameCanvas.scrollX + scrollX) >> 1;
                break;
        }
        scrollY = ty - (GameCanvas.viewHeight >> 1);
        switch (mode) {
            case 1:
                GameCanvas.scrollY = scrollY;
                return;
            case 2:
                // Vertical scrolling has only the two larger steps, so a vertical gap of up to
                // pivotX stays.
                if (GameCanvas.abs(scrollY - GameCanvas.scrollY) > (GameCanvas.pivotX << 1)) {
                    if (scrollY > GameCanvas.scrollY) {
                        GameCanvas.scrollY += (GameCanvas.pivotX << 1);
                    } else {
                        GameCanvas.scrollY -= (GameCanvas.pivotX << 1);
                    }
                    return;
                }
                if (GameCanvas.abs(scrollY - GameCanvas.scrollY) > GameCanvas.pivotX) {
                    if (scrollY > GameCanvas.scrollY) {
                        GameCanvas.scrollY += GameCanvas.pivotX;
                    } else {
                        GameCanvas.scrollY -= GameCanvas.pivotX;
                    }
                    return;
                }
                break;
            default:
                GameCanvas.scrollY = (GameCanvas.scrollY + scrollY) >> 1;
                break;
        }
    }

    /**
     * Flushes the deferred type-23 sprites in queue order, skipping empty slots.
     */
    static final void drawSprites() {
        short[] params = null;
        for (int i = 0; i < spriteCount; i++) {
            if ((params = spriteQueue[i]) == null) {
                continue;
            }
            GameCanvas.drawSpriteClipped(GameMenu.sprites[params[0]], params[1], params[2], params[3], params[4], params[5], params[6], params[7]);
        }
    }

    /**
     * Moves w onto the path behind the exit in direction facing, but only if w is not aligning and
     * its current row is a junction with a target there; otherwise nothing changes. Facing is
     * first wrapped into range, so -1 becomes 3 and 5 becomes 1.
     */
    static final void turnUnit(Walker w, int facing, int speed) {
        if (facing < 0) {
            facing = 4 + facing;
        }
        if (facing > 3) {
            facing = facing % 4;
        }
        int nextPath = 0;
        int prevFacing = 0;
        if (w.aligning) {
            return;
        }
        // Refreshes currentOp and opSlots for the unit's current row; if the row index is past the
        // end, readRow returns early and the values from the previous call remain.
        readRow(w, w.pathId, w.rowIndex);
        if (currentOp != -12) {
            return;
        }
        if ((nextPath = opSlots[facing]) < 0) {
            return;
        }
        w.facing = facing;
        w.rowIndex = 0;
        // Shifts both histories one slot toward the end, dropping the last entry, so index 0 can
        // hold the newest; trail[0] becomes the path being left.
        System.arraycopy(w.rowHistory, 0, w.rowHistory, 1, w.rowHistory.length - 1);
        System.arraycopy(w.trail, 0, w.trail, 1, w.trail.length - 1);
        w.trail[0] = (byte) w.pathId;
        w.pathId = nextPath;
        w.prevFacing = levelData[nextPath][1];
        w.pendingAction = -9;
        w.moving = false;
        w.setTarget(speed, false, true);
        w.aligning = true;
        // Loads the first row of the new path into the unit's action map and the shared exit
        // state.
        readRow(w, w.pathId, w.rowIndex);
    }

    /**
     * Origin of row rowIndex on path trackId: the path origin moved 160 per row along its
     * direction, 0 up with y falling, 1 right, 2 down, 3 left. Row 2 of a direction-0 path at 0,0
     * gives 0,-320.
     */
    static final void stepPosition(int trackId, int rowIndex) {
        curX = pathOrigins[trackId][0];
        curY = pathOrigins[trackId][1];
        switch (levelData[trackId][1]) {
            case 0:
                curY -= (rowIndex * 160);
                break;
            case 1:
                curX += (rowIndex * 160);
                break;
            case 2:
                curY += (rowIndex * 160);
                break;
            case 3:
                curX -= (rowIndex * 160);
                break;
        }
    }

    /**
     * Decodes row rowIdx of pathId into the shared op state and the unit's actionMap. When rowIdx
     * is past the last row, only hasBranch is cleared.
     */
    static final void readRow(Walker unit, int pathId, int rowIdx) {
        int bitCount = 0;
        short[] dat = levelData[pathId];
        short rowCount = dat[2];
        int opId = 0;
        int samples = 0;
        int opType = 0;
        int nextOpId = 0;
        int opLen = 0;
        hasBranch = false;
        if (rowIdx >= rowCount) {
            return;
        }
        opId = dat[3 + rowIdx];
        // Looks one row ahead. When the next row is a junction whose flags are not just the bit
        // for the unit's facing, exitOpen lists its exits except the facing one, and hasBranch is
        // set unless only one bit is present. Flags 5 with facing 0 leave exitOpen[2] and
        // hasBranch true; flags 2 with facing 0 leave exitOpen[1] and hasBranch false.
        if (rowIdx + 1 < rowCount) {
            nextOpId = dat[3 + rowIdx + 1];
            if (dat[nextOpId] == -12 && dat[nextOpId + 1] != (1 << unit.facing)) {
                samples = 0;
                exitOpen[0] = false;
                exitOpen[1] = false;
                exitOpen[2] = false;
                exitOpen[3] = false;
                if ((dat[nextOpId + 1] & 1) != 0) {
                    bitCount++;
                    exitOpen[0] = true;
                }
                if ((dat[nextOpId + 1] & 2) != 0) {
                    bitCount++;
                    exitOpen[1] = true;
                }
                if ((dat[nextOpId + 1] & 4) != 0) {
                    bitCount++;
                    exitOpen[2] = true;
                }
                if ((dat[nextOpId + 1] & 8) != 0) {
                    bitCount++;
                    exitOpen[3] = true;
                }
                exitOpen[unit.facing] = false;
                hasBranch = true;
                if (bitCount == 1) {
                    hasBranch = false;
                }
            }
        }
        opFlags = 0;
        System.arraycopy(blankTiles, 0, opSlots, 0, opSlots.length);
        opType = currentOp = dat[opId++];
        switch (opType) {
            case -12:
                // junction: read the target path of each exit
                opFlags = dat[opId++];
                opCount = 0;
                if ((opFlags & 1) != 0) {
                    opSlots[0] = dat[opId++];
                    opCount++;
                }
                if ((opFlags & 2) != 0) {
                    opSlots[1] = dat[opId++];
                    opCount++;
                }
                if ((opFlags & 4) != 0) {
                    opSlots[2] = dat[opId++];
                    opCount++;
                }
                if ((opFlags & 8) != 0) {
                    opSlots[3] = dat[opId++];
                    opCount++;
                }
                break;
            case -11:
                break;
            // A -10 marker is followed by one value that is skipped.
            case -10:
                opId++;
                break;

            default:
                // Rows with no marker start directly with the layer id, so step back onto it.
                opId--;
                break;
        }
        // The layer id is read as an absolute value and picks the layer whose flag grid seeds the
        // action map.
        opType = Math.abs(dat[opId++]);
        opLen = dat[opId++];
        // Allocated once per unit and overwritten on each read.
        if (unit.actionMap == null) {
            unit.actionMap = new byte[25];
        }
        if (layers[opType] != null) {
            System.arraycopy(layers[opType], 0, unit.actionMap, 0, unit.actionMap.length);
        } else {
            System.arraycopy(blankFlags, 0, unit.actionMap, 0, unit.actionMap.length);
        }
        int rhsCoord = 0;
        for (int i = 0; i < opLen; i++) {
            rhsCoord = dat[opId++];
            samples = (byte) dat[opId++];
            // Cells made negative by markTaken leave the map untouched.
            if (rhsCoord < 0) {
                continue;
            }
            // tiles 18 and 35 also cover the cell to their right
            if ((samples != 18 && samples != 35) || ((rhsCoord % 5) >= 4)) {
                unit.actionMap[rhsCoord] = (byte) samples;
                continue;
            }

            // Cell 3 with type 18 writes cells 3 and 4, while cell 4 with type 18 takes the branch
            // above and writes only cell 4.
            unit.actionMap[rhsCoord + 1] = (byte) samples;
            unit.actionMap[rhsCoord] = (byte) samples;
        }

    }

    /**
     * Maps an opFlags value with exactly one exit bit to that exit's direction; several bits or
     * none give -9. The result comes from the last readRow, not from rc.
     */
    static final int directionFromFlags(int rc) {
        switch (opFlags) {
            case 1:
                return 0;
            case 2:
                return 1;
            case 4:
                return 2;
            case 8:
                return 3;
        }
        return -9;
    }

    /**
     * Draws the row blocks of path unitIdx in screen space, from its origin onward, and recurses
     * into junction exits, stopping once a block passes the edge of the 176 by 208 view. opId is
     * only passed along.
     */
    static final void drawPath(int unitIdx, int opId) {
        if (pathOrigins == null || levelData == null) {
            return;
        }
        int x = pathOrigins[unitIdx][0];
        int y = pathOrigins[unitIdx][1];
        // For directions 1 and 3 the start point is pulled back one block on one axis before
        // drawing.
        switch (levelData[unitIdx][1]) {
            case 0:
            case 2:
            default:
                break;
            case 1:
                x -= 160;
                break;
            case 3:
                y -= 160;
                break;
        }
        // World to screen: scaled by scale/256, then offset by the canvas origin minus the scroll.
        x = GameCanvas.originX + ((x * GameCanvas.scale) >> 8) - GameCanvas.scrollX;
        y = GameCanvas.originY + ((y * GameCanvas.scale) >> 8) - GameCanvas.scrollY;
        int rowIdx = 0;
        int idx = 0;
        int opType = 0;
        int sx = x;
        int sy = y;
        int rc = 0;
        int samp = 0;
        short[] dat = levelData[unitIdx];
        // The first record read is the -10 header, which puts the path direction into rowIdx and
        // skips the row-offset table; each later record is one row.
        do {
            switch (samp = dat[idx++]) {
                case -12:
                    if (((rc = dat[idx++]) & 1) != 0) {
                        samp = dat[idx++];
                        // The exit whose index equals this path's own direction is not drawn from
                        // here.
                        if (rowIdx != 0) {
                            drawPath(samp, opId);
                        }
                    }
                    if ((rc & 2) != 0) {
                        samp = dat[idx++];
                        if (rowIdx != 1) {
                            drawPath(samp, opId);
                        }
                    }
                    if ((rc & 4) != 0) {
                        samp = dat[idx++];
                        if (rowIdx != 2) {
                            drawPath(samp, opId);
                        }
                    }
                    if ((rc & 8) != 0) {
                        samp = dat[idx++];
                        if (rowIdx != 3) {
                            drawPath(samp, opId);
                        }
                    }
                    // This increment and the decrement in default cancel, leaving idx on the
                    // junction row's layer id for drawBlock; plain rows step back onto their layer
                    // id, and -11 rows are already on it.
                    idx++;
                default:
                    idx--;

                case -11:
                    idx = drawBlock(dat, idx, sx, sy);
                    break;
                case -10:
                    rowIdx = dat[idx++];
                    opType = dat[idx++];
                    idx += opType;
                    break;
            }
            // advance one screen block and stop once it leaves the view
            switch (rowIdx) {
                case 0:
                    sy -= 160;
                    if (sy + 160 < 0) {
                        return;
                    }
                    break;
                case 1:
                    sx += 160;
                    if (sx > 176) {
                        return;
                    }
                    break;
                case 2:
                    sy += 160;
                    if (sy > 208) {
                        return;
                    }
                    break;
                case 3:
                    sx -= 160;
                    if (sx + 160 < 0) {
                        return;
                    }
                    break;
                case 4:
                default:
                    break;
            }
        } while (idx < dat.length);
    }

    /**
     * Draws the background of layer bgId at pivotX,pivotY, then each cell and type entry of the
     * row, and returns the index just past the row so drawPath can continue from there.
     */
    static final int drawBlock(short[] dat, int dpos, int pivotX, int pivotY) {
        int opType = 0;
        int length = 0;
        int cell = 0;
        int skip = 0;
        int bgId = dat[dpos++];
        opType = dat[dpos++];
        drawBackground(bgId, pivotX, pivotY);
        skip = 0;
        for (int i = 0; i < opType; i++) {
            cell = dat[dpos++];
            length = dat[dpos++];
            if (skip != 0) {
                skip = 0;
            } else {
                switch (length) {
                    case 36:
                    case 37:
                    case 111:
                    case 112:
                        // unit spawn markers are not drawn and hide the next entry
                        skip = 1;
                        break;

                    default:
                        drawSprite(cell, length, pivotX, pivotY);
                        break;
                }
            }
        }
        return dpos;

    }

    /**
     * Marks entries of row opId as taken by storing the bitwise complement of their cell, which is
     * negative for any cell 0 or above, so cell 7 becomes -8; readRow and drawSprite skip negative
     * cells. Types 13 to 16 are never marked, and a second call leaves negative cells alone rather
     * than restoring them.
     */
    static final void markTaken(int unitIdx, int opId, int tidx) {
        short[] dat = levelData[unitIdx];
        int opType = 0;
        int opLen = 0;
        int i = 0;
        int idx = dat[3 + opId];
        switch (dat[idx++]) {
            case -12:
                if (((opType = dat[idx++]) & 1) != 0) {
                    idx++;
                }
                if ((opType & 2) != 0) {
                    idx++;
                }
                // Only the number of set bits matters here, so the order of these checks does not
                // change idx.
                if ((opType & 8) != 0) {
                    idx++;
                }
                if ((opType & 4) != 0) {
                    idx++;
                }
                break;
            case -11:
                break;
            default:
                idx--;
                break;
        }
        // Steps over the layer id to reach the entry count.
        idx++;
        opLen = dat[idx++];
        for (int k = 0; k < opLen; k++) {
            i = dat[idx++];
            switch (opType = dat[idx++]) {
                case 13:
                case 14:
                case 15:
                case 16:
                    break;

                default:
                    // -808 matches every cell
                    if ((i == tidx) || tidx == -808) {
                        if (i < 0) {
                            break;
                        }
                        dat[idx - 2] = (short) ~dat[idx - 2];
                    }
                    break;
            }
        }
    }

    /**
     * Draws one row entry on its cell in the 5-by-5 block at offX,offY. The entry
     * GameData.spriteFrames[type] gives the image index in [4], the offset in [5] and [6], the
     * size values in [2] and [3], the source in [0] and [1], and the last argument in [7].
     */
    static final void drawSprite(int cell, int type, int offX, int offY) {
        short[] sdat = null;
        int floatY = 0;
        if (cell < 0) {
            return;
        }
        short cnt = 0;
        // Types of 75 or more reuse the frame of type minus 75 with last argument 1, unless that
        // frame's own [7] is nonzero.
        if (type >= 75) {
            cnt = 1;
            type -= 75;
        }
        int px = offX + (cell % 5) * 32;
        int py = offY + (cell / 5) * 32;
        if ((sdat = GameData.spriteFrames[type]) == null) {
            return;
        }
        int srcX = sdat[0];
        int srcY = sdat[1];
        if (sdat[7] != 0) {
            cnt = sdat[7];
        }
        switch (type) {
            case 15:
            case 16:
            case 20:
            case 21:
            case 22:
            case 23:
            case 24:
            case 30:
                break;

            case 35:

                // Frames 6 to 9 of every 10 read the source one frame height lower.
                if (GameCanvas.frameCount % 10 > 5) {
                    srcY += sdat[3];
                }
                break;
            default:
                // Other types bob by a sine value shifted right by 13; adding type and cell keeps
                // neighbouring entries out of phase. For frameCount 3, type 10 and cell 2, the
                // index is 54 modulo the table length.
                floatY = GameData.sineTable[((GameCanvas.frameCount + ((type + cell) << 1)) << 1) % GameData.sineTable.length] >> 13;
                break;
        }
        if (type == 23) {
            // drawn later through drawSprites
            short[] prm = null;
            // Arrays are created on first use and reused; centerOnPlayer resets spriteCount each
            // frame.
            if ((prm = spriteQueue[spriteCount]) == null) {
                spriteQueue[spriteCount] = new short[8];
                prm = spriteQueue[spriteCount];
            }
            prm[0] = sdat[4];
            prm[1] = (short) (px + sdat[5]);
            prm[2] = (short) (py + sdat[6] - floatY);
            prm[3] = sdat[2];
            prm[4] = sdat[3];
            prm[5] = sdat[0];
            prm[6] = sdat[1];
            prm[7] = (short) cnt;
            spriteCount++;
            return;
        }
        // Height is passed as min(sdat[3], sdat[3]+floatY), so a negative bob trims the height by
        // the same amount.
        GameCanvas.drawSpriteClipped(GameMenu.sprites[sdat[4]], px + sdat[5], py + sdat[6] - floatY, sdat[2], Math.min(sdat[3], sdat[3] + floatY), srcX, srcY, cnt);
    }

    /**
     * Adds the velocities to the offsets and half the velocities to the pan values, resetting each
     * to 0 once it reaches the background frame's width or height in 8.8 units. With a height of
     * 32 the bound is 8192, so a velY of 1024 resets offsetY after 8 calls. offsetX is reset only
     * at the positive bound.
     */
    static final void updateScroll() {
        short[] bg = GameData.spriteFrames[8];
        offsetX += velX;
        offsetY += velY;
        if (offsetX >= bg[2] << 8) {
            offsetX = 0;
        }
        if (offsetY >= bg[3] << 8) {
            offsetY = 0;
        }
        if (offsetY <= -(bg[3] << 8)) {
            offsetY = 0;
        }
        panX += velX >> 1;
        panY += velY >> 1;
        if (panX >= bg[2] << 8) {
            panX = 0;
        }
        if (panY >= bg[3] << 8) {
            panY = 0;
        }
        if (panX <= -(bg[2] << 8)) {
            panX = 0;
        }
        if (panY <= -(bg[3] << 8)) {
            panY = 0;
        }
    }

    /**
     * Draws one 160-square block: the background image, or the selected level's colour when that
     * image is missing, then the 5-by-5 tiles of layer mode from sprite sheet 8. Returns early
     * while tiles are unloaded or the block lies wholly outside the 176-by-208 view; frameCount
     * counts every call either way.
     */
    static final void drawBackground(int mode, int pivotX, int pivotY) {
        int offX = 0;
        int offY = 0;
        int cell = 0;
        int celly = 0;
        offX = GameCanvas.originX;
        offY = GameCanvas.originY;
        int bgOffX = pivotX;
        int bgOffY = pivotY;
        frameCount++;
        if (tiles == null) {
            return;
        }
        if (pivotX + 160 < 0 || pivotY + 160 < 0 || pivotX > 176 || pivotY > 208) {
            return;
        }
        short[] bg = GameData.spriteFrames[8];
        if (GameMenu.sprites[bg[4]] == null) {
            GameCanvas.fillRect(pivotX, pivotY, 160, 160, GameData.caseColours[GameMenu.selectedLevel]);
        } else {
            GameCanvas.drawSpriteClipped(GameMenu.sprites[bg[4]], pivotX, pivotY, bg[2], bg[3], bg[0], bg[1], 0);
        }
        if (GameMenu.sprites[8] == null) {
            return;
        }
        int imw = GameMenu.sprites[8].width;
        int srcx = 0;
        int srcy = 0;
        drawCount++;
        int tileCount = 5 * 5;
        int flipMode = 0;
        for (int i = 0; i < 5; i++) {
            celly = GameCanvas.originY;
            for (int j = 0; j < 5; j++) {
                // Layer mode starts at mode*25 and is row-major, with i as the column and j as the
                // row.
                cell = tiles[(mode * tileCount) + ((j * 5) + i)];
                if (layers[mode] != null) {
                    byte cele = layers[mode][(j * 5) + i];
                    // Without a flag grid, every tile keeps flipMode 0.
                    if ((cele & 1) != 0) {
                        flipMode = 1;
                    } else {
                        flipMode = 0;
                    }
                }
                // Tiles sit in rows of 32-unit squares across the sheet; with a 256-wide sheet,
                // cell 11 gives srcx 96 and srcy 32.
                srcx = (cell * 32) % imw;
                srcy = ((cell * 32) / imw) * 32;

                GameCanvas.drawSpriteClipped(GameMenu.sprites[8], offX + bgOffX, celly + bgOffY, 32, 32, srcx, srcy, flipMode);
                celly += 32;
            }
            offX += 32;
        }
    }

    /**
     * Reads /map/<id>.lvl: one ignored byte, the path count as a short, then each path as a short
     * length followed by that many shorts, and then places path origins. On any exception the
     * trace is printed and initPathOrigins is skipped.
     */
    static final void loadLevel(int id) {
        int i = 0;
        DataInputStream is = new DataInputStream(GameCanvas.openResource("/map/" + id + ".lvl"));
        try {
            i = is.read();
            levelData = new short[is.readShort()][];
            for (i = 0; i < levelData.length; i++) {
                short[] row = new short[is.readShort()];
                for (int j = 0; j < row.length; j++) {
                    row[j] = is.readShort();
                }
                levelData[i] = row;
            }
            initPathOrigins();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            try {
                is.close();
            } catch (Exception e) {
            }
        }

    }

    /**
     * Drops only levelData; pathOrigins, tiles, layers and units stay as they are.
     */
    static final void unloadLevel() {
        GameCanvas.collectGarbage("UnloadLevel: before");
        levelData = null;
        GameCanvas.collectGarbage("UnloadLevel: after textures");
        GameCanvas.collectGarbage("UnloadLevel: finished");
        System.gc();
    }

    /**
     * Reads /map/<id>.dat: four header bytes, of which the last three are the layer count and two
     * values whose product is the bytes per layer. Then, for each layer, it reads a skipped byte,
     * a flag byte, the tile bytes and, when the flag is 1, a flag grid of the same size.
     * IOException propagates, and the stream is closed in finally.
     */
    static final void loadTiles(int id) throws IOException {
        DataInputStream is = new DataInputStream(GameCanvas.openResource("/map/" + id + ".dat"));
        try {
            int ver = is.read();
            layerCount = is.read();
            int cnt = is.read();
            int sz = is.read();
            int flag = 0;
            tiles = new byte[layerCount * sz * cnt];
            // Layers without a flag grid stay null, which readRow and drawBackground check before
            // use.
            layers = new byte[layerCount][];
            for (int i = 0; i < layerCount; i++) {
                is.read();
                // a 1 here means a flag layer follows the tiles
                flag = (is.read() == 1) ? 1 : 0;
                is.readFully(tiles, i * (cnt * sz), cnt * sz);
                if (flag != 0) {
                    layers[i] = new byte[cnt * sz];
                    is.readFully(layers[i], 0, layers[i].length);
                }
            }
        } finally {
            is.close();
        }
    }

}
