package MILE;

/**
 * A unit moving along level paths. Kind 11 is the hero, whose positions and targets are in 1/256
 * pixel units. Kinds 36 and 37 keep posX and posY in whole pixels, which render, chase and the
 * bullet hit tests rely on.
 */
public final class Walker {

    boolean active = false;
    boolean visible = false;
    boolean showShadow = true;
    boolean hasTarget = false;
    int targetX;
    int targetY;
    int savedX;
    int savedY;
    int posX;
    int posY;
    int height;
    int lastX;
    int lastY;
    int velX;
    int velY;
    int verticalSpeed;
    int drawFrame;
    int drawRow;
    int kind = 11;
    int tileX;
    int tileY;
    int tileIndex;
    int tileValue;
    int speed;
    int stunTimer = 0;
    int ammo = 0;
    int lastRow = -1;
    int lives = 7;
    int aimDirection = 0;
    int pathId = 0;
    short[] trail = new short[4];
    int rowIndex = -1;
    short[] rowHistory = new short[4];
    int facing = 0;
    int prevFacing = 0;
    boolean dying = false;
    boolean paused = false;
    int angle;
    int targetAngle;
    int moveSpeed = 0;
    boolean aligning = false;
    boolean moving = false;
    /**
     * -9 means no turn is queued; otherwise this holds a side index 0..3 to take at the next
     * junction.
     */
    int pendingAction = -9;
    byte[] actionMap;
    int actionInterval = 10;
    int lastActionTick = 0;
    int elapsed = 0;
    int clockTimer = 0;
    int bonuses = 0;
    int kills = 0;
    boolean hasBomb = false;
    /**
     * 25 dust entries of three ints each: x and y in pixels, then an age stage. Stages 0 to 3 are
     * drawn.
     */
    int[] dustTrail = new int[75];
    int trailIndex = 0;
    int trailDelay = 1;
    int trailTimer = 0;
    int frameTimer = 0;
    int frameLimit = 6;
    /**
     * Five bullet slots of four ints each: x and y in 1/256 pixels, remaining life in frames, and
     * heading angle. A life of 0 or less marks the slot free.
     */
    int[] bullets = new int[20];
    int bulletIndex = 0;

    final void reset() {
        aimDirection = -1;
        lastRow = -1;
        rowIndex = -1;
        // Level.blankTiles must hold at least four entries for these copies.
        System.arraycopy(Level.blankTiles, 0, rowHistory, 0, rowHistory.length);
        System.arraycopy(Level.blankTiles, 0, trail, 0, trail.length);
        trail[0] = 0;
        facing = 0;
        pathId = 0;
        prevFacing = 0;
        targetY = 0;
        targetX = 0;
        height = 0;
        posY = 0;
        posX = 0;
        verticalSpeed = 0;
        velY = 0;
        velX = 0;
        moveSpeed = 0;
        speed = 0;
        targetAngle = 0;
        angle = 0;
        elapsed = 0;
        aligning = false;
        moving = false;
        dying = false;
        posX = targetX;
        posY = targetY;
        stunTimer = 0;
        ammo = 0;
        bonuses = 0;
        kills = 0;
        pendingAction = -9;
        lives = 7;
        hasBomb = false;
        clockTimer = 0;
        trailTimer = 0;
        frameTimer = 0;

        // Zeroed entries have stage 0, which renderEffects still draws, so they show at coordinate
        // 0,0 until they age past stage 3.
        for (int index = 0; index < 25; ++index) {
            dustTrail[index * 3] = 0;
            dustTrail[index * 3 + 1] = 0;
            dustTrail[index * 3 + 2] = 0;
        }

    }

