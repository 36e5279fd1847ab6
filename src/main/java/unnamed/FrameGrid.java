/*
 * Divides one image into a grid of equal frames and draws a single frame by clipping the image to
 * that cell. The column and row counts come from the image size when the grid is built.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameGrid {
    public Image image;
    public int columns;
    public int rows;
    public int frameWidth;
    public int frameHeight;

    public FrameGrid(final Image image, final int frameWidth, final int frameHeight) {
        try {
            this.frameWidth = frameWidth;
            this.frameHeight = frameHeight;
            this.image = image;
            // Integer division drops any partial column or row, so a 50-pixel-wide image with
            // 16-pixel frames gives 3 columns.
            this.columns = this.image.getWidth() / this.frameWidth;
            this.rows = this.image.getHeight() / this.frameHeight;
        } catch (Exception ex) {}
    }

    public void drawFrame(final Graphics graphics, final int x, final int y, final int column, final int row) {
        // The source cell starts at column × frameWidth and row × frameHeight, so column 2 with
        // 16-pixel frames reads from x = 32.
        GameController.drawClippedImage(graphics, this.image, x, y, column * this.frameWidth, row * this.frameHeight, this.frameWidth, this.frameHeight);
    }
}
