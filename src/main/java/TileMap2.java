/**
 * A grid of cells in several layers, each cell holding one tile or -1 when empty. Every position
 * is given in pixels and falls into the cell under it.
 */
public final class TileMap2 {

    private int cols;

    private int rows;

    private int cellWidth;

    private int cellHeight;

    private int originX;

    private int originY;

    // One tile per cell, row by row, per layer.
    private short[][] tiles;

    public TileMap2(int cols, int rows, int cellWidth, int cellHeight, int originX, int originY, int layerCount) {
        this.cols = cols;
        this.rows = rows;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.originX = originX;
        this.originY = originY;
        tiles = new short[layerCount][cols * rows];
        for (int layer = 0; layer < layerCount; layer++) {
            for (int cell = 0; cell < cols * rows; cell++) {
                tiles[layer][cell] = -1;
            }
        }
    }

    /**
     * The cell under the pixel, or -1 when the pixel lies outside the grid.
     */
    public final int cellFor(int x, int y) {
        if (x < originX || y < originY) {
            return -1;
        }
        int col = (x - originX) / cellWidth;
        int row = (y - originY) / cellHeight;
        if (col >= cols || row >= rows) {
            return -1;
        }
        return row * cols + col;
    }

    public final int cellX(int cell) {
        return originX + cell % cols * cellWidth;
    }

    public final int cellY(int cell) {
        return originY + cell / cols * cellHeight;
    }

    /**
     * The tile in the cell under the pixel; -1 for an empty cell and for a pixel outside the grid,
     * where nothing lies.
     */
    public final int tileAt(byte layer, int x, int y) {
        int cell = cellFor(x, y);
        if (cell < 0) {
            return -1;
        }
        return tiles[layer][cell];
    }

    /**
     * Puts the tile into the cell under the pixel; a pixel outside the grid changes nothing.
     */
    public final void setTile(byte layer, int x, int y, int tile) {
        int cell = cellFor(x, y);
        if (cell >= 0) {
            tiles[layer][cell] = (short) tile;
        }
    }

    public final void addTile(byte layer, int x, int y, int tile) {
        setTile(layer, x, y, tile);
    }
}