    /**
     * Renders the walker's sprite with its current angle, frame, and shadow effects.
     */
    final void render() {
        if (!active) {
            return;
        }

        int bobOffset = 0;
        // A stunned unit is skipped when the frame counter's low three bits are 3..7, so it
        // blinks, drawn 3 frames in 8.
        if (stunTimer > 0 && (GameMenu.frameCounter & 7) > 2) {
            return;
        }

        if (this.kind == 36 || this.kind == 37) {
            short[] frameData = GameData.spriteFrames[this.kind];
            drawFrame = frameData[0];
            if (this.kind == 36) {
                // For 4 frames after the last shot, the next sprite column one frame width along
                // is shown as the firing pose.
                drawFrame = frameData[0] + (GameMenu.frameCounter - lastActionTick < 4 ? frameData[2] : 0);
            }

            GameCanvas.drawSpriteTransformed(GameMenu.sprites[frameData[4]], posX - (frameData[2] >> 1) + (angle == 0 ? frameData[5] : frameData[5] << 1), posY + frameData[6] - (frameData[3] >> 1), frameData[2], frameData[3], drawFrame, frameData[1], angle);
            // The drawn position is kept in drawFrame and drawRow. chase only acts while these
            // stay within 0..176 and 0..208.
            drawFrame = GameCanvas.spriteX;
            drawRow = GameCanvas.spriteY;
            return;
        }

        if (this.kind == 11) {
            int stepIndex;
            // Headings come from 17 stored frames, and steps above 16 reuse the mirrored frame
            // with the flip flag set. Example: targetAngle 200 gives step 25, so frame 7 (32 − 25)
            // is drawn flipped.
            int frameIndex = (stepIndex = targetAngle >> 3) > 16 ? 16 - (stepIndex - 16) : stepIndex;

            showShadow = true;
            // In the air, the shadow frame stays at the ground position while the body is lifted
            // by height >> 16 pixels, and the bob is dropped.
            if (height > 0) {
                showShadow = false;
                short[] frameData;
                if ((frameData = GameData.spriteFrames[12]) != null) {
                    GameCanvas.drawSpriteTransformed(GameMenu.sprites[frameData[4]], (posX >> 8) - (frameData[2] >> 1), (posY >> 8) - (frameData[3] >> 1), frameData[2], frameData[3], frameData[0], frameData[1], 0);
                }
            }

            if (showShadow) {
                bobOffset = GameData.sineTable[(GameMenu.frameCounter << 1) % GameData.sineTable.length] >> 13;
                if (moveSpeed <= 32) {
                    bobOffset >>= 5;
                }
            }

            short[] frameData = GameData.spriteFrames[11];
            GameCanvas.drawSpriteTransformed(GameMenu.sprites[frameData[4]], (posX >> 8) - (frameData[2] >> 1), (posY >> 8) - (frameData[3] >> 1) - (height >> 16) - bobOffset, frameData[2], frameData[3], frameData[0], frameIndex * 45, stepIndex > 16 ? 1 : 0);
        }
    }

    /**
     * Renders visual effects such as the dust trail and expanding dust circles.
     */
    final void renderEffects() {
        if (!active) {
            return;
        }

        short[] frameData = GameData.spriteFrames[10];
        ++trailTimer;
        int angleIdx;
        int offsetX;
        int offsetY;
        int dx;
        int dy;

        if (height <= 0 && trailTimer >= trailDelay) {
            angleIdx = targetAngle;
            offsetX = GameData.sineTable[angleIdx >> 3] >> 7;
            offsetY = -GameData.cosineTable[angleIdx >> 3] >> 7;
            dx = offsetX >> 4;
            dy = offsetY >> 4;

            dustTrail[trailIndex] = (posX >> 8) - dx;
            dustTrail[trailIndex + 1] = (posY >> 8) - dy;
            dustTrail[trailIndex + 2] = 0;
            trailIndex += 3;
            if (trailIndex >= dustTrail.length) {
                trailIndex = 0;
            }
            trailTimer = 0;
        }

        int trailStage;
        int trailX;
        int trailY;
        for (int index = 0; index < 25; ++index) {
            trailX = dustTrail[index * 3];
            trailY = dustTrail[index * 3 + 1];
            if ((trailStage = dustTrail[index * 3 + 2]) < 4) {
                int drawX = GameCanvas.originX + trailX - GameCanvas.scrollX - (frameData[2] >> 1);
                int drawY = GameCanvas.originY + trailY - GameCanvas.scrollY - (frameData[3] >> 1);

                GameCanvas.drawSpriteClipped(GameMenu.sprites[frameData[4]], drawX, drawY, frameData[2], frameData[3], frameData[0] + frameData[2] * trailStage, frameData[1], 0);
                int ringSize = trailStage * 8;
                int centerX = drawX + (frameData[2] >> 1);

                GameCanvas.graphics.setColor(1157649);
                GameCanvas.graphics.setClip(centerX - (ringSize >> 1), drawY, ringSize, ringSize);
                GameCanvas.graphics.drawArc(centerX - (ringSize >> 1), drawY, ringSize, ringSize, 0, 360);

                // frameTimer is one counter shared by all entries and advanced per drawn entry,
                // not per frame, so how fast each mark ages depends on how many are live.
                if (frameTimer >= frameLimit) {
                    dustTrail[index * 3 + 2] = dustTrail[index * 3 + 2] + 1;
                    frameTimer = 0;
                }

                ++frameTimer;
            }
        }

    }

