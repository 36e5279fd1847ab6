/*
 * Runs the main loop and the boot screens. run asks for a repaint about every 70 ms and waits out
 * the rest of the frame, and paint calls tick before drawing. While state is zero or above,
 * drawState steps through loading screens: 0, 10, 1, 20, 2, then -100. From then on, each frame
 * applies the controller's pending state, passes it the buffered keys and lets it update and
 * render. Key callbacks only store codes, and flushInput hands them over inside paint. Static
 * timers are advanced once per loop pass.
 */
package unnamed;

import game.Gamelet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    private final long frameTime = 70;
    
    /**
     * 0x0fffffff means no key; pressedKey and releasedKey are delivered once, while heldKey
     * persists until release.
     */
    public int pressedKey;
    public int heldKey;
    public int releasedKey;
    /**
     * Ticks since the last key press, passed with the held key.
     */
    public int idleCounter;
    
    private GameController controller;
    private boolean stopped;
    private int state;
    private Image image;
    
    /**
     * Character counts of the about-screen rows, each cut from text at the running offset.
     */
    public byte[] lineWidths = new byte[]{4, 8, 7, 7, 10, 1, 13, 16};
    public String text = "版本：V1.0中国大陆地区由示例游戏公司独家发行 (C) 示范软件 2005"
                  + "Power by EXAMPLE";
    public TextList items;
    public int page;
    public int pageCount;
    public int itemCount;
    
    private static long timerStart;
    private static long timerEnd;
    private static boolean timerRepeat;
    private static int timerMode;
    public static boolean soundOn = true;
    
    public GameCanvas() {
        state = 0;
        setFullScreenMode(true);
        controller = new GameController(this);
        pressedKey = 0x0fffffff;
        heldKey = 0x0fffffff;
        releasedKey = 0x0fffffff;
        idleCounter = 0;
        stopped = false;
    }
    
    public void stop() {
        stopped = true;
    }
    
    /**
     * serviceRepaints makes paint, and with it tick, finish inside each pass; the busy wait then
     * fills the rest of the 70 ms. The app is destroyed when stop is called or any exception
     * escapes.
     */
    public void run() {
        try {
            while (!stopped) {
                updateTimers();
                long deadline = System.currentTimeMillis() + frameTime;
                repaint();
                serviceRepaints();
                while (deadline > System.currentTimeMillis()) {
                    Thread.yield();
                }
            }
        } catch (Exception e) {}
        Gamelet.instance.notifyDestroyed();
    }
    
    private void tick() {
        if (state < 0) {
            // The pending state is applied before input, so this frame's keys reach the new state.
            controller.applyPendingState();
            flushInput();
            controller.update();
        }
        System.gc();
    }
    
    private void flushInput() {
        // A press reaches the controller once, and the slot is reset to the no-key value.
        controller.handleKeyPress(pressedKey);
        pressedKey = 0x0fffffff;
        idleCounter = idleCounter + 1;
        controller.handleStageInput(heldKey, idleCounter);
        // A release is delivered once and also clears the held key, so held input stops.
        if (releasedKey != 0x0fffffff) {
            controller.onKeyRelease(releasedKey);
            releasedKey = 0x0fffffff;
            heldKey = 0x0fffffff;
        }
    }
    
    public void paint(Graphics graphics) {
        // setFullScreenMode runs before the constructor assigns controller, so an early paint draws
        // nothing.
        if (controller == null) {
            return;
        }
        // Updating before drawing makes the drawn frame reflect this tick.
        tick();
        if (state < 0) {
            controller.render(graphics);
        } else {
            drawState(graphics);
        }
    }
    
    private void drawState(Graphics graphics) {
        switch (state) {
            default:
                return;
                
            case 0:
                // Draws the first image of sheet 'l' at (5, 5) on white and keeps the next image
                // for the slide screens before closing the sheet.
                SpriteSheet sheet = new SpriteSheet('l', 0, 0);
                image = sheet.loadNextImage();
                controller.fillScreen(graphics, 0x00ffffff);
                sheet.loadFrame(0);
                graphics.drawImage(image, 5, 5, Graphics.TOP | Graphics.LEFT);
                image = null;
                image = sheet.loadNextImage();
                sheet.close();
                sheet.clearCache();
                sheet = null;
                state = 10;
                break;
                
            case 1:
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 153, 176, 51);
                // First phase: the image is drawn at 35n - 48 for n = 1 to 5 (-13 up to 127).
                // Second phase: it moves left one pixel per frame from 126 to 121, then state 20
                // loads the music.
                if (controller.step == 0) {
                    controller.frameCounter = controller.frameCounter + 1;
                    if (controller.frameCounter > 5) {
                        controller.step = 1;
                        controller.frameCounter = 0;
                    }
                    graphics.drawImage(image, controller.frameCounter * 35 - 48, 204,
                                       Graphics.BOTTOM | Graphics.LEFT);
                } else {
                    controller.frameCounter = controller.frameCounter + 1;
                    if (controller.frameCounter > 5) {
                        state = 20;
                    }
                    graphics.drawImage(image, 127 - controller.frameCounter, 204,
                                       Graphics.BOTTOM | Graphics.LEFT);
                }
                break;
                
            case 2:
                graphics.setColor(0x00ffffff);
                graphics.fillRect(0, 153, 176, 51);
                graphics.drawImage(image, 122, 204,
                                   Graphics.BOTTOM | Graphics.LEFT);
                controller.step = controller.step + 1;
                // step arrives here as 1, so the image is held for nine frames before the
                // controller takes over.
                if (controller.step == 10) {
                    System.gc();
                    controller.requestState(0);
                    // A negative state switches paint to controller.render; the requested state is
                    // applied at the start of the next tick.
                    state = -100;
                }
                break;
                
            case 10:
                controller.frameCounter = 0;
                controller.step = 0;
                controller.loadResources();
                state = 1;
                break;
                
            case 20:
                controller.loadMusic();
                state = 2;
                break;
        }
    }
    
    public void drawAbout(Graphics graphics) {
        graphics.setColor(0x001d233f);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(0x005b6689);
        graphics.drawRect(1, 1, 173, 201);
        graphics.setColor(0x00ffffff);
        int y = 10;
        int offset = 0;
        // Each row is drawn 19 px below the previous one.
        for (int row = 0; row < lineWidths.length; row = row + 1) {
            graphics.drawSubstring(text, offset, lineWidths[row], 5, y,
                                   Graphics.TOP | Graphics.LEFT);
            y = y + 19;
            offset = offset + lineWidths[row];
        }
        drawLeftText(graphics, "返回", 0x00ffffff);
    }
    
    public void drawHelp(Graphics graphics) {
        graphics.setColor(0x001d233f);
        graphics.fillRect(0, 0, 176, 204);
        graphics.setColor(0x005b6689);
        graphics.drawRect(1, 1, 173, 201);
        graphics.setColor(0x00ffffff);
        // The arrows appear only when an earlier or a later page exists.
        if (page > 0) {
            graphics.drawLine(6, 102, 6, 96);
            graphics.drawLine(5, 102, 2, 99);
            graphics.drawLine(2, 99, 5, 96);
        }
        if (page < pageCount - 1) {
            graphics.drawLine(169, 102, 169, 96);
            graphics.drawLine(170, 102, 173, 99);
            graphics.drawLine(173, 99, 170, 96);
        }
        // Nine lines per page
        int y = 7;
        // Page 1 shows items 9 to 17, and the footer reads "- 2/pageCount -".
        int index = page * 9;
        for (int row = 0; row < 9 && index < itemCount; row = row + 1) {
            graphics.drawString(items.getLine(index), 10, y,
                                Graphics.TOP | Graphics.LEFT);
            y = y + 19;
            index = index + 1;
        }
        graphics.drawString(
            "- " + (page + 1) + "/" + pageCount + " -",
            88, 201, Graphics.BOTTOM | Graphics.HCENTER);
        drawLeftText(graphics, "返回", 0x00ffffff);
    }
    
    public void drawLeftText(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 2, 202, Graphics.BOTTOM | Graphics.LEFT);
    }
    
    public void drawRightText(Graphics graphics, String text, int color) {
        graphics.setColor(color);
        graphics.drawString(text, 173, 202, Graphics.BOTTOM | Graphics.RIGHT);
    }
    
    public void refresh() {}
    
    @Override
    public void keyPressed(int keyCode) {
        // Math.abs gives the controller one sign for negative device key codes, and a new press
        // restarts the idle count.
        int absCode = Math.abs(keyCode);
        pressedKey = absCode;
        heldKey = absCode;
        idleCounter = 0;
    }
    
    @Override
    public void keyReleased(int keyCode) {
        releasedKey = Math.abs(keyCode);
    }
    
    public static void startLoopTimer(long delayMs) {
        timerStart = System.currentTimeMillis();
        timerEnd = timerStart + delayMs;
        timerRepeat = true;
    }
    
    public static void startOneShotTimer(long delayMs) {
        timerStart = System.currentTimeMillis();
        timerEnd = timerStart + delayMs;
        timerRepeat = false;
    }
    
    /**
     * Mode 0 does nothing. In mode 1, each expiry restarts the timer with the same duration and
     * flips timerRepeat. In mode 2, each expiry restarts a one-second timer.
     */
    private static void updateTimers() {
        switch (timerMode) {
            default:
                return;
                
            case 1:
                // Toggles between the two timer kinds on every expiry
                if (timerEnd <= System.currentTimeMillis()) {
                    if (timerRepeat) {
                        startOneShotTimer(timerEnd - timerStart);
                    } else {
                        startLoopTimer(timerEnd - timerStart);
                    }
                }
                break;
                
            case 2:
                if (timerEnd <= System.currentTimeMillis()) {
                    startLoopTimer(1000);
                }
                break;
        }
    }
    
    public static void startTimer(long delayMs) {
        timerMode = 1;
        startLoopTimer(delayMs);
    }
    
    public static void startSecondTimer() {
        timerMode = 2;
        startLoopTimer(1000);
    }
}
