/*
 * Runs one key-driven creature as a table-driven state machine read by load, which must run first
 * because every table starts zeroed. Each state owns a run of frames at stateBase plus stateArg,
 * and each frame has a duration and a transition that sets the next state, adjusts stateArg and
 * moves the creature. update runs once per tick: it fires a volley at the weapon's rate and tests
 * particle hits. It then takes a digit-key transition if one matches, or else advances the frame
 * timer, and finally corrects the position against the tile map in applyPhysics. draw renders the
 * current frame from the shared sprite sheet.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public class Creature {

    // State data (loaded from file)
    private byte[] frameLimits;
    /**
     * stateBase[s] is the index of state s's first entry among the 96 frames; frameLimits[s], when
     * positive, is the count that stateArg wraps at.
     */
    private short[] stateBase;
    private byte[] frameIds;
    private byte[] frameDurations;
    /**
     * For key slot k (the digit '1' + k), scanStarts[k] and scanCounts[k] give the run of entries
     * in slotIds and slotParams that matchSlot checks.
     */
    private byte[] scanCounts;
    private byte[] scanStarts;
    private byte[] slotIds;
    private byte[] slotParams;
    /**
     * The five transition tables hold 127 entries: 0..95 are used when the frame with that index
     * times out, and 96..126 when key-slot entry (index - 96) matches.
     */
    private byte[] nextStates;
    private byte[] stateFlags;
    private byte[] stepX;
    private byte[] stepY;
    /**
     * 0 sets facing to 0, 2 sets it to 2, 4 flips it; any other value keeps it.
     */
    private byte[] turnModes;

    // Current state
    public int posX, posY;
    /**
     * facing is only ever 0 or 2: advanceMotion scales stepX by 1 - facing, and draw adds 102 *
     * (facing >> 1) to the frame.
     */
    public int facing;
    public int state;
    /**
     * stateArg is the frame offset within the current state; stateTimer counts ticks spent in that
     * frame.
     */
    public int stateArg;
    public int stateTimer;
    /**
     * While positive, update skips particle hit tests and counts this down; handleDeath sets it to
     * 40 on respawn.
     */
    public int pauseFrames = 0;

    public ParticleField world;

    public Creature(ParticleField world) {
        this.world = world;
        frameLimits = new byte[13];
        stateBase = new short[13];
        scanCounts = new byte[9];
        scanStarts = new byte[9];
        frameIds = new byte[96];
        frameDurations = new byte[96];
        slotIds = new byte[31];
        slotParams = new byte[31];
        nextStates = new byte[127];
        stateFlags = new byte[127];
        stepX = new byte[127];
        stepY = new byte[127];
        turnModes = new byte[127];
    }

    /**
     * Reads 13 limit/base pairs, the 96 frames with their transitions, 9 scan pairs, then the 31
     * slot entries with their transitions at offset 96. A read error ends loading silently,
     * leaving later entries zero.
     */
    public void load(DataInputStream stream) {
        try {
            for (int i = 0; i < 13; i++) {
                frameLimits[i] = stream.readByte();
                stateBase[i] = (short)stream.readUnsignedByte();
            }

            stream.readFully(frameIds);
            stream.readFully(frameDurations);
            stream.readFully(nextStates, 0, 96);
            stream.readFully(stateFlags, 0, 96);
            stream.readFully(stepX, 0, 96);
            stream.readFully(stepY, 0, 96);
            stream.readFully(turnModes, 0, 96);

            for (int i = 0; i < 9; i++) {
                scanCounts[i] = stream.readByte();
                scanStarts[i] = stream.readByte();
            }

            stream.readFully(slotIds);
            stream.readFully(slotParams);
            stream.readFully(nextStates, 96, 31);
            stream.readFully(stateFlags, 96, 31);
            stream.readFully(stepX, 96, 31);
            stream.readFully(stepY, 96, 31);
            stream.readFully(turnModes, 96, 31);
        } catch (Exception error) {
        }
    }

    /**
     * Mode 0 starts in state 12, which applyPhysics does not handle; any other mode starts in
     * state 2.
     */
    public void chooseState(int playerMode) {
        facing = 0;
        if (playerMode == 0) {
            setState(12, 0);
        } else {
            setState(2, 0);
        }
    }

    /**
     * Applies the turn first, so the step on this same index already moves in the new direction.
     */
    private void advanceMotion(int frameIndex) {
        switch (turnModes[frameIndex]) {
            case 0:
                facing = 0;
                break;
            case 2:
                facing = 2;
                break;
            case 4:
                facing = 2 - facing;
                break;
        }

        posY += stepY[frameIndex];
        // Larger posY is lower on screen, so landingY tracks the highest point reached since the
        // last setState(7).
        if (posY < landingY) {
            landingY = posY;
        }
        // facing 0 adds stepX and facing 2 subtracts it.
        posX += stepX[frameIndex] * (1 - facing);
    }

    private void advanceTimer(int state, int frame) {
        stateTimer++;
        int frameIndex = stateBase[state] + frame;
        // Motion is applied every tick either way, because enterFrame ends with advanceMotion on
        // the same index.
        if (stateTimer >= frameDurations[frameIndex]) {
            enterFrame(frameIndex);
        } else {
            advanceMotion(frameIndex);
        }
    }

    /**
     * Key-slot entry i uses the transition stored at 96 + i.
     */
    private void startAltFrame(int frameIndex) {
        enterFrame(frameIndex + 96);
    }

    public void setState(int newState, int arg) {
        switch (newState) {
            // Entering state 7 resets landingY to a value above any position, so the next
            // advanceMotion stores posY in it.
            case 7:
                landingY = 0x00FFFFFF;
                break;
        }
        this.state = newState;
        this.stateArg = arg;
        stateTimer = 0;
    }

    /**
     * Unlike setState, the new stateArg comes from the flag bits instead of being passed in, and
     * landingY is not reset.
     */
    private void enterFrame(int frameIndex) {
        state = nextStates[frameIndex];
        byte flags = stateFlags[frameIndex];
        stateTimer = 0;
        // Bits 5-6 choose the update: 0x00 sets stateArg to the low five bits, 0x20 adds them,
        // 0x40 subtracts them, and 0x60 keeps stateArg.
        switch (flags & 0x60) {
            case 0:
                stateArg = flags & 0x1f;
                break;
            case 0x20:
                stateArg += flags & 0x1f;
                break;
            case 0x40:
                stateArg -= flags & 0x1f;
                // Adding the limit keeps the value non-negative before the modulo: with limit 4,
                // stateArg 1 and flags 0x42, 1 - 2 + 4 = 3, and 3 % 4 = 3.
                stateArg += frameLimits[state];
                break;
        }
        // A limit of zero or less leaves stateArg unwrapped.
        if (frameLimits[state] > 0) {
            stateArg = stateArg % frameLimits[state];
        }
        advanceMotion(frameIndex);
    }

    // Maps the digit keys '1'..'9' to slot 0..8; anything else gives 268435455
    private int keyToSlot(int key) {
        if (key <= '9' && key >= '1') {
            return key - '1';
        }
        return 268435455;
    }

    /**
     * Only entries for the current state count; a negative slotParams matches any frame, otherwise
     * it must equal stateArg. The first match in scan order wins, and false lets update advance
     * the timer instead.
     */
    private boolean matchSlot(int key) {
        if (key == 268435455) return false;
        int slot = keyToSlot(key);
        if (slot == 268435455) return false;
        byte start = scanStarts[slot];
        byte count = scanCounts[slot];
        for (int i = start, n = 0; n < count; n++, i++) {
            if (slotIds[i] != state) continue;
            if (slotParams[i] < 0) {
                startAltFrame(i);
                return true;
            }
            if (slotParams[i] == stateArg) {
                startAltFrame(i);
                return true;
            }
        }
        return false;
    }

    /**
     * Shots start at posX and at muzzleY above the feet; states not listed fire nothing.
     */
    private void fireVolley() {
        int x = posX;
        int y = posY;
        int burst = 0;
        int direction;
        int muzzleY;

        switch (state) {
            case 2:
            case 3:
                // stateArg picks a keypad digit code: stateArg 10 gives 10 % 9 = 1, so '2'. A
                // negative stateArg gives a code below '1', and the volley is skipped.
                direction = stateArg % 9 + '1';
                muzzleY = posY - 18;
                break;
            case 5:
            case 6:
            case 8:
            case 9:
                direction = '6';
                muzzleY = posY - 18;
                break;
            case 13:
                direction = '6';
                muzzleY = posY - 10;
                break;
            default:
                return;
        }

        if (direction > '9') return;
        if (direction < '1') return;

        // Facing 2 mirrors left and right: '1' is 49, 49 % 3 = 1, so it becomes '3'; '3' is 51, 51
        // % 3 = 0, so it becomes '1'. The middle column ('2', '5', '8') has remainder 2 and stays.
        if (facing == 2) {
            switch (direction % 3) {
                case 0:
                    direction -= 2;
                    break;
                case 1:
                    direction += 2;
                    break;
            }
        }

        // world.weapon selects one 4-bit field of the packed speedBits, shotKinds and fireRates.
        // Weapon 1 shifts by 4.
        int shift = world.weapon << 2;
        int speedScale = (speedBits >> shift) & 0xF;
        lastDirection = direction;

        int velX = 0;
        int velY = 0;

        // 1414 per axis keeps a diagonal shot about as fast as a straight 2000, since 1414 * 1.414
        // is about 2000. '5' matches no case and fires with zero velocity.
        switch (direction) {
            case '1':
            case '3':
            case '7':
            case '9':
                velX = velY = speedScale * 1414;
                break;
            case '2':
            case '8':
                velY = speedScale * 2000;
                break;
            case '4':
            case '6':
                velX = speedScale * 2000;
                break;
        }
        // Keypad layout sets the signs: the left column moves toward negative x and the top row
        // moves up (negative y).
        switch (direction) {
            case '1':
            case '4':
            case '7':
                velX = -velX;
                break;
        }
        switch (direction) {
            case '1':
            case '2':
            case '3':
                velY = -velY;
                break;
        }

        int shotKind = (shotKinds >> shift) & 0xF;
        world.spawnParticle(x, muzzleY, velX, velY, shotKind, true);

        // At weapon 2, two extra shots are fired about 15 degrees to either side. 1932/518 and
        // 1732/1000 are 2000 times cos/sin of 15 and 30 degrees.
        if (world.weapon == 2) {
            switch (direction) {
                case '1':
                case '3':
                case '7':
                case '9':
                    velX = speedScale * 1732;
                    velY = speedScale * 1000;
                    break;
                case '2':
                case '8':
                    velX = speedScale * 518;
                    velY = speedScale * 1932;
                    break;
                case '4':
                case '6':
                    velX = speedScale * 1932;
                    velY = speedScale * 518;
                    break;
            }
            switch (direction) {
                case '1':
                case '4':
                case '7':
                    velX = -velX;
                    break;
            }
            switch (direction) {
                case '1':
                case '2':
                case '3':
                    velY = -velY;
                    break;
            }

            world.spawnParticle(x, muzzleY, velX, velY, shotKind, true);
            // The third shot mirrors the second across the main direction: for '9' the second has
            // (1732, 1000) times the scale and this one (1000, 1732). For '2' and '8' it flips x,
            // and for '4' and '6' it flips y.
            switch (direction) {
                case '1':
                case '3':
                case '7':
                case '9':
                    world.spawnParticle(x, muzzleY,
                        velX > 0 ? Math.abs(velY) : -Math.abs(velY),
                        velY > 0 ? Math.abs(velX) : -Math.abs(velX),
                        shotKind,
                        true
                    );
                    break;
                case '2':
                case '8':
                    world.spawnParticle(x, muzzleY, -velX, velY, shotKind, true);
                    break;
                case '4':
                case '6':
                    world.spawnParticle(x, muzzleY, velX, -velY, shotKind, true);
                    break;
            }
        }
    }

    /**
     * key is a key code; only '1'..'9' can pick a transition.
     */
    public void update(int key) {
        int oldX = posX;
        int oldY = posY;

        fireTick++;
        // A volley fires once every rate ticks; a rate of 0 or 1 fires every tick.
        int rate = (fireRates >> (world.weapon << 2)) & 0xF;
        if (fireTick >= rate) {
            fireTick = 0;
            fireVolley();
        }

        // States 10 and 11 take no hits, so a falling respawn or a death in progress cannot be hit
        // again.
        if (state != 11 && state != 10) {
            int frameIndex = stateBase[state] + stateArg;
            byte frame = frameIds[frameIndex];
            int width = world.toySheet.readFrameWidth(frame);
            int height = world.toySheet.readFrameHeight(frame);

            if (pauseFrames == 0) {
                for (int p = 0; p < ParticleField.capacity; p++) {
                    if (world.kind[p] <= 0) continue;
                    if (!ParticleField.isFlagClear(world.flags, p)) continue;

                    int px = world.xFixed[p] >> 10;
                    int py = world.yFixed[p] >> 10;
                    // The box is width wide, centred on posX, and height tall with its bottom at
                    // posY, matching the BOTTOM|HCENTER drawing. Only the first hit counts, and
                    // that particle is cleared.
                    if (TileMap.isInsideRect(px, py, posX - (width >> 1), posY - height, width, height)) {
                        setState(11, 0);
                        world.kind[p] = 0;
                        break;
                    }
                }
            } else {
                pauseFrames--;
            }
        }

        // A matched key transition replaces this tick's timer step.
        if (!matchSlot(key)) {
            advanceTimer(state, stateArg);
        }

        // Movement flags come from this tick's position change; no movement counts as not right
        // and not down.
        boolean movingRight = posX > oldX;
        boolean movingDown = posY > oldY;
        applyPhysics(movingRight, movingDown);
    }

    public int getFrame() {
        int frameIndex = stateBase[state] + stateArg;
        return frameIds[frameIndex];
    }

    /**
     * Runs once the creature is drawn below the 204-pixel view. It spends one life and respawns,
     * or requests state 19 when the lives drop below zero.
     */
    private boolean handleDeath() {
        if (world.tileMap.toScreenY(posY) > 204) {
            world.lives--;
            if (world.lives < 0) {
                world.controller.requestState(19);
            } else {
                setState(10, 0);
                pauseFrames = 40;
                // Even levels respawn four tiles from the map's left edge, odd levels 3 pixels
                // inside the camera, and both at the camera's top row.
                if ((world.level & 1) == 0) {
                    posX = TileMap.tileWidth * 4;
                } else {
                    posX = world.tileMap.cameraX + 3;
                }
                posY = world.tileMap.cameraY;
                world.weapon = 0;
                world.energy = 100;
            }
            return true;
        }
        return false;
    }

    /**
     * Always returns 0.
     */
    public int draw(Graphics graphics) {
        int screenX = world.tileMap.toScreenX(posX);
        int screenY = world.tileMap.toScreenY(posY);

        int frameIndex = stateBase[state] + stateArg;
        byte frame = frameIds[frameIndex];

        // Frames facing 2 are stored 102 entries after the unmirrored ones; a missing one falls
        // back to the unmirrored frame.
        world.toySheet.loadFrame(frame + 102 * (facing >> 1));
        if (world.toySheet.currentImage == null) {
            Log.logValue("Empty toyb", frame + 102 * (facing >> 1));
            world.toySheet.loadFrame(frame);
        }
        if (world.toySheet.currentImage != null) {
            graphics.drawImage(world.toySheet.currentImage, screenX, screenY, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            Log.logValue("Empty toy", frame);
        }
        return 0;
    }

    /**
     * probes 0..2 are the left column (x - 4) at 32, 16 and 0 pixels above posY, and probes 3..5
     * the right column (x + 4) at the same heights.
     */
    private byte[] probes = new byte[6];

    private void sampleSensors() {
        probes[5] = world.tileMap.tileTypeAt(posX + 4, posY);
        probes[2] = world.tileMap.tileTypeAt(posX - 4, posY);
        probes[4] = world.tileMap.tileTypeAt(posX + 4, posY - 16);
        probes[1] = world.tileMap.tileTypeAt(posX - 4, posY - 16);
        probes[3] = world.tileMap.tileTypeAt(posX + 4, posY - 32);
        probes[0] = world.tileMap.tileTypeAt(posX - 4, posY - 32);
    }

    private boolean isBlockedHigh() {
        return probes[3] == 114 || probes[0] == 114;
    }

    private boolean isGroundBelow() {
        // Type 114 counts for walls, ceiling and floor checks; type 115 counts only for floor
        // checks.
        return probes[5] == 114 || probes[2] == 114 || probes[5] == 115 || probes[2] == 115;
    }

    private boolean isBlockedLeft() {
        return probes[0] == 114 || probes[1] == 114;
    }

    private boolean isBlockedRight() {
        return probes[3] == 114 || probes[4] == 114;
    }

    private boolean isGroundRight() {
        return probes[5] == 114 || probes[5] == 115;
    }

    private boolean isGroundLeft() {
        return probes[2] == 114 || probes[2] == 115;
    }

    /**
     * Clamps posX to the camera's left edge and the map width, then pushes out of a blocking
     * column on the side of travel; returns whether it pushed.
     */
    private boolean snapToWall(boolean movingRight) {
        posX = TileMap.clamp(posX, world.tileMap.cameraX, world.tileMap.mapPixelWidth);
        if (movingRight) {
            if (isBlockedRight()) {
                // Right probe lands on the last pixel before the 16-pixel column: posX 37 gives
                // (41 & ~15) - 5 = 27, so the probe is at 31.
                posX = (posX + 4 & 0xffffff0) - 4 - 1;
                return true;
            }
        } else {
            if (isBlockedLeft()) {
                // Left probe lands on the first pixel after the blocked column: posX 37 gives 32 +
                // 20 = 52, so the probe is at 48.
                posX = (posX - 4 & 0xffff0) + 16 + 4;
                return true;
            }
        }
        return false;
    }

    private int landingY = 0x00FFFFFF;
    /**
     * Each of these three packs one 4-bit value per weapon, selected by shifting right by weapon *
     * 4.
     */
    private int speedBits = 26246;
    private int fireRates = 26147;
    private int shotKinds = 8737;
    public int lastDirection;
    public int fireTick;

    /**
     * Picks the checks by state; setState calls reset stateArg and the timer, while direct state
     * assignments keep both.
     */
    private void applyPhysics(boolean movingRight, boolean movingDown) {
        sampleSensors();
        boolean blocked = false;

        switch (state) {
            case 2:
                snapToWall(movingRight);
                if (!isGroundBelow()) {
                    setState(5, 0);
                }
                break;
            case 3:
                snapToWall(movingRight);
                if (!isGroundBelow()) {
                    setState(5, 0);
                }
                break;
            case 5:
                // Landing is only tested once the highest point is above the current 16-pixel row:
                // rising to 60 then falling to 84 gives 60 < 80, so the floor is checked, but
                // starting at 80 and sinking to 84 gives 80, not below 80.
                if (landingY < (posY & 0xfff0)) {
                    if (isGroundBelow()) {
                        setState(7, 0);
                        posY &= 0xfff0;
                    }
                }
                // Touching a wall while falling lifts posY to the row above its aligned row and
                // lands there.
                if (isBlockedRight() || isBlockedLeft()) {
                    posY &= 0xfff0;
                    posY -= 16;
                    setState(7, 0);
                }
                // With level bit 0 clear and the camera at the top, posY is held at five tile rows.
                if ((world.level & 1) == 0 && world.tileMap.cameraY == 0 && posY > 5 * TileMap.tileHeight) {
                    posY = 5 * TileMap.tileHeight;
                    setState(7, 0);
                }
                break;
            case 6:
                blocked = snapToWall(movingRight);
                if (landingY < (posY & 0xfff0)) {
                    if (blocked) {
                        // Switching to 5 directly keeps the timer and frame; the floor is then
                        // checked on the side away from travel.
                        state = 5;
                        if (movingRight) {
                            if (isGroundLeft()) {
                                setState(7, 0);
                                posY &= 0xfff0;
                            }
                        } else {
                            if (isGroundRight()) {
                                setState(7, 0);
                                posY &= 0xfff0;
                            }
                        }
                    } else if (isGroundBelow()) {
                        setState(7, 0);
                        posY &= 0xfff0;
                    }
                }
                break;
            case 8:
                // A wall hit switches to state 9 while keeping the frame and timer; otherwise a
                // ceiling hit pushes down.
                if (snapToWall(movingRight)) {
                    state = 9;
                } else if (isBlockedHigh()) {
                    // Moves posY to the start of the next 16-pixel row, as 70 becomes 80.
                    posY &= 0xfff0;
                    posY += 16;
                }
                break;
            case 9:
                if (isBlockedHigh()) {
                    posY &= 0xfff0;
                    posY += 16;
                }
                break;
            case 10:
                if (isGroundBelow()) {
                    setState(7, 0);
                    posY &= 0xfff0;
                }
                break;
            case 11:
                handleDeath();
                break;
            case 13:
                blocked = snapToWall(movingRight);
                // posY stays at least one tile below the map top and one tile above its bottom.
                posY = TileMap.clamp(posY, TileMap.tileHeight, world.tileMap.mapPixelHeight - TileMap.tileHeight);
                if ((world.level & 1) == 0 && world.tileMap.cameraY == 0 && posY > 5 * TileMap.tileHeight) {
                    posY = 5 * TileMap.tileHeight;
                }
                break;
        }
    }
}