    /**
     * Spawns a bullet projectile in the current target direction.
     *
     * @param spawnX starting X position for the bullet
     * @param spawnY starting Y position for the bullet
     */
    final void fireBullet(int spawnX, int spawnY) {
        // Only the hero is limited by ammo. Other kinds fire regardless, and their ammo just goes
        // negative.
        if (kind == 11 && ammo <= 0) {
            return;
        }

        GameCanvas.playTrack(GameMenu.sounds[2], 1);
        --ammo;
        bullets[bulletIndex * 4 + 0] = spawnX;
        bullets[bulletIndex * 4 + 1] = spawnY;
        bullets[bulletIndex * 4 + 2] = 20;
        bullets[bulletIndex * 4 + 3] = targetAngle;
        // After slot 4 the index wraps to 0, replacing the oldest bullet even if it is still in
        // flight.
        ++bulletIndex;
        if (bulletIndex >= 5) {
            bulletIndex = 0;
        }
    }

    /**
     * Updates and renders all active bullets, with optional collision detection against enemies.
     *
     * @param shift     scaling shift applied to bullet motion
     * @param hitEnemies whether to check bullet collision against enemies
     */
    final void updateBullets(int shift, boolean hitEnemies) {
        short[] frameData = GameData.spriteFrames[9];

        for (int bulletBase = 0; bulletBase < bullets.length; bulletBase += 4) {
            if (bullets[bulletBase + 2] > 0) {
                // The animation cycles through 8 columns, and adding the slot base keeps slots out
                // of step with each other.
                int frameIdx = (bullets[bulletBase + 2] + bulletBase) % 8;
                GameCanvas.drawSpriteTransformed(GameMenu.sprites[frameData[4]], (bullets[bulletBase] >> 8) - (frameData[2] >> 1), bullets[bulletBase + 1] >> 8, frameData[2], frameData[3], frameData[0] + frameData[2] * frameIdx, frameData[1], 0);
                int nextX = bullets[bulletBase + 0] += GameData.sineTable[bullets[bulletBase + 3] >> 3] >> shift;
                int nextY = bullets[bulletBase + 1] += -GameData.cosineTable[bullets[bulletBase + 3] >> 3] >> shift;
                bullets[bulletBase + 2]--;
                int enemyIdx;
                Walker enemy;
                Walker player;
                if (hitEnemies) {
                    if (Level.units == null) {
                        return;
                    }

                    for (enemyIdx = 0; enemyIdx < Level.units.length; ++enemyIdx) {
                        // Enemy positions are whole pixels, so the bullet is shifted down by 8
                        // bits. The hit box is 16 px each way.
                        if ((enemy = Level.units[enemyIdx]) != null && enemy.visible && Math.abs((nextX >> 8) - enemy.posX) <= 16 && Math.abs((nextY >> 8) - enemy.posY) <= 16) {
                            enemy.loseLife();
                            kills++;
                            GameCanvas.playTrack(GameMenu.sounds[3], 1);
                            // -1 frees the slot and stops the same bullet from hitting again.
                            bullets[bulletBase + 2] = -1;
                            break;
                        }
                    }
                } else {
                    player = GameMenu.player;

                    // The hero's position is in 1/256 pixels, so 4096 is the same 16 px box.
                    if (Math.abs(nextX - player.posX) <= 4096 && Math.abs(nextY - player.posY) <= 4096) {
                        bullets[bulletBase + 2] = -1;
                        GameMenu.player.loseLife();
                    }
                }
            }
        }

    }

