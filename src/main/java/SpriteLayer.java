/*
 * Holds one map layer made of rectangular blocks and draws them from the shared tile image. load
 * reads the blocks from a stream and must run before draw. It scales each block's byte grid
 * position and size by the tile size. draw moves the viewport to the static camera position. For
 * each visible block, it repeats the block's tile across the block area and clips each copy to the
 * tile's source width and height.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;

public final class SpriteLayer {

    public int count;

    public int tileSize;

    public MapBlock[] items;

    public short[] sourceRects;

    public Rect viewport;

    public SpriteLayer() {
        // Only x and y of the viewport change later, in draw, so its 176 by 220 size stays fixed.
        viewport = new Rect(0, 0, 176, 220);
    }

    public final void load(short[] sourceRects, int tileSize, DataInputStream dis) throws Exception {
        this.tileSize = tileSize;
        this.sourceRects = sourceRects;
        count = dis.readShort();
        items = new MapBlock[count];
        for (int i = 0; i < count; i++) {
            items[i] = new MapBlock();
            items[i].x = dis.readByte() * tileSize;
            items[i].y = dis.readByte() * tileSize;
            items[i].width = dis.readByte() * tileSize;
            items[i].height = dis.readByte() * tileSize;
            // Masking keeps the index in 0 to 255. The index picks a record of four entries in
            // sourceRects.
            items[i].tileIndex = dis.readByte() & 0xFF;
            // Only the low byte of the two-byte flags value is kept.
            items[i].flags = (byte) dis.readShort();
        }
    }

    public final void draw(Graphics g) {
        viewport.x = GameScreen.cameraX;
        viewport.y = GameScreen.cameraY;
        for (int i = 0; i < count; i++) {
            // skip blocks outside the view, blocks with flag 0x40 and blocks without a tile
            if (!viewport.intersects(items[i]) || (items[i].flags & 0x40) != 0 || items[i].tileIndex < 0) {
                continue;
            }
            // Entries 2 and 3 of a tile's record are its width and height. For sw 20 and tileSize
            // 16, tw = (19/16+1)*16 = 32, so copies step 32 pixels apart.
            short sw = sourceRects[(items[i].tileIndex * 4) + 2];
            short sh = sourceRects[(items[i].tileIndex * 4) + 3];
            // tile size rounded up to a multiple of the grid size
            int tw = ((sw - 1) / tileSize + 1) * tileSize;
            int th = ((sh - 1) / tileSize + 1) * tileSize;
            for (int x = items[i].x; x < items[i].x + items[i].width; x += tw) {
                for (int y = items[i].y; y < items[i].y + items[i].height; y += th) {
                    if (viewport.intersects(x, y, tw, th) ) {
                        g.setClip(x - viewport.x, y - viewport.y, sw, sh);
                        if (TileMap.tileImage != null) {
                            // Shifting by the source x and y puts the tile's region of the image
                            // under the clip, so only that tile shows.
                            g.drawImage(TileMap.tileImage, x - viewport.x - sourceRects[items[i].tileIndex * 4], y - viewport.y - sourceRects[(items[i].tileIndex * 4) + 1], 0);
                        }
                    }
                }
            }
        }
    }
}
