/*
 * Holds the state of one play session: lives, score, energy, the current tile map, the enemies,
 * the runner and a fixed pool of particles kept in parallel arrays indexed by slot. loadLevel must
 * run before update or paint, because it builds the tile map, sets the view and allocates the
 * particle arrays those methods read. Each update adjusts energy, moves particles and scrolls the
 * view around the runner. paint then draws the background, map, particles, runner and enemies, and
 * last the status text. Keys go either to onKey for the help and menu actions or to the runner
 * through forwardKey.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ParticleField {
    public Creature runner;
    public int lives = 0;
    public int score = 0;
    public int weapon = 0;
    public int combo = 0;
    public int energy = 0;
    public int frames = 0;
    public FrameGrid sprites;
    public Image logo;
    public GameController controller;
    public TileMap tileMap;
    public GameDataTable objects;
    public EnemyManager enemies;
    public int level;
    public int bossHealth;
    public SpriteSheet toySheet;
    private boolean tipsShown;
    private int blinkTimer;
    private int tipIndex;
    public TextList tips;
    public int phase = 0;
    /**
     * Screen x beyond which odd levels scroll right: 28 when the runner faces 0, otherwise 148.
     */
    private int threshold;
    /**
     * Static and shared by every instance; allocate sizes the arrays from it, and the slot loops
     * also read it directly, so it must not change between a loadLevel and the next allocate.
     */
    public static int capacity = 128;
    // particle positions in 22.10 fixed point
    public int[] xFixed;
    public int[] yFixed;
    /**
     * A slot is free when its kind is zero or negative; a positive kind selects sprite row kind -
     * 1.
     */
    public byte[] kind;
    /**
     * Velocity per update in the same fixed point, so 1024 moves one pixel; the sign of dxs also
     * picks the sprite column.
     */
    public short[] dxs;
    public short[] dys;
    // one bit per particle slot
    public byte[] flags;
    public byte[] tags;

    public ParticleField(GameController controller) {
        this.controller = controller;
        this.runner = new Creature(this);
    }

    /**
     * A cleared goal adds a life before asking the controller for state 5.
     */
    public void onGoalCleared() {
        ++this.lives;
        controller.requestState(5);
    }

    public void reset() {
        // A new run starts with 2 lives.
        this.lives = 2;
        this.score = 0;
        this.weapon = 0;
        this.combo = 0;
        this.energy = 0;
    }

    public void loadLevel(int newLevel) {
        this.level = newLevel;
        this.tileMap = null;
        // Resource index is newLevel - 1, so levels start at 1.
        this.tileMap = new TileMap(this.controller.textResources.seekEntry(0 + newLevel - 1));
        this.controller.textResources.close();
        this.enemies = null;
        this.enemies = new EnemyManager(this);
        this.objects = this.tileMap.objects;
        // Shifting left by 4 turns a tile index into pixels, so start column 3 puts the runner at
        // x = 48.
        this.runner.posX = this.objects.startCols[0] << 4;
        this.runner.posY = this.objects.startRows[0] << 4;
        this.runner.chooseState(0);
        if ((this.level & 1) == 0) {
            // Even levels use a 10-column, 13-row buffer; odd levels below use 13 columns and 8
            // rows.
            TileMap.resizeBuffer(10, 13);
            // Even levels centre the view horizontally; with 16-pixel tiles, (176 - 160) >> 1 = 8.
            this.tileMap.screenX = 176 - 10 * TileMap.tileWidth >> 1;
            this.tileMap.screenY = 20;
            this.tileMap.viewWidth = 10 * TileMap.tileWidth;
            this.tileMap.viewHeight = 164;
            this.tileMap.moveView(this.objects.startCols[0], this.objects.startRows[0]);
        } else {
            TileMap.resizeBuffer(13, 8);
            this.tileMap.screenX = 0;
            // Odd levels place an eight-row view so that it ends at y = 184.
            this.tileMap.screenY = 184 - 8 * TileMap.tileHeight;
            this.tileMap.viewWidth = 176;
            this.tileMap.viewHeight = 8 * TileMap.tileHeight;
            this.tileMap.moveView(this.objects.startCols[0], this.objects.startRows[0]);
        }
        // Every level load replaces the arrays, so particles from the previous level are
        // discarded.
        this.allocate();
        // Level 1 gives 10, levels 2 and 3 give 20, and level 4 gives 30.
        this.bossHealth = (newLevel >> 1) * 10 + 10;
    }

    public void paint(final Graphics graphics) {
        this.controller.fillScreen(graphics, 0);
        if ((this.level & 0x1) == 0x0) {
            graphics.setColor(0);
            graphics.fillRect(0, 184, 176, 20);
            graphics.fillRect(0, 0, 176, 20);
        } else {
            // currentImage is drawn right after each loadFrame, so the top band shows frame 1 and
            // the bottom band at y = 184 shows frame 0.
            this.controller.resources.loadFrame(1);
            graphics.drawImage(this.controller.resources.currentImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            this.controller.resources.loadFrame(0);
            graphics.drawImage(this.controller.resources.currentImage, 0, 184, Graphics.TOP | Graphics.LEFT);
        }
        this.tileMap.render(graphics);
        this.drawParticles(graphics);
        this.runner.draw(graphics);
        this.enemies.render(graphics);
        graphics.drawImage(this.logo, 4, 1, Graphics.TOP | Graphics.LEFT);
        graphics.setColor(16777215);
        // A negative lives count is shown as "0".
        if (this.lives > 0) {
            graphics.drawString("" + this.lives, 22, 4, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawString("0", 22, 4, Graphics.TOP | Graphics.LEFT);
        }
        // The score is right-aligned so its end stays at x = 170 as it grows.
        graphics.drawString("\u5206\u6570:" + this.score, 170, 4, Graphics.TOP | Graphics.RIGHT);
        // While tips are shown they replace the two soft-key labels in the bottom line.
        if (this.tipsShown) {
            ++this.blinkTimer;
            // The tip changes once every 17 frames; tips must be non-empty while they are shown.
            if (this.blinkTimer > 16) {
                this.blinkTimer = 0;
                ++this.tipIndex;
                this.tipIndex %= this.tips.count;
            }
            graphics.setColor(16777096);
            graphics.drawString(this.tips.getLine(this.tipIndex), 88, 202, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            this.controller.drawRightSoftKey(graphics, "\u83dc\u5355", 16777096);
            this.controller.drawLeftSoftKey(graphics, "\u5e2e\u52a9", 16777096);
        }
    }

    public void onKey(final int key) {
        switch (key) {
            case 21: {
                // Each press of key 21 switches tips on or off and restarts the cycle at the first
                // tip.
                this.tipsShown = !this.tipsShown;
                this.tipIndex = 0;
                this.blinkTimer = 0;
                break;
            }
            case 22: {
                this.controller.requestState(20);
                break;
            }
        }
    }

    public void forwardKey(final int key) {
        this.runner.update(key);
    }

    public void update() {
        ++this.frames;
        // Energy drains by one per update while the runner is in state 13 and switches it to state
        // 14 on reaching exactly zero; in other states it recovers by one per update up to 100.
        if (this.runner.state == 13) {
            --this.energy;
            if (this.energy == 0) {
                this.runner.setState(14, 4);
            }
        } else {
            ++this.energy;
            if (100 < this.energy) {
                this.energy = 100;
            }
        }
        // Particles move before the view scrolls, so each update tests bounds against the view as
        // it stood before that update's scrolling.
        this.moveParticles();
        this.checkCollisions();
    }

    private void checkCollisions() {
        final int screenX = this.tileMap.toScreenX(this.runner.posX);
        if ((this.level & 0x1) == 0x0) {
            final int screenY = this.tileMap.toScreenY(this.runner.posY);
            switch (this.runner.state) {
                case 2:
                case 3:
                case 13:
                    // In the states 2, 3 and 13, the view moves up 4 pixels per update while the
                    // runner's screen y is below 162.
                    if (screenY < 162) {
                        this.tileMap.scrollVertical(-4);
                    }
                    break;
            }
            // The screen y is read again because the scroll above changes the mapping from world
            // to screen.
            final int screenY2 = this.tileMap.toScreenY(this.runner.posY);
            // Excluding state 11 makes the switch happen once, not on every update while the
            // runner stays at or below y = 196.
            if (this.runner.state != 11 && screenY2 >= 196) {
                this.runner.setState(11, 0);
            }
        } else {
            if (this.runner.facing == 0) {
                this.threshold = 28;
            } else {
                this.threshold = 148;
            }
            if (screenX > this.threshold) {
                // Horizontal scrolling is capped at 10 pixels per update: at threshold 148, a
                // screen x of 150 scrolls 2, while 170 scrolls only 10.
                if (screenX - this.threshold <= 10) {
                    this.tileMap.scrollHorizontal(screenX - this.threshold);
                } else {
                    this.tileMap.scrollHorizontal(10);
                }
            }
        }
    }

    private void allocate() {
        this.xFixed = new int[ParticleField.capacity];
        this.yFixed = new int[ParticleField.capacity];
        this.kind = new byte[ParticleField.capacity];
        this.dxs = new short[ParticleField.capacity];
        this.dys = new short[ParticleField.capacity];
        this.flags = new byte[ParticleField.capacity / 8 + 1];
        this.tags = new byte[ParticleField.capacity];
    }

    private void drawParticles(final Graphics graphics) {
        // Screen position of the world origin, added to each particle so that particles follow the
        // scrolled view.
        final int screenX = this.tileMap.toScreenX(0);
        final int screenY = this.tileMap.toScreenY(0);
        int drawn = 0;
        for (int i = 0; i < ParticleField.capacity; ++i) {
            if (this.kind[i] > 0) {
                ++drawn;
                final int x = (this.xFixed[i] >> 10) + screenX;
                final int y = (this.yFixed[i] >> 10) + screenY;
                // Frames are drawn 6 pixels up and left of the particle point; column 1 is used
                // when dx is zero or negative.
                this.sprites.drawFrame(graphics, x - 6, y - 6, (this.dxs[i] <= 0) ? 1 : 0, this.kind[i] - 1);
            }
        }
    }

    private void moveParticles() {
        final int screenX = this.tileMap.toScreenX(0);
        final int screenY = this.tileMap.toScreenY(0);
        for (int i = 0; i < ParticleField.capacity; ++i) {
            if (this.kind[i] > 0) {
                final byte particleKind = this.kind[i];
                // particles leaving the visible area are dropped
                this.kind[i] = 0;
                if ((this.xFixed[i] >> 10) + screenX >= -16 && (this.xFixed[i] >> 10) + screenX <= 192 && (this.yFixed[i] >> 10) + screenY >= 0 && (this.yFixed[i] >> 10) + screenY <= 204) {
                    this.xFixed[i] += this.dxs[i];
                    this.yFixed[i] += this.dys[i];
                    this.kind[i] = particleKind;
                }
            }
        }
    }

    /**
     * Fills the lowest-numbered free slot and returns its index, or -1 when all slots are live.
     * The velocity is cast to short and the type to byte, so a type of 0 or below leaves the slot
     * free and the next call can reuse it.
     */
    public int spawnParticle(final int worldX, final int worldY, final int vx, final int vy, final int particleType, final boolean fromRunner) {
        for (int i = 0; i < ParticleField.capacity; ++i) {
            if (this.kind[i] <= 0) {
                this.xFixed[i] = worldX << 10;
                this.yFixed[i] = worldY << 10;
                this.dxs[i] = (short)vx;
                this.dys[i] = (short)vy;
                this.kind[i] = (byte)particleType;
                if (fromRunner) {
                    setFlag(this.flags, i);
                } else {
                    clearFlag(this.flags, i);
                }
                return i;
            }
        }
        return -1;
    }

    public static boolean isFlagClear(final byte[] array, final int n) {
        // Slot n lives in byte n >> 3 at bit n & 7, so slot 13 is bit 5 of byte 1.
        return (array[n >> 3] & 1 << (n & 0x7)) == 0x0;
    }

    public static void clearFlag(final byte[] array, final int n) {
        array[n >> 3] &= ~(1 << (n & 0x7));
    }

    public static void setFlag(final byte[] array, final int n) {
        array[n >> 3] |= 1 << (n & 0x7);
    }
}
