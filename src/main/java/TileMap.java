/*
 * Builds a map from a resource stream. The stream holds, as shorts, the tile size, the column
 * count, the row count and the layer count, then one skipped byte per layer, then each layer's
 * blocks. Each layer is read by SpriteLayer.load with tileData as its source rectangles. The map
 * size in pixels goes into static fields. The constructor then replaces GameScreen.tileMap with a
 * fresh TileMap2. It cuts each block of layers 1, 3, 2, 0 and 1 again into 16-pixel cells and adds
 * each cell with a layer byte of 0 to 4. render draws layers 0 and 1 through the static tileImage,
 * which setTileImage sets.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    // Source rectangles in the tile image: x, y, width, height per tile index.
    public static final short[] tileData = {
        288, 64, 16, 16, 304, 64, 16, 16, 320, 64, 16, 16, 336, 64, 16, 16,
        352, 64, 16, 16, 368, 64, 16, 16, 384, 64, 16, 16, 400, 64, 16, 16,
        416, 64, 16, 16, 432, 64, 16, 16, 448, 64, 16, 16, 464, 64, 16, 16,
        560, 32, 16, 16, 576, 64, 16, 16, 592, 64, 16, 16, 608, 64, 16, 16,
        624, 64, 16, 16, 640, 64, 16, 16, 656, 64, 16, 16, 672, 64, 16, 16,
        688, 64, 16, 16, 720, 32, 16, 16, 704, 64, 16, 16, 720, 48, 16, 16,
        720, 64, 16, 16, 736, 0, 16, 16, 736, 16, 16, 16, 736, 32, 16, 16,
        736, 48, 16, 16, 736, 64, 16, 16, 752, 0, 16, 16, 752, 16, 16, 16,
        752, 32, 16, 16, 752, 48, 16, 16, 752, 64, 16, 16, 768, 0, 16, 16,
        768, 16, 16, 16, 768, 32, 16, 16, 768, 48, 16, 16, 768, 64, 16, 16,
        624, 0, 16, 32, 96, 64, 32, 16, 128, 64, 32, 16, 160, 64, 32, 16,
        192, 64, 32, 16, 96, 0, 64, 64, 160, 0, 64, 64, 528, 0, 16, 48,
        544, 0, 16, 48, 784, 0, 16, 16, 784, 16, 16, 16, 784, 32, 16, 16,
        784, 48, 16, 16, 784, 64, 16, 16, 640, 0, 16, 32, 640, 32, 16, 32,
        656, 0, 16, 32, 656, 32, 16, 32, 672, 0, 16, 32, 672, 32, 16, 32,
        688, 0, 16, 32, 800, 0, 16, 16, 800, 16, 16, 16, 800, 32, 16, 16,
        480, 48, 32, 32, 512, 48, 32, 32, 544, 48, 32, 32, 800, 48, 16, 16,
        224, 64, 32, 16, 800, 64, 16, 16, 816, 0, 16, 16, 688, 32, 16, 32,
        560, 0, 32, 32, 704, 0, 16, 32, 704, 32, 16, 32, 576, 32, 32, 32,
        592, 0, 32, 32, 608, 32, 32, 32, 256, 64, 32, 16, 720, 0, 16, 32,
        224, 0, 64, 64, 288, 0, 64, 64, 352, 0, 64, 64, 416, 0, 64, 64,
        0, 0, 96, 80, 480, 0, 48, 48, 816, 16, 16, 16, 816, 32, 16, 16,
        816, 48, 16, 16, 816, 64, 16, 16, 832, 0, 16, 16, 832, 16, 16, 16,
        832, 32, 16, 16, 832, 48, 16, 16, 832, 64, 16, 16, 848, 0, 16, 16,
        848, 16, 16, 16, 848, 32, 16, 16, 848, 48, 16, 16, 848, 64, 16, 16,
        864, 0, 16, 16, 864, 16, 16, 16, 864, 32, 16, 16, 864, 48, 16, 16,
        864, 64, 16, 16, 880, 0, 16, 16, 880, 16, 16, 16, 880, 32, 16, 16,
        880, 48, 16, 16, 880, 64, 16, 16, 896, 0, 16, 16, 896, 16, 16, 16,
        896, 32, 16, 16, 896, 48, 16, 16, 896, 64, 16, 16, 912, 0, 16, 16,
        912, 16, 16, 16, 912, 32, 16, 16, 912, 48, 16, 16, 912, 64, 16, 16,
        928, 0, 16, 16, 928, 16, 16, 16, 928, 32, 16, 16, 928, 48, 16, 16,
        928, 64, 16, 16, 944, 0, 16, 16, 944, 16, 16, 16, 944, 32, 16, 16,
        944, 48, 16, 16, 944, 64, 16, 16, 960, 0, 16, 16, 960, 16, 16, 16,
        960, 32, 16, 16, 960, 48, 16, 16, 960, 64, 16, 16, 976, 0, 16, 16,
        976, 16, 16, 16, 976, 32, 16, 16, 976, 48, 16, 16, 976, 64, 16, 16,
        992, 0, 16, 16, 992, 16, 16, 16, 992, 32, 16, 16, 992, 48, 16, 16,
        992, 64, 16, 16, 1008, 0, 16, 16, 1008, 16, 16, 16, 1008, 32, 16, 16,
        1008, 48, 16, 16, 1008, 64, 16, 16, 1024, 0, 16, 16, 1024, 16, 16, 16,
        1024, 32, 16, 16, 1024, 48, 16, 16
    };

    /**
     * Filled by the constructor. The constructor needs at least four layers, since it reads layers
     * 0 to 3.
     */
    public SpriteLayer[] layers;

    public int tileSize;

    public int cols;

    public int rows;

    public int pixelWidth;

    public int pixelHeight;

    /**
     * Copies of the last loaded map's size, so other code can read them without a TileMap
     * reference.
     */
    public static int mapPixelWidth;

    public static int mapPixelHeight;

    /**
     * Static and shared by every SpriteLayer.draw call; nothing is drawn while it is null.
     */
    public static Image tileImage;

    public TileMap(String resPath) {
        // The path is resolved relative to this class. A missing resource yields null, and the
        // first read then throws, which the catch below absorbs.
        InputStream is = getClass().getResourceAsStream(resPath);
        DataInputStream dis = new DataInputStream(is);
        try {
            tileSize = dis.readShort();
            cols = dis.readShort();
            // For example, 30 columns with a tile size of 16 give 480 pixels.
            pixelWidth = cols * tileSize;

            rows = dis.readShort();
            pixelHeight = rows * tileSize;

            mapPixelWidth = pixelWidth;
            mapPixelHeight = pixelHeight;

            short layersCount = dis.readShort();
            layers = new SpriteLayer[layersCount];

            for (int i = 0; i < layersCount; i++) {
                layers[i] = new SpriteLayer();
                // one byte per layer header, skipped
                dis.readByte();
            }

            for (int i = 0; i < layersCount; i++) {
                // All per-layer header bytes must be read before any layer body, because the
                // stream stores them in that order.
                layers[i].load(tileData, tileSize, dis);
            }
            dis.close();
        } catch (Exception e) {
            System.out.println("hahah");
        }
		
		// Every new TileMap replaces the shared GameScreen.tileMap, so cells from an earlier map
		// are not kept.
		GameScreen.tileMap = new TileMap2(30, 30, 16, 16, 0, 0, 5);
        try {
            
            // Layer 1 goes in first, with layer byte 0.
            for (int i = 0; i < layers[1].items.length; i++) {
                int blockX = layers[1].items[i].x;
                int blockW = layers[1].items[i].width;
                int blockY = layers[1].items[i].y;
                int blockH = layers[1].items[i].height;
                int px = blockX;
                int py = blockY;
                // The cell count is whole 16-pixel columns times whole rows. A 48 by 32 block
                // gives 3 * 2 = 6 cells. px steps 16 and wraps back to blockX at blockX + 48,
                // while py moves down one row.
                for (int j = 0; j < (blockW / 16) * (blockH / 16); j++) {
                    // Every cell of a block gets the same tileIndex. The cell size is a fixed 16
                    // here, not the loaded tileSize.
                    GameScreen.tileMap.addTile((byte)0, px, py, layers[1].items[i].tileIndex);
                    px += 16;
                    if(px >= blockX + blockW) {
                        px = blockX;
                        py += 16;
                    }
                }
            }
			
			// Layer 3 is added with layer byte 1.
			for (int i = 0; i < layers[3].items.length; i++) {
                int blockX = layers[3].items[i].x;
                int blockW = layers[3].items[i].width;
                int blockY = layers[3].items[i].y;
                int blockH = layers[3].items[i].height;
                int px = blockX;
                int py = blockY;
                for (int j = 0; j < (blockW / 16) * (blockH / 16); j++) {
                    GameScreen.tileMap.addTile((byte)1, px, py, layers[3].items[i].tileIndex);
                    px += 16;
                    if(px >= blockX + blockW) {
                        px = blockX;
                        py += 16;
                    }
                }
            }
			
			// Layer 2 is added with layer byte 2.
			for (int i = 0; i < layers[2].items.length; i++) {
                int blockX = layers[2].items[i].x;
                int blockW = layers[2].items[i].width;
                int blockY = layers[2].items[i].y;
                int blockH = layers[2].items[i].height;
                int px = blockX;
                int py = blockY;
                for (int j = 0; j < (blockW / 16) * (blockH / 16); j++) {
                    GameScreen.tileMap.addTile((byte)2, px, py, layers[2].items[i].tileIndex);
                    px += 16;
                    if(px >= blockX + blockW) {
                        px = blockX;
                        py += 16;
                    }
                }
            }
			
			// Layer 0 is added with layer byte 3.
			for (int i = 0; i < layers[0].items.length; i++) {
                int blockX = layers[0].items[i].x;
                int blockW = layers[0].items[i].width;
                int blockY = layers[0].items[i].y;
                int blockH = layers[0].items[i].height;
                int px = blockX;
                int py = blockY;
                for (int j = 0; j < (blockW / 16) * (blockH / 16); j++) {
                    GameScreen.tileMap.addTile((byte)3, px, py, layers[0].items[i].tileIndex);
                    px += 16;
                    if(px >= blockX + blockW) {
                        px = blockX;
                        py += 16;
                    }
                }
            }
			
			// Layer 1 is added a second time, now with layer byte 4, so its cells appear under
			// both byte 0 and byte 4.
			for (int i = 0; i < layers[1].items.length; i++) {
                int blockX = layers[1].items[i].x;
                int blockW = layers[1].items[i].width;
                int blockY = layers[1].items[i].y;
                int blockH = layers[1].items[i].height;
                int px = blockX;
                int py = blockY;
                for (int j = 0; j < (blockW / 16) * (blockH / 16); j++) {
                    GameScreen.tileMap.addTile((byte)4, px, py, layers[1].items[i].tileIndex);
                    px += 16;
                    if(px >= blockX + blockW) {
                        px = blockX;
                        py += 16;
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("hahah");
        }
    }

    /**
     * Writes the static field, so the image applies to every TileMap and SpriteLayer at once.
     */
    public final void setTileImage(Image img) {
        tileImage = img;
    }

    /**
     * Only layers 0 and 1 are drawn. Layer 1 comes second, so it paints over layer 0.
     */
    public final void render(Graphics g) {
        layers[0].draw(g);
        layers[1].draw(g);
    }
}