    /**
     * Queues a left turn at a branch and shifts the aim lane down by one.
     */
    final void turnLeft() {
        if (aligning) {
            return;
        }

        if (Level.hasBranch) {
            // Sides run 0..3 clockwise, so a left turn is side (facing + 3) mod 4 and a right turn
            // is (facing + 1) mod 4.
            switch (facing) {
                case 0:
                    pendingAction = 3;
                    break;
                case 1:
                    pendingAction = 0;
                    break;
                case 2:
                    pendingAction = 1;
                    break;
                case 3:
                    pendingAction = 2;
                default:
            }

            // A turn toward a closed exit is dropped back to -9.
            if (!Level.exitOpen[pendingAction]) {
                pendingAction = -9;
            }
        }

        // On a junction row (-12) the lane stays put.
        if (Level.currentOp == -12) {
            return;
        }

        // Lane 0 is the leftmost, so a left turn from it does nothing.
        switch (aimDirection) {
            case 0:
                return;
            case 1:
                setTarget(0, false, false);
                return;
            case 2:
                setTarget(1, false, false);
                return;
            default:
        }
    }

    /**
     * Queues a right turn at a branch and shifts the aim lane up by one.
     */
    final void turnRight() {
        if (aligning) {
            return;
        }

        if (Level.hasBranch) {
            switch (facing) {
                case 0:
                    pendingAction = 1;
                    break;
                case 1:
                    pendingAction = 2;
                    break;
                case 2:
                    pendingAction = 3;
                    break;
                case 3:
                    pendingAction = 0;
                default:
            }

            if (!Level.exitOpen[pendingAction]) {
                pendingAction = -9;
            }
        }

        if (Level.currentOp == -12) {
            return;
        }

        // Lane 2 is the rightmost and falls through unchanged.
        switch (aimDirection) {
            case 0:
                setTarget(1, false, false);
                return;
            case 1:
                setTarget(2, false, false);
                return;
            default:
        }
    }

    /**
     * Positions and orients the walker at a path node and row with the given aim direction.
     *
     * @param path  starting path index
     * @param row   starting row within the path
     * @param aim   initial aim direction (left/center/right)
     */
    final void spawn(int path, int row, int aim) {
        this.pathId = path;
        this.rowIndex = row;
        prevFacing = facing = Level.levelData[path][1];
        targetAngle = facing * 64;
        Level.stepPosition(path, row);
        targetX = Level.curX << 8;
        targetY = Level.curY << 8;
        // moving and aligning must be clear first, or setTarget returns without placing the unit;
        // retreat clears both before calling.
        setTarget(aim, true, false);
        posX = targetX;
        posY = targetY;
        refreshState();
    }

    /**
     * Sets a new lane (0..2) as movement target, updating position accordingly.
     *
     * @param dir        aim direction (left/center/right)
     * @param snap       if true, snap position to target immediately
     * @param fromPath   if true, align target to path coordinates
     */
    final void setTarget(int dir, boolean snap, boolean fromPath) {
        if (aligning) {
            return;
        }

        // moving stays true until update snaps the position onto the target, so lane changes don't
        // stack mid-slide.
        if (moving) {
            return;
        }

        if (Level.pathOrigins == null) {
            return;
        }

        if (dir < 0) {
            dir = 0;
        }

        if (dir > 2) {
            dir = 2;
        }

        moving = true;
        this.aimDirection = dir;
        // Lanes sit 48, 80 and 112 px from the path origin, measured to the right of the heading,
        // so a higher lane is always further right. Precedence shifts the whole sum: (origin +
        // offset) << 8.
        int offset = 48 + dir * 32;

        switch (facing) {
            case 0:
                if (fromPath) {
                    targetY = Level.pathOrigins[this.pathId][1] << 8;
                }

                targetX = Level.pathOrigins[this.pathId][0] + offset << 8;
                if (snap) {
                    posX = targetX;
                    return;
                }
                break;
            case 1:
                if (fromPath) {
                    targetX = Level.pathOrigins[this.pathId][0] << 8;
                }

                targetY = Level.pathOrigins[this.pathId][1] + offset << 8;
                return;
            case 2:
                targetX = Level.pathOrigins[this.pathId][0] - offset << 8;
                return;
            case 3:
                if (fromPath) {
                    targetX = Level.pathOrigins[this.pathId][0] << 8;
                }

                targetY = Level.pathOrigins[this.pathId][1] - offset << 8;
            default:
        }
    }

    /**
     * Reads the current row, takes a junction's only exit as the turn, and plays a sound and starts dying on the finish.
     */
    final void refreshState() {
        Level.readRow(this, pathId, rowIndex);
        // A junction row with only one exit turns automatically.
        if (Level.currentOp == -12 && Level.opCount == 1) {
            pendingAction = Level.directionFromFlags(Level.opFlags);
        }

        // -11 makes the unit start dying, and update then slows it to a stop.
        if (Level.currentOp == -11) {
            GameCanvas.playTrack(GameMenu.sounds[4], 1);
            dying = true;
        }
    }

