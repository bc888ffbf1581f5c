/**
 * One block of a map layer: a rectangle filled with one tile index, hidden from drawing by flag
 * 0x40.
 */
public final class MapBlock extends Rect {

    public int tileIndex;

    public int flags;
}
