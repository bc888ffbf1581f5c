/**
 * An axis-aligned rectangle in map pixels; SpriteLayer's viewport and the base of each MapBlock.
 */
public class Rect {

    public int x;

    public int y;

    public int width;

    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final boolean intersects(Rect r) {
        return intersects(r.x, r.y, r.width, r.height);
    }

    /**
     * True when the two areas share at least one pixel; rectangles that only touch do not
     * intersect.
     */
    public final boolean intersects(int x, int y, int width, int height) {
        return x < this.x + this.width && this.x < x + width && y < this.y + this.height && this.y < y + height;
    }
}
