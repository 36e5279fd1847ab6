/*
 * Holds one tile map and draws it through an off-screen ring buffer the size of the view window.
 * loadTileSet fills the shared statics (tile size, per-tile type table, buffer) and must run
 * before a TileMap is built, because the constructor sizes the map in pixels from tileWidth and
 * tileHeight; tileSheet must also be set before any drawing. moveView paints the whole window, the
 * scroll methods move the camera and paint only the column or row that comes into view, and render
 * copies the buffer to the screen four times to undo the wrap. tileTypeAt gives collision code the
 * type of the tile under a pixel.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileMap {

    public static int tileWidth, tileHeight;
    public static int dataLength;
    /**
     * tileData maps a cell value, read as unsigned, to the tile type returned by tileTypeAt.
     */
    public static byte[] tileData;
    private static Image mapBuffer;
    private static Graphics bufferGraphics;
    public static int viewCols, viewRows;
    public static int bufferWidth, bufferHeight;
    public static Image tileSheet;
    /**
     * Map cell (col, row) is kept in buffer slot (col % viewCols, row % viewRows), so scrolling
     * repaints one strip instead of the whole buffer.
     */
    public static int bufferOriginX, bufferOriginY;

    public int mapCols, mapRows;
    public int mapPixelWidth, mapPixelHeight;
    private byte[] cells;

    /**
     * Reads tile width and height as unsigned bytes, a signed short count and that many type
     * bytes, then sizes the buffer to the given view in tiles. A read error is swallowed and
     * leaves later fields unset.
     */
    public static void loadTileSet(DataInputStream file, int viewTilesX, int viewTilesY) {
        try {
            tileWidth = file.readUnsignedByte();
            tileHeight = file.readUnsignedByte();
            dataLength = file.readShort();
            Log.logValue("NumPic", dataLength);
            tileData = new byte[dataLength];

            file.readFully(tileData);
            Log.dump(tileData, 10);

            viewCols = viewTilesX;
            viewRows = viewTilesY;
            bufferWidth = viewCols * tileWidth;
            bufferHeight = viewTilesY * tileHeight;
            mapBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = mapBuffer.getGraphics();
            bufferOriginX = 0;
            bufferOriginY = 0;
            Log.log("loadMapProjectFile");
        } catch (Exception error) {
        }
    }

    /**
     * The new buffer holds none of the old cells; moveView must repaint it before render.
     */
    public static void resizeBuffer(int viewTilesX, int viewTilesY) {
        viewCols = viewTilesX;
        viewRows = viewTilesY;
        bufferWidth = viewCols * tileWidth;
        bufferHeight = viewTilesY * tileHeight;
        bufferGraphics = null;
        mapBuffer = null;
        mapBuffer = Image.createImage(bufferWidth, bufferHeight);
        bufferGraphics = mapBuffer.getGraphics();
    }

    /**
     * The rectangle is half-open: left and top are inside, left + width and top + height are not.
     */
    public static boolean isInsideRect(int x, int y, int left, int top, int width, int height) {
        if (x < left) return false;
        if (y < top) return false;
        if (x >= left + width) return false;
        if (y >= top + height) return false;
        return true;
    }

    /**
     * min is tested first, so when max < min a value below min gives min and any other value gives
     * max.
     */
    public static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    public int cameraX = 0, cameraY = 0;
    /**
     * viewWidth and viewHeight are the on-screen size in pixels; screenX and screenY place it on
     * screen; viewCol and viewRow are the top-left cell of the buffered window.
     */
    public int viewWidth = 176, viewHeight = 204;
    public int screenX, screenY;
    public int viewCol, viewRow;

    /**
     * Reads the column and row counts as unsigned bytes, then the row-major cells, then the object
     * table; errors are swallowed.
     */
    public TileMap(DataInputStream file) {
        try {
            Log.log("load Map start ");
            mapCols = file.readUnsignedByte();
            mapRows = file.readUnsignedByte();
            mapPixelWidth = mapCols * tileWidth;
            mapPixelHeight = mapRows * tileHeight;
            cells = new byte[mapCols * mapRows];
            file.readFully(cells);
            objects = new GameDataTable(file);

            Log.log("load Map end ");
        } catch (Exception error) {
        }
    }

    /**
     * Java division truncates toward zero, so a pixel in (-tileWidth, 0) would map to index 0.
     * Negative pixels take index -1 instead, which is off the map.
     */
    public int cellAtPixel(int x, int y) {
        return cellAt(x < 0 ? -1 : x / tileWidth, y < 0 ? -1 : y / tileHeight);
    }

    /**
     * Off-map gives -1; a stored byte 0xFF also reads as -1, so drawCell and tileTypeAt treat it
     * like off-map.
     */
    public int cellAt(int col, int row) {
        if (!isInsideRect(col, row, 0, 0, mapCols, mapRows)) {
            return -1;
        }
        return cells[col + row * mapCols];
    }

    public boolean isVisible(int col, int row) {
        if (col < viewCol) return false;
        if (row < viewRow) return false;
        if (col >= viewCol + viewCols) return false;
        if (row >= viewRow + viewRows) return false;
        return isInsideRect(col, row, viewCol, viewRow, viewCols, viewRows);
    }

    public int backColor = 0;

    /**
     * Camera and window are clamped separately: the camera in pixels so the 176x204 view stays on
     * the map, the window in cells. Every buffer slot is then repainted.
     */
    public void moveView(int col, int row) {
        cameraX = col * tileWidth;
        cameraY = row * tileHeight;

        int clampedCol = clamp(col, 0, mapCols - viewCols);
        int clampedRow = clamp(row, 0, mapRows - viewRows);

        viewCol = clampedCol;
        viewRow = clampedRow;

        cameraX = clamp(cameraX, 0, mapPixelWidth - viewWidth);
        cameraY = clamp(cameraY, 0, mapPixelHeight - viewHeight);

        for (int y = 0; y < viewRows; y++) {
            for (int x = 0; x < viewCols; x++) {
                drawCell(x + clampedCol, y + clampedRow);
            }
        }
    }

    private void drawCell(int x, int y) {
        if (isVisible(x, y) == false) return;
        int index = cellAt(x, y);

        if (index == -1) {
            bufferGraphics.setColor(backColor);
            // drawClippedImage leaves the 176x204 screen clip, which cuts off the buffer's last
            // rows or columns; the whole buffer is opened again here.
            bufferGraphics.setClip(0, 0, bufferWidth, bufferHeight);
            // Off-map cells are painted in backColor so a stale tile from earlier in the ring does
            // not show.
            bufferGraphics.fillRect((x % viewCols) * tileWidth, (y % viewRows) * tileHeight, tileWidth, tileHeight);
            return;
        }

        // The sheet is four tiles wide: cell value 9 is copied from column 9 & 3 = 1 and row 9 >>>
        // 2 = 2.
        GameController.drawClippedImage(
            bufferGraphics,
            tileSheet,
            (x % viewCols) * tileWidth,
            (y % viewRows) * tileHeight,
            tileWidth * (index & 0x03),
            tileHeight * ((index & 0xFF) >>> 2),
            tileWidth,
            tileHeight
        );
    }

    /**
     * offsetX and offsetY are how far the window's first cell lies left of or above the camera.
     */
    public void render(Graphics graphics) {
        graphics.setClip(screenX, screenY, viewWidth, viewHeight);

        int viewPixelX = viewCol * tileWidth;
        int viewPixelY = viewRow * tileHeight;
        int offsetX = viewPixelX - cameraX;
        int offsetY = viewPixelY - cameraY;

        // The window's first column sits in slot leftColCount: with viewCols 12 and viewCol 14
        // that is slot 2. The first copy is moved left 2 tiles so slot 2 meets the window edge,
        // and the second is moved right 10 tiles so slot 0 (column 24) follows column 23; the
        // other two copies cover the rows the same way.
        int leftColCount = viewCol % viewCols;
        int topRowCount = viewRow % viewRows;
        int rightColCount = viewCols - leftColCount;
        int bottomRowCount = viewRows - topRowCount;

        int rightWidth = rightColCount * tileWidth;
        int leftWidth = leftColCount * tileWidth;
        int bottomHeight = bottomRowCount * tileHeight;
        int topHeight = topRowCount * tileHeight;

        graphics.drawImage(mapBuffer, screenX + offsetX - leftWidth, screenY + offsetY - topHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mapBuffer, screenX + offsetX + rightWidth, screenY + offsetY + bottomHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mapBuffer, screenX + offsetX - leftWidth, screenY + offsetY + bottomHeight, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(mapBuffer, screenX + offsetX + rightWidth, screenY + offsetY - topHeight, Graphics.TOP | Graphics.LEFT);

        // Restores the full-screen clip for later drawing.
        graphics.setClip(0, 0, 176, 204);
    }

    /**
     * Only one column enters per call, so the buffered window keeps up only while each call moves
     * the camera less than one tile.
     */
    public void scrollHorizontal(int deltaX) {
        cameraX += deltaX;
        cameraX = clamp(cameraX, 0, mapPixelWidth - viewWidth);
        if (cameraX < viewCol * tileWidth) stepLeft();
        if (cameraX + viewWidth > (viewCol + viewCols) * tileWidth) stepRight();
    }

    public void scrollVertical(int deltaY) {
        cameraY += deltaY;
        cameraY = clamp(cameraY, 0, mapPixelHeight - viewHeight);
        if (cameraY < viewRow * tileHeight) stepUp();
        if (cameraY + viewHeight > (viewRow + viewRows) * tileHeight) stepDown();
    }

    /**
     * The new left column takes the slot of the column that leaves on the right, since viewCol and
     * viewCol + viewCols share a slot.
     */
    public void stepLeft() {
        if (viewCol == 0) return;
        viewCol--;
        for (int i = 0; i < viewRows; i++) {
            drawCell(viewCol, i + viewRow);
        }
    }

    /**
     * The new right column takes over the slot of the column that leaves on the left; nothing
     * happens at the map's right edge.
     */
    public void stepRight() {
        if (viewCol == mapCols - viewCols) return;
        viewCol++;
        for (int i = 0; i < viewRows; i++) {
            drawCell((viewCol + viewCols) - 1, i + viewRow);
        }
    }

    public void stepUp() {
        if (viewRow == 0) return;
        viewRow--;
        for (int j = 0; j < viewCols; j++) {
            drawCell(viewCol + j, viewRow);
        }
    }

    public void stepDown() {
        if (viewRow == mapRows - viewRows) return;
        viewRow++;
        for (int j = 0; j < viewCols; j++) {
            drawCell(viewCol + j, (viewRow + viewRows) - 1);
        }
    }

    public int toScreenX(int worldX) {
        return worldX + screenX - cameraX;
    }

    public int toScreenY(int worldY) {
        return worldY + screenY - cameraY;
    }

    public GameDataTable objects;

    /**
     * Off-map pixels give type 0, which none of Creature's probe checks treat as blocking.
     */
    public byte tileTypeAt(int x, int y) {
        int cell = cellAtPixel(x, y);
        if (cell == -1) return 0;
        return tileData[(cell & 0xFF)];
    }
}
