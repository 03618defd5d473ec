/**
 * One part on a creature: its type bit, variant, slot and layer, and the rows of the part
 * catalog that hold its draw offsets (front, back and centre copy, each with a diagonal row).
 */
public final class MapData {

    int type;
    int variant;
    int layer;
    int slot;
    byte[] cells;
    byte[] rowTable;
    byte[] colTable;
    byte[] tileTable;
    byte[] attrTable;
    byte[] paletteTable;

    MapData() {
    }

    /**
     * The layer starts at -1 (none); mirrorSlot, the paired slot of a limb, is not kept.
     */
    MapData(int type, int variant, int slot, int mirrorSlot) {
        this.type = type;
        this.variant = variant;
        this.slot = slot;
        this.layer = -1;

        this.cells = Codec.newBytes(0, 0, 0);

        this.rowTable = Codec.newBytes(0, 0, 0);

        this.colTable = Codec.newBytes(0, 0, 0);

        this.tileTable = Codec.newBytes(0, 0, 0);

        this.attrTable = Codec.newBytes(0, 0, 0);

        this.paletteTable = Codec.newBytes(0, 0, 0);
    }
}