    /**
     * Updates pursuit behavior toward the player and fires bullets at the player on a cadence.
     */
    public final void chase() {
        // visible is cleared on every call and set only while the enemy is on screen, on the
        // player's path and not stunned. Bullets only hit visible enemies.
        visible = false;
        if (!active) {
            return;
        }

        if (pathId != GameMenu.player.pathId) {
            return;
        }

        if (drawFrame < 0 || drawRow < 0) {
            return;
        }

        if (drawFrame > 176 || drawRow > 208) {
            return;
        }

        if (stunTimer > 0) {
            --stunTimer;
            // A hit enemy blinks through its stun and is then switched off.
            if (stunTimer <= 0) {
                active = false;
            }

        } else {
            visible = true;
            if (!hasTarget) {
                // The enemy locks on once the player is within 160 px vertically. It then moves up
                // at the player's speed in pixels (3072 >> 8 = 12) and patrols ±64 px sideways
                // around its lock point.
                if (GameCanvas.abs((GameMenu.player.posY >> 8) - posY) <= 160) {
                    velY = GameMenu.player.speed >> 8;
                    lastY = posY;
                    lastX = posX;
                    hasTarget = true;
                }
            } else {
                if (velX > 0) {
                    if (posX > lastX + 64) {
                        velX = -velX;
                        lastX = posX;
                    }
                } else if (posX < lastX - 64) {
                    velX = -velX;
                    lastX = posX;
                }

                // After travelling more than 320 px from where it locked on, the enemy spends a
                // life and is stunned.
                if (GameCanvas.abs(lastY - posY) > 320) {
                    velY = 0;
                    loseLife();
                }
            }

            posX += velX;
            posY -= velY;
            // Every actionInterval frames the enemy rolls randomRange(0, 4), and results below 3
            // fire a shot.
            if (GameMenu.frameCounter > lastActionTick + actionInterval) {
                short[] frameData = GameData.spriteFrames[this.kind];
                // 128 points straight down. The lane column (tileIndex % 5) skews the spread:
                // column 1 gives 112..128, column 2 gives 120..136, column 3 gives 128..144, and
                // other columns always give 128.
                targetAngle = 128;
                int roll;
                if ((roll = GameMenu.randomRange(0, 4)) < 3) {
                    switch (tileIndex % 5) {
                        case 1:
                            targetAngle = targetAngle - 16 + 8 * roll;
                            break;
                        case 2:
                            targetAngle = targetAngle - 8 + 8 * roll;
                            break;
                        case 3:
                            targetAngle += 8 * roll;
                        default:
                    }

                    // Precedence converts the whole sum, (posY + half height) << 8, into the fixed
                    // point the bullets use.
                    fireBullet(posX << 8, posY + (frameData[3] >> 1) << 8);
                }

                lastActionTick = GameMenu.frameCounter;
            }

        }
    }

