public final class MapData {

    int width;
    int height;
    int layer;
    int depth;
    byte[] cells;
    byte[] rowTable;
    byte[] colTable;
    byte[] tileTable;
    byte[] attrTable;
    byte[] paletteTable;

    MapData() {
    }

    /**
     * The layer argument is stored in depth and layer is set to -1, so the depth argument is
     * unused.
     */
    MapData(int width, int height, int layer, int depth) {
        this.width = width;
        this.height = height;
        this.depth = layer;
        this.layer = -1;

        this.cells = Codec.newBytes(0, 0, 0);

        this.rowTable = Codec.newBytes(0, 0, 0);

        this.colTable = Codec.newBytes(0, 0, 0);

        this.tileTable = Codec.newBytes(0, 0, 0);

        this.attrTable = Codec.newBytes(0, 0, 0);

        this.paletteTable = Codec.newBytes(0, 0, 0);
    }
}