    public final void update() {
        if (!this.active) {
            return;
        }

        // A clock pickup freezes the run timer for clockTimer frames. Otherwise the timer counts
        // every second frame, capped at 9999.
        if (clockTimer > 0) {
            --clockTimer;
        } else if ((GameMenu.frameCounter & 1) == 0) {
            ++elapsed;
        }

        if (elapsed > 9999) {
            elapsed = 9999;
        }

        if (stunTimer > 0) {
            --stunTimer;
            // With no lives left, the state change fires one frame before the stun ends, so speed
            // is never restored.
            if (stunTimer == 1 && lives <= 0) {
                GameMenu.setState(14);
                return;
            }

            if (stunTimer <= 0) {
                // 3072 is 12 px per frame in 1/256 pixel units.
                speed = 3072;
            }
        }

        switch (prevFacing) {
            case 0:
            case 2:
                // Rows are 160 px long, measured from the path origin along the starting side's
                // axis. Example: a targetY 480 px from the origin gives row 3.
                rowIndex = GameCanvas.abs(((targetY >> 8) - Level.pathOrigins[pathId][1]) / 160);
                break;
            case 1:
            case 3:
                rowIndex = GameCanvas.abs(((this.targetX >> 8) - Level.pathOrigins[pathId][0]) / 160);
        }

        // Each new row is read once, and rowHistory keeps the newest row at index 0.
        if (rowIndex != rowHistory[0]) {
            refreshState();
            System.arraycopy(rowHistory, 0, rowHistory, 1, rowHistory.length - 1);
            rowHistory[0] = (short) (byte) rowIndex;
        }

        int sideAngle = sideToAngle(facing);
        // Dying sheds 256 per frame, so from 3072 the unit stops after 12 frames. Otherwise a
        // nonzero speed is held at 3072, and zero stays zero until the stun ends.
        if (dying) {
            if (speed > 256) {
                speed -= 256;
            } else {
                speed = 0;
            }
        } else if (speed != 0) {
            switch (facing) {
                case 0:
                case 2:
                    speed = 3072;
                    break;
                case 1:
                case 3:
                    speed = 3072;
            }
        }

        // Aligning has three phases. First the cross axis slides 4 px a frame until it is within
        // one velocity step of the target. Then targetAngle rotates 32 units at a time to the
        // side's angle. Last, the unit slides along the new axis until aligning clears.
        if (aligning) {
            int clear = 1;
            int done = 1;
            switch (facing) {
                case 0:
                case 2:
                    if (velX < 0 && this.targetX + velX > posX) {
                        posX += 1024;
                        clear = 0;
                        break;
                    }

                    if (velX > 0 && posX > this.targetX + velX) {
                        posX -= 1024;
                        clear = 0;
                    }
                    break;
                case 1:
                case 3:
                    if (targetY + velY < posY) {
                        posY -= 1024;
                        clear = 0;
                    }
                default:
            }

            if (clear != 0) {
                if (targetAngle != sideAngle) {
                    velY = 0;
                    // Turn the shorter way round. Example for a 256-unit turn: targetAngle 0 and
                    // side 192 differ by 192, over half a turn, so it steps −32 to 224 and then to
                    // 192.
                    if (targetAngle < sideAngle) {
                        if (sideAngle - targetAngle > 128) {
                            turn(2);
                        } else {
                            turn(4);
                        }
                    } else if (targetAngle > sideAngle) {
                        if (targetAngle > 128 && sideAngle < 128) {
                            turn(4);
                        } else {
                            turn(2);
                        }
                    }
                } else {
                    switch (facing) {
                        case 0:
                            if (targetY + (velY << 1) < posY) {
                                posY -= 1024;
                                done = 0;
                            }
                            break;
                        case 1:
                            if (this.targetX + (velX << 1) > posX) {
                                posX += 1024;
                                done = 0;
                            }
                            break;
                        case 3:
                            if (this.targetX + (velX << 1) < posX) {
                                posX -= 1024;
                                done = 0;
                            }
                        default:
                    }

                    if (done != 0) {
                        aligning = false;
                    }
                }
            }
        } else {
            // A queued turn is taken only while on a junction row.
            if (pendingAction != -9 && Level.currentOp == -12) {
                Level.turnUnit(this, pendingAction, aimDirection);
            }

            // Kept so retreat can undo this frame's advance.
            savedX = this.targetX;
            savedY = targetY;
            switch (facing) {
                case 0:
                    targetY -= speed;
                    break;
                case 1:
                    this.targetX += speed;
                    break;
                case 2:
                    targetY += speed;
                    break;
                case 3:
                    this.targetX -= speed;
                default:
            }

            moveSpeed = speed >> 4;
            int dx = GameCanvas.abs(this.targetX - posX);
            int dy = GameCanvas.abs(targetY - posY);
            switch (facing) {
                case 0:
                case 1:
                case 2:
                case 3:
                    velY = 0;
                    // The position chases the target by 8 px, then 4 px, and snaps when within 4
                    // px. Snapping on either axis clears moving.
                    if (this.targetX < posX) {
                        if (dx > 2048) {
                            posX -= 2048;
                        } else if (dx > 1024) {
                            posX -= 1024;
                        } else {
                            posX = this.targetX;
                            moving = false;
                        }
                    } else if (this.targetX > posX) {
                        if (dx > 2048) {
                            posX += 2048;
                        } else if (dx > 1024) {
                            posX += 1024;
                        } else {
                            posX = this.targetX;
                            moving = false;
                        }
                    }

                    if (targetY > posY) {
                        if (dy > 2048) {
                            posY += 2048;
                            break;
                        }

                        if (dy > 1024) {
                            posY += 1024;
                            break;
                        }

                        posY = targetY;
                        moving = false;
                        break;
                    } else if (targetY < posY) {
                        if (dy > 2048) {
                            posY -= 2048;
                            break;
                        }

                        if (dy > 1024) {
                            posY -= 1024;
                            break;
                        }

                        posY = targetY;
                        moving = false;
                        break;
                    }
                default:
            }
        }

        // The drawn heading turns 16 units a frame, and the unit then drifts by half the heading
        // velocity.
        turnTowardAngle();
        lastX = posX;
        lastY = posY;
        moveSpeed = moveSpeed * 32 >> 5;
        velX = (-moveSpeed * GameData.sineTable[angle >> 3] >> 10) * 64 >> 6;
        velY = (moveSpeed * GameData.cosineTable[angle >> 3] >> 10) * 64 >> 6;
        // height and verticalSpeed are in 1/65536 pixels. A jump rises 8, 6, 4 and 2 px over four
        // frames to a 20 px peak, then falls back the same way. On landing, a negative height is
        // undone and vertical speed zeroed.
        height += verticalSpeed;
        if (height < 0) {
            height -= verticalSpeed;
            verticalSpeed = -verticalSpeed;
            verticalSpeed = 0;
        } else if (height > 0) {
            verticalSpeed -= 131072;
        }

        posX -= velX >> 1;
        posY -= velY >> 1;
        if (!dying && stunTimer <= 0) {
            checkTrigger();
        }

    }

    /**
     * Looks up the tile under the walker and applies its effect.
     */
    final void checkTrigger() {
        // Tiles act only on the ground and outside a turn, and not again while rowIndex equals
        // lastRow.
        if (aligning || height != 0) {
            return;
        }

        if (actionMap == null) {
            return;
        }

        if (rowIndex == lastRow) {
            return;
        }

        Level.stepPosition(pathId, rowIndex);
        switch (facing) {
            case 0:
                // Each row is a 5×5 grid of 32 px cells. x is clamped to 0..4 but y only from
                // above, and the index check below rejects a negative result.
                tileX = Math.max(0, ((targetX >> 8) - Level.curX) / 32);
                tileY = (160 + (targetY >> 8) - Level.curY) / 32;
                break;
            case 1:
                tileX = Math.max(0, ((targetX >> 8) - Level.curX) / 32);
                tileY = -(Level.curY - (targetY >> 8)) / 32;
                break;
            case 3:
                tileX = Math.max(0, ((targetX >> 8) - Level.curX) / 32 + 4);
                tileY = -(Level.curY - 160 - (targetY >> 8)) / 32;
            default:
        }

        if (tileX > 4) {
            tileX = 4;
        }

        if (tileY > 4) {
            tileY = 4;
        }

        tileIndex = tileY * 5 + tileX;
        if (tileIndex < 25 && tileIndex >= 0) {
            tileValue = actionMap[tileIndex];
            // Values from 75 up are folded back onto the base codes.
            if (tileValue >= 75) {
                tileValue -= 75;
            }

            // Negative values are empty cells, including pickups already taken.
            if (tileValue >= 0) {
                switch (tileValue) {
                    // 13..16 launch a jump; 17..22, 24 and 35 are obstacles that cost a life.
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                        jump();
                        return;
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 24:
                    case 35:
                        retreat(tileIndex);
                        return;
                    case 23:
                    case 36:
                    case 37:
                        return;
                    // Each pickup is recorded with Level.markTaken and cleared to -1 in the map,
                    // so it applies only once.
                    case 25:
                        ammo += 6;
                        GameMenu.addFloatingText(tileValue);
                        Level.markTaken(pathId, rowIndex, tileIndex);
                        actionMap[tileIndex] = -1;
                        return;
                    case 26:
                        bonuses++;
                        GameMenu.addFloatingText(tileValue);
                        Level.markTaken(pathId, rowIndex, tileIndex);
                        actionMap[tileIndex] = -1;
                        return;
                    case 27:
                        lives = Math.min(lives + 1, 7);
                        GameMenu.addFloatingText(tileValue);
                        Level.markTaken(pathId, rowIndex, tileIndex);
                        actionMap[tileIndex] = -1;
                        return;
                    case 31:
                        Level.markTaken(pathId, rowIndex, tileIndex);
                        actionMap[tileIndex] = -1;
                        hasBomb = true;
                        return;
                    case 33:
                        Level.markTaken(pathId, rowIndex, tileIndex);
                        actionMap[tileIndex] = -1;
                        clockTimer += 45;
                        return;
                    default:
                        // Any other code with the 4 bit set also acts as an obstacle.
                        if ((tileValue & 4) != 0) {
                            retreat(tileIndex);
                        }
                }
            }

        } else {
            tileValue = -1;
        }
    }

    /**
     * Reverses the last move, reduces lives, respawns at an earlier row and marks the entries of the rows behind as taken.
     */
    final void retreat(int tile) {
        // Undo the last advance and freeze for 25 frames. With no lives left, update calls
        // GameMenu.setState(14) as this stun runs out.
        targetX = savedX;
        targetY = savedY;
        posX = lastX;
        posY = lastY;
        speed = 0;
        stunTimer = 25;
        pendingAction = -9;
        aligning = false;
        moving = false;
        dying = false;
        GameCanvas.playTrack(GameMenu.sounds[1], 1);
        --lives;
        if (lives > 0) {
            int previousRow = rowIndex;
            // Respawn two rows back, never before row 0.
            int max = Math.max(0, rowIndex - 2);
            spawn(pathId, max, aimDirection);
            actionMap[tile] = 0;
            Level.markTaken(pathId, previousRow, -808);
            // spawn read the row before these marks were made. When the unit lands back on the
            // same row, which only happens from row 0, the row is read again so the marks take
            // effect.
            if (rowIndex == previousRow) {
                Level.readRow(this, pathId, rowIndex);
            }

            if (previousRow - 1 >= 0) {
                Level.markTaken(pathId, previousRow - 1, -808);
            }

            if (previousRow - 2 >= 0) {
                Level.markTaken(pathId, previousRow - 2, -808);
            }
        }

    }

    /**
     * Decrements lives, and for the hero enters a stunned/death state; enemies simply stun.
     */
    final void loseLife() {
        --lives;
        // The hero at zero lives stops and is stunned for 25 frames, after which update changes
        // the game state. With lives left, a hit costs only the life. Enemies are stunned for 20
        // frames.
        if (kind == 11) {
            if (lives <= 0) {
                speed = 0;
                stunTimer = 25;
                pendingAction = -9;
                return;
            }
        } else {
            stunTimer = 20;
        }

    }

    /**
     * Incrementally turns the current angle toward the target angle, wrapping as needed.
     */
    final void turnTowardAngle() {
        if (targetAngle != angle) {
            int diff;
            int abs = Math.abs(diff = targetAngle - angle);
            // Past half a turn the shorter way crosses zero, so step the other way. The mask wraps
            // only if sineTable.length << 3 is a power of two, and the angle settles only when the
            // gap is a multiple of 16. Example for a 256-unit turn: angle 240 and target 16 give a
            // gap of 224, so it steps +16 to 0 (wrapped), then to 16.
            if (abs > GameData.sineTable.length << 3 >> 1) {
                if (diff < 0) {
                    angle += 16;
                } else {
                    angle -= 16;
                }
            } else if (diff > 0) {
                angle += 16;
            } else {
                angle -= 16;
            }

            angle &= (GameData.sineTable.length << 3) - 1;
        }

    }

    /**
     * Rotates the target angle by a fixed step in the direction given by mode and wraps the result.
     */
    final void turn(int mode) {
        // A mode with the 2 bit set turns −32; any other mode turns +32.
        int step = (mode & 2) != 0 ? -32 : 32;
        targetAngle += step;
        targetAngle &= (GameData.sineTable.length << 3) - 1;
    }

    /**
     * Applies upward velocity if grounded.
     */
    public final void jump() {
        // Jumps start only from the ground; 524288 is 8 px per frame in 1/65536 pixels.
        if (height == 0) {
            verticalSpeed = 524288;
        }

    }

    /**
     * Converts a cardinal side index to the corresponding angle on the level grid.
     *
     * @param side side index (0..3)
     * @return angle in value (0, 64, 128, 192)
     */
    static final int sideToAngle(int side) {
        // Unknown sides map to 0.
        switch (side) {
            case 0:
                return 0;
            case 1:
                return 64;
            case 2:
                return 128;
            case 3:
                return 192;
            default:
                return 0;
        }
    }

}
